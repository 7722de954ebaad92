package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.dice.protocol.PacketInputStream;
import app.dice.protocol.PacketOutputStream;
import app.dice.protocol.RawPacket;

/**
 * The tests' die: it bonds a device, sets the SDK up as an app does, plays the die's side of the
 * shadow socket and records what the app's listeners hear.
 */
class PlayedDie {
    static final int[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final long WAIT_MS = 5000;
    private static int nextAddress;

    final Die die;
    private final Object listener;
    private final List<Object[]> heard = new ArrayList<>();
    private PacketInputStream fromSdk;
    private PacketOutputStream toSdk;

    PlayedDie() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", nextAddress++));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothManipulator.setContext(RuntimeEnvironment.getApplication());
        DiceController.initiate(KEY);
        listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DiceConnectionListener.class, DiceResponseListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                    }
                    synchronized (heard) {
                        List<Object> call = new ArrayList<>(Collections.singletonList(method.getName()));
                        call.addAll(Arrays.asList(args));
                        heard.add(call.toArray());
                        heard.notifyAll();
                    }
                    return null;
                });
        DiceController.registerDiceConnectionListener((DiceConnectionListener) listener);
        DiceController.registerDiceResponseListener((DiceResponseListener) listener);
        die = DiceController.getBondedDice().iterator().next();
    }

    void close() {
        DiceController.unregisterDiceConnectionListener((DiceConnectionListener) listener);
        DiceController.unregisterDiceResponseListener((DiceResponseListener) listener);
        DiceController.cleanupDie(die);
    }

    /** Connects the die and reads the SDK's challenge request. */
    void connect() throws Exception {
        DiceController.connect(die);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (die.getSocket() == null || !die.getSocket().isConnected()) {
            if (System.currentTimeMillis() > end) {
                fail("the SDK never connected the socket");
            }
            Thread.sleep(10);
        }
        fromSdk = new PacketInputStream(shadowOf(die.getSocket()).getOutputStreamSink());
        toSdk = new PacketOutputStream(shadowOf(die.getSocket()).getInputStreamFeeder());
        expectSent(3, 0x0301);
    }

    /** Connects, then, behind the key check, sends the die-info reply that establishes the die. */
    void authenticate() throws Exception {
        connect();
        send(4, 0x0201, info(1, true));
        heard("onDieEstablished");
    }

    /** The die-info reply's body: status 0, then the die's info with the given major version. */
    static int[] info(int major, boolean uptime) {
        int[] body = new int[uptime ? 30 : 26];
        body[17] = major;
        return body;
    }

    /** A frame: its type, its id low byte first, then its body. */
    private static int[] frame(int type, int id, int... body) {
        int[] frame = new int[3 + body.length];
        frame[0] = type;
        frame[1] = id & 0xFF;
        frame[2] = id >> 8;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    /** Sends a frame, as the die, to the SDK. */
    void send(int type, int id, int... body) throws IOException {
        int[] frame = frame(type, id, body);
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        toSdk.sendPacket(new RawPacket(bytes));
    }

    /** Reads the next frame that the SDK sent, as unsigned bytes. */
    int[] sent() throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (fromSdk.available() == 0) {
            if (System.currentTimeMillis() > end) {
                fail("the SDK sent nothing");
            }
            Thread.sleep(5);
        }
        byte[] frame = fromSdk.readPacket(die, Collections.emptyMap()).getPayload();
        int[] got = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            got[i] = frame[i] & 0xFF;
        }
        return got;
    }

    /** Reads the next frame that the SDK sent and checks it. */
    void expectSent(int type, int id, int... body) throws Exception {
        int[] got = sent();
        assertArrayEquals(Arrays.toString(got), frame(type, id, body), got);
    }

    void expectNothingSent() throws Exception {
        Thread.sleep(200);
        assertEquals(0, fromSdk.available());
    }

    /** Waits for a listener call of that name and returns its arguments, the die first. */
    Object[] heard(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (heard) {
            while (true) {
                for (Iterator<Object[]> it = heard.iterator(); it.hasNext(); ) {
                    Object[] call = it.next();
                    if (call[0].equals(name)) {
                        it.remove();
                        assertEquals(die, call[1]);
                        return Arrays.copyOfRange(call, 1, call.length);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("never heard " + name);
                }
                heard.wait(left);
            }
        }
    }
}
