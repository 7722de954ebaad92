/*
 * Carries the eight-byte authentication key the host sends to the die, and handles the die's
 * status for that write. The key is filled through setKeyByte and serialized by toBuffer; on
 * status 0 handleStatus continues the handshake by sending DieCommand 771, otherwise the die is
 * marked failed, cleaned up, the auth timer is stopped and an AuthenticationException with the
 * status is dispatched.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.AuthenticationException;

/**
 * The actual authentication key that is sent back to the die
 */
public class AuthKeyPacket extends Command {
    private static final String logTag = AuthKeyPacket.class.getSimpleName();

    /**
     * Eight slots, one per key byte; unset slots stay 0.
     */
    private int[] key = new int[8];

    public static final PacketParser<AuthKeyPacket> PARSER = new PacketParser<AuthKeyPacket>() {
        @Override
        public AuthKeyPacket parse(Die die, byte[] data) {
            AuthKeyPacket p = new AuthKeyPacket();
            p.parse(die, data);
            return p;
        }

        @Override
        public AuthKeyPacket createEmpty() {
            return new AuthKeyPacket();
        }
    };

    /**
     * num must be 0 to 7 or an ArrayIndexOutOfBoundsException is thrown; only the low eight bits
     * of key_byte are ever sent.
     */
    public void setKeyByte(int num, int key_byte) {
        this.key[num] = key_byte;
    }

    @Override
    public ByteBuffer toBuffer() {
        // Serializes the key alone, with no header; each int is cast to its low byte, so 0x1A5
        // goes out as 0xA5. The buffer is returned with its position at the end.
        ByteBuffer b = ByteBuffer.allocate(this.key.length);

        for (int a : this.key) {
            b.put((byte) a);
        }

        return b;
    }

    @Override
    public void handleStatus(Die die, int status) {
        Logger.info(logTag, "AUTH Die " + die.getAddress()
                        + " received auth response");

        // If the authentication key was sent and received OK
        if (status == 0) {
            // Send the next authentication request to the die
            DiceController.sendPacket(new DieCommand(771), die);
        } else {
            Logger.warn(logTag, "AUTH Die " + die.getAddress()
                            + ", failed to authenticate!"
            );
            DiceController.markAuthFailed(die);
            DiceController.cleanupDie(die);
            DiceController.stopAuthTimerIfIdle();

            /*
             * Authentication failed
             */
            AuthenticationException ex = new AuthenticationException("Die "
                    + die.getAddress()
                    + " has failed to write authentication key: "
                    + "Status: " + status);

            ListenerDispatcher.dispatchFailure(die, ex);

        }

    }
}
