package logging;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    /** Logs a warning: the message followed by the value. */
    public static void logValue(int value, String message, String tag) {
        Log.w(tag, message + value);
    }
}
