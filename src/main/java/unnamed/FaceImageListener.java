/*
 * Receives a face image as bytes together with its session's id.
 */
package unnamed;

public interface FaceImageListener {
    void onFaceImage(String sessionId, byte[] image);
}
