package us.nortera.android.sdk.responsedata;

/**
 * The face on top of the die.
 */
public class FaceData {
    public long timestamp;
    public int face;
}
