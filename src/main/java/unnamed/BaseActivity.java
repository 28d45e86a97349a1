package unnamed;

import androidx.fragment.app.FragmentActivity;

/** The capture activities' base: camera fragment, video recording and the state they share. */
public abstract class BaseActivity extends FragmentActivity {
    public CameraFragment cameraFragment;
    public Session session;
    public int displayOrientation;
    /** A recording can be prepared: at first (a session starts once the camera is open), and again when frames flow after a capture. */
    public boolean encoderReady = true;
    public VideoEncoder videoEncoder;
    public int exitCode;
    public int state;
    public boolean uploadEnabled;
    /** The encoder that records now, if any. */
    private VideoEncoder recorder;

    /** Feeds the running recording; with none running, a recording can be prepared for the next session. */
    public void storeFrame(byte[] frame) {
        if (recorder != null) {
            recorder.encode(frame);
        } else {
            // Every frame that arrives while nothing records marks the encoder as ready again.
            encoderReady = true;
        }
    }

    /**
     * Records the new session's frames at the preview size, unless uploads are off or the session
     * disables video. A recording of a session replaced before its capture ended is dropped.
     */
    public void prepareEncoder() {
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        // This activity must be a LivenessBaseActivity. The same cast appears in stopPreview.
        if (uploadEnabled && ((LivenessBaseActivity) this).isVideoRecording()) {
            recorder = videoEncoder;
            // The same videoEncoder instance is reused for every session, at the preview size.
            recorder.start(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());
        }
    }

    /** Ends the recording, so the encoder's finished listener gets the video. */
    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            // Clearing the recorder sends later frames to the ready path and keeps a second call
            // from stopping it again.
            recorder = null;
        }
    }

    /** Preview frames stop reaching detection; the camera keeps running. */
    public void stopPreview() {
        ((LivenessBaseActivity) this).frameSkipping = true;
    }

    public void stopCapture() {
        // Detection stops before the recording ends.
        stopPreview();
        stopRecording();
    }

    public void resetOverlay() {
        ((OverlayView) findViewById(R.id.video_control)).clear();
    }

    public void onPreviewCompleted() {
    }
}
