package unnamed;

import android.view.View;

/**
 * Turns a click on a customization view into the activity action that the view's tag names:
 * "close", "swap" (camera) or "light" (toggles it).
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final LivenessBaseActivity activity;

    public ButtonClickListener(LivenessBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A null tag becomes "null" and, like any unknown action, is ignored.
        switch (String.valueOf(view.getTag())) {
            case "close":
                activity.onCloseClicked();
                break;
            case "swap":
                activity.onSwapCamera();
                break;
            case "light":
                // Toggles relative to the activity's current light state.
                activity.onTorchChanged(!activity.isLightOn());
                break;
            default:
                break;
        }
    }
}
