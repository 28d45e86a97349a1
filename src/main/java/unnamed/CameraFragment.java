/*
 * Base for a camera preview fragment. Subclasses supply the layout, preview size and camera
 * controls; this class starts the camera on resume when permission is granted, stops it on pause,
 * and passes each preview frame to the host activity when it implements CaptureListener.
 * layoutPreview fixes the on-screen frame size that setMeteringPoint and the frame-size getters
 * read, so metering before a layout does nothing. Facing and frame rate are queried from camera2
 * characteristics for the current cameraId. Fields such as sensorOrientation, flashSupported and
 * the exposure limits are only read here.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A camera preview in a fragment: started and stopped with the fragment, frames to the host activity. */
public abstract class CameraFragment extends Fragment {
    /** A metering or focus area in the camera's -1000..1000 coordinates, with its weight. */
    public static final class FocusArea {
        public final Rect rect;
        public final int weight;

        public FocusArea(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null unless the host context implements CaptureListener; frames and permission results
     * then reach no one.
     */
    public CaptureListener cameraListener;
    public View previewContainer;
    public boolean exposureStable;
    public boolean focusing;
    public boolean cameraOpened;
    public boolean sessionConfigured;
    public boolean previewStarted;
    /**
     * -1 unless the "cameraID" argument is given. Querying characteristics for -1 throws, which
     * the callers catch: facing reports FRONT and frame rate 0.
     */
    public int cameraId = -1;
    public int sensorOrientation;
    public boolean flashSupported;
    public boolean focusAreasSupported;
    public boolean meteringAreasSupported;
    public boolean zoomSupported;
    public List<Integer> zoomRatios = new ArrayList<>();
    public int maxZoom;
    public int currentZoom;
    public int minExposureCompensation;
    public int maxExposureCompensation;
    public float exposureCompensationStep;
    public float horizontalViewAngle;
    public float verticalViewAngle;
    public float focalLength;
    /**
     * The requested output size, 1280x720 by default, that chooseOptimalSize scores against.
     */
    private int requestedWidth = 1280;
    private int requestedHeight = 720;
    private boolean autoFocus;
    private int imageFormat;
    private boolean focusRequested;
    /**
     * On-screen preview size set by layoutPreview; 0 until then.
     */
    private int frameWidth;
    private int frameHeight;

    public abstract int getLayoutId();

    public abstract int getPreviewWidth();

    public abstract int getPreviewHeight();

    public abstract int getCameraCount(Context context);

    public abstract CameraInfo getCameraInfo(Context context, int facing);

    public abstract boolean isTorchOn();

    public abstract void startCamera();

    public abstract void stopCamera();

    public abstract void setExposureCompensation(int value);

    public abstract void setMeteringAreas(List areas);

    public abstract void enableContinuousFocus();

    public abstract void setTorch(boolean on);

    public abstract Integer getExposureCompensation();

    public abstract Integer getSensitivity();

    public abstract Float getExposureTime();

    public abstract Float getAperture();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CaptureListener) {
            cameraListener = (CaptureListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cameraId = getArguments().getInt("cameraID", cameraId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume; without permission the listener hears false and no camera
        // starts.
        if (PermissionUtils.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (cameraListener != null) {
                cameraListener.onCameraPermissionResult(false);
            }
            return;
        }
        startCamera();
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    /** A preview frame (NV21) from the camera: handed to the host activity. */
    public void onPreviewFrame(byte[] frame) {
        if (cameraListener != null) {
            cameraListener.onFrame(frame);
        }
    }

    public void onFrameBitmap(Bitmap bitmap) {
        Logger.debug("Picture frame " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void onFocusResult(boolean focused) {
        // Cleared whether or not focus succeeded.
        focusing = false;
        Logger.debug("Focus result: " + focused);
    }

    public void onCameraStopped() {
        Logger.debug("Camera stopped");
    }

    public void autoFocus() {
        // Marks focusing only when autofocus is enabled; no focus request is sent here.
        focusing = autoFocus;
    }

    public void setFocusRequested(boolean requested) {
        focusRequested = requested;
    }

    public boolean isFlashAvailable() {
        return flashSupported;
    }

    /** The output size closest to the requested one, preferring the same aspect ratio. */
    public Size chooseOptimalSize(Size[] sizes) {
        // sizes must be non-empty. Score is the width and height distance plus 10000 when the
        // aspect differs by more than 0.01. For 1280x720, 1920x1080 scores 1000 and 1280x960
        // scores 10240, so 1920x1080 wins; ties keep the earlier size.
        Size best = sizes[0];
        double bestScore = Double.MAX_VALUE;
        double aspect = (double) requestedWidth / requestedHeight;
        for (Size size : sizes) {
            double score = Math.abs(size.getWidth() - requestedWidth) + Math.abs(size.getHeight() - requestedHeight)
                    + (Math.abs((double) size.getWidth() / size.getHeight() - aspect) > 0.01 ? 10000 : 0);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    public int getZoom() {
        return currentZoom;
    }

    /**
     * Sizes the preview container to fill the view with the camera's aspect (the frame turned
     * upright in portrait), centred, and records that on-screen size.
     */
    public void layoutPreview(View container, int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
        // Before layout the view sizes are 0, so nothing is set.
        if (container == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // A square view counts as portrait.
        boolean portrait = viewHeight >= viewWidth;
        int w = portrait ? Math.min(previewWidth, previewHeight) : Math.max(previewWidth, previewHeight);
        int h = portrait ? Math.max(previewWidth, previewHeight) : Math.min(previewWidth, previewHeight);
        // The larger scale covers the view and overflows one axis. For view 1080x2340 and preview
        // 1280x720, the scale is 1.828125, the frame 1316x2340, and translationX -118.
        float scale = Math.max((float) viewWidth / w, (float) viewHeight / h);
        frameWidth = Math.round(w * scale);
        frameHeight = Math.round(h * scale);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = frameWidth;
        params.height = frameHeight;
        container.setLayoutParams(params);
        container.setTranslationX((viewWidth - frameWidth) / 2.0f);
        container.setTranslationY((viewHeight - frameHeight) / 2.0f);
        // Set by this layout, not by the camera starting.
        previewStarted = true;
    }

    public void setOutputSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    public void setPreviewSize(int width, int height) {
        // Same as setOutputSize.
        setOutputSize(width, height);
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public boolean isMirrored() {
        // Facing that cannot be read counts as FRONT, so it is treated as mirrored.
        return getCameraFacing() == CameraController.FRONT;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    /** Degrees that turn a frame upright on the screen, as the camera and the display stand now. */
    public int getRotation() {
        int device = DeviceUtils.getRotation(requireContext());
        // Front cameras add the device value and back cameras subtract it, with +360 keeping the
        // result non-negative. Front with sensor 270 and device 90 gives 0.
        return getCameraFacing() == CameraController.FRONT ? (sensorOrientation + device) % 360
                : (sensorOrientation - device + 360) % 360;
    }

    /**
     * Meters on a point of the on-screen preview already turned into sensor orientation
     * (CameraUtils.toSensorPoint over getFrameWidth x getFrameHeight). A front camera's preview is
     * shown mirrored, so the point is mirrored back along the axis that is horizontal on screen.
     */
    public void setMeteringPoint(Point point) {
        // At 90 or 270 degrees the sensor's axes are swapped against the screen, so width and
        // height swap.
        boolean turned = sensorOrientation % 180 != 0;
        int w = turned ? frameHeight : frameWidth;
        int h = turned ? frameWidth : frameHeight;
        if (w == 0 || h == 0) {
            return;
        }
        // Integer mapping into -1000..1000: x 360 over w 720 gives 0.
        int x = point.x * 2000 / w - 1000;
        int y = point.y * 2000 / h - 1000;
        if (isMirrored()) {
            // When turned, the screen's horizontal axis is the sensor's y axis.
            if (turned) {
                y = -y;
            } else {
                x = -x;
            }
        }
        // A 200-unit box shrinks at the edges: x -950 gives left -1000 and right -850.
        Rect rect = new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100), Math.min(1000, x + 100), Math.min(1000, y + 100));
        List<FocusArea> areas = new ArrayList<>();
        areas.add(new FocusArea(rect, MeteringRectangle.METERING_WEIGHT_MAX));
        setMeteringAreas(areas);
    }

    public int getCameraIndex() {
        return cameraId;
    }

    /** Switches to another camera, restarting it when it runs. */
    public void setCameraIndex(int index) {
        cameraId = index;
        // Restarts only while resumed; otherwise the next onResume opens the new id.
        if (isResumed()) {
            stopCamera();
            startCamera();
        }
    }

    /** A direct copy of the frame for the face processor. */
    public ByteBuffer convertFrame(byte[] frame) {
        if (frame == null) {
            return null;
        }
        // A direct buffer copy, rewound so the reader starts at position 0; null input gives null.
        ByteBuffer buffer = ByteBuffer.allocateDirect(frame.length);
        buffer.put(frame);
        buffer.rewind();
        return buffer;
    }

    private CameraCharacteristics characteristics() throws CameraAccessException {
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        return manager.getCameraCharacteristics(String.valueOf(cameraId));
    }

    public CameraController getCameraFacing() {
        try {
            Integer facing = characteristics().get(CameraCharacteristics.LENS_FACING);
            // A missing or external facing counts as BACK.
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? CameraController.FRONT : CameraController.BACK;
        } catch (Exception e) {
            return CameraController.FRONT;
        }
    }

    public float getFocalLength() {
        return focalLength;
    }

    /** The highest frame rate the camera's auto exposure can target, or 0 when it is not known. */
    public int getFrameRate() {
        int fps = 0;
        try {
            // Takes the largest upper bound: ranges 15-30 and 30-60 give 60. A null range array
            // throws inside the try, giving 0.
            for (Range<Integer> range : characteristics().get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                fps = Math.max(fps, range.getUpper());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return fps;
    }

    public float getExposureStep() {
        return exposureCompensationStep;
    }

    /** The upper exposure compensation limit. */
    public int getLeftOffset() {
        return maxExposureCompensation;
    }

    /** The lower exposure compensation limit. */
    public int getRightOffset() {
        return minExposureCompensation;
    }
}
