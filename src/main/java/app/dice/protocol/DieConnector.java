package app.dice.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.Logger;

/**
 * Make a bluetooth connection to a die.
 * 
 */
public class DieConnector extends DieThread implements TaskListener {
	private static final String LOG_TAG = DieConnector.class.getSimpleName();

	private Context context;
	private BluetoothSocket socket = null;
	private volatile boolean connected = false;
	private DieStateListener listener;
	private TimeoutTask timer;
	private volatile boolean timedOut = false;
	private volatile boolean connecting = false;
	private volatile boolean keepTrying;
	private boolean notified;
	private Exception connectError;
	private boolean insecureSupported;

	// METHOD_INSECURE is used whenever the device supports "insecure" connect
	private final short METHOD_INSECURE = 1;
	private final short METHOD_PRIMARY = 2;
	private final short METHOD_ALTERNATIVE = 666;

	/**
	 * Constructor for the DieConnector.
	 * 
	 * @param die The Die to connect to.
	 * @param listener The listener to notify when the operation completes.
	 * @param context A {@link Context}, necessary for creating internal {@link BroadcastReceiver}
	 *                objects.
	 */
	public DieConnector(Die die, DieStateListener listener, Context context) {
		// The thread name carries the die's address, so each connector's thread can be told apart.
		super(die, buildTag(LOG_TAG, die));
		this.listener = listener;

		this.context = context;
		// Registered here and unregistered in cleanup(), which run() reaches after its last
		// attempt.
		this.context.registerReceiver(pairingReceiver, pairingCancelFilter);

		// Checked once. The result picks the socket method for all three attempts.
		this.insecureSupported = isInsecureSupported();

		notified = false;
		keepTrying = true;
		connectError = null;
	}

	/**
	 * The operation of this thread is to call connectWith(short) up to three
	 * times to establish the initial connection.
	 */
	public void run() {
		try {
			// Stays true through every attempt. While it is true, cancel() leaves the socket
			// alone, and the pairing receiver acts only then.
			connecting = true;
			// First we try the insecure connection, if it is supported. If not we use the primary (secure) method.
			// Retries use the insecure method again, or the alternative method when insecure is not supported.
			if (insecureSupported) {
				connectWith(METHOD_INSECURE);
			} else {
				connectWith(METHOD_PRIMARY);
			}
		} catch (InterruptedException e) {
			Logger.debug(LOG_TAG, "InterruptedException at run/connectToDie, die: " + die.getAddress(), e);
			closeSocket();
			// Only an interrupt during the first attempt stops the later ones. The later handlers
			// just close the socket.
			keepTrying = false;
		}

		// Because failed connections sometimes succeed on a later try,
		// try a second time.
		if (!connected && keepTrying && !timedOut) {
			// Reset the error so it isn't retained for the next attempt
			connectError = null;
			Logger.debug(LOG_TAG, "run(), failed to connect once. Trying again...");
			try {
				if (insecureSupported) {
					connectWith(METHOD_INSECURE);
				} else {
					connectWith(METHOD_ALTERNATIVE);
				}
			} catch (InterruptedException e) {
				Logger.debug(LOG_TAG, "InterruptedException at run/connectToDie, second attempt, die: " + die.getAddress(),
						e);
				closeSocket();
			}
		}

		// Third attempt
		if (!connected && keepTrying && !timedOut) {
			// A null socket makes connectWith return without setting connectError. Clearing it
			// here keeps an earlier attempt's error from being reported for this one.
			connectError = null;
			try {
				Logger.debug(LOG_TAG, "run(), failed to connect second time. Trying a third method");
				if (insecureSupported) {
					connectWith(METHOD_INSECURE);
				} else {
					connectWith(METHOD_ALTERNATIVE);
				}
			} catch (InterruptedException e) {
				Logger.debug(LOG_TAG, "InterruptedException at run/connectToDie, third attempt, die: " + die.getAddress(),
						e);
				closeSocket();
			}
		}

		// A connection that completes after the timeout is reported as a failure, so it is closed.
		if (connected && timedOut) {
			closeSocket();
		}

		// Runs whatever the outcome, so the listener hears once the attempts end, unless cancel()
		// already notified it.
		cleanup();

		// All attempts have completed
		connecting = false;
	}

	private void cleanup() {
		// Android throws IllegalArgumentException for a receiver that is not registered. Here that
		// is only logged.
		try {
			context.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			Logger.debug(LOG_TAG, "Unregister pairing canceled reciever", e);
		}

		Logger.debug(LOG_TAG, "run/connectToDie (" + die.getAddress() + "), will kill timer.");
		stopTimer();
		Logger.debug(LOG_TAG, "run/connectToDie (" + die.getAddress() + "), will post notification.");
		this.notifyResult();
	}

	/**
	 * Notify the DieStateListener of the success or failure of the operation.
	 * 
	 * Should only ever be called once.
	 */
	private synchronized void notifyResult() {
		// cancel() (from the timer or the pairing receiver) and cleanup() can both get here, and
		// only the first call notifies. Being synchronized makes the flag check and set atomic.
		if (notified) {
			return;
		}

		notified = true;
		Logger.debug(LOG_TAG, "postNotification, connected? " + connected + ", timedOut? " + timedOut);
		// A connection that completes after the timeout is still reported as a failure.
		if (connected && !timedOut) {
			Logger.info(LOG_TAG, "postNotification, Connected to die: " + die.getAddress());
			listener.onConnectSuccess(die);
		} else {
			Logger.info(LOG_TAG, "postNotification, Failt to connect to die: " + die.getAddress());
			listener.onConnectError(die, connectError);
		}
	}

	/**
	 * stopTimer() interrupts this timer when run() finishes or cancel() is called.
	 */
	public void setTimer(TimeoutTask timer) {
		this.timer = timer;
	}

	/**
	 * Create the Bluetooth socket
	 *
	 * @param die
	 *            the Die the socket will be associated with
	 * @return the newly created Bluetooth socket
	 */
	private BluetoothSocket createSocket(Die die) {
		// Sets both the field and the die's socket. If creation throws, the field keeps whatever
		// value it had, and that value is returned.
		try {
			try {
				socket = die.getBluetoothDevice()
						.createRfcommSocketToServiceRecord(BluetoothManipulator.SERVICE_UUID);
			} catch (IOException e) {
				Logger.debug(LOG_TAG, "Failed to create socket", e);
			}
			die.setSocket(socket);

		} catch (SecurityException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);
		}
		return socket;
	}

	/**
	 * createRfcommSocket(int) is looked up by name at run time. If it is missing or fails, the
	 * exception is logged and the field's prior value is returned.
	 */
	private BluetoothSocket createReflectiveSocket(Die die, int channel) {
		try {
			Method m = die.getBluetoothDevice()
					.getClass()
					.getMethod("createRfcommSocket",
							new Class[] { int.class });
			socket = (BluetoothSocket) m.invoke(die.getBluetoothDevice(),
					Integer.valueOf(channel));
			die.setSocket(socket);

		} catch (SecurityException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (NoSuchMethodException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (IllegalArgumentException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (IllegalAccessException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (InvocationTargetException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);
		}
		return socket;
	}

	/**
	 * Check if this device supports insecure connection.
	 * @return true if can use insecurely, false if not.
	 */
	private boolean isInsecureSupported() {
		// This only checks that the method exists. Nothing is invoked, so no socket is created
		// here.
		Method m = null;
		try {
			m = die.getBluetoothDevice().getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});
		} catch (SecurityException e) {
			Logger.warn(LOG_TAG, "Failed to create insecure socket: SecurityException");
		} catch (NoSuchMethodException e) {
			Logger.warn(LOG_TAG, "Failed to create insecure socket: NoSuchMethodException");
		} catch (IllegalArgumentException e) {
			Logger.warn(LOG_TAG, "Failed to create insecure socket: IllegalArgumentException");
		}
		// Supported if the method was found.
		if (m != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reflectively create an insecure socket.
	 *
	 * @param die
	 *            the Die the socket will be associated with
	 * @param channel
	 *            not used by this method
	 * @return the insecure Bluetooth socket
	 */
	private BluetoothSocket createInsecureReflectiveSocket(Die die, int channel) {
		try {
			Method m = die.getBluetoothDevice()
					.getClass()
					.getMethod("createInsecureRfcommSocketToServiceRecord",
							new Class[] { UUID.class });
            socket = (BluetoothSocket) m.invoke(die.getBluetoothDevice(),
                    BluetoothManipulator.SERVICE_UUID);
			die.setSocket(socket);

		} catch (SecurityException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (NoSuchMethodException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (IllegalArgumentException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (IllegalAccessException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);

		} catch (InvocationTargetException e) {
			Logger.debug(LOG_TAG, "Failed to create socket", e);
		}
		return socket;
	}

	// Fetches the remote device again from the adapter and assigns it to the die.
	private void refreshDevice() {
		Logger.debug(LOG_TAG, "recreateDevice() - called");
		// getRemoteDevice throws on a malformed address. That exception is caught by connectWith's
		// general catch and becomes connectError.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dev = adapter.getRemoteDevice(die.getAddress());

		die.setBluetoothDevice(dev);
	}

	/**
	 * Returns whether this attempt connected. On failure the streams and socket are closed, the
	 * die's socket is cleared, and the exception is kept for the listener.
	 */
	private boolean connectWith(short method) throws InterruptedException {
   		Logger.debug(LOG_TAG, "connectToDie() - called");

		try {
			// Make sure no device discovery is in progress, because connection can slow or lock up.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            refreshDevice();
         
            // Also stored on the die, because the null check below reads it back from there.
            socket = createSocketFor(method);
            die.setSocket(socket);
			if (die.getSocket() == null) {
				Logger.warn(LOG_TAG, "There is no socket to connect to");
				connected = false;
				return connected;
			}

			Logger.debug(LOG_TAG, "connectToDie(Die), die :: " + die.getAddress() + " :: created socket.");
			// Blocks until the link is up or fails. A failure throws and lands in the catch below.
			socket.connect();
			Logger.debug(LOG_TAG, "connectToDie(Die), die :: " + die.getAddress() + " :: connected.");
			connected = true;
			connectError = null;
		} catch (Exception e) {
			Logger.debug(LOG_TAG, "connectToDie(Die), fail at connect.", e);
			if (socket != null) {
				try {
					try {
						socket.getInputStream().close();
					} catch (Exception ex) {
						Logger.debug(LOG_TAG, "failed to close input stream.");
					}
					try {
						socket.getOutputStream().close();
					} catch (Exception ex) {
						Logger.debug(LOG_TAG, "failed to close input stream.");
					}
					socket.close();
					socket = null;
					die.setSocket(null);
					Logger.debug(LOG_TAG, "Socket closed and set to null.");
				} catch (IOException e2) {
					Logger.debug(LOG_TAG, "failed to close socket", e);
				}
			}
			connectError = e;
		}
		return connected;
	}

	private BluetoothSocket createSocketFor(short method) {
		BluetoothSocket socket = null;
		switch (method) {
		// A method value that matches no case yields null, which connectWith treats as "no socket
		// to connect to".
		case METHOD_INSECURE:
			Logger.warn(LOG_TAG, "Creating socket for insecure connection");
			socket = createInsecureReflectiveSocket(die, 1);
			break;
		case METHOD_PRIMARY:
			Logger.warn(LOG_TAG, "Creating socket using primary method");
			socket = createSocket(die);
			break;
		case METHOD_ALTERNATIVE:
			Logger.warn(LOG_TAG, "Creating socket using alternative method");
			socket = createReflectiveSocket(die, 1);
			break;
		}
		return socket;
	}

	/**
	 * Clearing the reference makes a second call, such as cleanup() after cancel(), do nothing.
	 */
	private void stopTimer() {
		if (timer != null && (!timer.isInterrupted())) {
			Logger.debug(LOG_TAG, "Interrupting SimpleTimer.");
			timer.interrupt();
			timer = null;
		}
	}

	/**
	 * Called from the timer thread. Setting timedOut stops further attempts and forces a failure
	 * report.
	 */
	@Override
	public void onTimeout() {
		Logger.debug(LOG_TAG, "onTimeout, connected? " + connected + ", isInterrupted? " + isInterrupted());
		timedOut = true;

		cancel();
	}

	/**
	 * May run on the timer thread or from the pairing receiver while run() is still active.
	 */
	public void cancel() {
		keepTrying = false;

		stopTimer();

		// Close the socket if necessary
		if (!connected && !connecting && socket != null) {
			closeSocket();
		}

		// Notify listener
		if (!notified) {
			// This can report before run() finishes. The notified flag then makes run()'s later
			// cleanup report nothing.
			notifyResult();
		}

		connecting = false;
	}

	private synchronized void closeSocket() {
		if (socket == null) {
			Logger.debug(LOG_TAG, "Socket is null.");
			return;
		}
		try {
			Logger.debug(LOG_TAG, "Will close socket.");
			if (socket != null) {
				try {
					socket.getInputStream().close();
				} catch (Exception ex) {
					Logger.debug(LOG_TAG, "failed to close input stream.");
				}
				try {
					socket.getOutputStream().close();
				} catch (Exception ex) {
					Logger.debug(LOG_TAG, "failed to close input stream.");
				}
				socket.close();
			}
			socket = null;
			die.setSocket(null);
			Logger.debug(LOG_TAG, "Socket closed and set to null.");
		} catch (IOException e2) {
			Logger.debug(LOG_TAG, "cancel, failed to cancel connection.");
		}
	}

	/**
	 * Two connectors are equal when their dice have the same address, whatever their state.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;

		}
		if (!(obj instanceof DieConnector)) {
			return false;
		}
		DieConnector dcObj = (DieConnector) obj;
		if (die == null || dcObj.die == null) {
			return false;
		}
		if (!die.getAddress().equals(dcObj.die.getAddress())) {
			return false;
		}

		return true;
	}

	// Handling canceled connections (user rejects pairing attempt)
	private static final String PAIRING_CANCEL_ACTION = "android.bluetooth.device.action.PAIRING_CANCEL";
	/**
	 * One static filter is shared by all connectors, while each connector has its own receiver.
	 */
	private static final IntentFilter pairingCancelFilter = new IntentFilter(PAIRING_CANCEL_ACTION);
	private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info(LOG_TAG, "Receiver got action: " + intent.getAction());
			if (PAIRING_CANCEL_ACTION.equals(intent.getAction())) {
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// make sure this is the expected device being connected to.
				if (!connected && connecting && die.getAddress().equals(dev.getAddress())) {
					Logger.info(LOG_TAG, "Cancelling connection to: " + dev.getAddress());
					cancel();
				}
			}
		}
	};

}
