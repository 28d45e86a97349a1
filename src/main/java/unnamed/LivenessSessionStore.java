/*
 * Keeps two flags per session id in one static map shared by the whole process; every read and
 * write locks the class.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Per session id: whether capture is active and whether the session's result is awaited. */
public final class LivenessSessionStore {
    /**
     * Index 0 holds the active flag and index 1 the tracking flag.
     */
    private static final Map<String, boolean[]> SESSIONS = new HashMap<>();

    private LivenessSessionStore() {
    }

    public static synchronized void register(String sessionId) {
        // Registering an id again resets both its flags to false.
        SESSIONS.put(sessionId, new boolean[2]);
    }

    public static void setActive(String sessionId, boolean active) {
        set(sessionId, 0, active);
    }

    public static boolean isActive(String sessionId) {
        return get(sessionId, 0);
    }

    public static void setTracking(String sessionId, boolean tracking) {
        set(sessionId, 1, tracking);
    }

    public static boolean isTracking(String sessionId) {
        return get(sessionId, 1);
    }

    public static synchronized void clear() {
        SESSIONS.clear();
    }

    /**
     * Ids never registered, or removed by clear, are ignored here and read back as false by get.
     */
    private static synchronized void set(String sessionId, int flag, boolean value) {
        boolean[] flags = SESSIONS.get(sessionId);
        if (flags != null) {
            flags[flag] = value;
        }
    }

    private static synchronized boolean get(String sessionId, int flag) {
        boolean[] flags = SESSIONS.get(sessionId);
        return flags != null && flags[flag];
    }
}
