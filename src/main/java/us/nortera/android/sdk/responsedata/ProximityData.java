package us.nortera.android.sdk.responsedata;

/**
 * One proximity readout per face.
 */
public class ProximityData {
    public long timestamp;
    public int[] readouts;
}
