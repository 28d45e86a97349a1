package unnamed;

import android.graphics.RectF;

import androidx.fragment.app.Fragment;

/** The capture screen's controls over the camera: message, close, swap camera and light buttons. */
public abstract class UiFragment extends Fragment {
    /** What the controls ask of the activity. */
    public interface Listener {
        void onCloseClicked();

        void onSwapCamera();

        /**
         * Carries the light state the control now asks for.
         */
        void onTorchChanged(boolean state);
    }

    public abstract void setMessage(String message);

    public abstract void setOvalRect(RectF oval);

    public abstract void setSwapVisible(boolean visible);

    /**
     * Flash and torch visibility are set apart from each other and take int visibilities, unlike
     * setSwapVisible's boolean.
     */
    public abstract void setFlashVisibility(int visibility);

    public abstract void setTorchVisibility(int visibility);

    public abstract void setOverlayVisibility(int visibility);

    public abstract void setBrightness(float brightness);

    public abstract void reset();

    public abstract void stopDetection();

    public abstract void setDetectionEnabled(boolean enabled);
}
