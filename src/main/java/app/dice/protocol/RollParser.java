/*
 * Decodes an eight-byte roll packet into a RollData with timestamp, duration, flags and face, logs
 * it in hex, and passes it to ListenerDispatcher. parse stores the object in roll, which
 * notifyListeners and notifyResult dispatch. dispatchStatus forwards a status tagged with the roll
 * data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.RollData;

public class RollParser extends Command {
    private final static String TAG = RollParser.class.getSimpleName();

    /**
     * Builds and parses a new instance per packet; createEmpty leaves roll null.
     */
    public static final PacketParser<RollParser> FACTORY = new PacketParser<RollParser>() {
        @Override
        public RollParser parse(Die die, byte[] data) {
            RollParser packet = new RollParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public RollParser createEmpty() {
            return new RollParser();
        }
        
    };

    private RollData roll;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        RollData rollData = new RollData();
        // Unsigned 32-bit little-endian timestamp held in a long.
        rollData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // Unsigned 16-bit little-endian, range 0 to 65535: bytes 10 27 give 0x2710 = 10000. Unlike
        // the axis fields elsewhere, it is not sign-converted.
        rollData.duration = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // Flags and face are single unsigned bytes, bringing the packet to 4 + 2 + 1 + 1 = 8
        // bytes; fewer bytes make get throw BufferUnderflowException.
        rollData.flags = (buffer.get() & 0xFF);
        rollData.face = (buffer.get() & 0xFF);

        // Every field is logged in hex, so a duration of 10000 shows as 2710.
        Logger.log(TAG, "[RollPacketParser] Roll: "
                + " Face: " + Integer.toHexString(rollData.face)
                + " Duration: " + Integer.toHexString(rollData.duration)
                + " Flags: " + Integer.toHexString(rollData.flags)
                + " Timestamp: " + Long.toHexString(rollData.timestamp)
        );

        this.roll = rollData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, roll, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, roll, null);
        }
        else
        {
            // The roll field is sent along with the exception and is null on an unparsed instance.
            ListenerDispatcher.dispatch(die, roll, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_ROLL);
    }
}
