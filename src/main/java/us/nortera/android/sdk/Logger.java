/*
 * Static wrappers that hand a tag and message straight to android.util.Log at debug, info, warn,
 * error or verbose level; the private constructor leaves only the static calls.
 */
package us.nortera.android.sdk;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log.
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * Logs at info level, exactly as info() does.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
