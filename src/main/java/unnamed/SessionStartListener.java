/*
 * Is handed the SessionInfo of a started session, or its error.
 */
package unnamed;

public interface SessionStartListener {
    void onSessionStarted(SessionInfo session);
}
