/*
 * Wraps a Command as an outgoing type 1 frame: the three-byte header with the command id as its
 * address, followed by the command's own serialized bytes.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

public class PayloadPacket extends Packet {
    /**
     * Structure sent across the wire
     *
     * <pre>
     *                      0                   1                   2
     *      byte pos        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3
     *                     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *                     |    Packet Id    |    Payload Id    |  Payload |
     *                     ~                 ~                  ~          ~
     *                     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * +---------+--------+----------+-------------------------------------------------------------------------+
     * | Offset? | Length | Name     | Description                                                             |
     * +---------+--------+----------+-------------------------------------------------------------------------+
     * | 0       | 1      | msg_type | Message indentifier                                                     |
     * | 1       | 2      | msg_cmd  | The requested command id                                                |
     * | 3       | ?      | data     | Any data bytes required for the command                                 |
     * +---------+--------+----------+-------------------------------------------------------------------------+
     *
     * </pre>
     */

    Command payload;

    public PayloadPacket(int id, Command payload) {
        super();
        this.setType(1);
        this.setAddress(id);
        this.payload = payload;
    }

    /**
     * Sizes the result from both buffers' capacities and copies their backing arrays whole, so
     * their positions do not matter. Example: PayloadPacket(770, key) with an eight-byte
     * AuthKeyPacket yields 11 bytes, 0x01 0x02 0x03 then the key. The result's position is left at
     * its end; PacketOutputStream reads it through array().
     */
    public ByteBuffer toBuffer() {
        ByteBuffer buf;

        ByteBuffer pHead = super.toBuffer();
        pHead.rewind();
        ByteBuffer pPay = this.payload.toBuffer();

        buf = ByteBuffer.allocate(pHead.capacity() + pPay.capacity());

        buf.put(pHead.array());
        buf.put(pPay.array());

        return buf;
    }

}
