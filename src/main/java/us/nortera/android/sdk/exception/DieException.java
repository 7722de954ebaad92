package us.nortera.android.sdk.exception;

/**
 * The base of the errors that the SDK hands to the app's listeners.
 */
public class DieException extends Exception {

    private static final long serialVersionUID = 1L;

    public DieException(String message) {
        super(message);
    }
}
