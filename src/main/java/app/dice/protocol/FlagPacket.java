/*
 * Builds an outgoing type 5 frame setting a boolean at an address: the three header bytes followed
 * by one byte, 1 for true and 0 for false.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

public class FlagPacket extends Packet {

    /**
     * Boolean flag representing a TRUE or FALSE value
     */

    boolean enabled;

    public FlagPacket(int address, boolean enabled) {
        super();
        this.setType(5);
        this.setAddress(address);

        this.enabled = enabled;
    }

    public ByteBuffer toBuffer() {
        ByteBuffer buf = super.toBuffer();

        buf.rewind();
        ByteBuffer newBuf = ByteBuffer.allocate(buf.capacity() + 1);

        newBuf.put(buf.array());
        newBuf.put((byte) (enabled ? 1 : 0));

        return newBuf;
    }

}
