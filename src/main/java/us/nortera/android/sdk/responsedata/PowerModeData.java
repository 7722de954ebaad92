/*
 * Public fields set from one power-mode event: its timestamp and decoded mode.
 */
package us.nortera.android.sdk.responsedata;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * The die's power mode.
 */
public class PowerModeData {
    public long timestamp;
    public Constants.PowerMode mode;
}
