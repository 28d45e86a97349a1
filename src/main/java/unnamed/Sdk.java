package unnamed;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.Reference;

/** The SDK singleton: what the app sets before it starts the activity, and the run's state. */
public final class Sdk {
    /**
     * Created when the class loads; get() always returns this one.
     */
    private static final Sdk INSTANCE = new Sdk();

    public final Logger logger = new Logger();
    public String serviceUrl;
    public String apiKey;
    public ResultCallback resultCallback;
    public NotificationCallback notificationCallback;
    public CameraChangeListener cameraChangeListener;
    public CameraChangeListener fallbackCameraChangeListener;
    public Reference<FaceImageListener> faceListenerRef;
    public Reference<AnalyticsListener> analyticsRef;
    /** The app's texts for this run (see getString). */
    public Reference<Session> sessionRef;
    public boolean active;
    /** The id of the session whose response is still to be delivered. */
    public String pendingSessionId;
    private final SessionStore sessionStore = new SessionStore();

    public static Sdk get() {
        return INSTANCE;
    }

    public Reference<Session> getSessionRef() {
        return sessionRef;
    }

    public SessionStore getSessionStore() {
        return sessionStore;
    }

    /** The session's own text for the id where the app gave one, else the string resource. */
    public String getString(Context context, Session session, int id) {
        if (session != null && session.texts.get(id) != null) {
            return session.texts.get(id);
        }
        return context.getString(id);
    }

    public void setActiveSession(String sessionId) {
        // Set together here and cleared together in sendResponse.
        active = true;
        pendingSessionId = sessionId;
    }

    /** Delivers the response to the app, then clears the run's state. */
    public void sendResponse(LivenessResponse response) {
        // The callback runs before the state is cleared, so inside it active is still true.
        ResultCallback callback = resultCallback;
        if (callback != null) {
            callback.onResult(response);
        }
        // Cleared so a second sendResponse can't reach the app again unless it sets a new
        // callback.
        resultCallback = null;
        active = false;
        pendingSessionId = null;
        reset();
    }

    /** Clears what the finished run posted to the session store. */
    public void reset() {
        sessionStore.getResults().postValue(null);
    }

    /** The activity is leaving by the back key: nothing is pending for it any more. */
    public void release(Activity activity) {
        logger.debug("Release " + activity.getLocalClassName());
        // active and resultCallback stay as they are; only the pending id goes.
        pendingSessionId = null;
    }
}
