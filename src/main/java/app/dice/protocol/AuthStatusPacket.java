/*
 * Reads a one-byte authentication status from the die and decides whether the handshake continues.
 * Only an operation status of 0 together with an authentication status of 2 sends the next
 * request, DieCommand 513; every other combination marks the die failed, cleans it up, stops the
 * auth timer and dispatches an AuthenticationException reporting both values.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.AuthenticationException;

public class AuthStatusPacket extends Command {
    private static final String logTag = AuthStatusPacket.class
            .getSimpleName();

    /**
     * Authentication Status code
     */
    private int authStatus = 0;

    public static final PacketParser<AuthStatusPacket> PARSER = new PacketParser<AuthStatusPacket>() {
        @Override
        public AuthStatusPacket parse(Die die, byte[] data) {
            AuthStatusPacket p = new AuthStatusPacket();
            p.parse(die, data);
            return p;
        }

        @Override
        public AuthStatusPacket createEmpty() {
            return new AuthStatusPacket();
        }
    };

    @Override
    public ByteBuffer parse(Die die, byte[] payload) {

        // The payload is wrapped directly, so the status is its first byte, masked to 0 to 255;
        // later bytes are ignored, and an empty payload throws BufferUnderflowException.
        ByteBuffer data = ByteBuffer.wrap(payload);

        int authVal = data.get() & 0xff;
        Logger.debug("Authentication status: ", String.valueOf(authVal));
        this.authStatus = authVal;

        return data;
    }

    /**
     * An instance from createEmpty keeps authStatus 0, so it takes the failure branch even when
     * status is 0.
     */
    @Override
    public void handleResponse(Die die, int status) {
        Logger.info(logTag, "AUTH Die " + die.getAddress()
                        + " received auth response"
        );

        // If the operation succeeded and the die reports authentication status 2
        if (status == 0 && this.authStatus == 0x02) {

            // Send the next authentication request to the die
            DiceController.sendPacket(new DieCommand(513), die);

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
                    + " has failed to authenticate: "
                    + "Operation status: "
                    + status
                    + " "
                    + "Authentication status: "
                    + this.authStatus
            );

            ListenerDispatcher.dispatchFailure(die, ex);
        }

    }
}
