/*
 * Callback that receives the id of the camera switched to.
 */
package unnamed;

public interface CameraChangeListener {
    void onCameraChanged(int cameraId);
}
