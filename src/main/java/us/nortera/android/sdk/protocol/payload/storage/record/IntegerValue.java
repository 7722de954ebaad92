/*
 * Wraps an int storage value and serializes it as four little-endian bytes.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

public class IntegerValue implements Value {

    private int value;
    
    public IntegerValue(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    @Override
    public ByteBuffer getData() {
        // Writes the least significant byte first, so 0x12345678 becomes 78 56 34 12; the buffer
        // is returned with its position at 4, not flipped.
        ByteBuffer buff = ByteBuffer.allocate(4);
        
        buff.put((byte) (value & 0x000000ff));
        buff.put((byte) ((value & 0x0000ff00) >> 8));
        buff.put((byte) ((value & 0x00ff0000) >> 16));
        buff.put((byte) ((value & 0xff000000) >> 24));
        
        return buff;
    }
    
    @Override
    public String toString() {
        return Integer.toString(value);
    }
    
    /**
     * Returns null for text that is not a decimal int, such as "abc" or "3000000000".
     */
    public static IntegerValue fromString(String val) {
        try {
            return new IntegerValue(Integer.parseInt(val));
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
