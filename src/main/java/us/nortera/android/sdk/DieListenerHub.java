package us.nortera.android.sdk;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Used to get notifications about added or removed dice.
 *
 */
public class DieListenerHub {

    private DieListenerHub() {
    }

    /**
     * This concurrent queue's iterator does not throw ConcurrentModificationException, so
     * listeners can be added or removed while a notification loop runs.
     */
    static private LinkedBlockingQueue<ConnectionCallback> listeners = new LinkedBlockingQueue<ConnectionCallback>();

    /**
     * Adds specified listener if not added before.
     *
     * @param listener
     */
    public static void addListener(ConnectionCallback listener) {
        // Duplicates are found by equals(), so a listener added twice is still notified once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes specified listener. Listener must have been added with
     * {@link #addListener(ConnectionCallback)}.
     *
     * @param listener
     */
    public static void removeListener(ConnectionCallback listener) {
        listeners.remove(listener);
    }

    @Deprecated
    /*package*/ static void notifyDieAdded(Die die) {
        // Callbacks run on the caller's thread, in the order they were added.
        for (ConnectionCallback cc : listeners) {
            cc.onDieConnected(die);
        }
    }

    @Deprecated
    public static void notifyDieRemoved(Die die) {
        for (ConnectionCallback cc : listeners) {
            cc.onConnectionLost(die);
        }
    }

}
