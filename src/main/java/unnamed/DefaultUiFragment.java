package unnamed;

import android.graphics.RectF;

/** The SDK's own capture controls. */
public class DefaultUiFragment extends UiFragment {
    @Override
    public void setMessage(String message) {
    }

    @Override
    public void setOvalRect(RectF oval) {
    }

    @Override
    public void setSwapVisible(boolean visible) {
    }

    @Override
    public void setFlashVisibility(int visibility) {
    }

    @Override
    public void setTorchVisibility(int visibility) {
    }

    @Override
    public void setOverlayVisibility(int visibility) {
    }

    @Override
    public void setBrightness(float brightness) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void stopDetection() {
    }

    @Override
    public void setDetectionEnabled(boolean enabled) {
    }
}
