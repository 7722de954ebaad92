/*
 * Builds the one-byte body that sets the die's mode. A packet from FACTORY, whether parsed or
 * empty, never fills mode, so it sends a 0 byte.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Sets the die's mode (Constants.DieMode's index).
 */
public class DieModePacket extends Command {

    public static final PacketParser<DieModePacket> FACTORY = new PacketParser<DieModePacket>() {
        @Override
        public DieModePacket parse(Die die, byte[] data) {
            DieModePacket packet = new DieModePacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public DieModePacket createEmpty() {
            return new DieModePacket();
        }
    };

    private int mode;

    public DieModePacket() {
    }

    public DieModePacket(int mode) {
        this.mode = mode;
    }

    /**
     * A mode above 255 wraps: 257 (0x101) is sent as 1.
     */
    @Override
    public ByteBuffer toBuffer() {
        // One byte per argument, in order.
        return ByteBuffer.wrap(new byte[]{(byte) mode});
    }
}
