package us.nortera.android.sdk.responsedata;

/**
 * A finished roll: its duration, roll flags and the face on top.
 */
public class RollData {
    public long timestamp;
    public int duration;
    public int flags;
    public int face;
}
