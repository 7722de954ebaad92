package app.dice.protocol;

import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

/**
 * This is the abstract class for PacketDispatcher, which controls the queuing and asynchronous sending
 * of bluetooth packets.
 * 
 */
abstract class AbstractPacketSender extends DieThread implements TaskListener {
	protected static String logTag = AbstractPacketSender.class.getSimpleName();
	
	protected String dequeuedMessage;
	protected String startMessage;
	protected String addMessage;
	protected String sendingMessage;
	protected String sentMessage;

	protected Packet currentPacket;
	/**
	 * Unbounded, so add() never blocks and packets go out in the order they were added.
	 */
	protected LinkedBlockingQueue<Packet> packetQueue = new LinkedBlockingQueue<Packet>();
	// this is the responsible for sending the packet
	protected PacketSender sender;
    // this will be used for imposing the timeout on sending a packet
    protected TimeoutTask timer;

    /** By default timeout after 700 millisecond (0.7 sec) */
    private static long timeoutMillis = 700;

    protected static final long POLL_INTERVAL_MS = 40; // how long to sleep while a send is in progress
    protected boolean running; // flag checking if the dispatcher should be kept iterating
    
    /**
     * Constructor.
     * 
     * @param die
     *            the die to which the packets are to be sent
     */
	protected AbstractPacketSender(Die die, long timeoutMillis) {
		super(die, buildTag(logTag, die));
		// timeoutMillis is static, so each construction sets the timeout for every sender's later
		// startSending call.
		AbstractPacketSender.timeoutMillis = timeoutMillis;
		dequeuedMessage = logPrefix + "Got a packet from the queue.";
		sendingMessage = logPrefix + "sending in progress... sleeping...";
		sentMessage = logPrefix + "Packet has been sent.";
		startMessage = logPrefix + " "
                + "startSendingPacket(..), starting sending packet to die " + die.getAddress();
		addMessage = logPrefix + " "
                + "addPacketToSend(..), adding a packet to send to die " + die.getAddress();
	}

	/**
	 * Add a packet to the queue to be processed. This function is also
	 * synchronized.
	 */
	public synchronized void addPacket(Packet packet) {
		Logger.debug(logTag, addMessage);
		
		packetQueue.add(packet);
	}

	/**
	 * Callers hold the monitor, because onTimeout() may clear sender between the null check and
	 * isAlive().
	 */
	protected boolean isSenderAlive() {
		if ((sender != null) && (sender.isAlive())) {
			return true;
		}
		return false;
	}

	/**
	 * Tell the thread to stop execution and break out of the waiting loop.
	 */
	public synchronized void interrupt() {
		// Timer and sender are stopped first so neither outlives the dispatcher, then running is
		// cleared.
		if (running) {
			Logger.debug(logTag, logPrefix + " interrupt().");
			if (timer != null && (!timer.isInterrupted())) {
				timer.interrupt();
				timer = null;
			}
			if (sender != null && (!sender.isInterrupted())) {
				sender.interrupt();
				sender = null;
			}
			running = false;
			super.interrupt();
		}
	}

	/**
	 * Called with the monitor held, so onTimeout() cannot see the timer without its sender.
	 */
	protected synchronized void startSending(Packet packet) {
		Logger.debug(logTag, startMessage);

        currentPacket = packet;

        // start a timer for how long the sending should be processed.
		timer = new TimeoutTask(timeoutMillis, this);
		timer.start();

        // whenever a timeout occur, the sending of packet will be interrupted
		sender = new PacketSender(die, currentPacket);
		sender.start();
	}
	
	@Override
	public abstract void onTimeout(); 
}
