package app.dice.protocol;

import java.io.IOException;
import java.util.Map;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieListenerHub;
import us.nortera.android.sdk.ListenerDispatcher;
import us.nortera.android.sdk.Logger;

/**
 * Thread for receiving data from the die.
 * 
 * This will involve reading the packet data from the die.
 * 
 */
public class PacketReceiver extends DieThread {
	private static final String LOG_TAG = PacketReceiver.class.getSimpleName();

	/**
	 * Passed to every readPacket call and keyed by a byte.
	 */
	private Map<Byte, TypedPacketParser<?>> parsers;
	private Die targetDie;

	private PacketInputStream reader = null;
	private boolean running = true;

	/**
	 * Guards reader between this thread and interrupt(), which is called from another thread.
	 */
	private Object readerLock = new Object();

    /**
     * Constructor
     * 
     * Received packets are handed to the DiceController.
     * 
     * @param die
     *            The die parameter to listen for packets
     * @param parsers
     *            The parsers available for reading the packets.
     */
    public PacketReceiver(Die die, Map<Byte, TypedPacketParser<?>> parsers) {
        super(die, buildTag(LOG_TAG, die));

        this.targetDie = die;
        this.parsers = parsers;
    }

	@Override
	public void run() {
		Logger.debug(LOG_TAG, "started thread for die " + targetDie.getAddress());
		Packet packet = null;
		// get the packet reader first

		try {
			// get the data stream reader
			synchronized (readerLock) {
				// On failure reader stays null, and the catch reports the die removed and ends the
				// thread.
				reader = new PacketInputStream(targetDie.getInputStream());
			}
		} catch (Exception e) {
			Logger.debug(LOG_TAG, "Failed to establish connection to die " + targetDie.getAddress(), e);
			// shut down the die if we could not establish a good connection to it
			DieListenerHub.notifyDieRemoved(targetDie);
			ListenerDispatcher.dispatchDieRemoved(targetDie);
			return;
		}

		while (running) {
			PacketInputStream packetInputStream;
			synchronized (readerLock) {
				// The stream is copied under the lock and read outside it, so interrupt() is not
				// held off by a blocking read.
				packetInputStream = reader;
			}
			if (packetInputStream == null) {
				Logger.error(LOG_TAG,
						String.format("Cannot receive packet from die %s due to null Packet reader.",
								targetDie.getAddress()));
				// shut down the die if we could not establish a good connection to it
				DieListenerHub.notifyDieRemoved(targetDie);
				ListenerDispatcher.dispatchDieRemoved(targetDie);
				break;
			}

			Logger.debug(LOG_TAG, String.format("Attempting to receive a packet from die %s", targetDie.getAddress()));

			try {
				// Any read error ends the thread after the die is reported removed.
				packet = packetInputStream.readPacket(targetDie, parsers);
			} catch (IOException e) {
				Logger.debug(LOG_TAG, "Failed to receive packet from " + targetDie.getAddress(), e);
				// shut down the die we could not establish a good connection to it
				DieListenerHub.notifyDieRemoved(targetDie);
				ListenerDispatcher.dispatchDieRemoved(targetDie);
				return;
			}
			// check whether a packet
			// has actually been transferred yet.
			if (packet == null) {
				// A null packet ends the loop without reporting the die removed.
				Logger.debug(LOG_TAG, "There was no packet from dice " + targetDie.getAddress());
				break;
			} else { // there is actually a packet available
				Logger.debug(LOG_TAG, "Received packet from dice " + targetDie.getAddress());
				
				// add the received packet to the monitor for the further processing by clients
				DiceController.addReceivedPacket(targetDie, packet);
			}
		}
	}


	/**
	 * Tell the thread to stop execution and break out of the read loop.
	 * 
	 * This method will also attempt to close the reader stream.
	 */
	public void interrupt() {
		// Acts only once, because a second call finds running false.
		if (running) {
			Logger.debug(LOG_TAG, logPrefix + "interrupt()");

			synchronized (readerLock) {
				if (reader != null) {
					try {
						reader.close();
						// Nulling the reader makes the loop's next pass see no reader.
						reader = null;
					} catch (IOException e) {
						Logger.debug(LOG_TAG, logPrefix + "at interrupt, ", e);
					}
				}
			}
			// The loop exits at its next check of running, after any read already under way
			// returns.
			running = false;
			super.interrupt();
		}
	}

	/**
     * Equal with other receiver when they have same die
	 */
	public boolean equals(Object obj) {
		// Receivers are equal when their target dice have the same address.
		if (obj == null) {
			return false;
			
		}
		if (!(obj instanceof PacketReceiver)) {
			return false;
		}
		PacketReceiver dpObj = (PacketReceiver) obj;
		if (targetDie == null || dpObj.targetDie == null) {
			return false;
		}
		if (!targetDie.getAddress().equals(dpObj.targetDie.getAddress())) {
			return false;
		}
		
		return true;
	}
}
