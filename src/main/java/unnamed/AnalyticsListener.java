/*
 * Receives a named analytics event together with the session id it concerns.
 */
package unnamed;

public interface AnalyticsListener {
    void onEvent(String event, String sessionId);
}
