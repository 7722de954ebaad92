/*
 * Reads the status byte from the die's reply to a storage reset. Only a non-zero status is
 * reported, and it goes to the storage error listeners; a zero status reports nothing.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;

/**
 * The die's reply to a storage reset: its status.
 */
public class StorageInfoMessage extends StorageMessage {

    public static final RecordParser<StorageInfoMessage> PARSER = new RecordParser<StorageInfoMessage>() {
        @Override
        public StorageInfoMessage parse(Die die, byte[] bytes) {
            StorageInfoMessage message = new StorageInfoMessage();
            message.parse(die, bytes);
            return message;
        }
    };

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The byte is signed, so 0xFF is read as -1, which is non-zero and is reported. Empty data
        // throws BufferUnderflowException.
        status = buffer.get();
        return buffer;
    }

    /**
     * A failed reset goes to the storage error listeners.
     */
    @Override
    public void handle(Die die) {
        if (status != 0) {
            ListenerDispatcher.onPStorageError(die, status);
        }
    }
}
