package unnamed;

import java.nio.ByteBuffer;

/** Runs the face-liveness core on the camera's frames and drives the activity through its callback. */
public final class FaceProcessor {
    private final int cameraId;
    private final ProcessorCallback callback;
    private SessionInfo session;

    public FaceProcessor(int cameraId, ProcessorCallback callback) {
        this.cameraId = cameraId;
        this.callback = callback;
    }

    public DetectionResult detect(int cameraId, CaptureParams params) {
        return null;
    }

    public void processFrame(ByteBuffer frame, String json) {
    }

    public boolean isBusy() {
        return false;
    }

    public void startDetection() {
    }

    public void stop() {
    }

    public void reset() {
    }

    public void abort() {
    }

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public boolean hasRecordedVideo() {
        return false;
    }

    public boolean isVideoPending() {
        return false;
    }

    public void sendVideo(byte[] video) {
    }

    public void complete(SessionInfo session) {
    }
}
