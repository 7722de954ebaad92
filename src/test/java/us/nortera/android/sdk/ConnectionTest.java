/*
 * Tests the SDK's connection path against a PlayedDie on Robolectric's shadow Bluetooth: the test
 * plays the die, sending framed replies and reading what the SDK wrote, then checks which listener
 * call arrives and whether the die counts as authenticated. The handshake runs challenge request
 * and reply, key frame and acknowledgement, auth-status request and reply, then die-info request
 * and reply.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dice.protocol.DieConnector;
import app.dice.protocol.DieStateListener;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.exception.UnsupportedSoftwareVersion;

/**
 * Set up, bonded dice, connect and the key check's handshake, disconnect,
 * connection lost, listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Built anew before each test, so each starts from a fresh bonded device and a fresh
     * initiation with the eight-entry key.
     */
    private PlayedDie d;

    @Before
    public void setUp() {
        d = new PlayedDie();
    }

    @After
    public void tearDown() {
        d.close();
    }

    @Test
    public void initiateRefusesKeyThatIsNotEightLong() {
        try {
            DiceController.initiate(new int[7]);
            fail("a 7 long key was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bondedDiceAreListed() {
        // PlayedDie makes its device the adapter's only bonded one, so one die is listed and it
        // equals d.die.
        assertEquals(1, DiceController.getBondedDice().size());
        assertTrue(DiceController.getBondedDice().contains(d.die));
    }

    @Test
    public void handshakeRunsFromChallengeToEstablishedDie() throws Exception {
        d.connect();
        // Challenge reply: type 4, id 0x0301, status 0, then four challenge bytes low byte first,
        // here 0x12345678.
        d.send(4, 0x0301, 0, 0x78, 0x56, 0x34, 0x12);
        // The SDK answers with a key frame: type 1, id 0x0302 sent as 0x02 0x03, then eight body
        // bytes for 11 in all.
        int[] key = d.sent();
        assertArrayEquals(new int[]{1, 0x02, 0x03}, Arrays.copyOf(key, 3));
        assertEquals(11, key.length);
        // Once the die acknowledges the key with status 0, the SDK asks for the auth status, but
        // the die is not authenticated yet.
        d.send(2, 0x0302, 0);
        d.expectSent(3, 0x0303);
        assertFalse(DiceController.isDieAuthenticated(d.die));
        // Auth status 2 is acceptance; the SDK then requests the die info, and only that reply
        // establishes and authenticates the die.
        d.send(4, 0x0303, 0, 2);
        d.expectSent(3, 0x0201);
        d.send(4, 0x0201, PlayedDie.info(1, true));
        d.heard("onDieEstablished");
        assertTrue(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void challengeStatusOtherThanZeroFails() throws Exception {
        d.connect();
        // Status 3 on the challenge reply fails the connection, and no key frame follows.
        d.send(4, 0x0301, 3);
        assertTrue(d.heard("onConnectionFailed")[1] instanceof AuthenticationException);
        d.expectNothingSent();
    }

    @Test
    public void keyStatusOtherThanZeroFails() throws Exception {
        d.connect();
        d.send(4, 0x0301, 0, 0, 0, 0, 0);
        assertEquals(11, d.sent().length);
        // Status 1 on the key acknowledgement is a refusal that leaves the die unauthenticated.
        d.send(2, 0x0302, 1);
        assertTrue(d.heard("onConnectionFailed")[1] instanceof AuthenticationException);
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void authStatusOtherThanTwoIsRefusal() throws Exception {
        d.connect();
        // The auth-status reply arrives without the earlier steps; a value of 1 instead of 2 is
        // still reported as refusal and nothing follows.
        d.send(4, 0x0303, 0, 1);
        assertTrue(d.heard("onConnectionFailed")[1] instanceof AuthenticationException);
        d.expectNothingSent();
    }

    @Test
    public void majorVersionAboveSupportedIsRefused() throws Exception {
        d.connect();
        // Major version 2 sits at body index 17 of the info reply; 1 is accepted elsewhere, 2 is
        // refused here.
        d.send(4, 0x0201, PlayedDie.info(2, true));
        assertTrue(d.heard("onConnectionFailed")[1] instanceof UnsupportedSoftwareVersion);
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void infoWithoutUptimeStillEstablishes() throws Exception {
        d.connect();
        d.send(4, 0x0201, PlayedDie.info(1, false));
        d.heard("onDieEstablished");
    }

    @Test
    public void handshakeNotDoneInThirtySecondsTimesOut() throws Exception {
        d.connect();
        // Moving the start back 30,001 ms, just past thirty seconds, makes the SDK give up with
        // this message without any frame from the die.
        DiceController.setAuthStartTime(d.die, System.currentTimeMillis() - 30_001);
        assertEquals("Authentication procedure timed out.",
                ((Exception) d.heard("onConnectionFailed")[1]).getMessage());
    }

    @Test
    public void connectingAnAuthenticatedDieFails() throws Exception {
        d.authenticate();
        // A second connect on an authenticated die is reported as InvalidArgumentException, and
        // the existing session stays authenticated.
        DiceController.connect(d.die);
        assertTrue(d.heard("onConnectionFailed")[1] instanceof InvalidArgumentException);
        assertTrue(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void socketErrorReachesConnectionListener() throws Exception {
        // With the adapter off no socket can be made: each of the three attempts fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DiceController.connect(d.die);
        d.heard("onConnectionFailed");
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void disconnectRequestAndReplyDeauthenticate() throws Exception {
        d.authenticate();
        // Disconnecting sends the same type 3, id 0x0301 request as the challenge; the die stays
        // authenticated until its reply, which is reported as onConnectionFailed and clears
        // authentication.
        DiceController.disconnectDie(d.die);
        d.expectSent(3, 0x0301);
        assertTrue(DiceController.isDieAuthenticated(d.die));
        d.send(4, 0x0301, 0, 0, 0, 0, 0);
        d.heard("onConnectionFailed");
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void disconnectAllAsksAuthenticatedAndDropsPending() throws Exception {
        d.authenticate();
        DiceController.disconnectAllDice();
        d.expectSent(3, 0x0301);

        // A second die, connected but never authenticated; hearing its flag reply as
        // onSubscriptionStatus shows its reader runs before disconnectAllDice.
        PlayedDie pending = new PlayedDie();
        try {
            pending.connect();
            pending.send(6, 0x0101, 0);
            pending.heard("onSubscriptionStatus");
            DiceController.disconnectAllDice();
            // The pending die's threads stop at once, and the caller is not left interrupted.
            assertFalse(Thread.interrupted());
            // Gives the stopped threads time to end; none may keep a name ending in the pending
            // die's address.
            Thread.sleep(200);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                assertFalse(thread.getName(), thread.getName().endsWith(pending.die.getAddress()));
            }
            pending.send(4, 0x0201, PlayedDie.info(1, true));
            fail("the pending die still reads");
        } catch (IOException expected) {
        } finally {
            pending.close();
        }
    }

    @Test
    public void failedReadLosesTheDie() throws Exception {
        d.authenticate();
        // The last writer of the die's pipe ends, so the SDK's next read fails.
        Thread writer = new Thread(() -> {
            try {
                shadowOf(d.die.getSocket()).getInputStreamFeeder().write(0xC0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // Joining makes sure the writer thread is dead before waiting, so the SDK's read after the
        // 0xC0 byte fails rather than blocks.
        writer.join();
        d.heard("onConnectionLost");
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void endOfStreamLosesTheDie() throws Exception {
        d.authenticate();
        // Closing the feeder gives the SDK an end of stream, which also counts as losing the die.
        shadowOf(d.die.getSocket()).getInputStreamFeeder().close();
        d.heard("onConnectionLost");
        assertFalse(DiceController.isDieAuthenticated(d.die));
    }

    @Test
    public void connectDoneAfterTheTimeoutIsClosed() {
        DieConnector connector = new DieConnector(d.die, new DieStateListener() {
            @Override
            public void onConnectSuccess(Die die) {
                fail("a connect after the timeout was reported");
            }

            @Override
            public void onConnectError(Die die, Exception exc) {
            }
        }, RuntimeEnvironment.getApplication());
        // The timeout comes before run, so whatever run then does must not report success and must
        // leave the die with no socket.
        connector.onTimeout();
        connector.run();
        assertNull(d.die.getSocket());
    }

    @Test
    public void unregisteredListenersHearNothing() throws Exception {
        DiceConnectionListener connection = new DiceConnectionListener() {
            @Override
            public void onConnectionFailed(Die die, Exception cause) {
                fail("an unregistered listener heard");
            }
        };
        // Registered and at once unregistered: the refusal below still reaches PlayedDie's own
        // listener, showing the event fired while this one stayed silent.
        DiceController.registerDiceConnectionListener(connection);
        DiceController.unregisterDiceConnectionListener(connection);
        d.connect();
        d.send(4, 0x0303, 0, 1);
        d.heard("onConnectionFailed");
    }

    @Test
    public void hubAddsAndRemovesCallbacks() {
        int[] lost = new int[1];
        ConnectionCallback callback = new ConnectionCallback() {
            @Override
            public void onDieConnected(Die die) {
            }

            @Override
            public void onConnectionLost(Die die) {
                lost[0]++;
            }
        };
        // Adding the same callback twice still yields one onConnectionLost per notifyDieRemoved,
        // and none once removed, so the count ends at 1.
        DieListenerHub.addListener(callback);
        DieListenerHub.addListener(callback);
        DieListenerHub.notifyDieRemoved(d.die);
        DieListenerHub.removeListener(callback);
        DieListenerHub.notifyDieRemoved(d.die);
        assertEquals(1, lost[0]);
    }
}
