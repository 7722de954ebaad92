package us.nortera.android.sdk.exception;

/**
 * An argument of an SDK call is out of its range, so nothing was sent.
 */
public class InvalidArgumentException extends DieException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
