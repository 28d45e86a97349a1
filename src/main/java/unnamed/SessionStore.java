/*
 * Holds three LiveData holders created once; each getter hands out the same instance, so everyone
 * who posts or observes through it shares it.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONObject;

/** The SDK's LiveData: customization posted by the app, processing results, onboarding style. */
public final class SessionStore {
    private final MutableLiveData<JSONObject> sessionData = new MutableLiveData<>();
    private final MutableLiveData<ProcessingResult> results = new MutableLiveData<>();
    private final MutableLiveData<OnboardingStyle> onboardingStyle = new MutableLiveData<>();

    public MutableLiveData<JSONObject> getSessionData() {
        return sessionData;
    }

    public MutableLiveData<ProcessingResult> getResults() {
        return results;
    }

    /**
     * Returns the holder of the onboarding style.
     */
    public MutableLiveData<OnboardingStyle> getLiveData() {
        return onboardingStyle;
    }
}
