/*
 * Decodes a two-byte battery packet into a state, a charging flag and a level, and passes all
 * three to ListenerDispatcher. parse fills the fields that notifyListeners and notifyResult read.
 * dispatchStatus forwards a status tagged with the battery-level data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;

public class BatteryParser extends Command {
    private final static String TAG = BatteryParser.class.getSimpleName();

    public static final PacketParser<BatteryParser> FACTORY = new PacketParser<BatteryParser>() {
        @Override
        public BatteryParser parse(Die die, byte[] data) {
            BatteryParser packet = new BatteryParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public BatteryParser createEmpty() {
            return new BatteryParser();
        }
    };

    private Constants.BatteryState batteryState;
    private boolean charging;
    /**
     * Stays 0 if an instance from createEmpty is dispatched without being parsed.
     */
    private int level = 0;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int state = buffer.get() &0xFF;
        // Only bit 0 selects the state, so getType receives only 0 or 1. A state byte of 0x03
        // gives getType(1) with charging true.
        batteryState = Constants.BatteryState.getType( state & 1 );
        charging = (state & 2) != 0;
        // Read as unsigned, so level is 0 to 255. A packet shorter than two bytes makes get throw
        // BufferUnderflowException.
        level = (buffer.get() &0xFF);
        return buffer;
    }

    @Override
    public void notifyListeners(Die die) {
        ListenerDispatcher.dispatch(die, batteryState, level, charging, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, batteryState, level, charging, null);
        }
        else
        {
            // On failure the current field values still go out with the exception; on an unparsed
            // instance those are null, false and 0.
            ListenerDispatcher.dispatch(die, batteryState, level, charging, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_BATTERY_LEVEL);
    }
}
