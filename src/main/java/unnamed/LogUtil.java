package unnamed;

import android.util.Log;

/**
 * Small string helpers for log lines and titles.
 */
public final class LogUtil {

    /** Logs prefix followed by the exception's message as an error under tag. */
    public static void logError(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }

    /** Returns prefix followed by the number, e.g. (3, "Mix P=") gives "Mix P=3". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}
