package us.nortera.android.sdk.responsedata;

/**
 * The touched faces, as masks.
 */
public class TouchData {
    public long timestamp;
    public long current_state_mask;
    public long change_mask;
}
