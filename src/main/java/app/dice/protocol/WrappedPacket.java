/*
 * Decodes a frame whose body is a packet for the handler at its address: every byte after the
 * header goes to that address's parser, and handle forwards to the resulting packet's own handle.
 * Unlike ConditionalPacket there is no status byte, and handle is called instead of
 * handleResponse.
 */
package app.dice.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

public class WrappedPacket extends Packet {
    private static String logTag = WrappedPacket.class.getSimpleName();

    public Command response;

    public WrappedPacket() {
        super();
    }

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buf = super.parse(die, data);

        // Even zero remaining bytes are passed on, as an empty array, to the payload parser.
        byte[] payload = new byte[buf.remaining()];
        buf.get(payload);

        PacketParser<?> fac = DiceController.getPayloadFactory(this.getAddress());
        response = fac.parse(die, payload);

        return buf;
    }

    public final static TypedPacketParser<WrappedPacket> PARSER = new TypedPacketParser<WrappedPacket>() {
        @Override
        public WrappedPacket parse(Die die, byte[] data) {
            WrappedPacket pack = new WrappedPacket();

            // Errors from the nested parser are caught here too, leaving response unassigned and
            // the packet invalid, which handle checks first.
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

        response.handle(die);
    }
}
