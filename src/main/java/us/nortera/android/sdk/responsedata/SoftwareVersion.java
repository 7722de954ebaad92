/*
 * Immutable major, minor and commit numbers; only major has a getter, and toString joins all three
 * with dots, so 1, 4 and 12 print as 1.4.12.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The version of the die's software.
 */
public class SoftwareVersion {

    private final int major;
    private final int minor;
    private final int commit;

    public SoftwareVersion(int major, int minor, int commit) {
        this.major = major;
        this.minor = minor;
        this.commit = commit;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + commit;
    }
}
