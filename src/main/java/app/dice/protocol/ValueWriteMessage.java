package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.PStorageWriteException;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;

/**
 * Payload that writes one record's value. The die's reply carries only a status and the index.
 */
public class ValueWriteMessage extends StorageMessage {

    public static final RecordParser<ValueWriteMessage> PARSER = new RecordParser<ValueWriteMessage>() {
        @Override
        public ValueWriteMessage parse(Die die, byte[] bytes) {
            ValueWriteMessage message = new ValueWriteMessage();
            message.parse(die, bytes);
            return message;
        }
    };

    public ValueWriteMessage() {

    }

    /**
     * Constructs a ValueWriteMessage to be sent to a die
     * @param index the index type of message sent
     * @param value the value of the message sent
     */

    public ValueWriteMessage(int index, Value value) {
        this.index = index;
        this.value = value;
    }

    private int index = 0;
    private Value value;

    /**
     * Handles the parsing of a ValueWriteMessage
     * @param die the die to access its data
     * @param data the data to be handled
     * @return the parsed buffer
     */
    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        status = buffer.get();
        // The index is read whatever the status, so success and failure are both reported with it.
        index = buffer.get() & 0xFF;
        index |= (buffer.get() & 0xFF) << 8;

        return buffer;
    }

    /**
     * Converts a ValueWriteMessage into a buffer to be handled by a die
     * @return the converted buffer
     */
    @Override
    public ByteBuffer toBuffer() {
        ByteBuffer valueBuffer = value.getData();

        // The body is the two-byte little-endian index followed by the whole backing array of
        // value.getData(), sized by its capacity.
        ByteBuffer buffer = ByteBuffer.allocate(2 + valueBuffer.capacity());
        buffer.put((byte) (index & 0xFF));
        buffer.put((byte) ((index & 0xFF00) >> 8));
        buffer.put(valueBuffer.array());

        return buffer;
    }

    /**
     * Handles the parsed ValueWriteMessage
     * @param die the die to access its data
     */
    @Override
    public void handle(Die die) {
        if (status == 0) {
            ListenerDispatcher.onValueWritten(die, index);
        } else {
            ListenerDispatcher.onValueWriteFailed(die, new PStorageWriteException("PStorage record value write failed", status, index));
        }
    }

}
