package us.nortera.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceConnectionListener;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.standin.StandInDie;

/**
 * The SDK's example: what an app does to connect a die, run under Robolectric, the host of
 * Android code here. The die is the stand-in of stubs/die, which refuses every key, so the
 * listener hears the refusal. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class DiceExample {

    /** The example's own developer key; the die's maker assigns an app its real one. */
    private static final int[] DEVELOPER_KEY = {0x45, 0x78, 0x61, 0x6D, 0x70, 0x6C, 0x65, 0x21};

    @Test
    public void connectDie() throws InterruptedException {
        // The phone's Bluetooth is on, and the die is bonded.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // The app hands the SDK its context and key, then lists the bonded dice.
        BluetoothManipulator.setContext(RuntimeEnvironment.getApplication());
        DiceController.initiate(DEVELOPER_KEY);
        CountDownLatch heard = new CountDownLatch(1);
        DiceController.registerDiceConnectionListener(new DiceConnectionListener() {
            @Override
            public void onDieEstablished(Die die) {
                System.out.println("Die " + die.getAddress() + " is established");
                heard.countDown();
            }

            @Override
            public void onConnectionFailed(Die die, Exception cause) {
                System.out.println("Die " + die.getAddress() + " was not connected: " + cause);
                heard.countDown();
            }
        });
        Set<Die> dice = DiceController.getBondedDice();
        for (Die die : dice) {
            System.out.println("Bonded die: " + die.getAddress());
        }

        // The stand-in answers for the die; the app connects it.
        Die die = dice.iterator().next();
        StandInDie standIn = new StandInDie(die);
        standIn.start();
        DiceController.connect(die);
        if (!heard.await(60, TimeUnit.SECONDS)) {
            System.out.println("The listener heard nothing");
        }
        standIn.interrupt();
    }
}
