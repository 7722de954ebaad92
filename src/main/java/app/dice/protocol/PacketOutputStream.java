package app.dice.protocol;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.Logger;

/**
 * Wrapper for the OutputStream to send data to the serial port
 */
public class PacketOutputStream extends FilterOutputStream {
    private static final String logTag = PacketOutputStream.class
            .getSimpleName();

    // SLIP framing bytes
    private static final int SLIP_END = 0xC0;
    private static final int SLIP_ESC = 0xDB;
    private static final int SLIP_ESC_END = 0xDC;
    private static final int SLIP_ESC_ESC = 0xDD;

    public PacketOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * sendPacket() - take a packet and send it to the serial port
     */
    public void sendPacket(Packet packet) throws IOException {
        // flush() pushes the framed bytes through to the underlying stream right away.
        this.write(packet.toBuffer().array());
        this.flush();
    }

    /**
     * write() - override OutputStream write command to provide filter and also
     * log packet being sent
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        // One framed packet is built here. Each reserved byte doubles and two END bytes are added,
        // so n input bytes take up to 2n+2 bytes.
        ByteBuffer b = ByteBuffer.allocate(1024);
        StringBuilder sb = new StringBuilder();

        // A leading END separates this frame from any noise before it. The reader skips the
        // resulting empty frame.
        b.put((byte) SLIP_END);
        for (byte a : buffer) {
            // Masking maps the signed byte to 0..255 so it can match 0xC0 and 0xDB. Example:
            // (byte)0xC0 is -64, and -64 & 0xFF is 192.
            switch (a & 0xFF) {
                case SLIP_END: {
                    // Send 0xDB 0xDC to represent 0xC0
                    b.put((byte) SLIP_ESC);
                    b.put((byte) SLIP_ESC_END);
                    Logger.debug(logTag,
                            "[Buffer]: detected SLIP END (0xC0), escaping using 0xDB 0xDC ");
                }
                break;
                case SLIP_ESC: {
                    // Send 0xDB 0xDD to represent 0xDB
                    b.put((byte) SLIP_ESC);
                    b.put((byte) SLIP_ESC_ESC);
                    Logger.debug(logTag,
                            "[Buffer]: detected SLIP ESC (0xDB), escaping using 0xDB 0xDD ");
                }
                break;
                default:
                    // Send the real byte that is not reserved
                    b.put(a);
            }
        }
        b.put((byte) SLIP_END);
        // Only the bytes written so far are sent, not the whole 1024-byte array.
        out.write(b.array(), 0, b.position());

        for (int i = 0; i < b.position(); i++) {
            sb.append(String.format("%#x ", b.get(i)));
        }
        Logger.verbose(logTag, "[Buffer] Data to send: " + sb.toString());
    }

}
