package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;

import app.dice.protocol.AccelerometerConfigPacket;
import app.dice.protocol.AccelerometerParser;
import app.dice.protocol.AnimationBlock;
import app.dice.protocol.AnimationSegment;
import app.dice.protocol.AnimationStep;
import app.dice.protocol.AuthChallengePacket;
import app.dice.protocol.AuthInfoPacket;
import app.dice.protocol.AuthKeyPacket;
import app.dice.protocol.AuthStatusPacket;
import app.dice.protocol.BatteryParser;
import app.dice.protocol.ByteStatusPacket;
import app.dice.protocol.Command;
import app.dice.protocol.ConditionalPacket;
import app.dice.protocol.DieCommand;
import app.dice.protocol.DieConnector;
import app.dice.protocol.DieModePacket;
import app.dice.protocol.DieStateListener;
import app.dice.protocol.FaceParser;
import app.dice.protocol.FlagPacket;
import app.dice.protocol.LedStateMessage;
import app.dice.protocol.MagnetometerConfigPacket;
import app.dice.protocol.MagnetometerParser;
import app.dice.protocol.OrientationConfigPacket;
import app.dice.protocol.OrientationParser;
import app.dice.protocol.Packet;
import app.dice.protocol.PacketParser;
import app.dice.protocol.PayloadPacket;
import app.dice.protocol.PowerModeParser;
import app.dice.protocol.ProximityConfigPacket;
import app.dice.protocol.ProximityParser;
import app.dice.protocol.RepeatingTask;
import app.dice.protocol.RollParser;
import app.dice.protocol.SleepPacket;
import app.dice.protocol.StatisticsParser;
import app.dice.protocol.StorageRecordMessage;
import app.dice.protocol.StorageResetMessage;
import app.dice.protocol.TapParser;
import app.dice.protocol.TaskListener;
import app.dice.protocol.TemperatureParser;
import app.dice.protocol.TimeoutTask;
import app.dice.protocol.TouchParser;
import app.dice.protocol.TypedPacketParser;
import app.dice.protocol.ValueDescriptionMessage;
import app.dice.protocol.ValueReadMessage;
import app.dice.protocol.ValueWriteMessage;
import app.dice.protocol.ValuePacket;
import app.dice.protocol.WrappedPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * This class offers manipulation with Bluetooth Manipulator, DieControlUnits and Dice.
 */
public class DiceController {
    /**
     * All state in this class is static and shared by the whole process. The die sets and the
     * DieControlUnit map are changed only inside methods synchronized on DiceController.class.
     */
    private static final String TAG = DiceController.class.getSimpleName();

    /**
     * Dictionary which holds all instances of controlled Dice and assigned DieControlUnits.
     */
    private static Map<Die, DieControlUnit> dieControlUnits = new HashMap<>();

    /**
     * List of die which are in the process of connecting
     */
    private static List<Die> connectingDice = new ArrayList<>();
    /**
     * The set holds pending Dice that are connecting or waiting for authentication.
     */
    private static LinkedHashSet<Die> pendingDice = new LinkedHashSet<>();

    /**
     * The set holds previously authenticated Dice.
     */
    private static LinkedHashSet<Die> authenticatedDice = new LinkedHashSet<>();

    /**
     * List of all known parsers.
     */
    private final static Map<Byte, TypedPacketParser<?>> parsersByType = new HashMap<>();

    /**
     * List of all known payload factories.
     */
    private final static Map<Integer, PacketParser<?>> payloadFactories = new HashMap<>();

    /**
     * The registered developer key.
     */
    private static int[] developerKey;

    /**
     * The object handles dice connection events. It is registered by the initiate() method.
     */
    private static final DieEventHandler dieEventHandler = new DieEventHandler();

    /**
     * The interval in ms, after which the authentication is considered failed, if it is not
     * finished before.
     */
    private static final long AUTH_TIMEOUT_MS = 30 * 1000;

    /**
     * @deprecated Please use die.getAnimFps() instead.
     */
    @Deprecated
    public static final long DEFAULT_DELAY_MS = 1600;

    /**
     * The timeout in ms for connecting a die that is not bonded yet.
     */
    private static final long PAIRING_CONNECT_TIMEOUT_MS = 50000;

    /**
     * The timeout in ms for connecting a die that is bonded or being bonded.
     */
    private static final long CONNECT_TIMEOUT_MS = 13000;

    /**
     * Map for storing die authentication starting times.
     */
    private static Map<Die, Long> authStartTimes = new HashMap<>();

    /**
     * The instance of inner class used to check authentication timeouts.
     */
    private final static AuthTimeoutChecker timeoutChecker = new AuthTimeoutChecker();

    /**
     * The thread that checks our dice for authentication timeout. Started when first pending die is added
     * and stopped, when no die is pending any more.
     */
    private static RepeatingTask authTimer;

    /**
     * The major version of the firmware, up to which the SDK is configurable
     */

    private static SoftwareVersion MAX_SUPPORTED_VERSION = new SoftwareVersion(1, 0 ,0);

    private static RepeatingTask spareTimer;

    // Prevent class instantiation
    private DiceController() {

    }

    /**
     * Initiates DiceController. Registers developer key, the packet parsers and payload factories,
     * and the handler of dice connection events.
     *
     * @param developerKey the 8B long developer code (array of ints). This code is assigned to the
     *     developer.
     */
    public static void initiate(int[] developerKey) {
        Logger.debug(TAG, "DiceController - creating controller");

        // Exactly 8 entries are required, and a null array fails on .length. The check runs before
        // the assignment, so a rejected key never replaces one registered earlier.
        if(developerKey.length != 8) {
            throw new IllegalArgumentException("Developer key must have 8 bytes.");
        }

        DiceController.developerKey = developerKey;

        // These keys are Byte. A lookup in parsersByType has to use a Byte as well, because an
        // Integer with the same value never matches.
        putParser((byte) 2, ByteStatusPacket.PARSER);
        putParser((byte) 4, ConditionalPacket.PARSER);
        putParser((byte) 6, ValuePacket.PARSER);
        putParser((byte) 7, WrappedPacket.PARSER);

        // The ids registered here are the same ones the send methods below use for DieCommand,
        // FlagPacket and PayloadPacket, so the two must be kept in step. Registering an id again
        // replaces its earlier factory.
        putFactory(0x0103, AccelerometerParser.FACTORY);
        putFactory(0x0204, BatteryParser.FACTORY);
        putFactory(0x0106, ProximityParser.FACTORY);
        putFactory(0x0105, TouchParser.FACTORY);
        putFactory(0x0102, MagnetometerParser.FACTORY);
        putFactory(0x0101, RollParser.FACTORY);
        putFactory(0x0108, TapParser.FACTORY);
        putFactory(0x0109, FaceParser.FACTORY);
        putFactory(0x0203, PowerModeParser.FACTORY);
        putFactory(0x0104, TemperatureParser.FACTORY);
        putFactory(0x0107, OrientationParser.FACTORY);
        putFactory(0x010B, StatisticsParser.FACTORY);

        putFactory(0x0201, AuthInfoPacket.PARSER);
        putFactory(0x010A, LedStateMessage.FACTORY);
        putFactory(0x0202, SleepPacket.FACTORY);
        putFactory(0x0205, DieModePacket.FACTORY);

        putFactory(0x0208, AccelerometerConfigPacket.FACTORY);
        putFactory(0x0207, MagnetometerConfigPacket.FACTORY);
        putFactory(0x0209, ProximityConfigPacket.FACTORY);
        putFactory(0x020A, OrientationConfigPacket.FACTORY);

        putFactory(0x0301, AuthChallengePacket.PARSER);
        putFactory(0x0302, AuthKeyPacket.PARSER);
        putFactory(0x0303, AuthStatusPacket.PARSER);

        putFactory(0x0206, StorageRecordMessage.FACTORY);

        // Connection events reach dieEventHandler only after this registration.
        DieListenerHub.addListener(dieEventHandler);
    }

    /**
     * Returns the exception instead of throwing it, so callers can send it to a listener. Both
     * limits are inclusive. For example, with the range (0, 255), a priority of 255 passes and 256
     * fails.
     */
    private static InvalidArgumentException checkRange(int value, String name, int min, int max) {
        if(value<min || value>max) {
            return new InvalidArgumentException("Argument " + name +":" + value + " is out of specified range ("+ min + "," + max + ")");
        }
        return null;
    }

    /**
     * Returns null when the condition holds, and otherwise an exception that carries the given
     * message.
     */
    private static InvalidArgumentException checkArgument(boolean condition, String message) {
         if(!condition) {
             return new InvalidArgumentException(message);
         }
        return null;
    }

    /**
     * Internal getter method for received packet's parsers. Returns the whole map of parsers.
     *
     * @return List of the parsers
     */
    @Deprecated
    static Map<Byte, TypedPacketParser<?>> getParsers() {
        // Returns the live map, not a copy.
        return parsersByType;
    }

    /**
     * Internal getter method for received packet's payload factories. Returns appropriate factory
     * Name is a little bit mixed up, because it hold DieCommands factories as well
     *
     * @return Payload factory if known, generic DieCommand factory if not known
     */
    @Deprecated
    public static PacketParser<?> getPayloadFactory(int type) {
        // An id that is not registered gets a new anonymous parser that yields a plain Command.
        // This method therefore never returns null.
        PacketParser<?> p = payloadFactories.get(type);
        if(p == null) {
            return new PacketParser<Command>() {
                @Override
                public Command parse(Die die, byte[] payload) {
                    return new Command();
                }

                @Override
                public Command createEmpty() {
                    return new Command();
                }
            };
        } else {
            return p;
        }
    }

    /**
     * Queues a packet received from the given die at the DieControlUnit of that die.
     *
     * @param die The die that sent the packet
     * @param packet The received Packet
     */
    @Deprecated
    public static synchronized void addReceivedPacket(Die die, Packet packet) {
       // Packets from a die that has no unit, because it never connected or was already cleaned
       // up, are logged and dropped.
       DieControlUnit dcu = dieControlUnits.get(die);
        if (dcu == null) {
            Logger.error(TAG, "addReceivedPacket(...), DieControlUnit for die " + die.getAddress() + " is null!");
        } else {
            Logger.debug(TAG, "addReceivedPacket(...), added a packet from die " + die.getAddress());
            dcu.queuePacket(packet);
        }
    }

    /**
     * Passes the packet to the DieControlUnit of the given die, which forwards it to the die.
     * Nothing is sent if the die has no DieControlUnit.
     *
     * @param packet The Packet to send
     * @param die The die to which you want to send it
     */
    @Deprecated
    public static void sendPacket(Packet packet, Die die) {
        Logger.debug(TAG, "sendPacket(...) will send packet to die " + die.getAddress());

        // With no unit for the die, the packet is dropped without any notice to listeners.
        DieControlUnit dcu = dieControlUnits.get(die);
        if(dcu != null) {
            dcu.forwardPacket(packet);
        }
    }


    /**
     * Returns a Set of currently bonded dice.
     *
     * @return A Set of bonded Dice
     */
    public static Set<Die> getBondedDice() {
        return BluetoothManipulator.getBondedDice();
    }

    /**
     * Adds the given parser to the static list of the available parsers.
     *
     * @param type The type number (index into the payload list)
     * @param parser The appropriate parser
     */
    private static synchronized void putParser(Byte type, TypedPacketParser<?> parser) {
        parsersByType.put(type, parser);

    }

    /**
     * Adds the given factory to the static list of the available factories.
     *
     * @param type The type number (index into the payload list)
     * @param factory The appropriate factory
     */
    private static synchronized void putFactory(int type, PacketParser<?> factory) {
        payloadFactories.put(type, factory);
    }

    /**
     * Creates a response packet for the incoming PayloadAuthChallenge based on previously registered developer key and challenge value.
     *
     * @param challenge The challenge received from the die
     * @return The answering AuthKeyPacket
     */
    @Deprecated
    public static synchronized AuthKeyPacket buildAuthResponse(int challenge) {
        Logger.debug(TAG, "Authentication challenge response received");

        // The response is built from the key registered in initiate(). The entries are copied in
        // order, starting at index 0.
        int[] keyResponse = ChallengeResponder.computeResponse(getDeveloperKey(), challenge);

        AuthKeyPacket authKeyPacket = new AuthKeyPacket();

        int index = 0;
        for (int key : keyResponse) {
            authKeyPacket.setKeyByte(index++, key);
        }

        return authKeyPacket;
    }

    /**
     * Gets the set developer key.
     *
     * @return The key
     */
    private static int[] getDeveloperKey() {
        return developerKey;
    }

    /**
     * Tell all dice connected physically and/or authenticated virtually to disconnect.
     */
    public static synchronized void disconnectAllDice() {
        Logger.debug(TAG, "disconnectAllDice() - called");

        // disconnect all virtually connected
        Iterator<Die> authIterator = new LinkedHashSet<>(authenticatedDice).iterator();
        while (authIterator.hasNext()) {
            Die die = authIterator.next();
            disconnectDie(die);
            authIterator.remove();
        }

        // stop virtual connection for pending Dice.
        Iterator<Die> pendingIterator = new LinkedHashSet<>(pendingDice).iterator();
        while (pendingIterator.hasNext()) {
            Die die = pendingIterator.next();
            cleanupDie(die);
            pendingIterator.remove();
        }
        pendingDice.clear();
        stopAuthTimerIfIdle();
    }

    /**
     * Sends a request packet to the given die and marks the die as being disconnected.
     *
     * @param die The die we want to disconnect
     */
    public static synchronized void disconnectDie(Die die) {
        if(die == null) {
            Logger.debug(TAG, "disconnectDie(Die), tried to disconnect a null die..");
            return;
        }

        DieCommand dieCommand = new DieCommand(0x0301);
        sendPacket(dieCommand, die);

        // The die stays in every set here. It is removed from them only when cleanupDie runs.
        die.setDisconnecting(true);
    }

    /**
     * Kills the DieControlUnit of the given die and removes the die from the lists of
     * connecting, pending and authenticated Dice.
     *
     * @param die The die we want to disconnect
     */
    @Deprecated
    public static synchronized void cleanupDie(Die die) {
        // The die must not be null. Calling this twice, or for a die that has no unit, is
        // harmless, because each remove on an absent entry does nothing.
        Logger.debug(TAG, "disconnectDie(Die), disconnecting die: " + die.getAddress());
        Logger.debug(TAG, "disconnectDie(Die), is die " + die.getAddress() + " authenticated? " + authenticatedDice.contains(die));

        DieControlUnit dieControlUnit = dieControlUnits.get(die);

        if(dieControlUnit != null) {
            // The unit is killed before it leaves the map, so no unit is left running without a
            // map entry.
            dieControlUnit.kill();
            dieControlUnits.remove(die);
        }

        Logger.debug(TAG, "disconnectDie(Die), DieControlUnit" + " of: " + die.getAddress() + " has been killed.");

        connectingDice.remove(die);
        authenticatedDice.remove(die);
        pendingDice.remove(die);
        stopAuthTimerIfIdle();
        // Cleared last. This undoes the flag that disconnectDie set.
        die.setDisconnecting(false);
    }

    /**
     * Tell the Bluetooth Manipulator to connect to the given die, and, when connected,
     * ask the die to authenticate the session.
     *
     * @param die The die we want to connect
     */
    public static synchronized void connect(Die die) {
        if(die == null) {
            return;
        }

        if (!isDieAuthenticated(die)) {
            // Started first, so a missing Context throws before the die is pending. The class lock
            // held here keeps the connector's callbacks from cleaning up before the sets are filled.
            startConnection(die);

            // The die is pending from this point on. Its authentication timeout only starts
            // counting once sendAuthChallenge records a start time.
            pendingDice.add(die); // make sure to save the new die in the set of pending dice!!
            startAuthTimer();

            connectingDice.add(die);
        } else {
            // A die that is already authenticated is reported through the connection listeners. No
            // exception is thrown, and no new connection is started.
            ListenerDispatcher.notifyConnectionError(die, new InvalidArgumentException("Die is already connected."));
        }
    }

    private static long getConnectTimeout(Die die) {
        // A die with no bond gets 50 s, which leaves room for pairing. A bonded die, or one that
        // is being bonded, gets 13 s. getDevice() must not be null here.
        return die.getDevice().getBondState() == BluetoothDevice.BOND_NONE ? PAIRING_CONNECT_TIMEOUT_MS : CONNECT_TIMEOUT_MS;
    }

    /**
     * Check if the session with a given die is authenticated and opened.
     *
     * @param die The die to be checked
     * @return true if the die's session is authenticated
     */
    public static synchronized boolean isDieAuthenticated(Die die) {
        return authenticatedDice.contains(die);
    }

    private static void startConnection(Die die) {
        // Fails before a DieControlUnit is created or any connection is started.
        if (BluetoothManipulator.getContext() == null) {
            throw new IllegalStateException("Object not properly initialised. Context is null.");
        }

        Logger.debug(TAG, "connectToDie(Die), connecting to die " + die.getAddress());

        // create packet queue
        DieControlUnit dieControlUnit = new DieControlUnit(die);
        // The unit is registered before the connector starts, so it already exists when the
        // connection callbacks run. It is only started later, in sendAuthChallenge. A unit left
        // from an earlier connect of this still pending die is killed, as cleanupDie does.
        DieControlUnit previousUnit = dieControlUnits.put(die, dieControlUnit);
        if (previousUnit != null) {
            previousUnit.kill();
        }

        // connect
        DieConnector connector = new DieConnector(die, dieEventHandler, BluetoothManipulator.getContext());
        // kill() stops the connector through the unit while it is still trying.
        dieControlUnit.setControlThread(connector);
        // The timer is attached to the connector and started before the connector, so the timeout
        // covers the whole connection attempt.
        TimeoutTask timeoutTask = new TimeoutTask(getConnectTimeout(die), connector);
        connector.setTimer(timeoutTask);
        timeoutTask.start();
        connector.start();
    }

    /**
     * Start communication with the die.
     * Send the authentication REQ packet to the die; the timeout checker fails the authentication
     * if it is not finished in time.
     *
     * @param die The die which we want to authenticate
     */
    private static void sendAuthChallenge(Die die) {
        Logger.debug(TAG, "authenticateNew(Die), Sending authorization challenge request packet to die " + die.getAddress());

        // create Auth request packet
        DieCommand authRequest = new DieCommand(0x0301);

        // send the packet to the die, die will be authenticated by its response
        DieControlUnit dcu = dieControlUnits.get(die);
        // If the unit is gone, the die was cleaned up before the connection completed. In that
        // case no start time is recorded and no challenge is sent.
        if(dcu != null) {
            dcu.start();
            // The start time is recorded before the request goes out, so the 30 s timeout is
            // measured from the request.
            setAuthStartTime(die, System.currentTimeMillis());
            sendPacket(authRequest, die);
        } else {
            stopAuthTimerIfIdle();
        }
    }

    /**
     * Remember the time at which we started the authentication with a specified die.
     */
    @Deprecated
    public static void setAuthStartTime(Die die, long time) {
        synchronized (authStartTimes) {
            authStartTimes.put(die, time);
        }
    }

    /**
     * Check if the given die didn't time out a the authentication.
     *
     * @param die The die to be checked
     * @return Whether die is timed out
     */
    private static boolean isAuthTimedOut(Die die) {
        synchronized (authStartTimes) {
            // A die with no start time is never timed out. The 30 s authentication clock starts
            // only in sendAuthChallenge. Before that, the connection phase is limited by the
            // connector's TimeoutTask and not by this check.
            if (!authStartTimes.containsKey(die)) {
                return false;
            }
            Long time = authStartTimes.get(die);
            Long now = System.currentTimeMillis();

            // A stored -1 is the marker written by markAuthenticated and markAuthFailed for a
            // finished handshake. A die with that marker never times out, even if it is still in
            // pendingDice. The Long is unboxed for this comparison.
            if (time == -1) {
                // -1 marks a finished authentication
                return false;
            } else {
                // The limit is exclusive. For example, with a start of 1000 and a now of 31000 the
                // difference is exactly 30000, which is not a timeout; at 31001 it is one.
                return now - time > AUTH_TIMEOUT_MS;
            }
        }
    }

    /**
     * Clear the time at which we started authenticating the given die.
     *
     * @param die The die to be checked
     */
    @Deprecated
    public static void clearAuthStartTime(Die die) {
        synchronized (authStartTimes) {
            authStartTimes.remove(die);
        }
    }

    /**
     * Check if any of the pending Dice has timed out of authentication.
     */
    private static synchronized void checkAuthTimeouts() {
    /* Check if any die is timed out.*/
        Iterator<Die> pendingIterator = pendingDice.iterator();
        while (pendingIterator.hasNext()) {
            Die die = pendingIterator.next();
            if (isAuthTimedOut(die)) {
                Logger.warn(TAG, "Failed to authenticate die " + die.getAddress() + ", connection timed out..");
                pendingIterator.remove();
                markAuthFailed(die);
                // Cleanup happens before the listeners are told, so a listener that reconnects
                // starts from a die with no state left in this class.
                cleanupDie(die);
                ListenerDispatcher.notifyConnectionError(die, new AuthenticationException("Authentication procedure timed out."));
            }
        }
        stopAuthTimerIfIdle();
    }

    /**
     * Start the timer checking for timeouts of pending Dice. If the timer has been already running,
     * does nothing.
     */
    private static synchronized void startAuthTimer() {
    /* Start the timer to check for authentication timeouts */
        if (authTimer == null) {
            // Only one timer runs at a time. A null value means none is running.
            authTimer = new RepeatingTask(50, timeoutChecker, 100);
            authTimer.start();
        }
    }

    /**
     * If the last pending die has been removed, stop the auth timeout checker timer;
     * nothing happens otherwise.
     */
    @Deprecated
    public synchronized static void stopAuthTimerIfIdle() {
    /* Stop timer watching over auth timeouts, if no more Dice are pending. */
        boolean pendingEmpty = pendingDice.isEmpty();
        // The field is reset to null after the interrupt so that startAuthTimer can create a new
        // timer when another die becomes pending.
        if (authTimer != null && !authTimer.isInterrupted()) {
            if (pendingEmpty) {
                authTimer.interrupt();
                authTimer = null;
            }
        }
    }

    /**
     * An implementation of the TaskListener interface, which calls checkAuthTimeouts()
     * method.
     */
    private static class AuthTimeoutChecker implements TaskListener {
        /*
         * Status method checks for timed out dice.
         */
        @Override
        public synchronized void onTimeout() {
            // This takes the checker's own monitor first and then, through checkAuthTimeouts, the
            // DiceController class lock.
            checkAuthTimeouts();
        }
    }

    /**
     * Update the collections according to the newly authenticated die: move it from the pending dice to
     * the authenticated dice, clear the timer, etc.
     *
     * @param die The die to be authenticated
     */
    @Deprecated
    public static synchronized void markAuthenticated(Die die) {
        // The -1 marker keeps the die in the start-time map, so isAuthTimedOut reports false from
        // now on. Authenticating the same die twice is only logged.
        clearAuthStartTime(die);
        // Set start time to -1 = auth is finished (i.e. not in the pending list).
        setAuthStartTime(die, -1L);
        if (!authenticatedDice.contains(die)) {
            Logger.debug(TAG, "markDieAsAuthenticated, adding die: " + die.getAddress());
            authenticatedDice.add(die);
        } else {
            Logger.error(TAG, "markDieAsAuthenticated, die: " + die.getAddress() + " already authenticated! !");
        }
        pendingDice.remove(die);
        stopAuthTimerIfIdle();

    }

    /**
     * Remove the die from the Auth start times list. This prevents the die to be considered as timed out.
     *
     * @param die The die to be marked as auth failed
     */
    @Deprecated
    public static synchronized void markAuthFailed(Die die) {
        // This does not kill the unit or notify anyone. checkAuthTimeouts calls cleanupDie and the
        // listeners itself after this.
        clearAuthStartTime(die);
        // Set start time to -1 = auth is finished (i.e. not in the pending list).
        setAuthStartTime(die, -1L);
        pendingDice.remove(die);
        stopAuthTimerIfIdle();
        connectingDice.remove(die);
    }

    /**
     * Send a packet to the die that will ask it to send us various die statistics.
     *
     * @param die The die for which we want the statistics
     */
    public static void getDiceStatistics(Die die) {
        // create Get Statistics request packet
        DieCommand statsRequest = new DieCommand(0x010B);
        sendPacket(statsRequest, die);
    }

    /**
     * Sends a packet that tells the die to stop all activity
     *
     * @param die The die that we want to go to sleep
     */
    public static void sleep(Die die) {
        Logger.debug(TAG, "doSleep(Die), adding die 'sleep' packet " + die.getAddress() + " to the queue");
        sendPacket(new PayloadPacket(0x0202, new SleepPacket()), die);
    }

    /**
     * Resets the persistent storage of the die.
     *
     * @param die The die to reset
     */
    public static void resetPStorage(Die die) {
        sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(1, new StorageResetMessage())), die);
    }

    /**
     * Send a message to a die that we are ready to communicate.
     *
     * @param die the die to communicate with
     */

    public static void initializePStorageCommunication(Die die) {
        sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(3, new ValueDescriptionMessage(0))), die);
    }

    /**
     * Send a message to a die that we want to get a specific value from the persistent storage
     *
     * @param die the die to communicate with
     * @param handle the value handle
     */

    public static void readPStorageValue(Die die, int handle) {
        // Limits are inclusive, so valid handles are 0 to size-1. If no value descriptions have
        // been received yet, the upper limit is -1 and every handle is rejected. The range check
        // runs first, so get(handle) is never called with an invalid index.
        InvalidArgumentException invalidArgument = checkRange(handle, "handle", 0, die.valueDescriptions.size()-1);
        if (invalidArgument != null) {
            ListenerDispatcher.notifyStorageError(die, invalidArgument);
        } else {
            invalidArgument = checkArgument(die.valueDescriptions.get(handle).isReadable(), "Record " + handle + " is not readable");
            if (invalidArgument != null) {
                ListenerDispatcher.notifyStorageError(die, invalidArgument);
            } else {
                sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(5, new ValueReadMessage(handle))), die);
            }
        }
    }

    /**
     * Send a message to a die that we want to write a specific value to the persistent storage
     *
     * @param die the die to communicate with
     * @param handle the value handle
     * @param value the value
     */

    public static void writePStorageValue(Die die, int handle, int value) {
        InvalidArgumentException invalidArgument = checkRange(handle, "handle", 0, die.valueDescriptions.size()-1);
        if (invalidArgument != null) {
            ListenerDispatcher.notifyStorageError(die, invalidArgument);
        } else {
            invalidArgument = checkArgument(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (invalidArgument != null) {
                ListenerDispatcher.notifyStorageError(die, invalidArgument);
            } else {
                // The maximum is checked before the minimum, and only the first failing check is
                // reported. A description without a limit skips that check. A value equal to the
                // limit is accepted.
                invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMaxValue() ||
                                die.valueDescriptions.get(handle).getMaxValue() >= value,
                        "Value exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                if (invalidArgument != null) {
                    ListenerDispatcher.notifyStorageError(die, invalidArgument);
                } else {
                    invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMinValue() ||
                                    die.valueDescriptions.get(handle).getMinValue() <= value,
                            "Value exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                    if (invalidArgument != null) {
                        ListenerDispatcher.notifyStorageError(die, invalidArgument);
                    } else {
                        sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(7, new ValueWriteMessage(handle, new IntegerValue(value)))), die);
                    }
                }
            }
        }
    }

    /**
     * Send a message to a die that we want to write a specific vector value to the persistent storage
     *
     * @param die the die to communicate with
     * @param handle the value handle
     * @param x the first value of vector
     * @param y the second value of vector
     * @param z the third value of vector
     */

    public static void writePStorageValue(Die die, int handle, int x, int y, int z) {
        InvalidArgumentException invalidArgument = checkRange(handle, "handle", 0, die.valueDescriptions.size()-1);
        if (invalidArgument != null) {
            ListenerDispatcher.notifyStorageError(die, invalidArgument);
        } else {
            invalidArgument = checkArgument(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (invalidArgument != null) {
                ListenerDispatcher.notifyStorageError(die, invalidArgument);
            } else {
                // All three components are checked against the same scalar limits of the record.
                // All upper limits (x, y, z) are checked before any lower limit, and only the
                // first failure is reported.
                invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMaxValue() ||
                                die.valueDescriptions.get(handle).getMaxValue() >= x,
                        "Value x exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                if (invalidArgument != null) {
                    ListenerDispatcher.notifyStorageError(die, invalidArgument);
                } else {
                    invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMaxValue() ||
                                    die.valueDescriptions.get(handle).getMaxValue() >= y,
                            "Value y exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                    if (invalidArgument != null) {
                        ListenerDispatcher.notifyStorageError(die, invalidArgument);
                    } else {
                        invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMaxValue() ||
                                        die.valueDescriptions.get(handle).getMaxValue() >= z,
                                "Value z exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                        if (invalidArgument != null) {
                            ListenerDispatcher.notifyStorageError(die, invalidArgument);
                        } else {
                            invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMinValue() ||
                                            die.valueDescriptions.get(handle).getMinValue() <= x,
                                    "Value x exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                            if (invalidArgument != null) {
                                ListenerDispatcher.notifyStorageError(die, invalidArgument);
                            } else {
                                invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMinValue() ||
                                                die.valueDescriptions.get(handle).getMinValue() <= y,
                                        "Value y exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                                if (invalidArgument != null) {
                                    ListenerDispatcher.notifyStorageError(die, invalidArgument);
                                } else {
                                    invalidArgument = checkArgument(!die.valueDescriptions.get(handle).hasMinValue() ||
                                                    die.valueDescriptions.get(handle).getMinValue() <= z,
                                            "Value z exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                                    if (invalidArgument != null) {
                                        ListenerDispatcher.notifyStorageError(die, invalidArgument);
                                    } else {
                                        sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(7, new ValueWriteMessage(handle, new Vector3Value(new Vector3(x, y, z))))), die);
                                    }
                                }
                            }
                        }
                    }
                }
            }}
    }

    /**
     * Send a message to a die that we want to write a specific string value to the persistent storage
     *
     * @param die the die to communicate with
     * @param handle the value handle
     * @param value the string value
     */

    public static void writePStorageValue(Die die, int handle, String value) {
        InvalidArgumentException invalidArgument = checkRange(handle, "handle", 0, die.valueDescriptions.size()-1);

        if (invalidArgument != null) {
            ListenerDispatcher.notifyStorageError(die, invalidArgument);
        } else {
            invalidArgument = checkArgument(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (invalidArgument != null) {
                ListenerDispatcher.notifyStorageError(die, invalidArgument);
            } else {
                // Only null is rejected here. Nothing else about the string is checked in this
                // method.
                invalidArgument = checkArgument(value != null, "Value cannot be null");
                if (invalidArgument != null) {
                    ListenerDispatcher.notifyStorageError(die, invalidArgument);
                } else {
                    sendPacket(new PayloadPacket(0x0206, new StorageRecordMessage(7, new ValueWriteMessage(handle, new String32Value(value)))), die);
                }
            }
        }
    }

    /**
     * Sends a packet that sets the mode of the die.
     *
     * @param die The target die
     * @param mode New mode
     */
    public static void setMode(Die die, Constants.DieMode mode) {
        Logger.debug(TAG, "doSetMode(Die), adding die 'setmode' packet " + die.getAddress() + " to the queue");
        
        // Only these two modes are accepted. Any other value, including null, goes to the mode
        // listeners, so mode.index() is reached only for a valid mode.
        InvalidArgumentException invalidArgument = checkArgument(mode == Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS || mode == Constants.DieMode.DIE_MODE_NORMAL, "Invalid mode");
        if (invalidArgument != null) {
            ListenerDispatcher.notifyModeError(die, invalidArgument);
        } else {
            sendPacket(new PayloadPacket(0x0205, new DieModePacket(mode.index())), die);
        }
    }

    /**
     * Adds a packet that tells the die we want status events about voltage level changes and charging state
     *
     * @param die The target die
     */
    public static void subscribeBatteryState(Die die) {
        Logger.debug(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'BatteryEvents RAW events' packet " + die.getAddress() + " to the queue");
        // The command is sent first and the notification flag second, both with the same type id.
        // Unsubscribing sends only the flag.
        sendPacket(new DieCommand(0x0204), die);
        sendPacket(new FlagPacket(0x0204, true), die);
    }

    /**
     * Adds a packet that tells the die we don't care about notifications about voltage level changes and charging state
     *
     * @param die The target die
     */
    public static void unsubscribeBatteryState(Die die) {
        Logger.debug(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'unsubscribe RAW BatteryEvents' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0204, false), die);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about individual face readouts
     *
     * @param die The target die
     */
    public static void subscribeFaceReadouts(Die die) {
        Logger.debug(TAG, "subscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        sendPacket(new DieCommand(0x0109), die);
        sendPacket(new FlagPacket(0x0109, true), die);
    }

    /**
     * Sends a packet that tells the die we don't care about individual face readouts
     *
     * @param die The target die
     */
    public static void unsubscribeFaceReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0109, false), die);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about taps
     *
     * @param die The target die
     */
    public static void subscribeTapReadouts(Die die) {
        Logger.debug(TAG, "subscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0108, true), die);
    }

    /**
     * Sends a packet that tells the die we don't care about notifications about taps
     *
     * @param die The target die
     */
    public static void unsubscribeTapReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0108, false), die);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about magnetometer readouts
     *
     * @param die The target die
     * @param freq Frequency of readouts, 1 to 30
     * @param type Chain of filters
     */
    public static void subscribeMagnetometerReadouts(Die die, int freq, int type) {
        InvalidArgumentException invalidArgument = checkRange(freq, "freq", 1, 30);
        if (invalidArgument != null) {
            ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, invalidArgument);
        } else {
            // At least one of bits 0 and 1 must be set. Higher bits are not looked at, so 3 and 5
            // pass while 4 fails.
            invalidArgument = checkArgument(((type & Constants.MagnetometerReadoutType.MAGNETOMETER_READOUT_RAW) != 0) || ((type & Constants.MagnetometerReadoutType.MAGNETOMETER_READOUT_LOW_PASS) != 0), "Invalid filter type");
            if (invalidArgument != null) {
                ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, invalidArgument);
            } else {
                // Subscribing goes through the configuration id 0x0207, but unsubscribing clears
                // the flag on the readout id 0x0102. The proximity, orientation and accelerometer
                // pairs follow the same pattern.
                sendPacket(new PayloadPacket(0x0207, new MagnetometerConfigPacket(freq, type)), die);
            }
        }
    }

    /**
     * Sends a packet that tells the die we want to get notifications about magnetometer readouts
     *
     * @param die The target die
     */
    public static void subscribeMagnetometerReadouts(Die die) {
        // Defaults to a freq of 10 and the raw readout.
        subscribeMagnetometerReadouts(die, 10, Constants.MagnetometerReadoutType.MAGNETOMETER_READOUT_RAW);
    }

    /**
     * Sends a packet that tells the die we don't care about notifications about magnetometer readouts
     *
     * @param die The target die
     */
    public static void unsubscribeMagnetometerReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeFromMagnetometerEvents(Die), adding die 'unsubscribe magnetometer' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0102, false), die);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about capacitive readouts
     *
     * @param die The target die
     * @param freq Frequency of readouts, 1 to 10
     */
    public static void subscribeProximityReadouts(Die die, int freq) {
        InvalidArgumentException invalidArgument = checkRange(freq, "freq", 1, 10);
        if (invalidArgument != null) {
            ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_CAPACITIVE, invalidArgument);
        } else {
            sendPacket(new PayloadPacket(0x0209, new ProximityConfigPacket(freq)), die);
        }
    }

    /**
     * Sends a packet that tells the die we want to get notifications about capacitive readouts
     *
     * @param die The target die
     */
    public static void subscribeProximityReadouts(Die die) {
        subscribeProximityReadouts(die, 5);
    }

    /**
     * Sends a packet that tells the die we don't care about notifications about capacitive readouts
     *
     * @param die The target die
     */
    public static void unsubscribeProximityReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeFromCapacitiveRawEvents(Die), adding die 'unsubscribe CapacitiveRaw' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0106, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get touch events
     *
     * @param die The target die
     */
    public static void subscribeTouchReadouts(Die die) {
        Logger.debug(TAG, "subscribeToCapacitiveEvents(Die), adding die 'Capacitive events' packet " + die.getAddress() + " to the queue");
        sendPacket(new DieCommand(0x0105), die);
        sendPacket(new FlagPacket(0x0105, true), die);
    }

    /**
     * Adds a packet that tells the die we don't care about touch events
     *
     * @param die The target die
     */
    public static void unsubscribeTouchReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeFromCapacitiveEvents(Die), adding die 'unsubscribe Capacitive' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0105, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get notifications about animation and animation queue snapshots
     *
     * @param die The target die
     */
    public static void subscribeLedState(Die die) {
        Logger.debug(TAG, "subscribeToLedEvents(Die), subscribing to 'led animation events' from die " + die.getAddress());
        sendPacket(new FlagPacket(0x010A, true), die);
    }

    /**
     * Adds a packet that tells the die we don't care about notifications about animation and animation queue snapshots
     *
     * @param die The target die
     */
    public static void unsubscribeLedState(Die die) {
        Logger.debug(TAG, "unsubscribeFromLedEvents(Die), unsubscribing from 'led animation events' from die " + die.getAddress());
        sendPacket(new FlagPacket(0x010A, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get power mode events.
     *
     * @param die The target die
     */
    public static void subscribePowerMode(Die die) {
        sendPacket(new DieCommand(0x0203), die);
        sendPacket(new FlagPacket(0x0203, true), die);
    }

    /**
     * Adds a packet that tells the die we don't care about power mode events
     *
     * @param die The target die
     */
    public static void unsubscribePowerMode(Die die) {
        sendPacket(new FlagPacket(0x0203, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get orientation updates.
     *
     * @param die The target die
     * @param freq Frequency of readouts, 1 to 20
     */
    public static void subscribeOrientationReadouts(Die die, int freq) {
        InvalidArgumentException invalidArgument = checkRange(freq, "freq", 1, 20);
        if (invalidArgument != null) {
            ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_ORIENTATION, invalidArgument);
        } else {
            sendPacket(new PayloadPacket(0x020A, new OrientationConfigPacket(freq)), die);
        }
    }

    /**
     * Adds a packet that tells the die we want to get orientation updates.
     *
     * @param die The target die
     */
    public static void subscribeOrientationReadouts(Die die) {
        subscribeOrientationReadouts(die, 10);
    }

    /**
     * Adds a packet that tells the die we want to get no orientation updates.
     *
     * @param die The target die
     */
    public static void unsubscribeOrientationReadouts(Die die) {
        sendPacket(new FlagPacket(0x0107, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get temperature updates.
     *
     * @param die The target die
     */
    public static void subscribeTemperatureReadouts(Die die) {
        sendPacket(new DieCommand(0x0104), die);
        sendPacket(new FlagPacket(0x0104, true), die);
    }

    /**
     * Adds a packet that tells the die we want to get no temperature updates.
     *
     * @param die The target die
     */
    public static void unsubscribeTemperatureReadouts(Die die) {
        sendPacket(new FlagPacket(0x0104, false), die);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about accelerometer readouts
     *
     * @param die The target die
     */
    public static void subscribeAccelerometerReadouts(Die die) {
        // Defaults to a freq of 10 and the raw readout.
        subscribeAccelerometerReadouts(die, 10, Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_RAW);
    }

    /**
     * Sends a packet that tells the die we want to get notifications about accelerometer readouts
     *
     * @param die The target die
     * @param freq Frequency of readouts, 1 to 60
     * @param type Chain of filters
     */
    public static void subscribeAccelerometerReadouts(Die die, int freq, int type) {
        InvalidArgumentException invalidArgument = checkRange(freq, "freq", 1, 60);
        if (invalidArgument != null) {
            ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, invalidArgument);
        } else {
            // At least one of bits 0 to 2 must be set. Higher bits are not looked at, so 8 fails
            // and 9 passes.
            invalidArgument = checkArgument(((type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_RAW) != 0) || ((type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_LOW_PASS) != 0) || ((type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_HIGH_PASS) != 0), "Invalid filter type");
            if (invalidArgument != null) {
                ListenerDispatcher.notifySubscriptionError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, invalidArgument);
            } else {
                sendPacket(new PayloadPacket(0x0208, new AccelerometerConfigPacket(freq, type)), die);
            }
        }
    }

    /**
     * Sends a packet that tells the die we don't care about any notifications about accelerometer.
     *
     * @param die The target die
     */
    public static void unsubscribeAccelerometerReadouts(Die die) {
        Logger.debug(TAG, "unsubscribeFromAccelerometerEvents(Die), adding die 'accelerometer readout' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0103, false), die);
    }

    /**
     * Adds a packet that tells the die we want to get roll events.
     *
     * @param die The target die
     */
    public static void subscribeRolls(Die die) {
        Logger.debug(TAG, "subscribeToRollEvents(Die), adding die 'roll' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0101, true), die);
    }

    /**
     * Adds a packet that tells the die we don't care about roll events
     *
     * @param die The target die
     */
    public static void unsubscribeRolls(Die die) {
        Logger.debug(TAG, "unsubscribeFromRollEvents(Die), adding die 'unsubscribe roll' packet " + die.getAddress() + " to the queue");
        sendPacket(new FlagPacket(0x0101, false), die);
    }

    /**
     * Sends a packet that causes the dies light to blink a number of times
     *
     * @param die The target die
     * @param ledMask The LEDs to animate
     * @param priority The priority of the animation (based on the importance of the information)
     * @param ledOnPeriod The time in ms the light is on in each blink
     * @param ledCyclePeriod The length in ms of one blink cycle
     * @param blinkNumber The amount of blinks
     */
    public static void runBlinkAnimation(Die die, int ledMask, int priority, int r, int g, int b, int ledOnPeriod, int ledCyclePeriod, int blinkNumber) {
        // Blink and fade steps are sized with the die's frame rate. Until that rate is known, the
        // request is reported as an animation error and nothing is sent.
        DieException dieException = die.getAnimFps() == null ?
                new DieException("Die is not yet fully initialized") : null;
        if (dieException != null) {
            ListenerDispatcher.notifyAnimationError(die, dieException);
        } else {
            InvalidArgumentException invalidArgument = checkRange(priority, "priority", 0, 255);
            if (invalidArgument != null) {
                ListenerDispatcher.notifyAnimationError(die, invalidArgument);
            } else {
                invalidArgument = checkRange(r, "r", 0, 255);
                if (invalidArgument != null) {
                    ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                } else {
                    invalidArgument = checkRange(g, "g", 0, 255);
                    if (invalidArgument != null) {
                        ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                    } else {
                        invalidArgument = checkRange(b, "b", 0, 255);
                        if (invalidArgument != null) {
                            ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                        } else {
                            invalidArgument = checkRange(ledOnPeriod, "ledOnPeriod", 0, 65535);
                            if (invalidArgument != null) {
                                ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                            } else {
                                invalidArgument = checkRange(ledCyclePeriod, "ledCyclePeriod", 0, 65535);
                                if (invalidArgument != null) {
                                    ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                                } else {
                                    invalidArgument = checkRange(blinkNumber, "blinkNumber", 0, 255);
                                    if (invalidArgument != null) {
                                        ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                                    } else {
                                        Logger.debug(TAG, "runBlinkAnimation(...), adding die 'runBlinkAnimation' packet " + die.getAddress() + " to the queue");
                                        AnimationBlock blinkOut = new AnimationBlock(
                                                87174,
                                                priority,
                                                blinkNumber,
                                                new AnimationSegment[]{
                                                        new AnimationSegment(
                                                                ledMask,
                                                                new AnimationStep[]{
                                                                        new AnimationStep(1, r, g, b, ledOnPeriod * die.getAnimFps() / 1000),
                                                                        new AnimationStep(2, 0, 0, 0, (ledCyclePeriod - ledOnPeriod) * die.getAnimFps() / 1000)
                                                                }
                                                        )
                                                }
                                        );
                                        sendPacket(new PayloadPacket(0x010A, new LedStateMessage(blinkOut)), die);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a packet that adds a fade in/out animation of one colour to the dies's led
     *
     * @param die The target die
     * @param ledMask The LEDs to animate
     * @param priority The priority of the animation (based on the importance of the information)
     * @param fadeInOutTime The time the dies's light fades in and out
     * @param pauseTime The time the dies's light is on before it fades back out
     */
    public static void runFadeAnimation(Die die, int ledMask, int priority, int r, int g, int b, int fadeInOutTime, int pauseTime) {
        // Runs the fade exactly once.
        runFadeAnimation(die, ledMask, priority, r, g, b, fadeInOutTime, pauseTime, 1);
    }

    /**
     * Sends a packet that adds a fade in/out animation of one colour to the dies's led
     *
     * @param die The target die
     * @param ledMask The LEDs to animate
     * @param priority The priority of the animation (based on the importance of the information)
     * @param fadeInOutTime The time the dies's light fades in and out
     * @param pauseTime The time the dies's light is on before it fades back out
     * @param repetitionNumber The number of repetitions
     */
    public static void runFadeAnimation(Die die, int ledMask, int priority, int r, int g, int b, int fadeInOutTime, int pauseTime, int repetitionNumber) {
        DieException dieException = die.getAnimFps() == null ?
                new DieException("Die is not yet fully initialized") : null;
        if (dieException != null) {
            ListenerDispatcher.notifyAnimationError(die, dieException);
        } else {
            InvalidArgumentException invalidArgument = checkRange(priority, "priority", 0, 255);
            if (invalidArgument != null) {
                ListenerDispatcher.notifyAnimationError(die, invalidArgument);
            } else {
                invalidArgument = checkRange(r, "r", 0, 255);
                if (invalidArgument != null) {
                    ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                } else {
                    invalidArgument = checkRange(g, "g", 0, 255);
                    if (invalidArgument != null) {
                        ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                    } else {
                        invalidArgument = checkRange(b, "b", 0, 255);
                        if (invalidArgument != null) {
                            ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                        } else {
                            invalidArgument = checkRange(fadeInOutTime, "fadeInOutTime", 0, 65535);
                            if (invalidArgument != null) {
                                ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                            } else {
                                invalidArgument = checkRange(pauseTime, "pauseTime", 0, 65535);
                                if (invalidArgument != null) {
                                    ListenerDispatcher.notifyAnimationError(die, invalidArgument);
                                } else {
                                    Logger.debug(TAG, "runFadeAnimation(...), adding die 'runFadeAnimation' packet " + die.getAddress() + " to the queue");
                                    AnimationBlock fadeOut = new AnimationBlock(
                                            0x001CEB,
                                            priority,
                                            repetitionNumber,
                                            new AnimationSegment[]{
                                                    new AnimationSegment(
                                                            ledMask,
                                                            new AnimationStep[]{
                                                                    new AnimationStep(5, r, g, b, fadeInOutTime * die.getAnimFps() / 1000),
                                                                    new AnimationStep(0, r, g, b, pauseTime * die.getAnimFps() / 1000),
                                                                    new AnimationStep(6, 0, 0, 0, fadeInOutTime * die.getAnimFps() / 1000)
                                                            }
                                                    )
                                            }
                                    );
                                    sendPacket(new PayloadPacket(0x010A, new LedStateMessage(fadeOut)), die);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a packet that adds a standard DIE animation to the dies's led
     *
     * @param die The target die
     * @param ledMask The LEDs to animate
     * @param priority The priority of the animation (based on the importance of the information)
     * @param animation The "type" of the animation, which are known to the die
     * @see Constants.LedAnimationType
     */
    public static void runStandardAnimation(Die die, int ledMask, int priority, Constants.LedAnimationType animation) {
        InvalidArgumentException invalidArgument = checkRange(priority, "priority", 0, 255);
        if (invalidArgument != null) {
            ListenerDispatcher.notifyAnimationError(die, invalidArgument);
        } else {
            // Only these three animation types are accepted. Any other value, including null, is
            // reported to the animation listeners and nothing is sent.
            invalidArgument = checkArgument(animation == Constants.LedAnimationType.ANIMATION_CLEAR || animation == Constants.LedAnimationType.ANIMATION_ROLL_OK || animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED, "Invalid animation number");
            if (invalidArgument != null) {
                ListenerDispatcher.notifyAnimationError(die, invalidArgument);
            } else {
                Logger.debug(TAG, "runStandardAnimation(...), adding die 'runStandardAnimation' packet " + die.getAddress() + " to the queue");
                AnimationBlock animationBlock;

                // The step durations of the standard animations are fixed frame counts and are not
                // scaled by getAnimFps. Unlike blink and fade, this method works before the die's
                // frame rate is known.
                if (animation == Constants.LedAnimationType.ANIMATION_ROLL_OK) {
                    animationBlock = new AnimationBlock(
                            707704,
                            priority,
                            1,
                            new AnimationSegment[]{
                                    new AnimationSegment(
                                            ledMask,
                                            new AnimationStep[]{
                                                    new AnimationStep(5, 0, 255, 0, 10),
                                                    new AnimationStep(0, 0, 255, 0, 230),
                                                    new AnimationStep(6, 0, 0, 0, 10),
                                            }
                                    )
                            }
                    );
                } else if (animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED) {
                    animationBlock = new AnimationBlock(
                            70777417,
                            priority,
                            1,
                            new AnimationSegment[]{
                                    new AnimationSegment(
                                            ledMask,
                                            new AnimationStep[]{
                                                    new AnimationStep(5, 255, 0, 0, 10),
                                                    new AnimationStep(0, 255, 0, 0, 200),
                                                    new AnimationStep(6, 0, 0, 0, 10),
                                            }
                                    )
                            }
                    );
                } else {
                    // ANIMATION_CLEAR
                    animationBlock = new AnimationBlock(
                            67347,
                            priority,
                            1,
                            new AnimationSegment[]{
                                    new AnimationSegment(
                                            ledMask,
                                            new AnimationStep[]{
                                                    new AnimationStep(3, 0, 0, 0, 1),
                                            }
                                    )
                            }
                    );
                }
                sendPacket(new PayloadPacket(0x010A, new LedStateMessage(animationBlock)), die);
            }
        }

    }

    /**
     * Internal method used for removing the given die from the pending stack, when we no longer
     * need to keep an eye on it.
     *
     * @param die The die to remove
     */
    private static synchronized void removePending(Die die) {
        pendingDice.remove(die);
        stopAuthTimerIfIdle();
    }

    /**
     * Parses received packet in a separate thread
     *
     * @param die The die that received the packet
     * @param packet The packet queued for processing
     */
    static void parseReceivedPacket(Die die, Packet packet) {
        Logger.debug(TAG, "parseReceivedPacket from: " + die.getAddress());
        // Each packet gets its own new thread. Packets from the same die can therefore be handled
        // in a different order from the one in which they arrived.
        new PacketParseThread(die, packet).start();
    }

    /**
     * Thread class to execute packet parsing in the background.
     */
    static class PacketParseThread extends Thread {
        private final String logTag = TAG + "." + PacketParseThread.class.getSimpleName();

        Die die;
        Packet packet;

        /**
         * Instantiate the packet parsing thread.
         *
         * @param die The die which received this packet
         * @param packet The packet to parse
         */
        PacketParseThread(Die die, Packet packet) {
            this.die = die;
            this.packet = packet;
        }

        @Override
        public void run() {
            packet.handle(die);
        }
    }


    /**
     * Default handler of various events from dice. For example connection failed, disconnected, connected etc.
     */
    private static class DieEventHandler implements DieStateListener, ConnectionCallback {

        @Override
        public void onConnectError(Die die, Exception exc) {
            // Delegates to the single static handler instance, so these callbacks synchronize on
            // the same object as onDieConnected and onConnectFailed.
            dieEventHandler.onConnectFailed(die, exc);
        }

        @Override
        public void onConnectSuccess(Die die) {
            dieEventHandler.onDieConnected(die);
        }

        /**
         * Called when we connected to a specified die.
         *
         * @param die The die we just connected to.
         */
        @Override
        public synchronized void onDieConnected(Die die) {
            Logger.info(TAG, "onDieConnected(Die), connected to die " + die.getAddress());
            // The die's unit is started and the authentication challenge is sent.
            sendAuthChallenge(die);
        }

        /**
         * Called when we failed to connect to a specified die.
         *
         * @param die The die we failed to connect to.
         */
        public synchronized void onConnectFailed(Die die, Exception cause) {
            Logger.warn(TAG, "Failed to connect to die " + die.getAddress());

            // The listeners are notified after the unit has been killed and the die removed from
            // every set. removePending then finds nothing left to remove and only rechecks the
            // timer.
            clearAuthStartTime(die);
            cleanupDie(die);
            ListenerDispatcher.notifyConnectionError(die, cause);
            removePending(die);
        }

        /**
         * Called when connection with a specified die is lost.
         *
         * @param die The die which was disconnected.
         */
        @Override
        public void onConnectionLost(Die die) {
            // Unlike a failed connect, a lost connection is not reported to the connection
            // listeners here.
            Logger.warn(TAG, "Connection Lost to die " + die.getAddress());
            clearAuthStartTime(die);
            cleanupDie(die);
            removePending(die);
        }
    }

    /**
     * Registers handler of Dice related responses.
     *
     * @param listener Listener to be registered.
     */
    public static void registerDiceConnectionListener(DiceConnectionListener listener) {
        ListenerDispatcher.addConnectionListener(listener);
    }

    /**
     * Removes handler of Dice related responses.
     *
     * @param listener Listener to be unregistered.
     */
    public static void unregisterDiceConnectionListener(DiceConnectionListener listener) {
        ListenerDispatcher.removeConnectionListener(listener);
    }

    /**
     * Registers handler of Dice related responses.
     *
     * @param listener Listener to be registered.
     */
    public static void registerDiceResponseListener(DiceResponseListener listener) {
        ListenerDispatcher.addResponseListener(listener);
    }

    /**
     * Removes handler of Dice related responses.
     *
     * @param listener Listener to be unregistered.
     */
    public static void unregisterDiceResponseListener(DiceResponseListener listener) {
        ListenerDispatcher.removeResponseListener(listener);
    }

    /**
     * Returns the software version limit up to which the SDK will operate without loss of functionality
     *
     * @return The maximum safe major software version
     */

    public static SoftwareVersion getMaxSupportedMajorSoftwareVersion() {
        // Returns the shared instance, not a copy.
        return MAX_SUPPORTED_VERSION;
    }
}
