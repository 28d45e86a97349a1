/*
 * Holds the preview size, rotation, device names and detection limits as mutable fields with plain
 * setters. FaceProcessor.detect reads the preview size, rotation and brightness threshold to build
 * the core, and complete reuses the size and rotation to decode and turn the face image.
 */
package unnamed;

/** The camera and device values a new session's detection is set up with. */
public final class CaptureParams {
    /**
     * Must match the NV21 frames handed to processFrame, since the face image is decoded with
     * these same dimensions.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * Degrees; complete rotates the decoded face bitmap by this before JPEG encoding.
     */
    public int rotation;
    public String manufacturer;
    public String model;
    public float focus;
    public int fps;
    /**
     * Boxed, so it may be null; it is passed to FaceCore as it is.
     */
    public Float brightnessThreshold;
    public Integer maxFaceSize;
    public Float minSharpness;
    public Integer minFaceSize;
    public Float maxSharpness;
    public boolean zoomRequired;

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFocus(float focus) {
        this.focus = focus;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setBrightnessThreshold(Float brightnessThreshold) {
        this.brightnessThreshold = brightnessThreshold;
    }

    public void setMaxFaceSize(Integer maxFaceSize) {
        this.maxFaceSize = maxFaceSize;
    }

    public void setMinSharpness(Float minSharpness) {
        this.minSharpness = minSharpness;
    }

    public void setMinFaceSize(Integer minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public void setMaxSharpness(Float maxSharpness) {
        this.maxSharpness = maxSharpness;
    }

    public void setZoomRequired(boolean zoomRequired) {
        this.zoomRequired = zoomRequired;
    }
}
