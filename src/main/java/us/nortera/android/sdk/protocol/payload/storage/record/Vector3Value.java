/*
 * Wraps a Vector3 storage value and serializes its x, y and z into 12 bytes, each component
 * written as four little-endian bytes in the same way as IntegerValue.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

public class Vector3Value implements Value {

    private Vector3 vector;
    
    public Vector3Value(Vector3 vector) {
        this.vector = vector;
    }
    
    public Vector3 getVector() {
        return vector;
    }
    
    @Override
    public ByteBuffer getData() {
        ByteBuffer buff = ByteBuffer.allocate(12);
        
        // For example, x = 1, y = -1, z = 256 gives 01 00 00 00, FF FF FF FF, 00 01 00 00, and the
        // buffer is left at position 12, not flipped.
        buff.put((byte) (vector.x & 0x000000ff));
        buff.put((byte) ((vector.x & 0x0000ff00) >> 8));
        buff.put((byte) ((vector.x & 0x00ff0000) >> 16));
        buff.put((byte) ((vector.x & 0xff000000) >> 24));
        
        buff.put((byte) (vector.y & 0x000000ff));
        buff.put((byte) ((vector.y & 0x0000ff00) >> 8));
        buff.put((byte) ((vector.y & 0x00ff0000) >> 16));
        buff.put((byte) ((vector.y & 0xff000000) >> 24));
        
        buff.put((byte) (vector.z & 0x000000ff));
        buff.put((byte) ((vector.z & 0x0000ff00) >> 8));
        buff.put((byte) ((vector.z & 0x00ff0000) >> 16));
        buff.put((byte) ((vector.z & 0xff000000) >> 24));
        
        return buff;
    }

    /**
     * Parsing is left to Vector3.fromString; when that returns null, this returns null instead of
     * a wrapper.
     */
    public static Vector3Value fromString(String val) {
        Vector3 vector = Vector3.fromString(val);
        if (vector != null)
            return new Vector3Value(vector);
        
        return null;
    }
    
    @Override
    public String toString() {
        return vector.toString();
    }
}
