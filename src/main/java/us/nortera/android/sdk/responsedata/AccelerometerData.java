package us.nortera.android.sdk.responsedata;

/**
 * One accelerometer sample. flags holds the sample's bit of the packet's sample mask.
 */
public class AccelerometerData {
    public long timestamp;
    public int flags;
    public int x;
    public int y;
    public int z;
}
