/*
 * Decodes a ten-byte tap packet into a TapData with a timestamp and signed x, y and z values, and
 * passes it to ListenerDispatcher. parse stores the object in tap, which notifyListeners and
 * notifyResult dispatch. dispatchStatus forwards a status tagged with the tap data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TapData;

public class TapParser extends Command {
    private final static String TAG = TapParser.class.getSimpleName();

    /**
     * Every packet is parsed into its own instance; createEmpty leaves tap null.
     */
    public static final PacketParser<TapParser> FACTORY = new PacketParser<TapParser>() {
        @Override
        public TapParser parse(Die die, byte[] data) {
            TapParser packet = new TapParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public TapParser createEmpty() {
            return new TapParser();
        }
    };

    private TapData tap;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TapData tapData = new TapData();
        // Little-endian 32-bit timestamp. The long mask on the fourth byte keeps it unsigned.
        tapData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);

        int tmpVal;
        // Each axis is two bytes, low byte first, read in x, y, z order after the timestamp.
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // Values of 0x8000 and above wrap negative: 0xFFFF becomes -1 and 0x0100 stays 256.
        tapData.x = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        tapData.y = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
        tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // The packet needs 4 + 6 = 10 bytes; fewer make get throw BufferUnderflowException.
        tapData.z = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;

        this.tap = tapData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, tap, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, tap, null);
        }
        else
        {
            // The tap field accompanies the exception and is null if parse never ran.
            ListenerDispatcher.dispatch(die, tap, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_TAP);
    }
}
