package unnamed;

import android.graphics.Bitmap;

/** What the app's ResultCallback gets: the liveness verdict or the error, with the session's data. */
public final class LivenessResponse {
    /**
     * Set through ResponseBuilder; outside the package only the getters reach these.
     */
    ResultStatus liveness;
    ResultError error;
    String sessionId;
    String tag;
    Bitmap[] faceImages;

    public ResultStatus getLiveness() {
        return liveness;
    }

    public ResultError getError() {
        return error;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTag() {
        return tag;
    }

    public Bitmap[] getFaceImages() {
        return faceImages;
    }
}
