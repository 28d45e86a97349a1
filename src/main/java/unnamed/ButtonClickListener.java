package unnamed;

import android.view.View;

/** Turns a click on a customization view into the activity action that the view's tag names. */
public final class ButtonClickListener implements View.OnClickListener {
    private final LivenessBaseActivity activity;

    public ButtonClickListener(LivenessBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}
