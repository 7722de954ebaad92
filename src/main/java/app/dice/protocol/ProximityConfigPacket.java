/*
 * Builds the one-byte body that subscribes to proximity readouts at a frequency. A packet that
 * FACTORY parses or creates empty keeps freq at 0, because Command.parse reads nothing into it.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Subscribes to proximity readouts at the given frequency.
 */
public class ProximityConfigPacket extends Command {

    public static final PacketParser<ProximityConfigPacket> FACTORY = new PacketParser<ProximityConfigPacket>() {
        @Override
        public ProximityConfigPacket parse(Die die, byte[] data) {
            ProximityConfigPacket packet = new ProximityConfigPacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public ProximityConfigPacket createEmpty() {
            return new ProximityConfigPacket();
        }
    };

    private int freq;

    public ProximityConfigPacket() {
    }

    public ProximityConfigPacket(int freq) {
        this.freq = freq;
    }

    /**
     * The cast keeps the low byte only, so a freq of 511 (0x1FF) is sent as 255.
     */
    @Override
    public ByteBuffer toBuffer() {
        // One byte per argument, in order.
        return ByteBuffer.wrap(new byte[]{(byte) freq});
    }
}
