package unnamed;

import java.io.File;

/** Uploads session videos to the liveness service. */
public final class ApiUploader {
    private final String url;
    private final FaceImageListener faceImageListener;
    private final AnalyticsListener analyticsListener;

    ApiUploader(String url, FaceImageListener faceImageListener, AnalyticsListener analyticsListener) {
        this.url = url;
        this.faceImageListener = faceImageListener;
        this.analyticsListener = analyticsListener;
    }

    public void uploadVideo(File file, int width, int height, String key, String sessionId, int attempt) {
    }
}
