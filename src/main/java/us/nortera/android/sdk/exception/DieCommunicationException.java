package us.nortera.android.sdk.exception;

/**
 * The die answered a request with a status other than 0.
 */
public class DieCommunicationException extends DieException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public DieCommunicationException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
