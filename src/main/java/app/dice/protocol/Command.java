package app.dice.protocol;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;

/**
 * The base of every payload. The packets hand a command what the die says through its hooks:
 * handle (an event), handleResponse (a reply to a request), handleStatus (an ack) and handleValue
 * (the reply to a flag). Subclasses override the hook or what it calls, and the rest do nothing.
 */
public class Command {

    /**
     * The body that goes out after the packet header: none here.
     */
    public ByteBuffer toBuffer() {
        return ByteBuffer.allocate(0);
    }

    /**
     * Wraps the body, so subclasses read on from the returned buffer.
     */
    public ByteBuffer parse(Die die, byte[] data) {
        return ByteBuffer.wrap(data);
    }

    public void handle(Die die) {
        notifyListeners(die);
    }

    public void handleResponse(Die die, int status) {
        notifyResult(die, status);
    }

    public void handleStatus(Die die, int status) {
        acknowledge(die, status);
    }

    public void handleValue(Die die, int value) {
        dispatchStatus(die, value);
    }

    public void notifyListeners(Die die) {
    }

    public void notifyResult(Die die, int status) {
    }

    public void acknowledge(Die die, int status) {
    }

    public void dispatchStatus(Die die, int status) {
    }
}
