/*
 * Decodes a statistics packet into a StatisticsData and hands it to the response listeners. parse
 * must run before any hook, since the hooks send the field it fills. An event or a zero-status
 * reply dispatches the data with no exception; a non-zero reply adds a DieCommunicationException
 * carrying that status; a flag's value goes out as the statistics source's subscription status.
 */
package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.StatisticsData;

/**
 * Decodes a statistics packet: a 4-byte little-endian timestamp, then the die's counters, each 4
 * bytes little-endian.
 */
public class StatisticsParser extends Command {

    public static final PacketParser<StatisticsParser> FACTORY = new PacketParser<StatisticsParser>() {
        @Override
        public StatisticsParser parse(Die die, byte[] data) {
            StatisticsParser packet = new StatisticsParser();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public StatisticsParser createEmpty() {
            return new StatisticsParser();
        }
    };

    /**
     * Null until parse runs; each hook dispatches it as it stands.
     */
    private StatisticsData statistics;

    @Override
    public ByteBuffer parse(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        StatisticsData statisticsData = new StatisticsData();
        // Data shorter than 4 bytes throws BufferUnderflowException here. Only the top byte is
        // masked with a long, so that term and the whole sum are long: a top byte of 0xFF adds
        // 4278190080 instead of making the value negative.
        statisticsData.timestamp = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFFL) << 24);
        // As many whole counters as the packet holds; a trailing partial counter is not read.
        statisticsData.counters = new int[buffer.remaining() / 4];
        for (int i = 0; i < statisticsData.counters.length; ++i) {
            // Each byte is masked as an int, so a top byte of 0x80 or more makes the counter
            // negative; the bytes 01 00 00 00 give 1.
            statisticsData.counters[i] = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) |
                    ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 24);
        }

        this.statistics = statisticsData;
        return buffer;
    }

    @Override
    public void notifyListeners(Die die)
    {
        ListenerDispatcher.dispatch(die, statistics, null);
    }

    @Override
    public void notifyResult(Die die, int status) {
        if( status == 0 )
        {
            ListenerDispatcher.dispatch(die, statistics, null);
        }
        else
        {
            ListenerDispatcher.dispatch(die, statistics, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void dispatchStatus(Die die, int status)
    {
        ListenerDispatcher.dispatchStatus(die, status, Constants.DataSource.DATA_SOURCE_STATISTICS);
    }
}
