package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * The payload of a StorageRecordMessage. This base has no body, reads nothing and does nothing
 * with a reply; subclasses override what their record carries.
 */
public class StorageMessage {

    /**
     * The status that the die's reply carries; 0 is success.
     */
    protected int status;

    public ByteBuffer parse(Die die, byte[] data) {
        return ByteBuffer.wrap(data);
    }

    public ByteBuffer toBuffer() {
        return ByteBuffer.allocate(0);
    }

    public void handle(Die die) {
    }

    /**
     * Reads zero-padded text, as String32Value writes it: one char per byte, up to the first zero.
     */
    protected static String readString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (b == 0) {
                break;
            }
            text.append((char) (b & 0xFF));
        }
        return text.toString();
    }
}
