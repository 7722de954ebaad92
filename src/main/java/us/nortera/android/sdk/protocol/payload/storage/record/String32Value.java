/*
 * Wraps a string storage value that is serialized as a fixed 32-byte field.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

public class String32Value implements Value {

    private String value;
    
    public String32Value(String value) {
        this.value = value;
    }
    
    public String getString() {
        return value;
    }
    
    @Override
    public ByteBuffer getData() {
        ByteBuffer buff = ByteBuffer.allocate(32);

        // Each char is cast to a byte, keeping only its low 8 bits. Text past 32 chars is cut off
        // and shorter text is zero-padded, so "abc" gives 3 bytes followed by 29 zeros.
        for (int i = 0; i < 32; i++) {
            if (i < value.length())
                buff.put((byte) value.charAt(i));
            else
                buff.put((byte) 0);
        }
        
        return buff;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    public static String32Value fromString(String value) {
        if (value == null)
            return null;
        
        return new String32Value(value);
    }

}
