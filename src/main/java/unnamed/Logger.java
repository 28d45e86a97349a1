package unnamed;

import android.util.Log;

/** The SDK's log, written to android.util.Log under one tag. */
public final class Logger {
    private static final String TAG = "FaceSdk";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(Throwable e) {
        // A throwable without a message logs the text "null" and its stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
