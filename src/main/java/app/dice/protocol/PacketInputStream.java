package app.dice.protocol;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

/**
 * Wrapper for an InputStream which parses the input from the serial port into
 * Packets.
 */
public class PacketInputStream extends BufferedInputStream {
    private static final String logTag = PacketInputStream.class
            .getSimpleName();

    // SLIP framing bytes
    private static final int SLIP_END = 0xC0;
    private static final int SLIP_ESC = 0xDB;
    private static final int SLIP_ESC_END = 0xDC;
    private static final int SLIP_ESC_ESC = 0xDD;

    private ByteBuffer packetBuffer;

    public PacketInputStream(InputStream in) {
        super(in);
        // The decode buffer has the same capacity as the stream's internal buffer, and one decoded
        // frame must fit in it.
        this.packetBuffer = ByteBuffer.allocate(buf.length);
    }

    /**
     * Blocks until a non-empty SLIP frame arrives. A one-byte frame yields null. The first byte
     * selects the parser, and unknown types fall back to RawPacket. The stream's end throws
     * EOFException.
     */
    public Packet readPacket(Die die, Map<Byte, TypedPacketParser<?>> dispatchTable)
            throws IOException {
        byte[] b = readSlipFrame();
        if (b != null && b.length != 1) {
            TypedPacketParser<?> parser = dispatchTable.get(b[0]);
            if (parser == null) {
                parser = RawPacket.PARSER;
            }
            Packet p = parser.parse(die, b);
            // The whole decoded frame, header bytes included, is kept as the payload.
            p.setPayload(b);
            return p;
        } else {
            return null;
        }
    }

    /**
     * extractPacket() - extract packet data from ByteBuffer
     * <p>
     * The packet is also logged with Logger.verbose(...).
     * </p>
     *
     * @return extracted packet data as byte []
     */
    private byte[] extractPacket() {
        // position() is the count of decoded bytes in the current frame.
        byte[] b = new byte[packetBuffer.position()];
        packetBuffer.position(0);
        packetBuffer.get(b, 0, b.length);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%#x ", b[i]));
        }
        Logger.verbose(logTag, "Read packet: " + sb.toString());

        // Resetting position to 0 makes the next frame overwrite from the start. Old bytes past it
        // are not cleared.
        packetBuffer.rewind();

        return b;
    }

    /**
     * readSlipFrame() - take input from the port until we get a valid slip
     * frame back
     */
    private byte[] readSlipFrame() throws IOException {
        int i;

        while (true) {
            i = this.read();
            switch (i) {
                case SLIP_END:
                    // An END with nothing buffered is skipped, so leading ENDs and back-to-back
                    // ENDs never produce empty frames.
                    if (packetBuffer.position() > 0) {
                        return extractPacket();
                    }
                    break;
                case SLIP_ESC:
                    // An ESC followed by any byte other than ESC_END or ESC_ESC drops both bytes.
                    switch (this.read()) {
                        case SLIP_ESC_END:
                            packetBuffer.put((byte) SLIP_END);
                            break;
                        case SLIP_ESC_ESC:
                            packetBuffer.put((byte) SLIP_ESC);
                            break;
                    }
                    break;
                case -1:
                    // The stream has ended, so no frame can follow.
                    throw new EOFException();
                default:
                    packetBuffer.put((byte) i);
                    break;
            }
        }
    }
}
