/*
 * Decodes a frame carrying a single value for an address and hands it to that address's payload
 * handler, calling handleValue on an empty instance from DiceController.getPayloadFactory. Frames
 * that fail to parse are kept but marked invalid, and handle ignores them.
 */
package app.dice.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

public class ValuePacket extends Packet {
    private static String logTag = ValuePacket.class.getSimpleName();

    int value;

    public ValuePacket() {
        super();
        value = 0;
    }

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buf = super.parse(die, data);

        // One signed byte after the header: 0x80 gives -128 and 0x7F gives 127.
        this.value = buf.get();

        return buf;
    }

    /**
     * Every exception from parse, including underflow on a frame shorter than four bytes, is
     * caught here, so this parser always returns a packet.
     */
    public final static TypedPacketParser<ValuePacket> PARSER = new TypedPacketParser<ValuePacket>() {
        @Override
        public ValuePacket parse(Die die, byte[] data) {
            ValuePacket pack = new ValuePacket();

            try {
                pack.parse(die, data);
            } catch (BufferUnderflowException e) {
                pack.invalid = true;
                Logger.debug(logTag, "Buffer underflow", e);
            } catch (InvalidPacketException e) {
                pack.invalid = true;
                Logger.debug(logTag, "Invalid packet", e);
            } catch (Exception e) {
                pack.invalid = true;
                Logger.debug(logTag, "Invalid packet", e);
            }

            return pack;
        }
    };

    @Override
    public void handle(Die die) {
        if (this.invalid) {
            return;
        }

        PacketParser<?> fac = DiceController.getPayloadFactory(this.getAddress());
        fac.createEmpty().handleValue(die, this.value);
    }
}
