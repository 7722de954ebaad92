package us.nortera.android.sdk.responsedata;

/**
 * The animation that the die's LEDs run.
 */
public class LedStateData {
    public long timestamp;
    public long animation_id;
    public long mask;
    public int type;
}
