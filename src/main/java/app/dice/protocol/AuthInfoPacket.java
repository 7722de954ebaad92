/*
 * Decodes the die's information reply at the end of authentication: three 32-bit words, a counter,
 * software and hardware versions, boot mode, pairing and mode flags and an optional uptime. On
 * status 0 every decoded value is copied onto the Die, then the software major is compared with
 * the highest major DiceController supports; a die whose major is not higher is marked
 * authenticated and listeners are notified, otherwise it fails with UnsupportedSoftwareVersion. A
 * nonzero status fails with an AuthenticationException carrying the status. Both failure paths
 * mark the die failed, clean it up and stop the auth timer before dispatching.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.UnsupportedSoftwareVersion;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

public class AuthInfoPacket extends Command {
    private static final String logTag = AuthInfoPacket.class.getSimpleName();

    /**
     * Filled in order from the first twelve payload bytes; this same array object is handed to the
     * die in handleResponse.
     */
    private int[] words = new int[3];

    private int counter;

    private SoftwareVersion softwareVersion;

    private HardwareVersion hardwareVersion;

    private int bootMode;

    private int pairingFlags;

    private int modeFlags;

    /**
     * Stays 1 when the payload ends before the uptime field.
     */
    private long uptime;

    public class Capabilities {
        public static final int FLAG_1   = 0b00000001;
        public static final int FLAG_2   = 0b00000010;
        public static final int FLAG_4   = 0b00000100;
        public static final int FLAG_8   = 0b00001000;
        public static final int FLAG_16  = 0b00010000;
        public static final int FLAG_32  = 0b00100000;
        public static final int FLAG_64  = 0b01000000;
        public static final int FLAG_128 = 0b10000000;
    }

    public static final PacketParser<AuthInfoPacket> PARSER = new PacketParser<AuthInfoPacket>() {
        @Override
        public AuthInfoPacket parse(Die die, byte[] data) {
            AuthInfoPacket p = new AuthInfoPacket();
            p.parse(die, data);
            return p;
        }

        @Override
        public AuthInfoPacket createEmpty() {
            return new AuthInfoPacket();
        }
    };

    @Override
    public ByteBuffer parse(Die die, byte[] payload) {

        // Unlike AuthChallengePacket, no super.parse call is made, so reading starts at the
        // payload's first byte.
        ByteBuffer data = ByteBuffer.wrap(payload);

        // Fixed little-endian layout: words at offsets 0 to 11, counter at 12 to 15, software
        // major and minor at 16 and 17, commit at 18 and 19, hardware id and revision at 20 and
        // 21, boot mode, pairing flags and mode flags at 22 to 24, uptime at 25 to 28. Any missing
        // byte before offset 25 throws BufferUnderflowException out of parse.
        int tempWord;
        // Pull out the three words from the payload
        tempWord = data.get() & 0xff;
        tempWord |= (data.get() & 0xff) << 8;
        tempWord |= (data.get() & 0xff) << 16;
        tempWord |= (data.get() & 0xff) << 24;
        this.words[0] = tempWord;

        tempWord = data.get() & 0xff;
        tempWord |= (data.get() & 0xff) << 8;
        tempWord |= (data.get() & 0xff) << 16;
        tempWord |= (data.get() & 0xff) << 24;
        this.words[1] = tempWord;

        tempWord = data.get() & 0xff;
        tempWord |= (data.get() & 0xff) << 8;
        tempWord |= (data.get() & 0xff) << 16;
        tempWord |= (data.get() & 0xff) << 24;
        this.words[2] = tempWord;

        // Pull the counter out next after the words
        tempWord = data.get() & 0xff;
        tempWord |= (data.get() & 0xff) << 8;
        tempWord |= (data.get() & 0xff) << 16;
        tempWord |= (data.get() & 0xff) << 24;
        this.counter = tempWord;

        // Pull out the version information next
        byte major = data.get();
        byte minor = data.get();

        // Two-byte commit number, low byte first: bytes 0x34 0x12 give 0x1234, that is 4660.
        int commit = data.get() & 0xff;
        commit |= (data.get() & 0xff) << 8;

        // Pull out hardware version major, minor
        byte hwId = data.get();
        byte hwRev = data.get();

        // Store the software and hardware version
        this.softwareVersion = new SoftwareVersion(major, minor, commit);
        this.hardwareVersion = new HardwareVersion(hwId, hwRev);

        // Pull out the remaining data
        this.bootMode = data.get() & 0xff;
        this.pairingFlags = data.get() & 0xff;
        this.modeFlags = data.get() & 0xff;
        // Only the uptime read is guarded; if fewer than four bytes remain, the exception is
        // caught and uptime falls back to 1 instead of failing the whole packet.
        try {
            tempWord = data.get() & 0xff;
            tempWord |= (data.get() & 0xff) << 8;
            tempWord |= (data.get() & 0xff) << 16;
            tempWord |= (data.get() & 0xff) << 24;
            this.uptime = tempWord;
        } catch (Exception e) {
            // attempt to read uptime, but if it is not there -- don't worry about it
            this.uptime = 1;
        }


        return data;
    }

    @Override
    public void handleResponse(Die die, int status) {
        if (status == 0) {
            die.setBootMode(bootMode);
            die.setSoftwareVersion(softwareVersion);
            die.setHardwareVersion(hardwareVersion);
            die.setPairingFlags(pairingFlags);
            die.setModeFlags(modeFlags);
            die.setWords(this.words);
            die.setCounter(this.counter);
            die.setUptime(this.uptime);

            // get the maximum supported software version
            SoftwareVersion maxSupportedSoftwareVersion = DiceController.getMaxSupportedMajorSoftwareVersion();

            // the version is valid unless its major exceeds the maximum supported major
            boolean validSoftwareVersion = maxSupportedSoftwareVersion.getMajor() >= softwareVersion.getMajor();

            // Example: with a supported major of 2, a die reporting major 1 or 2 passes and one
            // reporting 3 fails.
            if (validSoftwareVersion) {
                Logger.debug(logTag, "AUTH Die " + die.getAddress()
                                + ", authenticated OK!");
                DiceController.markAuthenticated(die);
                DiceController.stopAuthTimerIfIdle();
                ListenerDispatcher.dispatchAuthenticated(die);
            } else {
                Logger.warn(logTag, "AUTH Die " + die.getAddress()
                                + ", failed to authenticate!"
                );
                DiceController.markAuthFailed(die);
                DiceController.cleanupDie(die);
                DiceController.stopAuthTimerIfIdle();

                // Unlike the status failure below, the exception here is an
                // UnsupportedSoftwareVersion holding the die and its reported version.
                ListenerDispatcher.dispatchFailure(die, new UnsupportedSoftwareVersion(die, softwareVersion));
            }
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
                    + die.getAddress() + " has failed to authenticate: "
                    + "Status: " + status);

            ListenerDispatcher.dispatchFailure(die, ex);
        }

    }
}
