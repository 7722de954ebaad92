package us.nortera.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the app's Context and reaches the device's Bluetooth adapter.
 */
public class BluetoothManipulator {

    /**
     * The serial port profile, over which the dice talk.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static Context context;

    private BluetoothManipulator() {
    }

    /**
     * The app calls this first, before connecting any die.
     */
    public static void setContext(Context context) {
        BluetoothManipulator.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Set<Die> getBondedDice() {
        Set<Die> dice = new LinkedHashSet<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            dice.add(new Die(device));
        }
        return dice;
    }
}
