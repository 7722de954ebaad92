/*
 * Requests the current value of one stored record on a die, decodes the reply and reports it to
 * listeners by type. toBuffer sends only the index. parse reads a status and the index, and on
 * success decodes the value using the type recorded for that index in the die's valueDescriptions
 * map, so the descriptions must be read before any value. handle passes the typed value to the
 * matching listener, or reports a read exception that carries the status and index.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.PStorageReadException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

public class ValueReadMessage extends StorageMessage {

    /**
     * StorageRecordMessage.parse picks this parser for record type 0x6.
     */
    public static final RecordParser<ValueReadMessage> PARSER = new RecordParser<ValueReadMessage>() {
        @Override
        public ValueReadMessage parse(Die die, byte[] bytes) {
            ValueReadMessage message = new ValueReadMessage();
            message.parse(die, bytes);
            return message;
        }
    };

    public ValueReadMessage() {

    }

    /**
     * Constructs a ValueReadMessage to be sent to a die
     * @param index the index type of message sent
     */
    public ValueReadMessage(int index) {
        this.index = index;
    }

    private int index = 0;
    /**
     * Stays null unless a parse succeeds; handle reads it only when status is 0.
     */
    private Constants.PStorageType type = null;

    private Value value = null;

    /**
     * Handles the parsing of a ValueReadMessage
     * @param die the die to access its data
     * @param data the data to be handled
     * @return the parsed buffer
     */
    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        status = buffer.get();
        // The index is read before the status check so a failed read can still name its record in
        // the exception handle builds.
        index = buffer.get() & 0xFF;
        index |= (buffer.get() & 0xFF) << 8;
        if (status != 0) {
            return buffer;
        }

        // The reply does not carry the type, so the layout of the value bytes comes from the
        // description ValueDescriptionMessage stored for this index.
        type = die.valueDescriptions.get(index).getType();

        switch (type) {
            case PSTORAGE_TYPE_INT:
                // Four little-endian bytes are gathered in a long, then narrowed to int for
                // IntegerValue.
                long value = buffer.get() & 0xFF;
                value |= (buffer.get() & 0xFF) << 8;
                value |= (buffer.get() & 0xFF) << 16;
                value |= (buffer.get() & 0xFF) << 24;

                this.value = new IntegerValue((int) value);
                break;
            case PSTORAGE_TYPE_VEC3D:
                // Each component is four little-endian bytes, in the order x, y, z, so the vector
                // takes 12 bytes.
                Vector3 vector = new Vector3();
                vector.x = buffer.get() & 0xFF;
                vector.x |= (buffer.get() & 0xFF) << 8;
                vector.x |= (buffer.get() & 0xFF) << 16;
                vector.x |= (buffer.get() & 0xFF) << 24;
                vector.y = buffer.get() & 0xFF;
                vector.y |= (buffer.get() & 0xFF) << 8;
                vector.y |= (buffer.get() & 0xFF) << 16;
                vector.y |= (buffer.get() & 0xFF) << 24;
                vector.z = buffer.get() & 0xFF;
                vector.z |= (buffer.get() & 0xFF) << 8;
                vector.z |= (buffer.get() & 0xFF) << 16;
                vector.z |= (buffer.get() & 0xFF) << 24;

                this.value = new Vector3Value(vector);
                break;
            case PSTORAGE_TYPE_STR32:
                byte[] stringBytes = new byte[32];
                for (int i = 0; i < 32; i++) {
                    stringBytes[i] = buffer.get();
                }

                this.value = new String32Value(readString(stringBytes));
                break;
            default:
                throw new InvalidPacketException("PStorage record type is invalid.");
        }

        return buffer;
    }

    /**
     * Converts a ValueReadMessage into a buffer to be handled by a die
     * @return the converted buffer
     */
    @Override
    public ByteBuffer toBuffer() {
        // Same two-byte little-endian index as a description request; index 261 goes out as 0x05,
        // 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) (index & 0xFF));
        buffer.put((byte) ((index & 0xFF00) >> 8));
        return buffer;
    }

    /**
     * Handles the parsed ValueReadMessage
     * @param die the die to access its data
     */
    @Override
    public void handle(Die die) {
        if (status == 0) {
            // Each case casts value to the class that parse created for the same type.
            switch (type) {
                case PSTORAGE_TYPE_INT:
                    IntegerValue integer = (IntegerValue) value;
                    ListenerDispatcher.onIntegerValueRead(die, index, integer.getValue());
                    break;
                case PSTORAGE_TYPE_VEC3D:
                    Vector3Value vectorValue = (Vector3Value) value;
                    ListenerDispatcher.onVectorValueRead(die, index, vectorValue.getVector());
                    break;
                case PSTORAGE_TYPE_STR32:
                    String32Value str = (String32Value) value;
                    ListenerDispatcher.onStringValueRead(die, index, str.getString());
                    break;
                default:
                    break;
            }
        } else {
            // A failed read reaches listeners with both the die's status and the index parse read.
            ListenerDispatcher.onValueReadFailed(die, new PStorageReadException("PStorage record value read failed", status, index));
        }
    }

}
