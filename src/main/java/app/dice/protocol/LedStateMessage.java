package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.LedStateData;

/**
 * A command that either sends an AnimationBlock to run or carries a parsed LED state reply.
 */
public class LedStateMessage extends Command {

    public LedStateData ledState;

    /**
     * Six single-bit flags. ALL_BITS is 0x3F = 1+2+4+8+16+32, i.e. BIT_1 through BIT_6 together.
     */
    public static final int
            BIT_1 = 1,
            BIT_2 = 1 << 1,
            BIT_3 = 1 << 2,
            BIT_4 = 1 << 3,
            BIT_5 = 1 << 4,
            BIT_6 = 1 << 5,
            ALL_BITS = 0x3F;

    private int revision;
    private AnimationBlock animation;

    public int getRevision() {
        return revision;
    }

    public LedStateMessage() {

    }

    /**
     * Constructs a LedStateMessage to be sent to a die
     * @param animation the animation of the LedStateMessage
     */
    public LedStateMessage(AnimationBlock animation) {
        this.animation = animation;
    }

    /**
     * Creates a new LedStateMessage factory
     */
    public static final PacketParser<LedStateMessage> FACTORY = new PacketParser<LedStateMessage>() {
        @Override
        public LedStateMessage parse(Die die, byte[] bytes) {
            LedStateMessage packet = new LedStateMessage();
            packet.parse(die, bytes);
            return packet;
        }

        @Override
        public LedStateMessage createEmpty() {
            return new LedStateMessage();
        }
    };

    /**
     * Converts a LedStateMessage into a buffer to be sent to a die
     * @return the converted buffer
     */
    @Override
    public ByteBuffer toBuffer() {
        // Needs an instance from the animation constructor. The no-arg constructor leaves
        // animation null and serves for parsing replies.
        ByteBuffer buffer = super.toBuffer();
        buffer.rewind();
        // The size is header capacity plus computeSize, so the block's toBuffer must produce
        // exactly computeSize bytes.
        ByteBuffer b = ByteBuffer.allocate(buffer.capacity() + animation.computeSize());
        b.put(buffer.array());
        b.put(animation.toBuffer().array());
        return b;
    }

    /**
     * Compares a LedStateMessage to another LedStateMessage
     * @param other the other LedStateMessage to compare to
     * @return Whether two LedStateMessages are equal
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof LedStateMessage)) {
            return false;
        }
        LedStateMessage otherPacket = (LedStateMessage)other;

        return  ((animation == null && otherPacket.animation == null) || (animation != null && animation.equals(otherPacket.animation))) &&
                revision == otherPacket.revision;
    }

    /**
     * Handles the acknowledgment from a LedStateMessage
     * @param code the code acknowledging the LedStateMessage
     */
    @Override
    public void acknowledge(final Die die, int code) {
        // Code 0 reports success with a null exception; any other code is wrapped in a
        // DieCommunicationException.
        ListenerDispatcher.onLedAnimationRun(die, code == 0 ? null : new DieCommunicationException("Running led animation failed", code));
    }


    /**
     * Handles the parsing of a LedStateMessage
     * @param die the die that sent a LedStateMessage
     * @param data the data to be handled
     * @return the parsed buffer
     */
    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        LedStateData result = new LedStateData();
        // Reply layout, little-endian: timestamp 4 bytes, animation_id 4, mask 4, then a one-byte
        // type, 13 bytes in all.
        result.timestamp = buffer.get() & 0xFF;
        result.timestamp |= (buffer.get() & 0xFF) << 8;
        result.timestamp |= (buffer.get() & 0xFF) << 16;
        result.timestamp |= (buffer.get() & 0xFFL) << 24;
        result.animation_id = buffer.get() & 0xFF;
        result.animation_id |= (buffer.get() & 0xFF) << 8;
        result.animation_id |= (buffer.get() & 0xFF) << 16;
        result.animation_id |= (buffer.get() & 0xFF) << 24;
        result.mask = buffer.get() & 0xFF;
        result.mask |= (buffer.get() & 0xFF) << 8;
        result.mask |= (buffer.get() & 0xFF) << 16;
        result.mask |= (buffer.get() & 0xFF) << 24;
        result.type = buffer.get() & 0xFF;

        ledState = result;

        return buffer;
    }

    /**
     * Handles the parsed LedStateMessage
     * @param die the die to access its data
     */
    @Override
    public void handle(Die die) {
        ListenerDispatcher.onLedStateRead(die, ledState, null);
    }

    /**
     * Handles the LedStateMessage's result
     * @param die the die sending the LedStateMessage
     * @param code the code for the result of a LedStateMessage
     */
    @Override
    public void notifyResult(Die die, int code) {
        if (code == 0) {
            // ledState is passed on failure too. It stays null if no reply was parsed into this
            // instance.
            ListenerDispatcher.onLedStateRead(die, ledState, null);
        } else {
            ListenerDispatcher.onLedStateRead(die, ledState, new DieCommunicationException("Read failed", code));
        }
    }

    /**
     * Handles the LedstateMessage's DataSource
     * @param die die sending the LedStateMessage
     * @param data the data from the LedStateMessage
     */
    @Override
    public void dispatchStatus(Die die, int data) {
        // The value is tagged with the LED-state data source.
        ListenerDispatcher.onDataSourceResult(die, data, Constants.DataSource.DATA_SOURCE_LED_STATE);
    }
}
