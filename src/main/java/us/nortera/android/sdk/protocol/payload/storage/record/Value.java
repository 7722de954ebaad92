package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A storage record's value, as the bytes that are written to the die.
 */
public interface Value {

    ByteBuffer getData();
}
