package us.nortera.android.sdk;

/**
 * Hears the dice that DieListenerHub reports connected or lost.
 */
public interface ConnectionCallback {

    void onDieConnected(Die die);

    void onConnectionLost(Die die);
}
