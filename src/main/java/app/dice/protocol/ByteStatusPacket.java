/*
 * Decodes a frame carrying a status byte for an earlier command and routes it to the handler
 * registered for the frame's address. PARSER turns any parse exception into an invalid packet,
 * which handle then ignores; a valid packet gets an empty payload object from
 * DiceController.getPayloadFactory and calls its handleStatus with the byte.
 */
package app.dice.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

public class ByteStatusPacket extends Packet {
    private static String logTag = ByteStatusPacket.class.getSimpleName();

    int value;

    public ByteStatusPacket() {
        super();
        value = 0;
    }

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buf = super.parse(die, data);

        // The byte after the three header bytes, kept signed: 0xFF becomes -1, so only 0x00 reads
        // as status 0.
        this.value = buf.get();

        return buf;
    }

    public final static TypedPacketParser<ByteStatusPacket> PARSER = new TypedPacketParser<ByteStatusPacket>() {
        @Override
        public ByteStatusPacket parse(Die die, byte[] data) {
            ByteStatusPacket pack = new ByteStatusPacket();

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
        // createEmpty is used because this frame holds no payload for the handler to parse.
        fac.createEmpty().handleStatus(die, this.value);
    }
}
