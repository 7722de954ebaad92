package us.nortera.android.sdk.responsedata;

/**
 * The die's counters, in the order that the die sends them.
 */
public class StatisticsData {
    public long timestamp;
    public int[] counters;
}
