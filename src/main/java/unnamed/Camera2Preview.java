/*
 * Runs a Camera2 camera inside a fragment and streams its preview both to a TextureView and to a
 * YUV ImageReader whose frames go to the fragment's callbacks. startCamera starts two handler
 * threads and opens the camera once the texture's surface exists; openCamera picks the camera,
 * preview size and reader, and the device callback then builds a capture session fed by one
 * repeating request. Each reader image becomes a CameraFrame on the background thread, is
 * converted to NV21 on the frame thread, and is handed to onPreviewFrame or onFrameBitmap on the
 * main thread, with frameReady dropping images while one frame is in flight. The capture callback
 * records exposure values, tracks whether ISO has settled and reports focus results. Setters
 * change the shared previewRequestBuilder and resend it through updatePreview, and stopCamera
 * tears everything down.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Preview extends CameraFragment {
    /**
     * Normal streaming state; only in this state does the capture callback copy exposure, ISO,
     * aperture, frame duration and compensation from each result.
     */
    private static final int STATE_PREVIEW = 0;

    /**
     * The capture callback matches this state but takes no action in it.
     */
    private static final int STATE_WAITING_PRECAPTURE = 1;

    /**
     * In this state the capture callback waits for the AF state to lock or settle, reports the
     * outcome through notifyFocusResult, and that call returns focusState to STATE_PREVIEW.
     */
    private static final int STATE_WAITING_LOCK = 2;

    /**
     * In this state the frame pipeline decodes a Bitmap and calls onFrameBitmap instead of passing
     * NV21 bytes to onPreviewFrame.
     */
    private static final int STATE_PICTURE_TAKEN = 3;

    /**
     * Installed by startCamera only when the texture is not yet available; it opens the camera at
     * the surface size once the texture appears.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Covers the case where the size posted from onViewCreated has not been read yet, so
            // that layoutPreview in onOpened is not given a zero container size.
            if (Camera2Preview.this.previewHeight == 0 || Camera2Preview.this.previewWidth == 0) {
                Camera2Preview.this.previewHeight = Camera2Preview.this.textureView.getMeasuredHeight();
                Camera2Preview.this.previewWidth = Camera2Preview.this.textureView.getMeasuredWidth();
            }

            Camera2Preview.this.openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only the display matrix is recomputed for the new view size; the camera and session
            // are kept.
            Camera2Preview.this.configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the texture view release the SurfaceTexture; a new one comes
            // through onSurfaceTextureAvailable.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Runs the device, session and capture callbacks and the ImageReader listener; created in
     * startBackgroundThreads and cleared in stopBackgroundThreads.
     */
    private Handler backgroundHandler;

    /**
     * A separate thread for the NV21 conversion, so conversion does not delay the reader callbacks
     * on the background thread.
     */
    private Handler frameHandler;

    private HandlerThread backgroundThread;

    private HandlerThread frameThread;

    /**
     * Wraps the texture view's SurfaceTexture; created in createPreviewSession and released in
     * stopCamera.
     */
    private Surface previewSurface;

    private CameraDevice cameraDevice;

    private CameraCaptureSession captureSession;

    private CameraCharacteristics cameraCharacteristics;

    /** Whether the opened camera's lens faces LENS_FACING_EXTERNAL. */
    private boolean externalCamera;

    /**
     * Has no permit while an open is pending, so stopCamera can wait for the open callback and
     * close the camera that it brings.
     */
    private final Semaphore cameraOpenLock = new Semaphore(1);

    /**
     * YUV_420_888 reader at previewSize holding at most maxImageCount images; its surface is the
     * second target of every preview request.
     */
    private ImageReader imageReader;

    /**
     * The one mutable request that every setter edits; a change takes effect only when
     * updatePreview or captureOnce builds and sends it.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    private TextureView textureView;

    private CameraManager cameraManager;

    /**
     * Chosen from outputSizes in openCamera and used for the reader, the surface buffer and the
     * transform; getPreviewWidth and getPreviewHeight need it to be set.
     */
    private Size previewSize;

    private Size[] outputSizes;

    /**
     * Time of the previous image, kept only to log the interval between frames.
     */
    private long lastFrameTime;

    /**
     * Measured texture view size, passed to layoutPreview as the container size.
     */
    private int previewWidth;

    private int previewHeight;

    private CameraDevice.StateCallback deviceStateCallback = new DeviceStateCallback(this);

    /**
     * True when no frame is in flight; cleared when an image is accepted and set again when the
     * main-thread step ends or any step gives up, and images arriving while it is false are closed
     * unprocessed.
     */
    private boolean frameReady = true;

    /**
     * Set on the first accepted image after a start to make the texture view visible once;
     * stopCamera clears it and hides the view again.
     */
    private boolean frameBusy = false;

    /**
     * Holds one of the STATE_* values and is read by both the capture callback and the frame
     * listener.
     */
    private int focusState;

    /**
     * Last values copied from capture results in STATE_PREVIEW; exposureTime and frameDuration are
     * in seconds, and each stays null until a result carries it.
     */
    private Integer sensitivity;

    private Float exposureTime;

    private Float frameDuration;

    private Float aperture;

    private Integer exposureCompensation;

    /**
     * Keeps the metering regions and crop rectangle so they can be written into the request
     * builder.
     */
    private final RegionState regionState = new RegionState();

    /**
     * ISO from the previous capture result, compared with the next one to detect a steady
     * exposure.
     */
    private int targetIso;

    /**
     * Number of consecutive results that repeated targetIso.
     */
    private int exposureCount = 0;

    private class RegionState {
        private MeteringRectangle[] meteringRegions;
        private Rect cropRegion;

        // A method to apply the aeRegions setting.
        private void applyAeRegions(CaptureRequest.Builder builder) {
            // Regions are written only when the device allows at least one AE region; otherwise
            // the builder's current value is left as it is.
            if (meteringRegions != null && builder != null && cameraCharacteristics != null) {
                Integer maxAeRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                if (maxAeRegions != null && maxAeRegions > 0) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
                }
            }
        }

        // A method to apply the cropRegion setting.
        private void applyCropRegion(CaptureRequest.Builder builder) {
            // Set the scaler crop region for the camera output.
            if (cropRegion != null && builder != null) {
                // A null crop region leaves whatever crop the builder already holds.
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener = new FrameAvailableListener(this);

    /**
     * Used as the reader's maxImages, which is why the listener closes each image as soon as it is
     * turned into a CameraFrame or dropped.
     */
    private final int maxImageCount = 3;

    /**
     * Shared by the repeating request and by single captures; its callbacks run on
     * backgroundHandler.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Last non-null AF state seen; it starts at -1, which matches no AF state, and lets
        // STATE_WAITING_LOCK report a lock only when the AF state changes rather than on every
        // frame that repeats it.
        int state = -1;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Integer exposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
            Float aperture = result.get(CaptureResult.LENS_APERTURE);

            // Only the values present are appended, so the line starts with a separator when ISO
            // is missing.
            StringBuilder logString = new StringBuilder();

            if (sensitivity != null) {
                logString.append("iso: ");
                logString.append(sensitivity);
            }

            if (exposureTime != null) {
                logString.append(" | exposure time: ");
                logString.append(CameraUtils.formatExposureTime(exposureTime));
            }

            if (afState != null) {
                logString.append(" | af: ");
                logString.append(afState);
            }

            if (aperture != null) {
                logString.append(" | aperture: ");
                logString.append(aperture);
            }

            Logger.debug(logString.toString());

            // ISO results 200, 200, 200, 200, 200 after a reset: the first differs from targetIso
            // 0, so the count stays 0 and the target becomes 200; the next four raise the count to
            // 4, and at the fifth result 4 > 3 sets exposureStable.
            if (sensitivity != null && sensitivity == targetIso) {
                exposureCount++;

                // The same iso was reported for more than three frames in a row
                if (exposureCount > 3) {
                    Camera2Preview.this.exposureStable = true;
                    Logger.debug("exposure completed");
                }

                targetIso = sensitivity;
            } else {
                // A null ISO always lands here, stores 0, resets the count and clears
                // exposureStable.
                targetIso = sensitivity != null ? sensitivity : 0;
                exposureCount = 0;
                Camera2Preview.this.exposureStable = false;
            }

            // The focusing flag is left alone while waiting for a focus lock
            if (focusState != STATE_WAITING_LOCK) {

                // Check if camera reports that auto-exposure is searching
                Camera2Preview.this.focusing = aeState != null
                        && aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING;

                if (Camera2Preview.this.focusing) {
                    Logger.debug("Camera is focusing");
                }
            }

            switch (focusState) {
                case STATE_PREVIEW: {
                    if (exposureTime != null) {
                        // Nanoseconds to seconds, so 10,000,000 ns becomes 0.01 s; frameDuration
                        // below is converted the same way.
                        Camera2Preview.this.exposureTime = exposureTime / 1E9F;
                    }

                    if (aperture != null) {
                        Camera2Preview.this.aperture = aperture;
                    }

                    if (sensitivity != null) {
                        Camera2Preview.this.sensitivity = sensitivity;
                    }

                    if (frameDuration != null) {
                        Camera2Preview.this.frameDuration = frameDuration / 1E9F;
                        Logger.debug("mFrameDuration: " + Camera2Preview.this.frameDuration);
                    }

                    if (exposureCompensation != null) {
                        Camera2Preview.this.exposureCompensation = exposureCompensation;
                    }

                    break;
                }

                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AF_STATE can be null on some devices
                    if (afState != null && afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        // nothing to do
                    }
                    break;
                }

                case STATE_WAITING_LOCK: {

                    // CONTROL_AF_STATE can be null on some devices
                    if (afState == null) {
                        // Without any AF state the lock is taken as successful and reported at
                        // once.
                        notifyFocusResult(true);
                    } else if (afState != this.state && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                            afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED)) {

                        // PASSIVE_FOCUSED counts as success and NOT_FOCUSED_LOCKED as failure, and
                        // either one ends the wait.
                        boolean focusResult = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                        notifyFocusResult(focusResult);
                    }
                    break;
                }
            }

            // Updated after the switch so that the comparison above sees the previous frame's AF
            // state.
            if (afState != null && afState != this.state) {
                this.state = afState;
            }
        }
    };

    /**
     * Each of its three callbacks releases cameraOpenLock, giving back the permit drained in
     * openCamera so that a waiting stopCamera can continue.
     */
    public class DeviceStateCallback extends CameraDevice.StateCallback {
        private final Camera2Preview preview;

        public DeviceStateCallback(Camera2Preview preview) {
            this.preview = preview;
        }

        @Override
        public void onOpened(final CameraDevice camera) {
            Camera2Preview.this.cameraDevice = camera;
            // Starts the session before the flags are set; the session itself is configured later
            // on backgroundHandler.
            Camera2Preview.this.createPreviewSession();
            Logger.debug("Camera opened successfully");
            preview.cameraOpened = true;
            // Layout and the listener call are posted to the main thread because this callback
            // runs on backgroundHandler.
            preview.mainHandler.post(() -> {
                preview.layoutPreview(previewContainer, Camera2Preview.this.previewWidth, Camera2Preview.this.previewHeight,
                        Camera2Preview.this.previewSize.getWidth(), Camera2Preview.this.previewSize.getHeight());

                if (preview.cameraListener != null) {
                    preview.cameraListener.onCameraPermissionResult(true);
                }
            });
            // Released only after cameraDevice is stored, so a stopCamera waiting on the lock
            // finds the device and closes it.
            cameraOpenLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Logger.debug("Camera disconnected");
            // Closing the device and clearing cameraDevice lets a later openCamera pass its
            // cameraDevice guard.
            camera.close();
            preview.sessionConfigured = false;
            preview.cameraOpened = false;
            Camera2Preview.this.cameraDevice = null;
            cameraOpenLock.release();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.debug("Camera error: " + error);
            camera.close();
            preview.sessionConfigured = false;
            preview.cameraOpened = false;
            Camera2Preview.this.cameraDevice = null;
            cameraOpenLock.release();
        }
    }

    /**
     * Runs on backgroundHandler and hands each accepted frame from there to the frame thread and
     * then to the main thread.
     */
    public class FrameAvailableListener implements ImageReader.OnImageAvailableListener {
        private final Camera2Preview preview;

        public FrameAvailableListener(Camera2Preview preview) {
            this.preview = preview;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            Logger.debug("Received new image");
            long startTime = System.currentTimeMillis();
            Logger.debug("Performance: onImageAvailable duration between frame = " + (startTime - Camera2Preview.this.lastFrameTime));
            Camera2Preview.this.lastFrameTime = System.currentTimeMillis();
            Image image = reader.acquireNextImage();
            if (image == null) {
                Logger.debug("Image object is null");
                return;
            } else {
                // Only one frame is processed at a time; an image arriving before the previous
                // frame finished on the main thread is closed at once, freeing its reader buffer.
                if (!Camera2Preview.this.frameReady) {
                    Logger.debug("onImageAvailable is busy, skip Image frame");
                    image.close();
                    return;
                }

                // Marks the first accepted frame after a start, when the hidden texture view is
                // shown.
                if (!Camera2Preview.this.frameBusy) {
                    Camera2Preview.this.frameBusy = true;
                    mainHandler.post(() -> {
                        if (Camera2Preview.this.textureView.getVisibility() == View.INVISIBLE) {
                            Camera2Preview.this.textureView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            Camera2Preview.this.frameReady = false;

            CameraFrame cameraFrame = null;

            try {
                cameraFrame = CameraFrame.fromImage(image);
            } catch (IllegalStateException e) {
                Logger.error(e);
            }

            // The image is closed as soon as the CameraFrame exists so the reader can reuse its
            // buffer; later steps use only the frame.
            image.close();

            // Every early return sets frameReady back to true; skipping that would make every
            // later image be dropped.
            if (cameraFrame == null) {
                // Even we couldn't get image, return immediately
                Camera2Preview.this.frameReady = true;
                return;
            }

            Logger.debug(String.format("Performance: Getting camera frame to Camera2Image object: %1$d ms", System.currentTimeMillis() - startTime));

            // The state is read once on arrival so that both later threads act on the same value
            // even if focusState changes meanwhile.
            final int capturedFocusState = Camera2Preview.this.focusState;
            // Read once into a local because stopCamera clears frameHandler from another thread.
            final Handler handler = Camera2Preview.this.frameHandler;
            if (handler == null) {
                // Even we couldn't get handler, return immediately
                Camera2Preview.this.frameReady = true;
                return;
            }
            final CameraFrame frame = cameraFrame;
            handler.post(() -> {
                long startConvertTime = System.currentTimeMillis();

                byte[] nv21 = CameraUtils.toNv21(frame);

                long endConvertTime = System.currentTimeMillis();
                Logger.debug(String.format("Performance: Convert Image frame to NV21: %1$d ms", endConvertTime - startConvertTime));


                Bitmap previewBitmap = null;
                // A Bitmap at previewSize is decoded only in STATE_PICTURE_TAKEN; in other states
                // the raw NV21 bytes are passed on.
                if (capturedFocusState == STATE_PICTURE_TAKEN) {
                    try {
                        previewBitmap = CameraUtils.nv21ToBitmap(nv21, preview.getPreviewWidth(), preview.getPreviewHeight());
                    } catch (Exception e) {
                        Logger.error(e);
                    }

                    if (previewBitmap == null) {
                        // There no point to proceed into main thread, when we don't have preview
                        Camera2Preview.this.frameReady = true;
                        return;
                    }
                }

                final Bitmap finalPreviewBitmap = previewBitmap;

                Camera2Preview.this.mainHandler.post(() -> {

                    if (capturedFocusState == STATE_PICTURE_TAKEN) {
                        Camera2Preview.this.onFrameBitmap(finalPreviewBitmap);
                    } else {
                        long startReprocessTime = System.currentTimeMillis();
                        Camera2Preview.this.onPreviewFrame(nv21);
                        long finishReprocessTime = System.currentTimeMillis();
                        Logger.debug(String.format("Performance: Notify callback with frame: %1$d ms", finishReprocessTime - startReprocessTime));
                    }

                    long endTime = System.currentTimeMillis();
                    Logger.debug(String.format("Performance: Full processing of one frame: %1$d ms", endTime - startTime));

                    // Cleared only after the main-thread callback, so the next frame is accepted
                    // only when the whole pipeline is done.
                    Camera2Preview.this.frameReady = true;
                });

            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_camera2_preview;
    }

    @Override
    public int getPreviewWidth() {
        // previewSize is set in openCamera, so this and getPreviewHeight need an opened camera.
        return previewSize.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        return previewSize.getHeight();
    }

    @Override
    public int getCameraCount(Context ctx) {
        // Returns 0 when the camera id list cannot be read.
        CameraManager mgr = (CameraManager) ctx.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        int count = 0;

        try {
            return mgr.getCameraIdList().length;
        } catch (CameraAccessException e) {
        }

        return count;
    }

    @Override
    public CameraInfo getCameraInfo(Context ctx, int facing) {
        // Falls back to a manager from ctx when called before onCreate set cameraManager.
        CameraManager mgr = cameraManager;
        if (mgr == null && ctx != null) {
            mgr = (CameraManager) ctx.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        }
        return CameraUtils.getCameraInfo(mgr, facing);
    }

    @Override
    public boolean isTorchOn() {
        // Reports the flash mode requested in the builder, not what a capture result says; false
        // before a session is built.
        if (previewRequestBuilder != null) {
            Integer flashMode = previewRequestBuilder.get(CaptureRequest.FLASH_MODE);
            return flashMode != null && flashMode.equals(CaptureRequest.FLASH_MODE_TORCH);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraManager = (CameraManager) getContext().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(R.id.texture_view);
        previewContainer = view.findViewById(R.id.preview_container);

        // Posted so the sizes are read after the view has been measured.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                previewHeight = textureView.getMeasuredHeight();
                previewWidth = textureView.getMeasuredWidth();
            }
        });
    }

    @Override
    public void startCamera() {
        // Threads must exist first, because openCamera posts the device callbacks and the reader
        // listener to backgroundHandler.
        startBackgroundThreads();

        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            // The camera is opened later by surfaceTextureListener, once the texture is available.
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void stopCamera() {
        // An open still pending is waited for, so the camera that it brings is closed below.
        try {
            // If 2500 ms pass without a permit, teardown goes ahead anyway; a permit that is
            // acquired is given straight back, since only the wait is needed.
            if (cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                cameraOpenLock.release();
            }
        } catch (InterruptedException e) {
            Logger.error(e);
        }
        // The repeating request is stopped before the session is closed, and a failure to stop
        // does not prevent the close.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (Exception ex) {
                Logger.error(ex);
            }
            captureSession.close();
            captureSession = null;
        }

        if (previewRequestBuilder != null) {
            // Targets are removed from the builder before the preview surface is released.
            previewRequestBuilder.removeTarget(previewSurface);
            if (imageReader != null) {
                previewRequestBuilder.removeTarget(imageReader.getSurface());
            }
            previewRequestBuilder = null;
            previewSurface.release();
            previewSurface = null;
        }

        cameraCharacteristics = null;

        // The device is closed after its session.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        onCameraStopped();

        // Hidden until the first frame after the next start shows it again.
        textureView.setVisibility(View.INVISIBLE);

        cameraOpened = false;
        previewStarted = false;
        frameBusy = false;
        // Reset so the first frame after a restart is accepted.
        frameReady = true;

        outputSizes = null;

        stopBackgroundThreads();

        // Clears the ISO tracking so exposureStable is rebuilt from fresh results.
        exposureCount = 0;
        targetIso = 0;
    }

    /**
     * Sets the exposure compensation, clamped to the supported range
     */
    @Override
    public void setExposureCompensation(int compensation) {
        if (previewRequestBuilder == null) {
            return;
        }

        // Clamped to the range read in readCameraCapabilities; with a range of -12..12, 20 becomes
        // 12 and -30 becomes -12.
        compensation = compensation >= minExposureCompensation ? compensation : minExposureCompensation;
        compensation = compensation <= maxExposureCompensation ? compensation : maxExposureCompensation;

        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);

        updatePreview();
    }

    @Override
    public void setMeteringAreas(List areas) {
        if (previewRequestBuilder == null ||
                captureSession == null ||
                cameraCharacteristics == null) {
            return;
        }

        if (!meteringAreasSupported) {
            return;
        }

        if (areas == null || areas.isEmpty()) {
            return;
        }

        // Either the current crop or the full active array moved to the origin, so areas are
        // mapped into what the preview currently shows.
        Rect sensorArraySize = getCropRegion();

        // When the device allows no AE region the stored regions are cleared and no request is
        // sent.
        Integer maxAeRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxAeRegions == null || maxAeRegions <= 0) {
            regionState.meteringRegions = null;
        } else {
            CameraFragment.FocusArea focusArea;

            // One MeteringRectangle per given area, in list order.
            regionState.meteringRegions = new MeteringRectangle[areas.size()];
            int i = 0;
            while (i < areas.size()) {
                focusArea = (CameraFragment.FocusArea) areas.get(i);
                regionState.meteringRegions[i] = CameraUtils.toMeteringRectangle(sensorArraySize, focusArea);
                i++;
            }

            regionState.applyAeRegions(previewRequestBuilder);
            updatePreview();
        }
    }

    /**
     * autoFocus first sends a one-shot AF cancel and returns the state to preview; only then is
     * continuous-picture mode set and the request resent.
     */
    @Override
    public void enableContinuousFocus() {
        if (previewRequestBuilder == null) {
            return;
        }

        autoFocus();

        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        updatePreview();
    }

    @Override
    public void autoFocus() {
        if (previewRequestBuilder == null) {
            return;
        }

        super.autoFocus();

        // Cancel any running auto-focus sequence with a single capture.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        captureOnce();

        // Reset the auto-focus trigger to idle for the repeating request.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        focusState = STATE_PREVIEW;

        updatePreview();

        setFocusRequested(true);
    }

    @Override
    public void setTorch(boolean withFlash) {
        // Needs a configured session, so a torch request made before the session is ready has no
        // effect.
        if (!isFlashAvailable() || !sessionConfigured) {
            return;
        }

        if (previewRequestBuilder == null ||
                captureSession == null) {
            return;
        }

        previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                withFlash ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);

        updatePreview();
    }

    @Override
    public Integer getExposureCompensation() {
        return exposureCompensation;
    }

    @Override
    public Integer getSensitivity() {
        return sensitivity;
    }

    @Override
    public Float getExposureTime() {
        return exposureTime;
    }

    @Override
    public Float getAperture() {
        return aperture;
    }

    /**
     * Each thread gets its own Looper and handler.
     */
    private void startBackgroundThreads() {
        backgroundThread = new HandlerThread("camera_background_thread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        frameThread = new HandlerThread("frame_background_thread", Process.THREAD_PRIORITY_BACKGROUND);
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
    }

    /**
     * Called with the texture view's size, which configureTransform uses for the display matrix.
     */
    private void openCamera(int width, int height) {
        // Only proceed when no camera is open yet and the camera permission is granted
        if (cameraDevice != null ||
                getContext() == null ||
                PermissionUtils.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            CameraCharacteristics characteristics = null;

            // With cameraId -1 the first back-facing camera in the list is chosen and its id
            // stored, so later calls use it directly.
            if (cameraId == -1) {
                for (final String id : cameraManager.getCameraIdList()) {
                    characteristics = cameraManager.getCameraCharacteristics(id);
                    Integer is_back_facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (is_back_facing != null && is_back_facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = Integer.parseInt(id);
                        break;
                    }
                }
            } else {
                characteristics = cameraManager.getCameraCharacteristics(String.valueOf(cameraId));
            }

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Comparing through Integer.valueOf(...).equals treats a missing LENS_FACING as not
            // external.
            externalCamera = Integer.valueOf(CameraCharacteristics.LENS_FACING_EXTERNAL).equals(characteristics.get(CameraCharacteristics.LENS_FACING));

            Logger.debug("Hardware level (full == 1, legacy == 2, limited == 0): " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue());

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Sizes offered for SurfaceTexture output; the chosen one is also used for the YUV
            // reader.
            outputSizes = map.getOutputSizes(SurfaceTexture.class);

            previewSize = chooseOptimalSize(outputSizes);

            Logger.debug("Chosen size: " + previewSize.getWidth() + "*" + previewSize.getHeight());

            // Set up an ImageReader with the preview size delivering YUV frames
            this.imageReader = ImageReader.newInstance(previewSize.getWidth(),
                    previewSize.getHeight(), ImageFormat.YUV_420_888, maxImageCount);

            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

            // Init all camera params such as zoom set and others here
            readCameraCapabilities(characteristics);

            Logger.debug("Chosen size: " + textureView.getWidth() + "*" + textureView.getHeight());

            configureTransform(width, height);

            // Takes the permit so stopCamera waits until a device callback releases it; the catch
            // blocks for access and general failures give it back when the open request fails.
            cameraOpenLock.drainPermits();
            cameraManager.openCamera(String.valueOf(cameraId), deviceStateCallback, backgroundHandler);

            // The progress layout is hidden once the open request has been made.
            final View splashView = this.getView();
            if (splashView != null) {
                final View progressLayout = splashView.findViewById(R.id.progress_layout);
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.INVISIBLE);
                }
            }
        } catch (final CameraAccessException e) {
            Logger.error(e);
            cameraOpenLock.release();
        } catch (NullPointerException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
            cameraOpenLock.release();
        }
    }

    /**
     * Sets the texture matrix from display rotation: with ROTATION_90 (value 1) the view is
     * rotated by 90*(1-2) = -90 degrees and with ROTATION_270 by 90 degrees, ROTATION_180 turns it
     * 180 degrees, and ROTATION_0 leaves the identity matrix.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void configureTransform(int width, int height) {
        Logger.debug("transformImage mTextureView W*H: " + textureView.getWidth() + "*" + textureView.getHeight());
        Logger.debug("transformImage mPreviewSize W*H: " + previewSize);

        final Activity activity = getActivity();
        if (textureView == null || previewSize == null || activity == null) {
            return;
        }

        final int rotation =
                activity.getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, width, height);
        // Width and height are swapped so that, in the rotated cases, the buffer rectangle matches
        // the view's turned orientation.
        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio fills the view; for a 1920x1080 view and a 1920x1080 preview, both
            // ratios are 1, so no extra scaling is applied.
            final float scale =
                    Math.max(
                            (float) height / previewSize.getHeight(),
                            (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Sends the current builder once, as used for the AF cancel trigger; its results go to the
     * same captureCallback.
     */
    private void captureOnce() {
        if (previewRequestBuilder == null || captureSession == null) {
            return;
        }

        try {
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            Logger.error(ex);
        }
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and the cleared handlers
     * mark the threads as gone, which the frame listener checks.
     */
    private void stopBackgroundThreads() {
        if (backgroundHandler != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }

        if (frameHandler != null) {
            frameThread.quitSafely();
            frameThread = null;
            frameHandler = null;
        }
    }

    /**
     * Called from onOpened; it needs the device and the reader from openCamera.
     */
    private void createPreviewSession() {
        if (cameraDevice == null || imageReader == null) {
            return;
        }

        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // The buffer is sized to previewSize, matching the size configureTransform assumes.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(surfaceTexture);

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            previewRequestBuilder.addTarget(previewSurface);
            // Both surfaces are targets of each request, and both are passed as session outputs
            // below, since Camera2 requires every request target to be a session output.
            previewRequestBuilder.addTarget(imageReader.getSurface());

            // Set first frame params
            if (!externalCamera ||
                    !CameraUtils.requiresManualExposure()) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }

            // Create a capture session for the preview and the frame reader.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            sessionConfigured = false;
                        }

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (cameraDevice == null) {
                                return;
                            }

                            // Apply the current zoom level
                            applyZoom(getZoom());
                            // Stored before updatePreview, which does nothing without a session.
                            captureSession = cameraCaptureSession;

                            // Start the repeating preview request.
                            updatePreview();
                            if (externalCamera &&
                                    CameraUtils.requiresManualExposure()) {
                                // A fixed ISO of 120 and 10,000,000 ns (10 ms) exposure; each call
                                // turns AE off and resends the request.
                                setManualSensitivity(120);
                                setManualExposureTime(10000000L);
                            }
                            focusState = STATE_PREVIEW;
                            sessionConfigured = true;
                        }
                    }, backgroundHandler
            );
        } catch (final Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Fills the inherited capability fields for flash, focus and metering areas, zoom, exposure
     * compensation and view angles.
     */
    private void readCameraCapabilities(CameraCharacteristics characteristics) {
        // Just get all available values
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        flashSupported = available == null ? false : available;

        Integer maxRegionsAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        focusAreasSupported = maxRegionsAf != null && maxRegionsAf >= 1;

        Integer maxRegionsAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        meteringAreasSupported = maxRegionsAe != null && maxRegionsAe >= 1;

        float ANDROID_SCALER_MAX_DIGITAL_ZOOM = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        zoomSupported = ANDROID_SCALER_MAX_DIGITAL_ZOOM > 0;
        if (zoomSupported) {
            // Zoom ratios in percent, spaced geometrically from 100 up to the maximum digital zoom
            int n_steps = (int) (20.0 * Math.log(ANDROID_SCALER_MAX_DIGITAL_ZOOM + 1.0e-11) / Math.log(2.0));
            double ratio = 1.0;
            double scale_factor = Math.pow(ANDROID_SCALER_MAX_DIGITAL_ZOOM, 1.0 / ((double) n_steps));

            Logger.debug("n_steps: " + n_steps);
            Logger.debug("scale_factor: " + scale_factor);

            zoomRatios = new ArrayList<>();

            zoomRatios.add(100);

            // For that maximum of 4.0 the loop adds 39 ratios from about 103 up to about 386, the
            // last line adds 400, and the list then holds 41 entries, so maxZoom is 40.
            for (int i = 0; i < n_steps - 1; i++) {
                ratio *= scale_factor;
                zoomRatios.add((int) (100.0 * ratio));
            }

            zoomRatios.add((int) (ANDROID_SCALER_MAX_DIGITAL_ZOOM * 100));

            maxZoom = zoomRatios.size() - 1;
        }

        // The bounds are in units of exposureCompensationStep.
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        minExposureCompensation = range.getLower();
        maxExposureCompensation = range.getUpper();
        exposureCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();

        float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        if (availableFocalLengths != null && availableFocalLengths.length > 0) {
            SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

            if (physicalSize != null) {
                float w = physicalSize.getWidth();
                float h = physicalSize.getHeight();

                // Field of view is 2*atan(size / (2*focal length)); a 6.4 mm wide sensor with a
                // 4.0 mm lens gives 2*atan(0.8), about 77.3 degrees.
                float horizontalAngle = (float) (2 * Math.atan(w / (availableFocalLengths[0] * 2)));
                float verticalAngle = (float) (2 * Math.atan(h / (availableFocalLengths[0] * 2)));

                horizontalViewAngle = (float) Math.toDegrees(horizontalAngle);
                verticalViewAngle = (float) Math.toDegrees(verticalAngle);
            }

            // The first listed focal length is the only one used.
            focalLength = availableFocalLengths[0];
        }
    }

    private Rect getCropRegion() {
        // Current crop region, or the full active array when none is set
        if (previewRequestBuilder != null) {
            Rect cropRegion = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRegion != null) {
                return cropRegion;
            }
        }
        // The active array is moved to the origin to match crop coordinates; an array of (8, 8,
        // 4040, 3032) becomes (0, 0, 4032, 3024).
        Rect r = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        r.right -= r.left;
        r.left = 0;
        r.bottom -= r.top;
        r.top = 0;
        return r;
    }

    /**
     * focusState returns to preview immediately on the calling thread, while the result reaches
     * onFocusResult later on the main thread.
     */
    public void notifyFocusResult(boolean focusResult) {
        mainHandler.post(() -> {
            onFocusResult(focusResult);
        });
        focusState = STATE_PREVIEW;
    }

    public void setManualSensitivity(int value) {
        if (this.previewRequestBuilder == null) {
            return;
        }

        // AE is switched off so that the given value is used; the builder keeps AE off for all
        // later requests until something sets it again.
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        this.previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);
        this.updatePreview();
    }

    public void setManualExposureTime(long value) {
        if (this.previewRequestBuilder == null) {
            return;
        }

        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        this.previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value);
        this.updatePreview();
    }

    /**
     * The argument is an index into zoomRatios, not a ratio; it returns false, leaving the crop
     * unchanged, if there are no ratios, no builder, the index is out of range, or the
     * characteristics cannot be read.
     */
    private boolean applyZoom(int zoom) {
        if (zoomRatios.size() == 0) {
            Logger.debug("Zoom not supported");
            return false;
        }

        if (previewRequestBuilder == null) {
            return false;
        }

        if (zoom >= zoomRatios.size()) {
            Logger.warn("invalid zoom value" + zoom);
            return false;
        }

        try {
            // Refreshes the cameraCharacteristics field on each call.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(String.valueOf(cameraId));
        } catch (final CameraAccessException cae) {
            Logger.warn("Could not get camera characteristics: " + cae.getMessage());
            return false;
        }

        float zoom_ratio = zoomRatios.get(zoom) / 100.0F;

        Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (rect == null) {
            return false;
        }

        int left, top, right, bottom, _left, _top;
        int hwidth = rect.width() / 2;
        int hheight = rect.height() / 2;

        // For a 4000x3000 array at ratio 2.0, half-sizes are 2000 and 1500, and the offsets are
        // 1000 and 750, giving the centred crop (1000, 750, 3000, 2250).
        _left = (int) (((double) (rect.width())) / (2.0 * zoom_ratio));
        _top = (int) (((double) (rect.height())) / (2.0 * zoom_ratio));

        left = hwidth - _left;
        right = hwidth + _left;
        top = hheight - _top;
        bottom = hheight + _top;

        Logger.debug("Zoom: " + zoom_ratio + " hwidth: " + _left + " hheight: " + _top + " sensor_rect left: " + rect.left + " sensor_rect top: " + rect.top + " sensor_rect right: " + rect.right + " sensor_rect bottom: " + rect.bottom + " left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);

        regionState.cropRegion = new Rect(left, top, right, bottom);
        // Only the builder is changed; the caller must send it, as onConfigured does through
        // updatePreview.
        regionState.applyCropRegion(previewRequestBuilder);

        currentZoom = zoom;

        return true;
    }

    /**
     * Replaces the repeating request with a fresh build of the builder; it does nothing before a
     * session exists, so earlier setter calls only change the builder.
     */
    private void updatePreview() {
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }

        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (final CameraAccessException e) {
            Logger.error(e);
        }
    }
}
