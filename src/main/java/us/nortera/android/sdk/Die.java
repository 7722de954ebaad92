package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * One die, made from its Bluetooth device. Dice are equal when their addresses are, so a die
 * listed again by getBondedDice() finds the state that DiceController keeps for it.
 */
public class Die {

    /**
     * The frame rate of the die's LED animations, known once the die has sent its info.
     */
    private static final int LED_ANIMATION_FPS = 100;

    /**
     * The die has one LED per face: LED_1 to LED_6.
     */
    private static final int FACE_COUNT = 6;

    /**
     * The storage record descriptions read from the die, by record index.
     */
    public Map<Integer, PStorageRecordDescription<?>> valueDescriptions = new ConcurrentHashMap<>();

    private final String address;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private boolean disconnecting;

    private int bootMode;
    private SoftwareVersion softwareVersion;
    private HardwareVersion hardwareVersion;
    private int pairingFlags;
    private int modeFlags;
    private int[] words;
    private int counter;
    private long uptime;

    public Die(BluetoothDevice device) {
        this.device = device;
        this.address = device.getAddress();
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public boolean isAuthenticated() {
        return DiceController.isDieAuthenticated(this);
    }

    public void setDisconnecting(boolean disconnecting) {
        this.disconnecting = disconnecting;
    }

    public int getFaceCount() {
        return FACE_COUNT;
    }

    /**
     * @return the LED animation frame rate, or null while the die has not sent its info
     */
    public Integer getAnimFps() {
        return softwareVersion == null ? null : LED_ANIMATION_FPS;
    }

    public void setBootMode(int bootMode) {
        this.bootMode = bootMode;
    }

    public void setSoftwareVersion(SoftwareVersion softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setHardwareVersion(HardwareVersion hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setPairingFlags(int pairingFlags) {
        this.pairingFlags = pairingFlags;
    }

    public void setModeFlags(int modeFlags) {
        this.modeFlags = modeFlags;
    }

    public void setWords(int[] words) {
        this.words = words;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Die && address.equals(((Die) obj).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
