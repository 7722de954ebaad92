/*
 * Decodes a five-byte face packet into a FaceData holding a timestamp and a face number, logs both
 * in hex, and passes the result to ListenerDispatcher. parse stores the FaceData in face, which
 * notifyListeners and notifyResult both dispatch. dispatchStatus forwards a status tagged with the
 * face data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.FaceData;

public class FaceParser extends Command {
    private final static String TAG = FaceParser.class.getSimpleName();

    /**
     * Each call yields its own instance; createEmpty leaves face null until parse runs.
     */
    public static final PacketParser<FaceParser> FACTORY = new PacketParser<FaceParser>() {
        @Override
        public FaceParser parse(Die die, byte[] data) {
            FaceParser packet = new FaceParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public FaceParser createEmpty() {
            return new FaceParser();
        }

    };

    private FaceData face;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        FaceData faceData = new FaceData();
        // Little-endian unsigned 32-bit timestamp. The long mask on the fourth byte keeps values
        // of 0x80000000 and above positive.
        faceData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // Face number is a single unsigned byte, 0 to 255, read after the four timestamp bytes;
        // with fewer than five bytes get throws BufferUnderflowException.
        faceData.face = (buffer.get() & 0xFF);

        // Values are logged in hex, so face 12 appears as c.
        Logger.log(TAG, "[FaceParser]"
                + " Face: " + Integer.toHexString(faceData.face)
                + " Timestamp: " + Long.toHexString(faceData.timestamp)
        );

        this.face = faceData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, face, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, face, null);
        }
        else
        {
            // The face field goes out with the exception; it is null if parse never ran on this
            // instance.
            ListenerDispatcher.dispatch(die, face, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_FACE);
    }
}
