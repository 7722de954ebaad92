package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Hears whether DieConnector connected its die.
 */
public interface DieStateListener {

    void onConnectSuccess(Die die);

    void onConnectError(Die die, Exception exc);
}
