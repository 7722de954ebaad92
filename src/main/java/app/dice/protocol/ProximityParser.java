/*
 * Decodes a proximity packet into a ProximityData holding a timestamp and one unsigned readout per
 * die face, and passes it to ListenerDispatcher. The readout count comes from the Die passed to
 * parse, not from the packet. parse stores the result in proximity, which notifyListeners and
 * notifyResult dispatch. dispatchStatus forwards a status tagged with the capacitive data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.ProximityData;

public class ProximityParser extends Command {
    private final static String TAG = ProximityParser.class.getSimpleName();

    /**
     * Each packet gets a fresh instance; createEmpty leaves proximity null.
     */
    public static final PacketParser<ProximityParser> FACTORY = new PacketParser<ProximityParser>() {
        @Override
        public ProximityParser parse(Die die, byte[] data) {
            ProximityParser packet = new ProximityParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public ProximityParser createEmpty() {
            return new ProximityParser();
        }

    };

    private ProximityData proximity;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ProximityData proximityData = new ProximityData();
        // Unsigned 32-bit little-endian timestamp; the long mask on the last byte avoids a
        // negative result.
        proximityData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);

        // one readout byte per face of the die
        int faceCount = die.getFaceCount();
        Logger.log(TAG, "Received " + faceCount + " results in readout");
        // Size is fixed by the die before any readout is read: a die reporting 6 faces needs 4 + 6
        // = 10 bytes. A shorter packet makes get throw BufferUnderflowException, and any extra
        // bytes stay unread in the returned buffer.
        int[] results = new int[faceCount];
        for(int i=0; i< faceCount; ++i)
        {
            // Each readout is masked to 0 to 255.
            results[i] = buffer.get() & 0xFF;
        }
        proximityData.readouts = results;

        this.proximity = proximityData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, proximity, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, proximity, null);
        }
        else
        {
            // The proximity field goes out with the exception even when parse never set it, in
            // which case it is null.
            ListenerDispatcher.dispatch(die, proximity, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_CAPACITIVE);
    }
}
