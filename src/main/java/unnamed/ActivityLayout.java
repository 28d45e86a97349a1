/*
 * Inflates the liveness layout without a parent and looks up its views once, keeping them in final
 * fields so callers need no repeated findViewById. The Hints and Onboarding groups gather related
 * views: Hints searches the whole layout, while Onboarding searches only inside the onboarding
 * view. Each field is whatever findViewById returns, so an id absent from the layout leaves that
 * field null.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.facesdk.view.FaceAreaView;

/** The views of activity_liveness.xml, looked up once (a view binding). */
public final class ActivityLayout {
    /**
     * The inflated top view, which the caller shows and attaches itself.
     */
    private final View root;
    public final View background;
    public final ViewGroup cameraLayout;
    /**
     * The face overlay that draws the oval, progress and sectors.
     */
    public final FaceAreaView view;
    public final SectorView sectorView;
    public final OverlayView videoControl;
    public final ViewGroup processingLayout;
    public final ViewGroup customTop;
    public final ViewGroup customBottom;
    public final ViewGroup controlsLayout;
    public final ViewGroup completedLayout;
    public final Hints hints;
    public final Onboarding onboarding;

    private ActivityLayout(View root) {
        this.root = root;
        background = root.findViewById(R.id.background);
        cameraLayout = root.findViewById(R.id.camera_layout);
        view = root.findViewById(R.id.face_view);
        sectorView = root.findViewById(R.id.sector_view);
        videoControl = root.findViewById(R.id.video_control);
        processingLayout = root.findViewById(R.id.processing_layout);
        customTop = root.findViewById(R.id.custom_top);
        customBottom = root.findViewById(R.id.custom_bottom);
        controlsLayout = root.findViewById(R.id.controls_layout);
        completedLayout = root.findViewById(R.id.completed_layout);
        // Hints looks up its text views across the whole layout.
        hints = new Hints(root);
        // The layout must contain the onboarding view, because Onboarding calls findViewById on it
        // in its constructor.
        onboarding = new Onboarding(root.findViewById(R.id.onboarding));
    }

    public static ActivityLayout inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root's layout parameters are not resolved
        // against a container here.
        return new ActivityLayout(inflater.inflate(R.layout.activity_liveness, null, false));
    }

    public View getRoot() {
        return root;
    }

    /**
     * The hint text views: header, body, footer, cancel, ok and tip.
     */
    public static final class Hints {
        public final TextView headerText;
        public final TextView bodyText;
        public final TextView footerText;
        public final TextView cancelText;
        public final TextView okText;
        public final TextView tipText;

        Hints(View root) {
            headerText = root.findViewById(R.id.header_text);
            bodyText = root.findViewById(R.id.body_text);
            footerText = root.findViewById(R.id.footer_text);
            cancelText = root.findViewById(R.id.cancel_text);
            okText = root.findViewById(R.id.ok_text);
            tipText = root.findViewById(R.id.tip_text);
        }
    }

    public static final class Onboarding {
        /**
         * The onboarding container itself, returned by getRoot.
         */
        private final View root;
        public final View background;
        public final ImageButton closeButton;
        public final Button startButton;
        public final TextView titleLabel;
        public final TextView subtitleLabel;
        public final TextView messageLabel1;
        public final TextView messageLabel2;
        public final TextView messageLabel3;
        public final ImageView illumination;
        public final ImageView accessories;
        public final ImageView cameraLevel;

        /**
         * Every lookup here searches only within the onboarding view.
         */
        Onboarding(View root) {
            this.root = root;
            background = root.findViewById(R.id.onboarding_background);
            closeButton = root.findViewById(R.id.close_button);
            startButton = root.findViewById(R.id.start_button);
            titleLabel = root.findViewById(R.id.title_label);
            subtitleLabel = root.findViewById(R.id.subtitle_label);
            messageLabel1 = root.findViewById(R.id.message_label1);
            messageLabel2 = root.findViewById(R.id.message_label2);
            messageLabel3 = root.findViewById(R.id.message_label3);
            illumination = root.findViewById(R.id.illumination);
            accessories = root.findViewById(R.id.accessories);
            cameraLevel = root.findViewById(R.id.camera_level);
        }

        public View getRoot() {
            return root;
        }
    }
}
