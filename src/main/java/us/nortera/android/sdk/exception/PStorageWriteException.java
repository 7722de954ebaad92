/*
 * A die's nonzero status on writing a storage record; the status comes from the parent and the
 * failed record's index is kept alongside.
 */
package us.nortera.android.sdk.exception;

/**
 * The die could not write a storage record.
 */
public class PStorageWriteException extends DieCommunicationException {

    private static final long serialVersionUID = 1L;

    private final int index;

    public PStorageWriteException(String message, int status, int index) {
        super(message, status);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
