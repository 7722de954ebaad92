/*
 * Public fields filled from one orientation event; roll may be negative.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The die's orientation.
 */
public class OrientationData {
    public long timestamp;
    public int roll;
    public int pitch;
    public int yaw;
}
