/*
 * Decodes a five-byte power-mode packet into a PowerModeData with a timestamp and a mode looked up
 * from one byte, then passes it to ListenerDispatcher. parse stores the object in powerMode, which
 * notifyListeners and notifyResult dispatch. dispatchStatus forwards a status tagged with the
 * power-mode data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.PowerModeData;

public class PowerModeParser extends Command {
    private final static String TAG = PowerModeParser.class.getSimpleName();

    /**
     * One instance per packet; createEmpty returns one whose powerMode is null.
     */
    public static final PacketParser<PowerModeParser> FACTORY = new PacketParser<PowerModeParser>() {
        @Override
        public PowerModeParser parse(Die die, byte[] data) {
            PowerModeParser packet = new PowerModeParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public PowerModeParser createEmpty() {
            return new PowerModeParser();
        }

    };

    private PowerModeData powerMode;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        PowerModeData powerModeData = new PowerModeData();
        // Little-endian timestamp widened to long, so all 32 bits stay unsigned.
        powerModeData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // Masked to 0 to 255 before the lookup, so getType never sees a negative byte; what it
        // returns for an unlisted value depends on Constants.PowerMode.
        int powerLevel = buffer.get() & 0xFF;
        powerModeData.mode = Constants.PowerMode.getType(powerLevel);

        this.powerMode = powerModeData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, powerMode, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, powerMode, null);
        }
        else
        {
            // On failure the current powerMode still goes along with the exception, and it is null
            // if parse never ran.
            ListenerDispatcher.dispatch(die, powerMode, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_POWER_MODE);
    }
}
