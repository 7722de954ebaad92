/*
 * Decodes a response frame whose fourth byte is an operation status and passes that status to the
 * matching payload handler. On status 0 the rest of the frame is parsed by the factory registered
 * for the address; otherwise an empty payload object is made, so a parsed packet always has a
 * response to call. Parse errors, including ones thrown by the payload parser, mark the packet
 * invalid and handle then does nothing.
 */
package app.dice.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

public class ConditionalPacket extends Packet {
    private static String logTag = ConditionalPacket.class.getSimpleName();

    public int status;
    public Command response;

    public ConditionalPacket() {
        super();
        status = 0;
    }

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buf = super.parse(die, data);

        // Signed byte: 0x01 and 0xFF both count as failures, giving 1 and -1.
        this.status = buf.get();

        if (this.status == 0) {
            // Takes every remaining byte: for a frame of type, 0x02, 0x03, 0x00 and four more
            // bytes, the address is 770 and those four bytes become the payload.
            byte[] payload = new byte[buf.remaining()];
            buf.get(payload);

            PacketParser<?> fac = DiceController
                    .getPayloadFactory(this.getAddress());
            response = fac.parse(die, payload);
        } else {
            PacketParser<?> fac = DiceController
                    .getPayloadFactory(this.getAddress());
            response = fac.createEmpty();
        }

        return buf;
    }

    public final static TypedPacketParser<ConditionalPacket> PARSER = new TypedPacketParser<ConditionalPacket>() {
        @Override
        public ConditionalPacket parse(Die die, byte[] data) {
            ConditionalPacket pack = new ConditionalPacket();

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

        response.handleResponse(die, this.status);
    }
}
