package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The cue drawn over the camera while a sector is recorded. */
public class OverlayView extends View {
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
    }

    public void update() {
    }

    public void clear() {
    }

    public void setUseBackCameraAsFront(boolean backAsFront) {
    }
}
