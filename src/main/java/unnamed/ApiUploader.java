package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Uploads session videos to the liveness service (POST /videos), each on its own thread; the
 * analytics listener hears on the main thread whether the upload was stored. The face-image
 * listener hears each face image sent for a check.
 */
public final class ApiUploader {
    private final String url;
    private final FaceImageListener faceImageListener;
    private final AnalyticsListener analyticsListener;

    ApiUploader(String url, FaceImageListener faceImageListener, AnalyticsListener analyticsListener) {
        this.url = url;
        this.faceImageListener = faceImageListener;
        this.analyticsListener = analyticsListener;
    }

    /** Called on the main thread as the request goes to the service: its session id and JPEG. */
    public void sendFaceImage(LivenessRequest request) {
        // Nothing is reported without a listener or an image. The Base64 text is decoded into the
        // JPEG's bytes.
        if (faceImageListener != null && request.base64Image != null) {
            faceImageListener.onFaceImage(request.sessionId, Base64.decode(request.base64Image, Base64.DEFAULT));
        }
    }

    public void uploadVideo(File file, int width, int height, String key, String sessionId, int attempt) {
        // Each call starts its own thread, so uploads of several attempts can overlap and finish
        // in any order.
        new Thread(() -> {
            String event = "video_uploaded";
            try {
                // String.valueOf sends a null key or session id as the text "null". Text values
                // are URL-encoded as UTF-8, and numbers are appended as they are.
                LivenessService.post(url + "/videos?key=" + URLEncoder.encode(String.valueOf(key), "UTF-8")
                        + "&sessionId=" + URLEncoder.encode(String.valueOf(sessionId), "UTF-8") + "&attempt=" + attempt
                        + "&width=" + width + "&height=" + height, Sdk.get().apiKey, FileUtils.readBytes(file));
            } catch (IOException e) {
                Logger.error(e);
                // Only an IOException counts as a failed upload.
                event = "video_upload_failed";
            }
            // A final copy lets the posted lambda capture the result.
            String done = event;
            if (analyticsListener != null) {
                // Posting to the main looper puts the listener on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> analyticsListener.onEvent(done, sessionId));
            }
        }).start();
    }
}
