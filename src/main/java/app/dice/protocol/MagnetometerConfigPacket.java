/*
 * Builds the two-byte body that subscribes to magnetometer readouts: the frequency byte first,
 * then the filter type byte. FACTORY's parse goes through Command.parse, which only wraps the
 * data, so a parsed or empty packet keeps freq and type at 0 and sends two zero bytes.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Subscribes to magnetometer readouts at the given frequency, through the given filters.
 */
public class MagnetometerConfigPacket extends Command {

    public static final PacketParser<MagnetometerConfigPacket> FACTORY = new PacketParser<MagnetometerConfigPacket>() {
        @Override
        public MagnetometerConfigPacket parse(Die die, byte[] data) {
            MagnetometerConfigPacket packet = new MagnetometerConfigPacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public MagnetometerConfigPacket createEmpty() {
            return new MagnetometerConfigPacket();
        }
    };

    private int freq;
    private int type;

    public MagnetometerConfigPacket() {
    }

    public MagnetometerConfigPacket(int freq, int type) {
        this.freq = freq;
        this.type = type;
    }

    /**
     * Only the low byte of each int survives the cast: a type of 258 (0x102) is sent as 2.
     */
    @Override
    public ByteBuffer toBuffer() {
        // One byte per argument, in order.
        return ByteBuffer.wrap(new byte[]{(byte) freq, (byte) type});
    }
}
