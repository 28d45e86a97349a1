/*
 * Creates LivenessService instances from outside the package, whose constructor is
 * package-private; arguments pass through unchanged.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class LivenessServiceFactory {
    private LivenessServiceFactory() {
    }

    public static LivenessService create(String url, String apiKey, WeakReference<SessionStartListener> listener) {
        return new LivenessService(url, apiKey, listener);
    }
}
