/*
 * Keeps the app's connection listeners and response listeners in two static sets, and hands each
 * SDK event to every listener in the matching set. Each public method wraps one listener call in a
 * lambda and passes it to toConnection or toResponse. These loop over the set synchronously, so
 * every listener has run before the dispatch returns, and a listener that throws stops the loop
 * for the listeners after it. Several methods are plain aliases of others, so two names can reach
 * the same listener method.
 */
package us.nortera.android.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.PStorageReadException;
import us.nortera.android.sdk.exception.PStorageWriteException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.FaceData;
import us.nortera.android.sdk.responsedata.LedStateData;
import us.nortera.android.sdk.responsedata.MagnetometerData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PowerModeData;
import us.nortera.android.sdk.responsedata.ProximityData;
import us.nortera.android.sdk.responsedata.RollData;
import us.nortera.android.sdk.responsedata.StatisticsData;
import us.nortera.android.sdk.responsedata.TapData;
import us.nortera.android.sdk.responsedata.TemperatureData;
import us.nortera.android.sdk.responsedata.TouchData;

/**
 * Hands what the SDK hears to the app's registered listeners, on the caller's thread.
 */
public class ListenerDispatcher {

    /**
     * Copy-on-write sets: a dispatch loops over a snapshot, so a listener that registers or
     * removes listeners during a dispatch causes no ConcurrentModificationException, and its
     * change counts from the next dispatch.
     */
    private static final Set<DiceConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private static final Set<DiceResponseListener> responseListeners = new CopyOnWriteArraySet<>();

    private ListenerDispatcher() {
    }

    /**
     * Adding a listener that the set already holds, by equals, changes nothing, so that listener
     * is still called once per event.
     */
    public static void addConnectionListener(DiceConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * Removing a listener that isn't registered does nothing.
     */
    public static void removeConnectionListener(DiceConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public static void addResponseListener(DiceResponseListener listener) {
        responseListeners.add(listener);
    }

    public static void removeResponseListener(DiceResponseListener listener) {
        responseListeners.remove(listener);
    }

    /**
     * Here and in toResponse, an empty set means the event is dropped without error.
     */
    private static void toConnection(Consumer<DiceConnectionListener> call) {
        for (DiceConnectionListener listener : connectionListeners) {
            call.accept(listener);
        }
    }

    private static void toResponse(Consumer<DiceResponseListener> call) {
        for (DiceResponseListener listener : responseListeners) {
            call.accept(listener);
        }
    }

    public static void dispatchAuthenticated(Die die) {
        toConnection(l -> l.onDieEstablished(die));
    }

    public static void dispatchDieRemoved(Die die) {
        toConnection(l -> l.onConnectionLost(die));
    }

    /**
     * Reaches onConnectionFailed; notifyConnectionError below is an alias for the same call.
     */
    public static void dispatchFailure(Die die, Exception cause) {
        toConnection(l -> l.onConnectionFailed(die, cause));
    }

    public static void notifyConnectionError(Die die, Exception cause) {
        dispatchFailure(die, cause);
    }

    /**
     * The compiler picks among the dispatch overloads by the static type of data. A caller
     * therefore passes a typed variable, as StatisticsParser does with its StatisticsData field; a
     * bare null for data would be ambiguous and would not compile.
     */
    public static void dispatch(Die die, RollData data, DieException e) {
        toResponse(l -> l.onRoll(die, data, e));
    }

    public static void dispatch(Die die, FaceData data, DieException e) {
        toResponse(l -> l.onFaceReadout(die, data, e));
    }

    public static void dispatch(Die die, TapData data, DieException e) {
        toResponse(l -> l.onTap(die, data, e));
    }

    public static void dispatch(Die die, TouchData data, DieException e) {
        toResponse(l -> l.onTouchReadout(die, data, e));
    }

    public static void dispatch(Die die, ProximityData data, DieException e) {
        toResponse(l -> l.onProximityReadout(die, data, e));
    }

    public static void dispatch(Die die, MagnetometerData data, DieException e) {
        toResponse(l -> l.onMagnetometerReadout(die, data, e));
    }

    public static void dispatch(Die die, AccelerometerData data, DieException e) {
        toResponse(l -> l.onAccelerometerReadout(die, data, e));
    }

    public static void dispatch(Die die, OrientationData data, DieException e) {
        toResponse(l -> l.onOrientationReadout(die, data, e));
    }

    public static void dispatch(Die die, TemperatureData data, DieException e) {
        toResponse(l -> l.onTemperatureReadout(die, data, e));
    }

    public static void dispatch(Die die, PowerModeData data, DieException e) {
        toResponse(l -> l.onPowerModeReadout(die, data, e));
    }

    public static void dispatch(Die die, StatisticsData data, DieException e) {
        toResponse(l -> l.onStatistics(die, data, e));
    }

    /**
     * The battery overload passes state, level and the charging flag as separate arguments rather
     * than one data object.
     */
    public static void dispatch(Die die, Constants.BatteryState state, int level, boolean charging, DieException e) {
        toResponse(l -> l.onBatteryState(die, state, level, charging, e));
    }

    public static void onLedStateRead(Die die, LedStateData data, DieException e) {
        toResponse(l -> l.onLedStateRead(die, data, e));
    }

    /**
     * Status comes before source here but after it in onSubscriptionStatus. The lambda swaps them,
     * so callers keep this order.
     */
    public static void dispatchStatus(Die die, int status, Constants.DataSource source) {
        toResponse(l -> l.onSubscriptionStatus(die, source, status));
    }

    /**
     * An alias for dispatchStatus, with the same argument order.
     */
    public static void onDataSourceResult(Die die, int status, Constants.DataSource source) {
        dispatchStatus(die, status, source);
    }

    /**
     * Unlike dispatchStatus, this carries an exception rather than a status from the die.
     */
    public static void notifySubscriptionError(Die die, Constants.DataSource source, DieException e) {
        toResponse(l -> l.onSubscriptionError(die, source, e));
    }

    /**
     * Pass a null exception when the die ran the animation.
     */
    public static void onLedAnimationRun(Die die, DieException e) {
        toResponse(l -> l.onLedAnimationRun(die, e));
    }

    /**
     * An alias for onLedAnimationRun; both reach the same listener method.
     */
    public static void notifyAnimationError(Die die, DieException e) {
        onLedAnimationRun(die, e);
    }

    public static void notifyModeError(Die die, DieException e) {
        toResponse(l -> l.onModeError(die, e));
    }

    /**
     * Reaches onPStorageArgumentError, which is a different listener method from the one
     * onPStorageError below reaches with a status.
     */
    public static void notifyStorageError(Die die, DieException e) {
        toResponse(l -> l.onPStorageArgumentError(die, e));
    }

    public static void onPStorageError(Die die, int status) {
        toResponse(l -> l.onPStorageError(die, status));
    }

    /**
     * Carries no data; listeners read die.valueDescriptions themselves.
     */
    public static void onValueDescriptionsRead(Die die) {
        toResponse(l -> l.onValueDescriptionsRead(die));
    }

    /**
     * Each value callback carries the record handle, so a listener can tell which record answered.
     */
    public static void onIntegerValueRead(Die die, int handle, int value) {
        toResponse(l -> l.onIntegerValueRead(die, handle, value));
    }

    public static void onVectorValueRead(Die die, int handle, Vector3 value) {
        toResponse(l -> l.onVectorValueRead(die, handle, value));
    }

    public static void onStringValueRead(Die die, int handle, String value) {
        toResponse(l -> l.onStringValueRead(die, handle, value));
    }

    /**
     * Failed reads and failed writes each have their own exception type and listener method.
     */
    public static void onValueReadFailed(Die die, PStorageReadException e) {
        toResponse(l -> l.onValueReadFailed(die, e));
    }

    public static void onValueWritten(Die die, int handle) {
        toResponse(l -> l.onValueWritten(die, handle));
    }

    public static void onValueWriteFailed(Die die, PStorageWriteException e) {
        toResponse(l -> l.onValueWriteFailed(die, e));
    }
}
