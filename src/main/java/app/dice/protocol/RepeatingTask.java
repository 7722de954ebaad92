package app.dice.protocol;

import us.nortera.android.sdk.Logger;

/**
 * Used internally as a wrapper for a thread that will loop every
 * @param intervalMs calling listener.onTimeout() until it's set to null or it's interrupted
 * <p>
 * After setting the listener to null the thread will terminate itself
 * Can be interrupted
 */
public class RepeatingTask extends TimeoutThread {
    private static String logTag = RepeatingTask.class.getSimpleName();

    /**
     * The time to wait in between calls
     */
    private long intervalMs;

    public RepeatingTask(final long timeoutMs, TaskListener l,
                         final long intervalMs) {
        super(logTag, timeoutMs, l);
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        try {
            // The first call waits timeoutMs. An interrupt here returns before any callback fires.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Logger.verbose(logTag, "Interrupted.");
            return;
        }
        try {
            // The listener is re-read on every pass, so setting it to null stops the loop after
            // the current sleep with no further calls. Each pass calls the copy it checked.
            TaskListener current;
            while ((current = listener) != null) {
                current.onTimeout();
                Thread.sleep(intervalMs);
            }
            Logger.debug(logTag, "Listener is null. Stopping.");
        } catch (InterruptedException e) {
            Logger.warn(logTag, "Interrupted.");
        }
    }

    @Override
    public void interrupt() {
        Logger.debug(logTag, "interrupting.");
        super.interrupt();
    }
}
