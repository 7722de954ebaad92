package app.dice.protocol;

import java.nio.ByteBuffer;

public class AnimationSegment {
    public long ledMask;
    public int length;

    public AnimationStep[] steps;

    public AnimationSegment(long ledMask, AnimationStep[] steps) {
        this.ledMask = ledMask;
        this.steps = steps;
    }

    /**
     * Converts an AnimationSegment into a buffer to be transmitted to a die
     * @return the converted buffer
     */

    public ByteBuffer toBuffer() {
        // Layout is the LED mask as 4 little-endian bytes, then a one-byte step count, then each
        // step's bytes.
        ByteBuffer buffer = ByteBuffer.allocate(computeSize());

        buffer.put((byte) (ledMask & 0xFF));
        buffer.put((byte) ((ledMask & 0xFF00) >> 8));
        buffer.put((byte) ((ledMask & 0xFF0000) >> 16));
        buffer.put((byte) ((ledMask & 0xFF000000) >> 24));
        buffer.put((byte) steps.length);

        for (int i = 0; i < steps.length; i++) {
            buffer.put(steps[i].toBuffer().array());
        }

        return buffer;
    }

    public int computeSize() {
        int totalSize = 0;
        // The header is 5 bytes: 4 for the LED mask and 1 for the step count. It must stay in step
        // with toBuffer.
        totalSize += 5;

        for (int i = 0; i < steps.length; i++) {
            totalSize += steps[i].computeSize();
        }

        return totalSize;
    }
}
