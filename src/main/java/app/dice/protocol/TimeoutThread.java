package app.dice.protocol;

import us.nortera.android.sdk.Logger;

/**
 * Thread implementation to use as base class for timer threads,
 * which provides a standard interrupt method for logging purposes.
 * 
 */
abstract class TimeoutThread extends Thread {
	private static String logTag;
	
	/**
	 * The timeout value, as given by the owner that creates the timer.
	 */
	long delay;
	volatile TaskListener listener;

	TimeoutThread(String tag, long delay, TaskListener listener) {
		super(tag);
		this.delay = delay;
		this.listener = listener;
	}
	
	/**
	 * Begin the timing attempt.
	 */
	@Override
	public abstract void run();
	
	/**
	 * Interrupt the timing attempt.
	 */
	@Override
	public void interrupt() {
		Logger.debug(logTag, "interrupting.");
		super.interrupt();
	}
}
