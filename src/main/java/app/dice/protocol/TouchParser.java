/*
 * Decodes a twelve-byte touch packet into a TouchData with a timestamp and two 32-bit masks, logs
 * the state mask, and passes the result to ListenerDispatcher. parse stores the object in touch,
 * which notifyListeners and notifyResult dispatch. dispatchStatus forwards a status tagged with
 * the touch data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TouchData;

public class TouchParser extends Command {
    private final static String TAG = TouchParser.class.getSimpleName();

    /**
     * Each packet gets a new instance; createEmpty leaves touch null.
     */
    public static final PacketParser<TouchParser> FACTORY = new PacketParser<TouchParser>() {
        @Override
        public TouchParser parse(Die die, byte[] data) {
            TouchParser packet = new TouchParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public TouchParser createEmpty() {
            return new TouchParser();
        }

    };

    private TouchData touch;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TouchData touchData = new TouchData();
        // Unsigned 32-bit little-endian timestamp; the long mask on the last byte keeps it
        // positive.
        touchData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // Unlike the timestamp, both masks are built with int shifts, so a top byte of 0x80 or
        // more produces a negative int before the value is stored.
        touchData.current_state_mask = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 24);
        // Follows the state mask; together they make 4 + 4 + 4 = 12 bytes, and a shorter packet
        // makes get throw BufferUnderflowException.
        touchData.change_mask = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 24);

        // Logs the state mask in hex and the timestamp in decimal.
        Logger.log(TAG, "released: " + Long.toHexString(touchData.current_state_mask) + " time: " + touchData.timestamp);

        this.touch = touchData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, touch, null);
    }

    @Override
    public void notifyResult(Die die, int status) {

        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, touch, null);
        }

        else
        {
            // The touch field is sent along with the exception and is null if parse never ran.
            ListenerDispatcher.dispatch(die, touch, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_TOUCH);
    }
}
