/*
 * Talks to a remote liveness service by HTTP POSTs with JSON bodies: startSession opens a session
 * and sendRequest submits a face image, optional video and key for a verdict. Both do their
 * network work on one background thread, in call order, and hand results back through deliver,
 * which posts to the main looper. The current SessionInfo is kept so that a later answer for the
 * same session id can store its raw JSON in it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The liveness service at the given URL: sessions and liveness requests as JSON over HTTP, with
 * the API key in the X-Api-Key header. Answers reach the listeners on the main thread.
 */
public final class LivenessService {
    private final String url;
    private String apiKey;
    // The listeners are taken out of their weak references when handed in and held strongly.
    private final SessionStartListener startListener;
    private ResultListener resultListener;
    private SessionInfo session;
    /**
     * One worker thread, so a request sent right after startSession runs only once the session
     * call has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    LivenessService(String url, String apiKey, WeakReference<SessionStartListener> startListener) {
        this.url = url;
        this.apiKey = apiKey;
        this.startListener = startListener.get();
    }

    /** A session whose error is SESSION_START_FAILED when the service can't be reached or refuses. */
    public void startSession(Context context, SessionConfig config) {
        executor.execute(() -> {
            SessionInfo info = new SessionInfo();
            try {
                // The answer must carry an id; tag falls back to the one sent and videoDisabled to
                // false when absent. Null values put into the body, such as a null tag, leave
                // their key out.
                JSONObject answer = new JSONObject(post(url + "/sessions", apiKey, new JSONObject()
                        .put("tag", config.tag).put("rotation", config.rotation).put("deviceId", config.deviceId)
                        .put("livenessType", config.config.getLivenessType()).put("attempts", config.config.getAttemptsCount())
                        .put("uploadMode", config.config.getUploadMode())));
                info.id = answer.getString("id");
                info.tag = answer.optString("tag", config.tag);
                info.videoDisabled = answer.optBoolean("videoDisabled");
            } catch (IOException | JSONException e) {
                Logger.error(e);
                // On failure the info keeps its default id and carries the error, and the listener
                // is still called so the caller learns of it.
                info.error = new ResultError(ResultCode.SESSION_START_FAILED);
            }
            deliver(() -> {
                // Assigned on the main thread, the same thread that reads it in sendRequest's
                // delivery, so reads and writes of the session stay on one thread.
                session = info;
                startListener.onSessionStarted(info);
            });
        });
    }

    /**
     * The service's verdict, with the request's face image in the response. An unreachable
     * service gives a FAILED, not final result that says so.
     */
    public void sendRequest(Context context, LivenessRequest request) {
        // Read on the calling thread at call time, so a listener set later with setResultListener
        // doesn't get this answer.
        ResultListener listener = resultListener;
        executor.execute(() -> {
            byte[] image = request.base64Image == null ? null : Base64.decode(request.base64Image, Base64.DEFAULT);
            Bitmap face = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            // The response starts as FAILED with the decoded face, so only a service reply
            // overwrites the verdict.
            ResponseBuilder response = new ResponseBuilder().setSession(request.tag, request.sessionId, null,
                    face == null ? null : new Bitmap[]{face}).setLiveness(ResultStatus.FAILED);
            JSONObject answer = null;
            int[] messages = {R.string.service_unreachable};
            try {
                answer = new JSONObject(post(url + "/liveness", apiKey, new JSONObject().put("sessionId", request.sessionId)
                        .put("tag", request.tag).put("image", request.base64Image).put("publicKey", request.publicKey)
                        .put("video", request.video == null ? null : Base64.encodeToString(request.video, Base64.NO_WRAP))));
                response.setLiveness(ResultStatus.valueOf(answer.getString("liveness")));
                JSONArray reasons = answer.getJSONArray("reasons");
                messages = new int[reasons.length()];
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = reasonText(reasons.getString(i));
                }
            } catch (IOException | JSONException e) {
                Logger.error(e);
            }
            String data = answer == null ? null : answer.toString();
            // The result is final only when an answer was parsed and its final flag is true; a
            // missing flag counts as false.
            LivenessResult result = new LivenessResult(response.build(), answer != null && answer.optBoolean("final"), messages);
            deliver(() -> {
                // The raw answer is stored only on the current session and only when the ids
                // match, so an answer for an older session leaves the new one untouched.
                if (data != null && session != null && request.sessionId.equals(session.id)) {
                    session.resultData = data;
                }
                listener.onResult(result);
            });
        });
    }

    /**
     * Maps a service reason code to a string resource; e.g. LOW_CONTRAST gives
     * service_low_contrast and any unknown code gives service_failed.
     */
    static int reasonText(String code) {
        switch (code) {
            case "LOW_CONTRAST":
                return R.string.service_low_contrast;
            case "BAD_IMAGE":
                return R.string.service_bad_image;
            default:
                return R.string.service_failed;
        }
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setResultListener(WeakReference<ResultListener> listener) {
        this.resultListener = listener.get();
    }

    /** Stops the service's thread; answers still on their way are dropped. */
    public void release() {
        executor.shutdownNow();
    }

    private void deliver(Runnable call) {
        mainHandler.post(() -> {
            // Checked on the main thread when the post runs, so work queued before release has no
            // effect after it.
            if (!executor.isShutdown()) {
                call.run();
            }
        });
    }

    /** POSTs the body (JSON unless it is a byte[]) and gives the answer's text; a status of 400 or more throws. */
    static String post(String address, String apiKey, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A byte[] body is sent raw as octet-stream; anything else is sent as its toString
            // text in UTF-8 as JSON.
            connection.setRequestProperty("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
            if (apiKey != null) {
                connection.setRequestProperty("X-Api-Key", apiKey);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
