/*
 * Fills one LivenessResponse through chained setters; build returns that same instance.
 */
package unnamed;

import android.graphics.Bitmap;

public final class ResponseBuilder {
    private final LivenessResponse response = new LivenessResponse();

    public ResponseBuilder setError(ResultError error) {
        response.error = error;
        return this;
    }

    public ResponseBuilder setLiveness(ResultStatus liveness) {
        response.liveness = liveness;
        return this;
    }

    /**
     * Also overwrites the error, so a setError before it is lost; call setError afterwards, since
     * passing null here clears it.
     */
    public ResponseBuilder setSession(String tag, String sessionId, ResultError error, Bitmap[] faceImages) {
        response.tag = tag;
        response.sessionId = sessionId;
        response.error = error;
        response.faceImages = faceImages;
        return this;
    }

    public LivenessResponse build() {
        return response;
    }
}
