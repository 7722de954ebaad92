/*
 * Decodes a ten-byte orientation packet into an OrientationData holding a timestamp plus signed
 * roll, pitch and yaw, and passes it to ListenerDispatcher. parse stores the object in
 * orientation, which notifyListeners and notifyResult dispatch. dispatchStatus forwards a status
 * tagged with the orientation data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.OrientationData;

public class OrientationParser extends Command {
    private final static String TAG = OrientationParser.class.getSimpleName();

    /**
     * A new instance per packet; createEmpty leaves orientation null until parse is called.
     */
    public static final PacketParser<OrientationParser> FACTORY = new PacketParser<OrientationParser>() {
        @Override
        public OrientationParser parse(Die die, byte[] data) {
            OrientationParser packet = new OrientationParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public OrientationParser createEmpty() {
            return new OrientationParser();
        }

    };

    private OrientationData orientation;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        OrientationData orientationData = new OrientationData();
        // Unsigned 32-bit little-endian timestamp. The long mask on the top byte keeps results at
        // or above 0x80000000 positive.
        orientationData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);

        int tmpVal;

        // signed 16-bit little-endian values
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // Values from 0x8000 up wrap negative: bytes 10 FF give 0xFF10 = 65296, which becomes
        // -240.
        orientationData.roll = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        orientationData.pitch = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // The three axes follow the timestamp in roll, pitch, yaw order, making 4 + 6 = 10 bytes.
        // A shorter packet makes get throw BufferUnderflowException.
        orientationData.yaw = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;

        this.orientation = orientationData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, orientation, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, orientation, null);
        }
        else
        {
            // Whatever orientation holds goes out with the exception; it is null on an instance
            // that was never parsed.
            ListenerDispatcher.dispatch(die, orientation, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_ORIENTATION);
    }
}
