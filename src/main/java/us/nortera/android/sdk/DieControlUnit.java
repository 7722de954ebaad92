/*
 * Runs the worker threads behind one die. A parser thread, started by the constructor, takes
 * packets added with queuePacket off a blocking queue and hands each to
 * DiceController.parseReceivedPacket. start() later creates and starts a PacketReceiver and a
 * PacketDispatcher, and forwardPacket passes packets on to that dispatcher. kill() clears the
 * running flag and interrupts each thread that is still active.
 */
package us.nortera.android.sdk;

import app.dice.protocol.DieConnector;
import app.dice.protocol.Packet;
import app.dice.protocol.PacketDispatcher;
import app.dice.protocol.PacketReceiver;

import java.util.concurrent.LinkedBlockingQueue;

class DieControlUnit {
    private final static String logTag = DieControlUnit.class.getSimpleName();

    private DieConnector controlThread;
    private PacketReceiver commThread;
    private LinkedBlockingQueue<Packet> packetQueue;
    private PacketDispatcher dispatcher;
    private PacketParser parser;

    private Die die;

    /**
     * Read by the parser loop on each pass; kill sets it false before interrupting, so the loop
     * ends instead of waiting for another packet.
     */
    private boolean running = true;

    DieControlUnit(Die die) {
        this.die = die;

        packetQueue = new LinkedBlockingQueue<Packet>();

        parser = new PacketParser();
        parser.start();
    }

    void start() {
        commThread = new PacketReceiver(die, DiceController.getParsers());
        commThread.start();

        dispatcher = new PacketDispatcher(die, 1600L);
        dispatcher.start();
    }

    void setControlThread(DieConnector controlThread) {
        this.controlThread = controlThread;
    }

    synchronized void forwardPacket(Packet packet) {
        // The dispatcher is null before start() and after kill(), so a packet forwarded then is
        // dropped.
        if (dispatcher != null) {
            dispatcher.addPacket(packet);
        }
    }

    synchronized void queuePacket(Packet packet) {
        packetQueue.add(packet);
    }

    private boolean isThreadActive(Thread thread) {
        return thread != null && !thread.isInterrupted() && thread.isAlive();
    }

    /*package*/ synchronized void kill() {
        Logger.debug(logTag, "kill(), killing control unit of die " + die.getAddress());

        running = false;

        // Only a thread that is non-null, alive and not yet interrupted gets interrupted and
        // cleared; any other keeps its reference.
        if (isThreadActive(controlThread)) {
            controlThread.interrupt();
            controlThread = null;
        }

        if (isThreadActive(commThread)) {
            commThread.interrupt();
            commThread = null;
        }

        if (isThreadActive(dispatcher)) {
            dispatcher.interrupt();
            dispatcher = null;
        }

        if (isThreadActive(parser)) {
            parser.interrupt();
            parser = null;
        }
    }

    /** Thread that parses packets. */
    class PacketParser extends Thread {
        @Override
        public void run() {
            while (running) {
                try {
                    // Blocks until a packet arrives. The interrupt from kill ends the wait with
                    // InterruptedException, and the loop then sees running is false and exits.
                    Packet packet = packetQueue.take();

                    Logger.debug(logTag, "parsePackets(), got packet. Die: " + die.getAddress());

                    DiceController.parseReceivedPacket(die, packet);
                } catch (InterruptedException e) {
                    Logger.warn(logTag, "parsePackets() - Interrupted");
                }
            }
        }
    }
}
