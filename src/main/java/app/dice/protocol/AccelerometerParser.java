/*
 * Decodes an accelerometer packet into one AccelerometerData per set bit of a sample-mask byte and
 * hands each sample to ListenerDispatcher. FACTORY makes a fresh instance and runs parse, which
 * builds the whole array before storing it in samples. notifyListeners and a zero-status
 * notifyResult read that array, so they depend on parse having run first. A nonzero status
 * dispatches only a null sample with an exception, and dispatchStatus forwards a status tagged
 * with the accelerometer data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.AccelerometerData;

public class AccelerometerParser extends Command {
    private final static String TAG = AccelerometerParser.class.getSimpleName();

    /**
     * Each packet gets its own instance, so decoded samples never carry over between packets;
     * createEmpty returns one whose samples field is still unset.
     */
    public static final PacketParser<AccelerometerParser> FACTORY = new PacketParser<AccelerometerParser>() {
        @Override
        public AccelerometerParser parse(Die die, byte[] data) {
            AccelerometerParser packet = new AccelerometerParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public AccelerometerParser createEmpty() {
            return new AccelerometerParser();
        }
    };

    private AccelerometerData[] samples;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // Unsigned 32-bit little-endian value. The top byte is masked with a long, so bytes 01 02
        // 03 80 give 0x80030201 = 2147680769 instead of a negative int.
        long timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // The mask byte is left signed, yet bit 7 still counts: -128 >> 7 is -1, whose low bit is
        // 1, and -128 & 0x80 is nonzero.
        int sampleMask = buffer.get();
        int sampleCount = 0;

        // one sample follows for each bit set in the mask
        for( int sampleIndex=0; sampleIndex<8; ++sampleIndex )
            sampleCount += (sampleMask >> sampleIndex) & 1;

        AccelerometerData[] samples = new AccelerometerData[sampleCount];

        // Bits are walked from 0 upward, so samples stay in mask order. Mask 0x05 gives two
        // samples with flags 1 and 4 and consumes 4 + 1 + 2 * 6 = 17 bytes; a shorter packet makes
        // get throw BufferUnderflowException.
        for( int sampleIndex = 0, entryIndex=0; sampleIndex<8; ++sampleIndex )
        {
            if( (sampleMask & (1<<sampleIndex)) != 0 )
            {
                samples[entryIndex] = new AccelerometerData();
                samples[entryIndex].flags = sampleMask & (1<<sampleIndex);
                samples[entryIndex].timestamp = timestamp;

                int tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
                // Maps the unsigned 16-bit value to signed: 0xFFFE = 65534 becomes -2, while
                // 0x7FFF stays 32767.
                samples[entryIndex].x = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
                tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
                samples[entryIndex].y = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;
                tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
                samples[entryIndex].z = (tmpVal < 0x8000) ? tmpVal : tmpVal-0x10000;

                ++entryIndex;
            }
        }

        this.samples = samples;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        for( int i=0; i<samples.length; ++i )
            ListenerDispatcher.dispatch(die, samples[i], null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            for( int i=0; i<samples.length; ++i )
                ListenerDispatcher.dispatch(die, samples[i], null);
        }
        else
        {
            // The cast selects the AccelerometerData overload for a null value. This branch never
            // reads samples, so it also works on an instance from createEmpty.
            ListenerDispatcher.dispatch(die, (AccelerometerData) null, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_ACCELEROMETER);
    }
}
