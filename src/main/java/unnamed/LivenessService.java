package unnamed;

import android.content.Context;

import java.lang.ref.WeakReference;

/** The liveness service at the given URL: sessions and liveness requests over HTTP. */
public final class LivenessService {
    private final String url;
    private String apiKey;
    private final WeakReference<SessionStartListener> startListener;
    private WeakReference<ResultListener> resultListener;

    LivenessService(String url, String apiKey, WeakReference<SessionStartListener> startListener) {
        this.url = url;
        this.apiKey = apiKey;
        this.startListener = startListener;
    }

    public void startSession(Context context, SessionConfig config) {
    }

    public void sendRequest(Context context, LivenessRequest request) {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setResultListener(WeakReference<ResultListener> listener) {
        this.resultListener = listener;
    }

    public void release() {
    }
}
