/*
 * Builds the one-byte body that subscribes to orientation readouts at a frequency. Neither path
 * through FACTORY sets freq, since Command.parse reads no field, so those packets send a single 0
 * byte.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Subscribes to orientation readouts at the given frequency.
 */
public class OrientationConfigPacket extends Command {

    public static final PacketParser<OrientationConfigPacket> FACTORY = new PacketParser<OrientationConfigPacket>() {
        @Override
        public OrientationConfigPacket parse(Die die, byte[] data) {
            OrientationConfigPacket packet = new OrientationConfigPacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public OrientationConfigPacket createEmpty() {
            return new OrientationConfigPacket();
        }
    };

    private int freq;

    public OrientationConfigPacket() {
    }

    public OrientationConfigPacket(int freq) {
        this.freq = freq;
    }

    /**
     * The cast drops all but the low 8 bits: a freq of 256 (0x100) goes out as 0.
     */
    @Override
    public ByteBuffer toBuffer() {
        // One byte per argument, in order.
        return ByteBuffer.wrap(new byte[]{(byte) freq});
    }
}
