package app.dice.protocol;

import java.nio.ByteBuffer;

/**
 * One step of an animation segment: its type, a colour, and how many frames it lasts.
 */
public class AnimationStep {
    public int type;
    public int r;
    public int g;
    public int b;
    public int frames;

    public AnimationStep(int type, int r, int g, int b, int frames) {
        this.type = type;
        this.r = r;
        this.g = g;
        this.b = b;
        this.frames = frames;
    }

    /**
     * Converts an AnimationStep into a buffer to be transmitted to a die
     * @return the converted buffer
     */
    public ByteBuffer toBuffer() {
        // Layout is one byte each for type, r, g and b, then the frame count as 2 little-endian
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(computeSize());

        buffer.put((byte) type);
        buffer.put((byte) r);
        buffer.put((byte) g);
        buffer.put((byte) b);
        buffer.put((byte) (frames & 0xFF));
        buffer.put((byte) ((frames & 0xFF00) >> 8));

        return buffer;
    }

    public int computeSize() {
        return 6;
    }
}
