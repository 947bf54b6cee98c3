/*
 * Wraps android.util.Log under one fixed tag, with one method per level; messages pass through
 * String.format only when arguments are given.
 */
package logging;

import android.util.Log;

/**
 * The app's log. Each call takes a message, formatted with String.format when arguments follow.
 */
public final class Logger {
    private static final String TAG = "MobileDialer";

    private Logger() {
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void log(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a throwable without a message into the text "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void warning(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    private static String format(String message, Object... args) {
        // Without arguments the message goes out as is, so a stray % in it cannot make
        // String.format throw.
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }
}
