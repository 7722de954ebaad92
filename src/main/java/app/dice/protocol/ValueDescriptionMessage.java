/*
 * Decodes a die's description of one stored value record and chains requests so the descriptions
 * are read one index after another. parse reads a status byte, then on success a fixed
 * little-endian layout of index, type, flags, three fixed-width text fields, default and maximum,
 * and a value whose layout depends on the type. It stores the result in the die's
 * valueDescriptions map under its index. handle then asks for the next index, or reports that
 * descriptions are read once the die answers with a nonzero status, while toBuffer carries only
 * the index of an outgoing request.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

public class ValueDescriptionMessage extends StorageMessage {

    private static String TAG = ValueDescriptionMessage.class.getSimpleName();

    /**
     * StorageRecordMessage.parse picks this parser for record type 0x4, and each payload gets a
     * fresh message, so no parse state carries over between replies.
     */
    public static final RecordParser<ValueDescriptionMessage> PARSER = new RecordParser<ValueDescriptionMessage>() {
        @Override
        public ValueDescriptionMessage parse(Die die, byte[] bytes) {
            ValueDescriptionMessage message = new ValueDescriptionMessage();
            message.parse(die, bytes);
            return message;
        }
    };

    public ValueDescriptionMessage() {

    }

    /**
     * Constructs a ValueDescriptionMessage to be sent to a die
     * @param index the index type of message being sent
     */
    public ValueDescriptionMessage(int index) {
        this.index = index;
    }

    /**
     * On an outgoing request this is the index asked for; after a successful parse it is the index
     * the die reported, which handle uses to ask for the next one.
     */
    private int index = 0;

    /**
     * Handles the parsing of a ValueDescriptionMessage
     * @param die the die to access its data
     * @param data the data to be handled
     * @return the parsed buffer
     */
    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        status = buffer.get();

        // A nonzero status stops parsing here, so handle sees the failure and ends the chain
        // instead of requesting again.
        if (status != 0) {
            return buffer;
        }

        // Two bytes, low byte first: 0x05 then 0x01 give 5 | (1 << 8) = 261.
        index = buffer.get() & 0xFF;
        index |= (buffer.get() & 0xFF) << 8;

        Constants.PStorageType type = Constants.PStorageType.getType(buffer.get());

        byte flags = buffer.get();

        // Name, unit and handle have fixed widths of 24, 64 and 8 bytes, so counting status,
        // index, type, flags, default and maximum the fixed part is 109 bytes before the value.
        byte[] nameBytes = new byte[24];
        for (int i = 0; i < 24; i++) {
            nameBytes[i] = buffer.get();
        }
        String name = readString(nameBytes);

        byte[] unitBytes = new byte[64];
        for (int i = 0; i < 64; i++) {
            unitBytes[i] = buffer.get();
        }
        String unit = readString(unitBytes);

        byte[] handleBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            handleBytes[i] = buffer.get();
        }
        String handle = readString(handleBytes);

        // Default and maximum are each four little-endian bytes combined into a signed int, so a
        // top byte of 0x80 or more gives a negative number.
        int defaultValue = buffer.get() & 0xFF;
        defaultValue |= (buffer.get() & 0xFF) << 8;
        defaultValue |= (buffer.get() & 0xFF) << 16;
        defaultValue |= (buffer.get() & 0xFF) << 24;

        int maxValue = buffer.get() & 0xFF;
        maxValue |= (buffer.get() & 0xFF) << 8;
        maxValue |= (buffer.get() & 0xFF) << 16;
        maxValue |= (buffer.get() & 0xFF) << 24;
        // The value's length follows the type: 4 bytes for an integer, 12 for the three vector
        // components, 32 for a string.
        switch (type) {
            case PSTORAGE_TYPE_INT:
                int value = buffer.get() & 0xFF;
                value |= (buffer.get() & 0xFF) << 8;
                value |= (buffer.get() & 0xFF) << 16;
                value |= (buffer.get() & 0xFF) << 24;
                PStorageRecordDescription<IntegerValue> intDescription =
                        new PStorageRecordDescription<IntegerValue>(index, type, flags, name, unit, handle, defaultValue, maxValue, new IntegerValue(value));
                // A later description with the same index replaces this one, and ValueReadMessage
                // reads this entry to learn how to decode a value.
                die.valueDescriptions.put(index, intDescription);
                break;
            case PSTORAGE_TYPE_VEC3D:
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
                PStorageRecordDescription<Vector3Value> vector3DDescription =
                        new PStorageRecordDescription<Vector3Value>(index, type, flags, name, unit, handle, defaultValue, maxValue, new Vector3Value(vector));
                die.valueDescriptions.put(index, vector3DDescription);
                break;
            case PSTORAGE_TYPE_STR32:
                byte[] stringBytes = new byte[32];
                for (int i = 0; i < 32; i++) {
                    stringBytes[i] = buffer.get();
                }
                String str32 = readString(stringBytes);
                PStorageRecordDescription<String32Value> stringDescription =
                        new PStorageRecordDescription<String32Value>(index, type, flags, name, unit, handle, defaultValue, maxValue, new String32Value(str32));
                die.valueDescriptions.put(index, stringDescription);
                break;
            default:
                throw new InvalidPacketException("PStorage record type is invalid.");
        }

        return buffer;
    }

    /**
     * Converts a ValueDescriptionMessage into a buffer to be handled by a die
     * @return the converted buffer
     */
    @Override
    public ByteBuffer toBuffer() {
        // Only the low 16 bits of index are sent, low byte first, matching how parse reads it
        // back; 261 goes out as 0x05, 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) (index & 0xFF));
        buffer.put((byte) ((index & 0xFF00) >> 8));
        return buffer;
    }

    /**
     * Handles the parsed ValueDescriptionMessage
     * @param die the die to access its data
     */
    @Override
    public void handle(Die die) {
        // While the die answers with status 0 this requests index + 1, so starting at 0 walks 1,
        // 2, 3 and so on until a nonzero status ends the walk and listeners are told.
        if (status == 0) {
            // request the description of the next record
            DiceController.sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(3, new ValueDescriptionMessage(index + 1))), die);
        } else {
            ListenerDispatcher.onValueDescriptionsRead(die);
        }
    }

}
