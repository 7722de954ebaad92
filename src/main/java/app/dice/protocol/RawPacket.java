package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * Container for a raw data packet to send across the wire Also, is the default
 * in the case that we don't know how to decode the type
 */
public class RawPacket extends Packet {

    protected byte[] data;

    public RawPacket(byte[] data) {
        super();
        this.data = data;
    }

    public RawPacket(byte[] data, byte[] payload) {
        super(payload);
        this.data = data;
    }

    @Override
    public ByteBuffer toBuffer() {
        // Sends data as-is, with no header added. Type and address play no part.
        return ByteBuffer.wrap(data);
    }

    public final static TypedPacketParser<RawPacket> PARSER = new TypedPacketParser<RawPacket>() {
        @Override
        public RawPacket parse(Die die, byte[] data) {
            // Keeps the whole frame, header included, as data.
            return new RawPacket(data);
        }
    };

    public String toString() {
        ByteBuffer buf = this.toBuffer();
        StringBuilder packet = new StringBuilder();
        packet.append("Dice packet: ");
        // Prints every byte of the wrapped array, whatever the buffer position.
        for (int i = 0; i < buf.capacity(); i++) {
            packet.append(String.format("%#x ", buf.get(i)));
        }
        return packet.toString();
    }

}
