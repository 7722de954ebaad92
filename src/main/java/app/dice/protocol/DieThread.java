package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Base class for the die threads.
 *
 */
class DieThread extends Thread {
	protected Die die;

	/*
	 * The log prefix identifies the die whose events were logged. It is set in
	 * the constructor and used in the logging.
	 */
	protected String logPrefix;

	/**
	 * Constructor that requires a die and the tag for the thread.
	 * 
	 * @param die The die to process.
	 * @param tag Name of the thread.
	 */
	protected DieThread(Die die, String tag) {
		super(tag);
		this.die = die;
        // The prefix takes the form "[<address>] " and is put in front of log messages.
        logPrefix = "[" + die.getAddress() + "] ";
	}

	/**
	 * Static method to generate a prefix tag for a log message.
	 * 
	 * @param messagePrefix Prefix for the message.
	 * @param die The die whose detail should be included in the tag.
	 */
	public static String buildTag(String messagePrefix, Die die) {
		// For example, buildTag("PacketSender", die) gives "PacketSender::<address>".
		return messagePrefix + "::" + die.getAddress();
	}
}
