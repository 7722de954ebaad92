package app.dice.protocol;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

/**
 * Thread that controls queuing and asynchronous sending of bluetooth packets to dice.
 * 
 */
public class PacketDispatcher extends AbstractPacketSender {
	protected static final String LOG_TAG = PacketDispatcher.class.getSimpleName();

	/**
	 * Constructor.
	 * 
	 * @param die
	 *            the die to which the packets are to be sent
	 */
	public PacketDispatcher(Die die, long timeoutMillis) {
		super(die, timeoutMillis);
	}

	public void run() {
		running = true;
		while (running) {
			try {
                boolean isSenderAlive;
                // Read under the monitor because onTimeout() on the timer thread may clear sender
                // at the same moment.
                synchronized (this) {
                    isSenderAlive = isSenderAlive();
                }
				if (isSenderAlive) { // if there is an active packet sending, sleep and wait
					Logger.debug(LOG_TAG, sendingMessage);
					// A send is in flight, so poll every POLL_INTERVAL_MS until its thread ends or
					// times out.
					Thread.sleep(POLL_INTERVAL_MS);
				} else { // check if there is a queued packet in the buffer waiting to be sent, and the last 
						 // is off
					synchronized (this) {
						// make sure we keep the last sent instance
						if (sender != null) {
							Logger.debug(LOG_TAG, logPrefix + " " + "completed sending the packet? "
									+ sender.isSent() + ", is sending thread alive? " + sender.isAlive());
							// the timer is still ticking, kill it!
							if (timer != null) {
								// The send ended before the timeout, so the timer must not fire
								// onTimeout() afterwards.
								timer.interrupt();
								timer = null;
							}
							
							// the packet was sent!
							if (sender.isSent()) {
								Logger.debug(LOG_TAG, sentMessage);
								
							} else { // it WASN'T sent, log an error!
								Logger.error(LOG_TAG, "Error in sending a packet to die " + die.getAddress());
							}
							
							// then cleanup! reset the sender so that the next packet can 
							// be sent
							sender = null;	
						}
					}
					
					// get the first available packet. This is a blocking operation!
					Packet currentPacket = packetQueue.take();
					// there is a packet within the buffer waiting to be sent
					if (currentPacket != null) {
						Logger.debug(LOG_TAG, dequeuedMessage);
						// Starts a timer and a sender thread. The loop then polls until that
						// sender thread ends.
						startSending(currentPacket);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during sleep or take ends the loop for good.
				Logger.debug(LOG_TAG, "Interrupted thread for die " + die.getAddress(), e);
				running = false;
				return;
			}
		}
	}

	/**
	 * callback method when the packet sending has timed out.
	 */
	@Override
	public synchronized void onTimeout() {
		Logger.debug(LOG_TAG, "onTimeout(), sending packet to die " + die.getAddress() + " has timed out");
		// the sending thread is still active
		if (isSenderAlive()) {
			// the packet has been sent
			if (sender.isSent()) {
				Logger.debug(LOG_TAG, "onTimeout(), timeouting, but the packet has been sent");
				
			} else { // sending error, the timer might have timed out before the packet was sent!

				// we reset the timer and sender for the next packet.
				Logger.debug(LOG_TAG, "onTimeout(), there is an active sending thread, interrupting!");
				// explicitly interrupt the timer
				if (timer != null) {
					timer.interrupt();
					timer = null;
				}
				// interrupt the sending thread
				if (sender != null) {
					// Clearing the sender lets the loop take the next packet without waiting for
					// this thread.
					sender.interrupt();
					sender = null;
				}
			}
		} else { // the sending thread is not active, do nothing
			Logger.debug(LOG_TAG, "onTimeout(), there is no active sending thread.");
		}
	}

	/**
     * Equal with other dispatcher when they have same die
     */
	@Override
	public boolean equals(Object obj) {
		// Dispatchers are equal when their dice have the same address.
		if (obj == null) {
			return false;
			
		}
		if (!(obj instanceof PacketDispatcher)) {
			return false;
		}
		PacketDispatcher dpObj = (PacketDispatcher) obj;
		if (die == null || dpObj.die == null) {
			return false;
		}
		if (!die.getAddress().equals(dpObj.die.getAddress())) {
			return false;
		}
		
		return true;
	}
}
