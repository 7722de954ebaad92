package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;

/**
 * A command that carries one storage record: a one-byte index followed by a StorageMessage
 * payload. The constructor sets both for outgoing messages; parse fills the payload for replies.
 */
public class StorageRecordMessage extends Command {

    private static final String TAG = StorageRecordMessage.class.getSimpleName();

    private int index;

    StorageMessage payload;

    public StorageRecordMessage() {

    }

    /**
     * Constructs a StorageRecordMessage to be sent to a die
     * @param index the type of message being sent
     * @param payload the payload of the message
     */
    public StorageRecordMessage(int index, StorageMessage payload) {
        this.index = index;
        this.payload = payload;
    }

    /**
     * Creates a new StorageRecordMessage factory
     */
    public static final PacketParser<StorageRecordMessage> FACTORY = new PacketParser<StorageRecordMessage>() {

        @Override
        public StorageRecordMessage parse(Die die, byte[] bytes) {
            StorageRecordMessage packet = new StorageRecordMessage();
            packet.parse(die, bytes);
            return packet;
        }

        @Override
        public StorageRecordMessage createEmpty() {
            return new StorageRecordMessage();
        }
    };

    int recordType;

    /**
     * Converts a StorageRecord into a buffer to be transmitted to a die
     * @return the converted buffer
     */
    @Override
    public ByteBuffer toBuffer() {

        ByteBuffer headerbuffer = super.toBuffer();
        headerbuffer.rewind();

        ByteBuffer payloadBuffer = payload.toBuffer();

        // Layout is the Command header, one index byte, then the payload. Each part is copied as
        // its whole backing array, so the sizes come from capacity. Only the low 8 bits of index
        // are sent, e.g. 259 goes out as 3.
        ByteBuffer buffer = ByteBuffer.allocate(headerbuffer.capacity() + 1 + payloadBuffer.capacity());
        buffer.put(headerbuffer.array());
        buffer.put((byte) index);
        buffer.put(payloadBuffer.array());
        return buffer;
    }

    /**
     * Compares a StorageRecordMessage to another StorageRecordMessage
     * @param other the other StorageRecordMessage to compare to
     * @return Whether two StorageRecordMessages are equal
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof  StorageRecordMessage)) {
            return false;
        }
        StorageRecordMessage otherPacket = (StorageRecordMessage) other;


        return  this.index == otherPacket.index;
    }

    public static final int
            OK_CODE = 0,
            ERROR_CODE = 1;

    /**
     * Handles the acknowledgment from a StorageRecordMessage
     * @param code the code acknowledging the StorageRecordMessage
     */
    @Override
    public void acknowledge(final Die die, int code) {
        // An OK acknowledgment is followed by a DieCommand 0x0206. Any other code goes to the
        // storage error listener unchanged.
        if (code == OK_CODE) {
            DiceController.sendPacket(new DieCommand(0x0206), die);
        } else {
            ListenerDispatcher.onPStorageError(die, code);
        }
    }

    /**
     * Handles the parsing of a StorageRecordMessage
     * @param die the sent a StorageRecordMessage
     * @param data the data to be handled
     * @return the parsed buffer
     */
    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The byte is signed, so types 0x80 and above read as negative. Like 0 and any unlisted
        // value, they fall to DefaultRecordMessage.
        recordType = buffer.get();

        RecordParser<? extends StorageMessage> parser;
        switch (recordType) {
            case 0x2:
                parser = StorageInfoMessage.PARSER;
                break;
            case 0x4:
                parser = ValueDescriptionMessage.PARSER;
                break;
            case 0x6:
                parser = ValueReadMessage.PARSER;
                break;
            case 0x8:
                parser = ValueWriteMessage.PARSER;
                break;
            case 0x0:
            default:
                parser = DefaultRecordMessage.INSTANCE;
                break;
        }

        // All bytes after the type byte go to the chosen parser, which reads its own status.
        byte[] payloadBytes = new byte[buffer.remaining()];
        buffer.get(payloadBytes);
        payload = parser.parse(die, payloadBytes);

        return buffer;
    }

    /**
     * Handles the result of the payload sent with the StorageRecordMessage
     * @param die the die that sent the StorageRecordMessage
     * @param code the code giving the payload of the StorageRecordMessage
     */
    @Override
    public void notifyResult(Die die, int code) {
        // Only an OK result lets the payload act on the die, e.g. request the next description or
        // report a read value.
        if (code == OK_CODE) {
            payload.handle(die);
        } else {
            ListenerDispatcher.onPStorageError(die, code);
        }
    }
}
