/*
 * Base for frames: holds the one-byte type and two-byte address, writes and reads that three-byte
 * header, and keeps the raw frame bytes set by the reader. Subclasses extend parse and toBuffer
 * with their own fields and override handle.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

public abstract class Packet {
    private static String logTag = Packet.class.getSimpleName();

    /**
     * Packet Type Id
     */
    private int type;

    /**
     * Payload type id
     */
    private int address;

    /**
     * Set by the typed parsers when parsing throws; their handle methods then return without
     * acting.
     */
    protected boolean invalid = false;

    private byte[] payload;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getAddress() {
        return this.address;
    }

    Packet() {
    }

    Packet(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public ByteBuffer toBuffer() {
        // Address goes low byte first: 770, which is 0x0302, gives 0x02 then 0x03, and bits above
        // 16 are dropped. The buffer returns with position 3, so callers use array() or rewind.
        ByteBuffer buf = ByteBuffer.allocate(3);

        buf.put((byte) this.type);
        buf.put((byte) (this.address & 0xff));
        buf.put((byte) ((this.address & 0xff00) >> 8));

        return buf;
    }

    ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);

        this.setType((buf.get()));
        int addr = ((buf.get() & 0xff) | ((buf.get() & 0xff) << 8));

        this.setAddress(addr);

        return buf;
    }

    public void handle(Die die) {
        Logger.debug(logTag, "handle - invalid packet");

    }
}
