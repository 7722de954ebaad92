/*
 * Checks the SDK's traffic with an established die: the frames each subscribe, unsubscribe,
 * statistics, sleep, mode and LED call writes, how flag replies, events, replies and
 * acknowledgements from the die decode into listener calls, and that out-of-range arguments reach
 * the matching listener while nothing is written. setUp authenticates a fresh PlayedDie first, so
 * every frame read in a test comes after the handshake.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants.BatteryState;
import us.nortera.android.sdk.protocol.constants.Constants.DataSource;
import us.nortera.android.sdk.protocol.constants.Constants.DieMode;
import us.nortera.android.sdk.protocol.constants.Constants.LedAnimationType;
import us.nortera.android.sdk.protocol.constants.Constants.PowerMode;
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
 * Readouts, statistics, sleep, mode and LED animations.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {
    private PlayedDie d;
    /**
     * Shortcut to d.die, the die every SDK call here targets.
     */
    private Die die;

    @Before
    public void setUp() throws Exception {
        d = new PlayedDie();
        die = d.die;
        // Authenticating here consumes the challenge and info frames, so the first frame a test
        // reads is its own.
        d.authenticate();
    }

    @After
    public void tearDown() {
        d.close();
    }

    @Test
    public void subscribeAndUnsubscribeSendTheirFrames() throws Exception {
        // Subscribing writes type 5 with the source's id and body 1; unsubscribing writes the same
        // with 0.
        DiceController.subscribeRolls(die);
        d.expectSent(5, 0x0101, 1);
        DiceController.unsubscribeRolls(die);
        d.expectSent(5, 0x0101, 0);
        DiceController.subscribeFaceReadouts(die);
        // Face, touch, temperature, battery and power-mode subscriptions first send a type 3
        // request on the same id, then the flag.
        d.expectSent(3, 0x0109);
        d.expectSent(5, 0x0109, 1);
        DiceController.unsubscribeFaceReadouts(die);
        d.expectSent(5, 0x0109, 0);
        DiceController.subscribeTapReadouts(die);
        d.expectSent(5, 0x0108, 1);
        DiceController.unsubscribeTapReadouts(die);
        d.expectSent(5, 0x0108, 0);
        DiceController.subscribeTouchReadouts(die);
        d.expectSent(3, 0x0105);
        d.expectSent(5, 0x0105, 1);
        DiceController.unsubscribeTouchReadouts(die);
        d.expectSent(5, 0x0105, 0);
        // The top of each frequency range is allowed.
        DiceController.subscribeProximityReadouts(die, 10);
        // Rate-based sources subscribe with a type 1 command on their own id, here 0x0209 with the
        // frequency as body, but unsubscribe by clearing a flag on a separate id, 0x0106 for
        // proximity.
        d.expectSent(1, 0x0209, 10);
        DiceController.unsubscribeProximityReadouts(die);
        d.expectSent(5, 0x0106, 0);
        DiceController.subscribeMagnetometerReadouts(die, 30, 2);
        // The magnetometer body is frequency then filter; 30 and 2 are both accepted.
        d.expectSent(1, 0x0207, 30, 2);
        DiceController.unsubscribeMagnetometerReadouts(die);
        d.expectSent(5, 0x0102, 0);
        DiceController.subscribeAccelerometerReadouts(die, 60, 4);
        d.expectSent(1, 0x0208, 60, 4);
        DiceController.unsubscribeAccelerometerReadouts(die);
        d.expectSent(5, 0x0103, 0);
        DiceController.subscribeOrientationReadouts(die, 20);
        d.expectSent(1, 0x020A, 20);
        DiceController.unsubscribeOrientationReadouts(die);
        d.expectSent(5, 0x0107, 0);
        DiceController.subscribeTemperatureReadouts(die);
        d.expectSent(3, 0x0104);
        d.expectSent(5, 0x0104, 1);
        DiceController.unsubscribeTemperatureReadouts(die);
        d.expectSent(5, 0x0104, 0);
        DiceController.subscribeBatteryState(die);
        d.expectSent(3, 0x0204);
        d.expectSent(5, 0x0204, 1);
        DiceController.unsubscribeBatteryState(die);
        d.expectSent(5, 0x0204, 0);
        DiceController.subscribePowerMode(die);
        d.expectSent(3, 0x0203);
        d.expectSent(5, 0x0203, 1);
        DiceController.unsubscribePowerMode(die);
        d.expectSent(5, 0x0203, 0);
        DiceController.subscribeLedState(die);
        d.expectSent(5, 0x010A, 1);
        DiceController.unsubscribeLedState(die);
        d.expectSent(5, 0x010A, 0);
    }

    @Test
    public void flagRepliesReachListenerAsTheirSourcesStatus() throws Exception {
        // Parallel arrays: each flag id is paired with the source it must be reported as, and i
        // doubles as the status byte so each status is checked to pass through unchanged.
        int[] ids = {0x0101, 0x0102, 0x0103, 0x0104, 0x0105, 0x0106, 0x0107, 0x0108, 0x0109, 0x010A, 0x0203, 0x0204};
        DataSource[] sources = {DataSource.DATA_SOURCE_ROLL, DataSource.DATA_SOURCE_MAGNETOMETER,
                DataSource.DATA_SOURCE_ACCELEROMETER, DataSource.DATA_SOURCE_TEMPERATURE, DataSource.DATA_SOURCE_TOUCH,
                DataSource.DATA_SOURCE_CAPACITIVE, DataSource.DATA_SOURCE_ORIENTATION, DataSource.DATA_SOURCE_TAP,
                DataSource.DATA_SOURCE_FACE, DataSource.DATA_SOURCE_LED_STATE, DataSource.DATA_SOURCE_POWER_MODE,
                DataSource.DATA_SOURCE_BATTERY_LEVEL};
        for (int i = 0; i < ids.length; i++) {
            d.send(6, ids[i], i);
            Object[] status = d.heard("onSubscriptionStatus");
            assertEquals(sources[i], status[1]);
            assertEquals(i, status[2]);
        }
    }

    @Test
    public void eventsReachListenerDecoded() throws Exception {
        // Roll event: 4-byte timestamp 0x10, 2-byte duration 0xE8 0x03 = 1000, flags 4, face 6,
        // multi-byte values low byte first.
        d.send(7, 0x0101, 0x10, 0, 0, 0, 0xE8, 0x03, 4, 6);
        RollData roll = (RollData) d.heard("onRoll")[1];
        assertEquals(0x10, roll.timestamp);
        assertEquals(1000, roll.duration);
        assertEquals(4, roll.flags);
        assertEquals(6, roll.face);

        // Face event: 4-byte timestamp 1, then face 3 as one byte.
        d.send(7, 0x0109, 1, 0, 0, 0, 3);
        assertEquals(3, ((FaceData) d.heard("onFaceReadout")[1]).face);

        // 16-bit values are signed: 0xFFFF is -1 and 0x7FFF stays 32767.
        d.send(7, 0x0108, 1, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0x7F, 0x00, 0x80);
        TapData tap = (TapData) d.heard("onTap")[1];
        assertEquals(-1, tap.x);
        assertEquals(32767, tap.y);
        assertEquals(-32768, tap.z);

        // Two 4-byte little-endian masks: current state 0x21, change 0x01.
        d.send(7, 0x0105, 1, 0, 0, 0, 0x21, 0, 0, 0, 0x01, 0, 0, 0);
        TouchData touch = (TouchData) d.heard("onTouchReadout")[1];
        assertEquals(0x21, touch.current_state_mask);
        assertEquals(0x01, touch.change_mask);

        // One unsigned byte per face.
        d.send(7, 0x0106, 1, 0, 0, 0, 0, 1, 2, 3, 4, 0xFF);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 255}, ((ProximityData) d.heard("onProximityReadout")[1]).readouts);

        // Mask 0x05: two samples, for bits 0 and 2, each with its own bit as flags. The timestamp
        // is unsigned.
        d.send(7, 0x0103, 1, 0, 0, 0x80, 0x05, 1, 0, 2, 0, 3, 0, 0xFC, 0xFF, 0, 0, 0, 0);
        AccelerometerData first = (AccelerometerData) d.heard("onAccelerometerReadout")[1];
        AccelerometerData second = (AccelerometerData) d.heard("onAccelerometerReadout")[1];
        // Timestamp bytes 01 00 00 80 read low byte first give 0x80000001, kept positive in the
        // long; the first sample is (1, 2, 3) and the second's x is 0xFFFC = -4.
        assertEquals(0x80000001L, first.timestamp);
        assertEquals(1, first.flags);
        assertEquals(3, first.z);
        assertEquals(4, second.flags);
        assertEquals(-4, second.x);

        // Mask 0x82 has its top bit set: still one sample for each of bits 1 and 7.
        d.send(7, 0x0102, 1, 0, 0, 0, 0x82, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0);
        // Samples arrive in bit order, so flags 2 is heard before 0x80.
        assertEquals(2, ((MagnetometerData) d.heard("onMagnetometerReadout")[1]).flags);
        assertEquals(0x80, ((MagnetometerData) d.heard("onMagnetometerReadout")[1]).flags);

        d.send(7, 0x0107, 1, 0, 0, 0, 0x10, 0xFF, 5, 0, 6, 0);
        OrientationData orientation = (OrientationData) d.heard("onOrientationReadout")[1];
        // Roll bytes 0x10 0xFF form 0xFF10, which is -240 as a signed 16-bit value.
        assertEquals(-240, orientation.roll);
        assertEquals(5, orientation.pitch);
        assertEquals(6, orientation.yaw);

        // Tenths of a degree, signed: 0xFF38 is -200, so -20.0.
        d.send(7, 0x0104, 1, 0, 0, 0, 0x38, 0xFF);
        assertEquals(-20.0f, ((TemperatureData) d.heard("onTemperatureReadout")[1]).temperature, 0.0f);

        // Bit 0 is the state and bit 1 charging; the level is an unsigned byte.
        d.send(7, 0x0204, 0x03, 200);
        Object[] battery = d.heard("onBatteryState");
        // 0x03 sets both state and charging bits, giving the charging state and true; the level
        // byte 200 stays 200, not -56.
        assertEquals(BatteryState.BATTERY_STATE_CHARGING, battery[1]);
        assertEquals(200, battery[2]);
        assertEquals(true, battery[3]);

        d.send(7, 0x0203, 1, 0, 0, 0, 2);
        // Power-mode byte 2 decodes to POWER_MODE_SLEEP.
        assertEquals(PowerMode.POWER_MODE_SLEEP, ((PowerModeData) d.heard("onPowerModeReadout")[1]).mode);

        d.send(7, 0x010A, 1, 0, 0, 0, 0x86, 0x54, 0x01, 0, 0x3F, 0, 0, 0, 2);
        LedStateData led = (LedStateData) d.heard("onLedStateRead")[1];
        // Animation id 0x86 0x54 0x01 0x00 low byte first is 0x015486 = 87174; the mask takes 4
        // bytes and the type 1.
        assertEquals(87174, led.animation_id);
        assertEquals(0x3F, led.mask);
        assertEquals(2, led.type);
    }

    @Test
    public void badReadoutArgumentsAreErrorsAndNothingIsSent() throws Exception {
        // Frequency 0 is refused for proximity though 10 is accepted; each refusal goes to
        // onSubscriptionError with its source.
        DiceController.subscribeProximityReadouts(die, 0);
        assertBadArgument(DataSource.DATA_SOURCE_CAPACITIVE);
        // 21 and 31 are each one above the orientation and magnetometer tops accepted in the
        // subscribe test.
        DiceController.subscribeOrientationReadouts(die, 21);
        assertBadArgument(DataSource.DATA_SOURCE_ORIENTATION);
        DiceController.subscribeMagnetometerReadouts(die, 31, 1);
        assertBadArgument(DataSource.DATA_SOURCE_MAGNETOMETER);
        // Filters: bits 0 and 1 for the magnetometer, 0 to 2 for the accelerometer.
        DiceController.subscribeMagnetometerReadouts(die, 10, 4);
        assertBadArgument(DataSource.DATA_SOURCE_MAGNETOMETER);
        DiceController.subscribeAccelerometerReadouts(die, 0, 1);
        assertBadArgument(DataSource.DATA_SOURCE_ACCELEROMETER);
        DiceController.subscribeAccelerometerReadouts(die, 10, 8);
        assertBadArgument(DataSource.DATA_SOURCE_ACCELEROMETER);
        // After six refusals the SDK must not have written a single frame.
        d.expectNothingSent();
    }

    /**
     * Takes the earliest unheard onSubscriptionError, so successive calls match the bad
     * subscriptions in order, and checks its source and cause.
     */
    private void assertBadArgument(DataSource source) throws Exception {
        Object[] error = d.heard("onSubscriptionError");
        assertEquals(source, error[1]);
        assertTrue(error[2] instanceof InvalidArgumentException);
    }

    @Test
    public void statisticsAreRequestedAndDecoded() throws Exception {
        DiceController.getDiceStatistics(die);
        d.expectSent(3, 0x010B);
        // Reply: status 0, 4-byte timestamp 9, then two 4-byte little-endian counters, 1 and
        // 0x2710 = 10000.
        d.send(4, 0x010B, 0, 9, 0, 0, 0, 1, 0, 0, 0, 0x10, 0x27, 0, 0);
        Object[] reply = d.heard("onStatistics");
        assertEquals(9, ((StatisticsData) reply[1]).timestamp);
        assertArrayEquals(new int[]{1, 10000}, ((StatisticsData) reply[1]).counters);
        // A successful reply passes null as the error.
        assertNull(reply[2]);

        // A status other than 0 carries no body: the listener hears the status.
        d.send(4, 0x010B, 5);
        assertEquals(5, ((DieCommunicationException) d.heard("onStatistics")[2]).getStatus());
    }

    @Test
    public void sleepIsSent() throws Exception {
        DiceController.sleep(die);
        // Sleep is a type 1 command on 0x0202 with an empty body.
        d.expectSent(1, 0x0202);
    }

    @Test
    public void modeIsSetAndOnlyTheTwoModesAreAllowed() throws Exception {
        DiceController.setMode(die, DieMode.DIE_MODE_NO_ROLL_ANIMATIONS);
        // DIE_MODE_NO_ROLL_ANIMATIONS goes out as the single body byte 1.
        d.expectSent(1, 0x0205, 1);
        // A null mode is refused through onModeError, with nothing written.
        DiceController.setMode(die, null);
        assertTrue(d.heard("onModeError")[1] instanceof InvalidArgumentException);
        d.expectNothingSent();
    }

    @Test
    public void blinkAnimationIsLaidOutInFramesAndAcknowledged() throws Exception {
        // Mask 0x3F, priority 7 and colour 255, 0x80, 1 land in the frame below; both steps last
        // 50 frames.
        DiceController.runBlinkAnimation(die, 0x3F, 7, 255, 0x80, 1, 500, 1000, 3);
        // Block: id 87174, priority, one segment, blink count; segment: LED mask, two steps;
        // steps: type, r, g, b, frames (500 ms at the die's 100 fps), low byte first.
        d.expectSent(1, 0x010A, 0x86, 0x54, 0x01, 0, 7, 1, 3, 0x3F, 0, 0, 0, 2,
                1, 255, 0x80, 1, 50, 0, 2, 0, 0, 0, 50, 0);
        // Type 2 acknowledgement: status 0 reports null, status 4 reports a
        // DieCommunicationException carrying 4.
        d.send(2, 0x010A, 0);
        assertNull(d.heard("onLedAnimationRun")[1]);
        d.send(2, 0x010A, 4);
        assertEquals(4, ((DieCommunicationException) d.heard("onLedAnimationRun")[1]).getStatus());
    }

    @Test
    public void fadeAndStandardAnimationsAreSent() throws Exception {
        DiceController.runFadeAnimation(die, 1, 0, 10, 20, 30, 3000, 100);
        // Fade: id 0x1CEB = 7403, priority 0, mask 1, three steps of types 5, 0 and 6; 3000 ms
        // becomes 0x012C = 300 frames for the first and last step, and 100 ms becomes 10 for the
        // middle one.
        d.expectSent(1, 0x010A, 0xEB, 0x1C, 0, 0, 0, 1, 1, 1, 0, 0, 0, 3,
                5, 10, 20, 30, 0x2C, 0x01, 0, 10, 20, 30, 10, 0, 6, 0, 0, 0, 0x2C, 0x01);
        DiceController.runStandardAnimation(die, 2, 9, LedAnimationType.ANIMATION_CLEAR);
        // Standard CLEAR: id 0x010713 = 67347, priority 9, mask 2, one step of type 3 with colour
        // 0 lasting one frame.
        d.expectSent(1, 0x010A, 0x13, 0x07, 0x01, 0, 9, 1, 1, 2, 0, 0, 0, 1, 3, 0, 0, 0, 1, 0);
    }

    @Test
    public void badAnimationsAreErrorsAndNothingIsSent() throws Exception {
        // Priority 256, a 65536 ms fade and a null animation type are each refused as
        // InvalidArgumentException, and nothing is written.
        DiceController.runBlinkAnimation(die, 1, 256, 0, 0, 0, 0, 0, 0);
        assertTrue(d.heard("onLedAnimationRun")[1] instanceof InvalidArgumentException);
        DiceController.runFadeAnimation(die, 1, 0, 0, 0, 0, 65536, 0);
        assertTrue(d.heard("onLedAnimationRun")[1] instanceof InvalidArgumentException);
        DiceController.runStandardAnimation(die, 1, 0, null);
        assertTrue(d.heard("onLedAnimationRun")[1] instanceof InvalidArgumentException);
        d.expectNothingSent();
    }

    @Test
    public void blinkAndFadeWaitForTheDiesInfo() throws Exception {
        // A die that is connected but has had no die-info reply yet: the blink is refused with
        // this message before any frame is written.
        PlayedDie fresh = new PlayedDie();
        try {
            fresh.connect();
            DiceController.runBlinkAnimation(fresh.die, 1, 0, 0, 0, 0, 100, 200, 1);
            DieException error = (DieException) fresh.heard("onLedAnimationRun")[1];
            assertEquals("Die is not yet fully initialized", error.getMessage());
            fresh.expectNothingSent();
        } finally {
            fresh.close();
        }
    }
}
