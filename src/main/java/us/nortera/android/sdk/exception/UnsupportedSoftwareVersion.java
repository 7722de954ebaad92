package us.nortera.android.sdk.exception;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * This exception is thrown when the software version of the die is not compatible with this SDK.
 *
 */
public class UnsupportedSoftwareVersion extends AuthenticationException {

    private static final long serialVersionUID = 9084540496074885209L;
    private SoftwareVersion softwareVersion;

    /**
     * Both arguments must be non-null, because the message is built from die.getAddress() and
     * softwareVersion.toString().
     */
    public UnsupportedSoftwareVersion(Die die, SoftwareVersion softwareVersion) {
        super("Die " + die.getAddress() + " has unsupported software version: " + softwareVersion.toString());
        this.softwareVersion = softwareVersion;
    }

    public SoftwareVersion getSoftwareVersion() {
        return softwareVersion;
    }
}
