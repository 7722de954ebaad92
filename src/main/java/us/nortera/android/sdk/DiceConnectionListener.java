package us.nortera.android.sdk;

/**
 * Implemented by the app to hear how its dice connect. Every method has an empty default, so an
 * app implements only what it listens for.
 */
public interface DiceConnectionListener {

    /**
     * The die is connected and authenticated, and its info has been read.
     */
    default void onDieEstablished(Die die) {
    }

    /**
     * The die could not be connected or authenticated. The cause is an AuthenticationException
     * (or UnsupportedSoftwareVersion) when the die or the handshake refused the session.
     */
    default void onConnectionFailed(Die die, Exception cause) {
    }

    /**
     * The connection to the die was lost.
     */
    default void onConnectionLost(Die die) {
    }
}
