/*
 * Declares the hooks a frame processor uses to report face messages, progress, stage and sector
 * changes and frame outcomes, and to query light, recording, camera and session state from its
 * host.
 */
package unnamed;

import android.graphics.RectF;

/** What the FaceProcessor calls back on the capture activity (on the main thread). */
public interface ProcessorCallback {
    void handleProcessingMessage(FaceMessage message, float progress, int complete, RectF resultArea, ProcessingStage stage);

    void processFaceArea(RectF resultArea, FaceMessage message);

    void onStageChanged(byte[] frame, int sector);

    void onTargetSectorChanged(int sector);

    void setTargetExposureForSector(int sector);

    void onFaceDetectionCompleted();

    void onPreviewCompleted();

    void onFrameFailed();

    void onOrientationChanged();

    void onProcessingStopped();

    /**
     * Receives the built request together with the session it belongs to.
     */
    void startLivenessCheck(LivenessRequest request, SessionInfo session);

    boolean isLightOn();

    boolean isVideoRecording();

    boolean isFrontCamera();

    int getLivenessMode();

    String getSessionTag();
}
