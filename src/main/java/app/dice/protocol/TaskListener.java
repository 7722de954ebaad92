package app.dice.protocol;

/**
 * Called by TimeoutTask once its time is up, and by RepeatingTask at each interval.
 */
public interface TaskListener {

    void onTimeout();
}
