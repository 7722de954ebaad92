package us.nortera.android.sdk.responsedata;

/**
 * The die's hardware: its id and revision.
 */
public class HardwareVersion {

    private final int id;
    private final int revision;

    public HardwareVersion(int id, int revision) {
        this.id = id;
        this.revision = revision;
    }
}
