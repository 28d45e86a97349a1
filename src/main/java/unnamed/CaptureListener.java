package unnamed;

/** What the camera fragment tells its host activity. */
public interface CaptureListener {
    void onFrame(byte[] frame);

    /**
     * Reports the outcome of the camera permission request, granted or not.
     */
    void onCameraPermissionResult(boolean granted);
}
