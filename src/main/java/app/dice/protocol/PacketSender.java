package app.dice.protocol;

import java.io.IOException;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

/**
 * Thread for sending a packet.
 * 
 * The thread itself sends the packet. This allows for TaskListener
 * timeouts to break up the potentially blocking send operation.
 * 
 */
class PacketSender extends DieThread {
	private static final String LOG_TAG = PacketSender.class.getSimpleName();

	private Packet packet;
	private boolean sent;
	private boolean sending;

    /**
     * Constructor that requires the direct specification of values
     * needed to send a command.
     *
     * @param die
     *            the die to which the packet is sent
     * @param packet
     *            Packet to send.
     */
	PacketSender(Die die, Packet packet) {
		super(die, buildTag(LOG_TAG, die));
		this.packet = packet;
		sent = false;
		sending = false;
	}

	/**
	 * Internal method for obtaining a PacketOutputStream and sending
	 * the underlying packet.
	 *
	 */
	private void sendPacket() {
		PacketOutputStream out = null;
		try {
			// If the die has no usable output stream, sent stays false and the thread ends without
			// writing.
			out = new PacketOutputStream(die.getOutputStream());
		} catch (Exception e) {
			Logger.debug(LOG_TAG, "Failed to establish connection to dice "
					+ die.getAddress(), e);
			sent = false;
		}

		if (out == null) {
			Logger.error(LOG_TAG,
					String.format("Cannot send packet to dice %s due to null Packet writer.",
							die.getAddress()));
			sent = false;
			return;
		}
		 
		Logger.debug(LOG_TAG, String.format("Sending packet to die %s", die.getAddress()));
		try {
			// sending is true only around the write, so isSending() is false both before the write
			// starts and after it ends.
			sending = true;
			out.sendPacket(packet);
			Logger.debug(LOG_TAG, "Packet sent ok.");
			sent = true;
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "Failed to send packet to " + die.getAddress(), e);
			// On a write failure, sent stays false. The dispatcher then logs an error and moves on
			// to the next packet.
			sending = false;
			return;
		}
		sending = false;
		Logger.debug(LOG_TAG, "Packet has been sent to die " + die.getAddress());
	}
	
	@Override
	public void run() {
		// Each packet gets its own thread, so the dispatcher's timer can interrupt a send that
		// blocks.
		sendPacket();
	}

	/**
	 * return if the packet is being sent
	 * 
	 * @return true if the packet is being sent, false otherwise
	 */
	boolean isSending() {
		return sending;
	}

	/**
	 * Query whether the packet has been sent.
	 * 
	 * @return true if the packet has been sent, false otherwise
	 */
	boolean isSent() {
		return sent;
	}
}
