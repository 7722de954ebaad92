/*
 * Decodes a six-byte temperature packet into a TemperatureData with a timestamp and a float
 * temperature, and passes it to ListenerDispatcher. parse stores the object in temperature, which
 * notifyListeners and notifyResult dispatch. dispatchStatus forwards a status tagged with the
 * temperature data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TemperatureData;

public class TemperatureParser extends Command {
    private final static String TAG = TemperatureParser.class.getSimpleName();


    /**
     * A fresh instance per packet; createEmpty leaves temperature null.
     */
    public static final PacketParser<TemperatureParser> FACTORY = new PacketParser<TemperatureParser>() {
        @Override
        public TemperatureParser parse(Die die, byte[] data) {
            TemperatureParser packet = new TemperatureParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public TemperatureParser createEmpty() {
            return new TemperatureParser();
        }
    };

    private TemperatureData temperature;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TemperatureData temperatureData = new TemperatureData();
        // Unsigned 32-bit little-endian timestamp; masking the top byte as a long keeps it
        // positive.
        temperatureData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);

        // Two bytes, low first, follow the timestamp; a packet under six bytes makes get throw
        // BufferUnderflowException.
        int temp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
        // signed 16-bit value sent in tenths
        temp = (temp < 0x8000) ? temp : temp-0x10000;
        // Dividing by 10.0f rather than 10 keeps the fraction: 235 gives 23.5, and bytes 06 FF
        // give 0xFF06 = 65286, then -250, then -25.0.
        temperatureData.temperature = temp / 10.0f;

        this.temperature = temperatureData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, temperature, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, temperature, null);
        }
        else
        {
            // The temperature field goes out with the exception and is null on an instance that
            // was never parsed.
            ListenerDispatcher.dispatch(die, temperature, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_TEMPERATURE);
    }
}
