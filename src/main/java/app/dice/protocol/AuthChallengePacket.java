/*
 * Handles the die's authentication challenge: the payload carries a 32-bit challenge, and on a
 * successful status the host answers with a key built from it, sent as a PayloadPacket addressed
 * 770. Any other outcome marks the die failed, cleans it up and stops the auth timer through
 * DiceController, then reports an AuthenticationException to listeners. PARSER builds instances
 * from raw payloads; createEmpty gives one whose challenge stays 0.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.AuthenticationException;

/**
 * Challenge Packet received from the die during the authentication handshake
 */

public class AuthChallengePacket extends Command {
    private static final String logTag = AuthChallengePacket.class
            .getSimpleName();

    private int challenge;

    /**
     * Each call returns a fresh packet, so a parsed challenge is never shared between frames.
     */
    public static final PacketParser<AuthChallengePacket> PARSER = new PacketParser<AuthChallengePacket>() {
        @Override
        public AuthChallengePacket parse(Die die, byte[] data) {
            AuthChallengePacket p = new AuthChallengePacket();
            p.parse(die, data);
            return p;
        }

        @Override
        public AuthChallengePacket createEmpty() {
            return new AuthChallengePacket();
        }
    };

    @Override
    public ByteBuffer parse(Die die, byte[] payload) {
        ByteBuffer data = super.parse(die, payload);

        // Reads the four bytes after whatever super.parse consumed as a little-endian int: bytes
        // 0x78 0x56 0x34 0x12 give 0x12345678. Fewer than four remaining bytes throws
        // BufferUnderflowException out of parse.
        int tempChallenge = data.get() & 0xff;
        tempChallenge |= (data.get() & 0xff) << 8;
        tempChallenge |= (data.get() & 0xff) << 16;
        tempChallenge |= (data.get() & 0xff) << 24;

        this.setChallenge(tempChallenge);

        return data;
    }

    private void setChallenge(int challenge) {
        this.challenge = challenge;
    }

    public int getChallenge() {
        return this.challenge;
    }

    @Override
    public void handleResponse(Die die, int status) {
        Logger.debug(logTag, "AUTH Received correct packet.");

        // Read once, before the failure calls below, so the log line and the exception text both
        // use the state the die had when this response arrived.
        boolean wasAuthenticated = die.isAuthenticated();

        // if the status is zero and we have have not yet completed the
        // authentication
        if (status == 0 && !wasAuthenticated) {
            /*
             * Create the packet that has the proper authentication key
             */
            AuthKeyPacket key = DiceController.buildAuthResponse(this.challenge);

            // Recorded just before the key is sent, marking when this die's key exchange started.
            DiceController.setAuthStartTime(die, System.currentTimeMillis());

            PayloadPacket p = new PayloadPacket(770, key);
            DiceController.sendPacket(p, die);

        } else {
            if (wasAuthenticated) {
                Logger.warn(logTag, "Die " + die.getAddress()
                                + " has been deauthenticated"
                );
            } else {
                Logger.warn(logTag, "AUTH Die " + die.getAddress()
                                + ", failed to authenticate!"
                );
            }

            // These three calls complete before dispatchFailure, so they have already run by the
            // time any listener receives the exception.
            DiceController.markAuthFailed(die);
            DiceController.cleanupDie(die);
            DiceController.stopAuthTimerIfIdle();

            /*
             * Authentication failed
             */
            AuthenticationException ex;
            if (wasAuthenticated) {
                ex = new AuthenticationException("Die "
                        + die.getAddress() + " has been deauthenticated");
            } else {
                ex = new AuthenticationException("Die "
                        + die.getAddress() + " has failed to authenticate: "
                        + "Status: " + status);
            }

            ListenerDispatcher.dispatchFailure(die, ex);
        }
    }
}
