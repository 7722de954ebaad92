package us.nortera.android.sdk;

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
 * Implemented by the app to hear what its dice answer. Every method has an empty default, so an
 * app implements only what it listens for. Where a method takes an exception, it is null on
 * success.
 */
public interface DiceResponseListener {

    default void onRoll(Die die, RollData data, DieException exception) {
    }

    default void onFaceReadout(Die die, FaceData data, DieException exception) {
    }

    default void onTap(Die die, TapData data, DieException exception) {
    }

    default void onTouchReadout(Die die, TouchData data, DieException exception) {
    }

    default void onProximityReadout(Die die, ProximityData data, DieException exception) {
    }

    default void onMagnetometerReadout(Die die, MagnetometerData data, DieException exception) {
    }

    default void onAccelerometerReadout(Die die, AccelerometerData data, DieException exception) {
    }

    default void onOrientationReadout(Die die, OrientationData data, DieException exception) {
    }

    default void onTemperatureReadout(Die die, TemperatureData data, DieException exception) {
    }

    default void onBatteryState(Die die, Constants.BatteryState state, int level, boolean charging, DieException exception) {
    }

    default void onPowerModeReadout(Die die, PowerModeData data, DieException exception) {
    }

    default void onStatistics(Die die, StatisticsData data, DieException exception) {
    }

    default void onLedStateRead(Die die, LedStateData data, DieException exception) {
    }

    /**
     * The die's answer to a subscribe or unsubscribe of the given source.
     */
    default void onSubscriptionStatus(Die die, Constants.DataSource source, int status) {
    }

    /**
     * A subscribe call had a bad argument, and nothing was sent.
     */
    default void onSubscriptionError(Die die, Constants.DataSource source, DieException exception) {
    }

    /**
     * The die ran the LED animation (null), refused it, or the call had a bad argument.
     */
    default void onLedAnimationRun(Die die, DieException exception) {
    }

    /**
     * A setMode call had a bad argument, and nothing was sent.
     */
    default void onModeError(Die die, DieException exception) {
    }

    /**
     * A storage call had a bad argument, and nothing was sent.
     */
    default void onPStorageArgumentError(Die die, DieException exception) {
    }

    /**
     * The die refused a storage request with the given status.
     */
    default void onPStorageError(Die die, int status) {
    }

    /**
     * Every record's description has been read into die.valueDescriptions.
     */
    default void onValueDescriptionsRead(Die die) {
    }

    default void onIntegerValueRead(Die die, int handle, int value) {
    }

    default void onVectorValueRead(Die die, int handle, Vector3 value) {
    }

    default void onStringValueRead(Die die, int handle, String value) {
    }

    default void onValueReadFailed(Die die, PStorageReadException exception) {
    }

    default void onValueWritten(Die die, int handle) {
    }

    default void onValueWriteFailed(Die die, PStorageWriteException exception) {
    }
}
