package us.nortera.android.sdk.exception;

/**
 * The die refused the session, or the handshake failed or timed out.
 */
public class AuthenticationException extends DieException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
