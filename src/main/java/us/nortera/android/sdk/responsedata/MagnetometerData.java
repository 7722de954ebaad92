package us.nortera.android.sdk.responsedata;

/**
 * One magnetometer sample. flags holds the sample's bit of the packet's sample mask.
 */
public class MagnetometerData {
    public long timestamp;
    public int flags;
    public int x;
    public int y;
    public int z;
}
