package unnamed;

import androidx.fragment.app.FragmentActivity;

/** The capture activities' base: camera fragment, video recording and the state they share. */
public abstract class BaseActivity extends FragmentActivity {
    public CameraFragment cameraFragment;
    public Session session;
    public int displayOrientation;
    public boolean encoderReady;
    public VideoEncoder videoEncoder;
    public int exitCode;
    public int state;
    public boolean uploadEnabled;

    public void storeFrame(byte[] frame) {
    }

    public void prepareEncoder() {
    }

    public void stopRecording() {
    }

    /** Preview frames stop reaching detection; the camera keeps running. */
    public void stopPreview() {
        ((LivenessBaseActivity) this).frameSkipping = true;
    }

    public void stopCapture() {
        stopPreview();
        stopRecording();
    }

    public void resetOverlay() {
        ((OverlayView) findViewById(R.id.video_control)).clear();
    }

    public void onPreviewCompleted() {
    }
}
