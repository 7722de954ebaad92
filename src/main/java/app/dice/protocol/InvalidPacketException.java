package app.dice.protocol;

/**
 * A received packet can't be decoded. The packets catch it and mark themselves invalid.
 */
public class InvalidPacketException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidPacketException(String message) {
        super(message);
    }
}
