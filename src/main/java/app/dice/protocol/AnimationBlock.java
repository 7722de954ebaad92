package app.dice.protocol;

import java.nio.ByteBuffer;

public class AnimationBlock {
    public long id;
    public int priority;
    public int repetitions;
    public AnimationSegment[] entries;

    public AnimationBlock(int id, int priority, int repetitions, AnimationSegment[] entries) {
        this.id = id;
        this.repetitions = repetitions;
        this.priority = priority;
        this.entries = entries;
    }

    /**
     * Converts an AnimationBlock into a buffer to be transmitted to a die
     * @return the converted buffer
     */
    public ByteBuffer toBuffer() {
        // Layout is id as 4 little-endian bytes, then priority, entry count, repetitions, and each
        // segment. computeSize must match this, or the allocated buffer overflows.
        ByteBuffer buffer = ByteBuffer.allocate(computeSize());

        buffer.put((byte) (id & 0xFF));
        buffer.put((byte) ((id & 0xFF00) >> 8));
        buffer.put((byte) ((id & 0xFF0000) >> 16));
        buffer.put((byte) ((id & 0xFF000000) >> 24));
        buffer.put((byte) priority);
        // The count is a single byte: 256 entries would be sent as 0.
        buffer.put((byte) entries.length);
        buffer.put((byte) repetitions);

        for (int i = 0; i < entries.length; i++) {
            buffer.put(entries[i].toBuffer().array());
        }

        return buffer;
    }

    public int computeSize() {
        int totalSize = 0;
        // The header is 7 bytes: 4 for id plus one each for priority, count and repetitions.
        totalSize += 7;

        for (int i = 0; i < entries.length; i++) {
            totalSize += entries[i].computeSize();
        }

        return totalSize;
    }
}
