/*
 * Builds the two-byte body that subscribes to accelerometer readouts: one byte for the frequency,
 * then one for the filter type. Packets made by FACTORY come from the no-argument constructor and
 * Command.parse, which reads nothing, so their fields stay 0 and their body is two zero bytes.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Subscribes to accelerometer readouts at the given frequency, through the given filters.
 */
public class AccelerometerConfigPacket extends Command {

    public static final PacketParser<AccelerometerConfigPacket> FACTORY = new PacketParser<AccelerometerConfigPacket>() {
        @Override
        public AccelerometerConfigPacket parse(Die die, byte[] data) {
            AccelerometerConfigPacket packet = new AccelerometerConfigPacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public AccelerometerConfigPacket createEmpty() {
            return new AccelerometerConfigPacket();
        }
    };

    private int freq;
    private int type;

    public AccelerometerConfigPacket() {
    }

    public AccelerometerConfigPacket(int freq, int type) {
        this.freq = freq;
        this.type = type;
    }

    /**
     * Each cast keeps only the low 8 bits, so a freq of 300 (0x12C) goes out as 0x2C, which is 44.
     */
    @Override
    public ByteBuffer toBuffer() {
        // One byte per argument, in order.
        return ByteBuffer.wrap(new byte[]{(byte) freq, (byte) type});
    }
}
