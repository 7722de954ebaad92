package app.dice.protocol;

import us.nortera.android.sdk.Logger;

/**
 * Used internally as a wrapper for a one-time thread that sleeps until it calls
 * onTimeout()
 * <p>
 * Can be interrupted before timing out
 * <p>
 * Once timeout elapses the thread will terminate
 */
public class TimeoutTask extends TimeoutThread {
    private static String logTag = TimeoutTask.class.getSimpleName();

    public TimeoutTask(final long timeoutMs, TaskListener l) {
        super(logTag, timeoutMs, l);
    }

    @Override
    public void run() {
        try {
            // Sleeps once for the whole timeout. An interrupt during the sleep skips onTimeout()
            // and ends the thread.
            Thread.sleep(delay);
            // A listener set to null before the sleep ends suppresses the callback.
            TaskListener current = listener;
            if (current != null) {
                Logger.debug(logTag, "Time out!");
                current.onTimeout();
            }
        } catch (InterruptedException e) {
            Logger.verbose(logTag, "Interrupted.");
        }
    }

    @Override
    public void interrupt() {
        Logger.debug(logTag, "interrupting.");
        super.interrupt();
    }
}
