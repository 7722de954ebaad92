/*
 * Decodes a magnetometer packet into one MagnetometerData per set bit of a sample-mask byte and
 * hands each sample to ListenerDispatcher. FACTORY creates a fresh instance and calls parse, which
 * fills a local array and then stores it in samples. notifyListeners and a zero-status
 * notifyResult iterate that array, so parse must come first for them. A nonzero status sends a
 * single null sample with an exception, and dispatchStatus forwards a status tagged with the
 * magnetometer data source.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.MagnetometerData;

public class MagnetometerParser extends Command {
    /**
     * Gives every packet a new instance; createEmpty returns one with samples unset.
     */
    public static final PacketParser<MagnetometerParser> FACTORY = new PacketParser<MagnetometerParser>() {
        @Override
        public MagnetometerParser parse(Die die, byte[] data) {
            MagnetometerParser packet = new MagnetometerParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public MagnetometerParser createEmpty() {
            return new MagnetometerParser();
        }
    };

    private MagnetometerData[] samples;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // The four timestamp bytes are little-endian. Masking the last one as a long means 00 00
        // 00 FF gives 0xFF000000 = 4278190080, not a negative number.
        long timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // Kept as a signed byte; bit 7 is still found because -128 >> 7 is -1 and -128 & 0x80 is
        // nonzero.
        int sampleMask = buffer.get();
        int sampleCount = 0;

        // one sample follows for each bit set in the mask
        for( int sampleIndex=0; sampleIndex<8; ++sampleIndex )
            sampleCount += (sampleMask >> sampleIndex) & 1;

        MagnetometerData[] samples = new MagnetometerData[sampleCount];

        // entryIndex advances only on set bits, filling samples densely. Mask 0x81 gives two
        // samples, flags 1 then 128, and reads 4 + 1 + 12 = 17 bytes; fewer bytes make get throw
        // BufferUnderflowException.
        for( int sampleIndex = 0, entryIndex=0; sampleIndex<8; ++sampleIndex )
        {
            if( (sampleMask & (1<<sampleIndex)) != 0 )
            {
                samples[entryIndex] = new MagnetometerData();
                samples[entryIndex].flags = sampleMask & (1<<sampleIndex);
                samples[entryIndex].timestamp = timestamp;

                int tmpVal = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);
                // Converts the little-endian unsigned 16-bit value to signed: bytes 00 80 give
                // 0x8000 = 32768, which becomes -32768.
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

        // Sends samples one at a time in mask-bit order; an all-zero mask leaves an empty array
        // and dispatches nothing.
        for( int i=0; i<samples.length; ++i ) {
            ListenerDispatcher.dispatch(die, samples[i], null);
        }
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 ) {
            for (int i = 0; i < samples.length; ++i)
                ListenerDispatcher.dispatch(die, samples[i], null);
        }
        else
        {
            // The cast resolves which dispatch overload receives null, and this path does not read
            // samples.
            ListenerDispatcher.dispatch(die, (MagnetometerData) null, new DieCommunicationException("Read failed", status));
        }

    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_MAGNETOMETER);
    }
}
