package unnamed;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The SDK's own capture controls: Close, Swap and Light buttons over the camera and the message
 * under the oval (over it where there is no room below). The calls may come before the view
 * exists: the state is kept and shown when it does.
 */
public class DefaultUiFragment extends UiFragment {
    private RectF oval = new RectF();
    private String message = "";
    private boolean swapVisible;
    private boolean lightOn;
    /**
     * Stays enabled until setDetectionEnabled says otherwise.
     */
    private boolean detectionEnabled = true;
    private int flashVisibility;
    private int torchVisibility;
    /**
     * Hidden at first, so the message starts without a backdrop.
     */
    private int overlayVisibility = View.INVISIBLE;

    private Listener listener() {
        return (Listener) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ui, container, false);
        root.findViewById(R.id.ui_close).setOnClickListener(v -> listener().onCloseClicked());
        root.findViewById(R.id.ui_swap).setOnClickListener(v -> listener().onSwapCamera());
        root.findViewById(R.id.ui_light).setOnClickListener(v -> {
            // The light flips here and the view updates before the activity hears of it.
            lightOn = !lightOn;
            update();
            listener().onTorchChanged(lightOn);
        });
        // Placement depends on the root's and the text's heights, so it is redone after every
        // layout.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMessage());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        update();
    }

    private void update() {
        View root = getView();
        if (root == null) {
            return;
        }
        TextView text = root.findViewById(R.id.ui_message);
        text.setText(message);
        // On the light overlay the text turns dark; the backdrop keeps it readable over the camera
        text.setTextColor(getResources().getColor(lightOn ? R.color.screens_text_dark : R.color.screens_text_light, null));
        text.setBackgroundColor(overlayVisibility == View.VISIBLE ? getResources().getColor(R.color.screens_backdrop, null) : Color.TRANSPARENT);
        View swap = root.findViewById(R.id.ui_swap);
        swap.setVisibility(swapVisible ? View.VISIBLE : View.GONE);
        swap.setEnabled(detectionEnabled);
        View light = root.findViewById(R.id.ui_light);
        // Both settings must show the light button (VISIBLE < INVISIBLE < GONE)
        light.setVisibility(Math.max(flashVisibility, torchVisibility));
        light.setEnabled(detectionEnabled);
        light.setActivated(lightOn);
        placeMessage();
    }

    private void placeMessage() {
        View root = getView();
        // Until an oval is set there is nothing to place the message against.
        if (root == null || oval.isEmpty()) {
            return;
        }
        View text = root.findViewById(R.id.ui_message);
        // The gap between the oval and the message is 16 dp.
        float margin = 16 * getResources().getDisplayMetrics().density;
        float below = oval.bottom + margin;
        // The text goes below the oval only if all of it fits above the root's bottom; otherwise
        // it goes above the oval.
        text.setY(below + text.getHeight() <= root.getHeight() ? below : oval.top - margin - text.getHeight());
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
        update();
    }

    @Override
    public void setOvalRect(RectF oval) {
        // A copy is kept, so later changes to the caller's rect do not move the message.
        this.oval = new RectF(oval);
        placeMessage();
    }

    @Override
    public void setSwapVisible(boolean visible) {
        swapVisible = visible;
        update();
    }

    @Override
    public void setFlashVisibility(int visibility) {
        flashVisibility = visibility;
        update();
    }

    @Override
    public void setTorchVisibility(int visibility) {
        torchVisibility = visibility;
        update();
    }

    /** The dark backdrop behind the message. */
    @Override
    public void setOverlayVisibility(int visibility) {
        overlayVisibility = visibility;
        update();
    }

    /** Full brightness while the screen light is on, else the given one. */
    @Override
    public void setBrightness(float brightness) {
        // The activity's light state overrides the one toggled by the button.
        lightOn = ((LivenessBaseActivity) requireActivity()).lightOn;
        Window window = requireActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = lightOn ? 1f : brightness;
        window.setAttributes(params);
        update();
    }

    @Override
    public void reset() {
        message = "";
        // Turns the light off and enables detection again; the oval and the visibilities stay as
        // they are.
        lightOn = false;
        detectionEnabled = true;
        update();
    }

    /** The guidance stops: the message is cleared until the next one. */
    @Override
    public void stopDetection() {
        setMessage("");
    }

    /** Swapping the camera or the light would disturb detection, so both follow this. */
    @Override
    public void setDetectionEnabled(boolean enabled) {
        detectionEnabled = enabled;
        update();
    }
}
