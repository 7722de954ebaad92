/*
 * STAND-IN for the die. A die is a device these machines lack, so this plain stand-in plays the
 * die's side of the socket that Robolectric's shadows give the SDK, for the example. It speaks the
 * wire through the SDK's own PacketInputStream and PacketOutputStream, answers the key check's
 * first steps, and, having no way to check a developer key, refuses every key: the key check
 * stays in force.
 */
package us.nortera.android.sdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import app.dice.protocol.PacketInputStream;
import app.dice.protocol.PacketOutputStream;
import app.dice.protocol.RawPacket;
import us.nortera.android.sdk.Die;

public class StandInDie extends Thread {

    /** Any auth status but 2, which would accept the key. */
    private static final int KEY_REFUSED = 1;

    private final Die die;
    private final Random random = new Random();

    public StandInDie(Die die) {
        super("StandInDie " + die.getAddress());
        this.die = die;
        setDaemon(true);
    }

    /**
     * Answers the SDK until interrupted. All replies go out from this one thread, which lives as
     * long as the stand-in, so the SDK's end of the pipe never finds its writer gone.
     */
    @Override
    public void run() {
        try {
            BluetoothSocket socket = awaitSocket();
            PacketInputStream fromSdk = new PacketInputStream(shadowOf(socket).getOutputStreamSink());
            PacketOutputStream toSdk = new PacketOutputStream(shadowOf(socket).getInputStreamFeeder());
            while (true) {
                byte[] frame = readFrame(fromSdk);
                int type = frame[0];
                int id = (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
                if (type == 3 && id == 0x0301) {
                    // The challenge, low byte first.
                    int challenge = random.nextInt();
                    send(toSdk, 4, id, 0, challenge, challenge >> 8, challenge >> 16, challenge >> 24);
                } else if (type == 1 && id == 0x0302) {
                    // The key arrived; whether it is right is told by the auth status.
                    send(toSdk, 2, id, 0);
                } else if (type == 3 && id == 0x0303) {
                    send(toSdk, 4, id, 0, KEY_REFUSED);
                }
            }
        } catch (InterruptedException | IOException e) {
            // Stopped, or the SDK closed its end.
        }
    }

    private BluetoothSocket awaitSocket() throws InterruptedException {
        while (die.getSocket() == null || !die.getSocket().isConnected()) {
            Thread.sleep(10);
        }
        return die.getSocket();
    }

    /**
     * The SDK writes each packet from a thread of its own, and the pipe reports "Write end dead"
     * or "Pipe broken" once that thread has ended: read on past those reports.
     */
    private byte[] readFrame(PacketInputStream fromSdk) throws InterruptedException {
        while (true) {
            try {
                if (fromSdk.available() > 0) {
                    return fromSdk.readPacket(die, Collections.emptyMap()).getPayload();
                }
            } catch (IOException e) {
                // The writer that was last ended: wait for the next.
            }
            Thread.sleep(10);
        }
    }

    private static void send(PacketOutputStream toSdk, int type, int id, int... body) throws IOException {
        byte[] frame = new byte[3 + body.length];
        frame[0] = (byte) type;
        frame[1] = (byte) id;
        frame[2] = (byte) (id >> 8);
        for (int i = 0; i < body.length; i++) {
            frame[3 + i] = (byte) body[i];
        }
        toSdk.sendPacket(new RawPacket(frame));
    }
}
