/*
 * Runs a face-liveness capture screen on top of a camera preview fragment and a swappable UI
 * fragment. onCreate picks the screen orientation, the camera and the UI fragment, then builds a
 * FaceProcessor and an upload client. Camera frames enter through onFrame and are passed to the
 * processor with a camera-state JSON string. Processor messages come back through
 * handleProcessingMessage, which drives the overlay, the sector view, the hint text and the
 * metering point. startNewSession sizes the overlay from the processor's ovals and may start a
 * video encoder whose output is uploaded or parked in videoQueue by key. Fields such as
 * processing, currentMessage, frameSkipping and lightOn are shared across these callbacks, and
 * finishWithResult clears the Sdk's global state before the activity finishes.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

import com.ralnevio.facesdk.view.FaceAreaView;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LivenessBaseActivity extends BaseActivity implements CaptureListener, UiFragment.Listener, ProcessorCallback {
    /**
     * Handed to the customization views in applyCustomization, so taps on server-defined controls
     * reach ButtonClickListener with this activity.
     */
    public final View.OnClickListener clickListener = new ButtonClickListener(this);
    /**
     * Forwards each value from the session store's results LiveData to handleResult. It is
     * registered in onCameraPermissionResult and removed in cleanUp, so the same instance must be
     * used for both calls.
     */
    public final DataObserver resultObserver = result -> handleResult((ProcessingResult) result);
    public UiFragment uiFragment;
    public FaceProcessor faceProcessor;
    public ActivityLayout layout;
    /**
     * Filled from the camera fragment in onCreate; onSwapCamera uses it to wrap the camera index
     * from 0 back to the last camera.
     */
    public int cameraCount;
    /**
     * Window brightness read in onResume. onPause writes it back to the window, and setScreenLight
     * passes it to the UI fragment.
     */
    public float screenBrightness;
    public LivenessConfiguration configuration;
    /**
     * True while the overlay runs the area animation started by processFaceArea. While it is set,
     * handleProcessingMessage only updates progress and the current sector. clearProcessing resets
     * it.
     */
    public boolean processing;
    /**
     * Maps a video key to the path of an encoded file that queueVideo held back instead of
     * uploading.
     */
    public HashMap<String, String> videoQueue;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ApiUploader apiUploader;
    /**
     * Starts as the configuration's camera id, is resolved to a real index in onCreate, is read
     * back from the fragment after the permission result, and is stepped down by onSwapCamera.
     */
    public int cameraId = 0;
    public int attemptNumber = 1;
    /**
     * Last display rotation in degrees; onFrame compares it with the current rotation to catch a
     * 180-degree flip.
     */
    public int lastRotation;
    public Vibrator vibrator;
    /**
     * Last message fully handled. View states are switched only when a new message differs from
     * it, and startNewSession sets it back to null so the first message of a session always counts
     * as a change.
     */
    public FaceMessage currentMessage;
    /**
     * Used as the sector number when the turn-head message (ordinal 7) is shown.
     */
    public int savedSectors;
    public boolean lightOn;
    /**
     * Set when both orientations are allowed or the device is a tablet; onFaceDetectionCompleted
     * then locks the current orientation.
     */
    public boolean anyOrientationAllowed = false;
    /**
     * Set by finish(); onResume checks it and calls finish again instead of reading brightness.
     */
    public boolean finished;
    /**
     * While true, onFrame stores frames but never hands them to the processor. resetFrameState and
     * onSwapCamera set it back to true.
     */
    public boolean frameSkipping = true;
    /**
     * Counts frames seen while skipping is on, and is reset to 0 whenever a frame arrives with
     * skipping off.
     */
    public int frameCounter = 0;
    /**
     * Last value passed to updateTargetExposure; each processed frame reports it in the
     * camera-state JSON.
     */
    public int targetExposure = 0;

    /**
     * Clears the processing flag, so the next call to handleProcessingMessage runs its full
     * message handling again.
     */
    public static void clearProcessing(LivenessBaseActivity activity) {
        activity.processing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Sdk.get().logger.debug("onCreate in parent activity");
        super.onCreate(savedInstanceState);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Intent intent = getIntent();
        if (intent != null) {
            configuration = (LivenessConfiguration) intent.getParcelableExtra("configuration");
        }
        // Without the extra, the capture runs on the default configuration.
        if (configuration == null) {
            configuration = new LivenessConfig();
        }
        // Maps the display rotation to displayOrientation: 270 gives 1, 90 gives 2, and 0 or 180
        // gives 0. The value 0 selects the width and height pairing used by every frame-to-preview
        // scale in this class.
        int orientation = getDeviceRotation();
        Sdk.get().logger.debug("orientation " + orientation);
        if (orientation == 270) {
            displayOrientation = 1;
        } else if (orientation == 90) {
            displayOrientation = 2;
        } else {
            displayOrientation = 0;
        }
        this.lastRotation = orientation;

        // Phones follow the configured orientations. Both listed gives unspecified; landscape only
        // gives reverse landscape when the current rotation is 270 and plain landscape otherwise;
        // portrait only, neither, or no list gives portrait. Tablets are always left unspecified.
        if (!DeviceUtils.isTablet(this)) {
            if (configuration != null && configuration.getOrientations() != null) {
                boolean landscape = Arrays.asList(configuration.getOrientations()).contains(Orientation.LANDSCAPE);
                boolean portrait = Arrays.asList(configuration.getOrientations()).contains(Orientation.PORTRAIT);
                if (portrait && landscape) {
                    anyOrientationAllowed = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else if (!portrait && landscape) {
                    if (orientation == 270) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            anyOrientationAllowed = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        layout = ActivityLayout.inflate(getLayoutInflater());
        this.videoQueue = new HashMap<>();
        // Stops the system from auto-darkening the views on API 29 and later, so the overlay keeps
        // its own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        setContentView(layout.getRoot());
        // The camera id and overlay switch are taken from the configuration only when an intent
        // exists. The permission and camera-availability extras default to true, so missing extras
        // do not block setup. If either is false, the error is shown and the method returns before
        // the fragments, processor and uploader are created.
        if (intent != null) {
            if (configuration != null) {
                cameraId = configuration.getCameraId();
                if (!configuration.isOverlayEnabled()) {
                    layout.videoControl.setVisibility(View.GONE);
                }
            }
            if (!intent.getBooleanExtra("PermissionGranted", true)) {
                showError(CameraError.CAMERA_NO_PERMISSION);
                return;
            } else if (!intent.getBooleanExtra("AnyCameraAvailable", true)) {
                showError(CameraError.CAMERA_NOT_AVAILABLE);
                return;
            }
        }
        layout.view.setBackgroundOverlayTransparent(false);

        FragmentManager manager = getSupportFragmentManager();
        // Fragments are looked up by tag first, so after the activity is recreated the existing
        // fragments are reused instead of being added a second time.
        cameraFragment = (Camera2Preview) manager.findFragmentByTag("cameraFragmentTag");
        uiFragment = (UiFragment) manager.findFragmentByTag("uiTag");
        // A new preview fragment needs a camera index. The loop takes the first front-facing id,
        // parsed as an int. A requested id in the range 0 to count-1 then overrides it. For
        // example, with ids "0" and "1" where "1" faces front, a request of 0 gives 0 and a
        // request of 5 gives 1. With no front camera and no valid request, the index stays -1.
        if (cameraFragment == null) {
            cameraFragment = new Camera2Preview();
            int requestedId = this.cameraId;
            int cameraId = -1;
            CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            try {
                String[] ids = cameraManager.getCameraIdList();
                int count = ids.length;
                int index = 0;
                while (true) {
                    if (index >= count) {
                        break;
                    }

                    String id = ids[index];
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Integer cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (cameraDirection != null && cameraDirection == CameraMetadata.LENS_FACING_FRONT) {
                        cameraId = Integer.parseInt(id);
                        break;
                    }

                    ++index;
                }

                if (requestedId >= 0 && requestedId < count) {
                    cameraId = requestedId;
                }
            } catch (Exception ignored) {
            }

            this.cameraId = cameraId;
            Bundle args = new Bundle();
            // The resolved index reaches the fragment through its arguments under "cameraID".
            args.putInt("cameraID", this.cameraId);
            cameraFragment.setArguments(args);
            manager.beginTransaction()
                    .add(Ids.cameraContainer, cameraFragment, "cameraFragmentTag")
                    .commit();
        }
        cameraCount = cameraFragment.getCameraCount(this);
        if (uiFragment == null) {
            // A configured UI class is built through its public no-argument constructor. If
            // reflection fails, the error is logged and DefaultUiFragment is used instead, so
            // uiFragment is non-null from here on.
            if (configuration.getUiClass() != null) {
                try {
                    uiFragment = (UiFragment) configuration.getUiClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                         InvocationTargetException e) {
                    Sdk.get().logger.error(e);
                }
            }
            if (uiFragment == null) {
                uiFragment = new DefaultUiFragment();
            }
            manager.beginTransaction()
                    .add(Ids.uiContainer, uiFragment, "uiTag")
                    .commit();
        }

        // The processor takes its camera id from the subclass's getCameraId, not from the cameraId
        // field resolved above.
        int cameraId = getCameraId();
        ProcessorCallback callback = createCallback();
        faceProcessor = new FaceProcessor(cameraId, callback);

        cameraFragment.setAutoFocus(true);
        cameraFragment.setOutputSize(1280, 720);
        cameraFragment.setImageFormat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 3 : 4);

        // The session may be absent; when it is, the strings below are looked up with a null
        // session.
        Reference<Session> sessionRef = Sdk.get().getSessionRef();
        if (sessionRef != null)
            this.session = sessionRef.get();

        Sdk sdk = Sdk.get();

        layout.hints.headerText.setText(sdk.getString(this, session, Strings.TITLE));
        layout.hints.bodyText.setText(sdk.getString(this, session, Strings.SUBTITLE));
        layout.hints.footerText.setText(sdk.getString(this, session, Strings.BODY));
        layout.hints.cancelText.setText(sdk.getString(this, session, Strings.CANCEL_BUTTON));
        layout.hints.okText.setText(sdk.getString(this, session, Strings.OK_BUTTON));
        layout.hints.tipText.setText(sdk.getString(this, session, Strings.TIP));

        // Places the sector view's surface above the window, so it draws over the camera preview.
        layout.sectorView.setZOrderOnTop(true);
        String serviceUrl = Sdk.get().serviceUrl;
        // A serviceUrl extra overrides the SDK URL. The placeholder URL is the final fallback.
        if (intent != null && intent.getStringExtra("serviceUrl") != null) {
            serviceUrl = intent.getStringExtra("serviceUrl");
        }
        if (serviceUrl == null) {
            serviceUrl = "https://faceapi.example";
        }
        ApiClientBuilder builder = new ApiClientBuilder(serviceUrl);

        // Each listener is attached only when the Sdk holds a reference to it, although the
        // referenced object itself may already be null when get() is called.
        Reference<FaceImageListener> listener = Sdk.get().faceListenerRef;
        if (listener != null) {
            builder.setFaceImageListener(listener.get());
        }
        Reference<AnalyticsListener> analyticsListener = Sdk.get().analyticsRef;
        if (analyticsListener != null) {
            builder.setAnalyticsListener(analyticsListener.get());
        }
        apiUploader = builder.build();

        // Runs last, so the customization containers in the layout already exist when the first
        // session data arrives.
        observeSessionData();
    }

    /**
     * Observing with this activity as lifecycle owner means updates arrive only while the activity
     * is active, and the observer is dropped when the activity is destroyed. Without session data,
     * nothing is observed.
     */
    public final void observeSessionData() {
        LiveData<JSONObject> data = Sdk.get().getSessionStore().getSessionData();
        if (data != null) {
            data.observe(this, this::applyCustomization);
        }
    }

    /**
     * Resets the UI fragment and unregisters the result observer added in
     * onCameraPermissionResult.
     */
    public void cleanUp() {
        if (uiFragment != null) {
            uiFragment.reset();
        }
        Sdk.get().getSessionStore().getResults().removeObserver(resultObserver);
    }

    /**
     * The callback is cleared right after it is invoked, so a second call on the same Sdk state
     * delivers nothing. The active flag, the pending session id and the Sdk's own state are reset
     * before the activity finishes.
     */
    public final void finishWithResult(LivenessResponse result) {
        Sdk.get().logger.debug("Notify client and finish activity");

        cleanUp();

        Sdk sdk = Sdk.get();

        ResultCallback resultCallback = sdk.resultCallback;
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }

        sdk.resultCallback = null;
        sdk.active = false;

        sdk.pendingSessionId = null;

        sdk.reset();

        finish();
    }

    /**
     * Applies the exposure compensation to the camera and records it, so later frames report the
     * same target in their camera state.
     */
    public final void updateTargetExposure(int exposure) {
        cameraFragment.setExposureCompensation(exposure);
        targetExposure = exposure;
    }

    public final void handleResult(ProcessingResult result) {
        layout.view.onResult(result);
    }

    public final void onEncodingFinished(VideoEncoder encoder, int attemptNumber, String key, int status, String videoPath) {
        queueVideo(encoder, videoPath, attemptNumber, key, false);
    }

    /**
     * The file is uploaded at once when video is enabled, when the call comes from history, or
     * when the queue entry stored for this key equals the key itself. Otherwise the path is stored
     * under the key, replacing any earlier path for that key.
     */
    public void queueVideo(VideoEncoder encoder, String filepath, int attemptNumber, String key, boolean fromHistory) {
        Sdk.get().logger.debug("Encoding finished, output file: " + filepath);
        String queued = videoQueue.get(key);
        if (isVideoEnabled() || queued != null && queued.equals(key) || fromHistory) {
            sendLivenessVideo(encoder, filepath, key, attemptNumber);
        } else {
            Sdk.get().logger.debug("Put video to queue");
            videoQueue.put(key, filepath);
        }
    }

    /**
     * A path that no longer exists is skipped silently. The upload uses the encoder's dimensions
     * and the subclass's session id.
     */
    public void sendLivenessVideo(VideoEncoder encoder, String path, String key, int attemptNumber) {
        Sdk.get().logger.debug("Send liveness video");
        File file = new File(path);
        if (!file.exists()) return;
        String sessionId = getSessionId();
        apiUploader.uploadVideo(file, encoder.getWidth(), encoder.getHeight(), key, sessionId, attemptNumber);
    }

    public final void processFaceArea(RectF resultArea, FaceMessage message) {
        // The flag takes the overlay's return value, so message handling stays paused only when
        // the overlay reports that an animation has started.
        processing = layout.view.startAreaProcessing(resultArea, message, new FaceAreaCallback(this));
    }

    /**
     * Called for each processor update. Progress and the current sector are always applied. All
     * other work is skipped while an area animation is running.
     */
    public final void handleProcessingMessage(FaceMessage message, float progress, int complete, RectF resultArea, ProcessingStage stage) {
        if (!processing) {
            // Leaving the low-brightness or occlusion message removes its cue from the overlay
            // before the new message is applied.
            if (currentMessage != message) {
                if (currentMessage == FaceMessage.eFL_Message_lowBrightness) {
                    layout.view.clearLowBrightness();
                } else if (currentMessage == FaceMessage.eFL_Message_RemoveOcclusion) {
                    layout.view.clearOcclusion();
                }
            }

            // Moving away from a positioning, brightness or occlusion message first returns the
            // view to PROGRESS. A case below may then switch the view to a more specific state.
            if (currentMessage != message && (currentMessage == FaceMessage.eFL_Message_FitFaceIntoOval || currentMessage == FaceMessage.eFL_Message_FollowTheArrow || currentMessage == FaceMessage.eFL_Message_MoveAway || currentMessage == FaceMessage.eFL_Message_MoveCloser || currentMessage == FaceMessage.eFL_Message_lowBrightness || currentMessage == FaceMessage.eFL_Message_RemoveOcclusion)) {
                setViewState(ViewState.PROGRESS);
            }

            boolean withProgress = false;
            String text = "";
            int sector = 0;
            // Messages are matched by their ordinal in FaceMessage
            switch (message.ordinal()) {
                case 1:
                    if (currentMessage != message) {
                        setViewState(ViewState.FIT_FACE);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.FIT_FACE);
                    break;
                case 2:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.FOLLOW_ARROW);
                    break;
                case 3:
                    if (currentMessage != message) {
                        setViewState(ViewState.MOVE_CLOSER);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.MOVE_CLOSER);
                    break;
                case 4:
                    if (currentMessage != message) {
                        setViewState(ViewState.MOVE_AWAY);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.MOVE_AWAY);
                    break;
                case 5:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.HOLD_STILL);
                    break;
                case 6:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.SCANNING);
                    break;
                case 7:
                    if (currentMessage != message) {
                        setViewState(ViewState.TURN_HEAD);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.TURN_HEAD);
                    sector = savedSectors;
                    break;
                case 8:
                    if (currentMessage != message) {
                        setViewState(ViewState.LOW_BRIGHTNESS);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.LOW_BRIGHTNESS);
                    break;
                case 9:
                    if (currentMessage != message) {
                        setViewState(ViewState.REMOVE_OCCLUSION);
                    }
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.REMOVE_OCCLUSION);
                    break;
                case 10:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.IN_PROGRESS);
                    break;
                case 11:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.ALMOST_DONE);
                    break;
                case 12:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.FINISHING);
                    break;
                case 13:
                    text = Sdk.get().getString(getApplicationContext(), session, Strings.CANCELLING);
                    break;
                case 14:
                    // Ordinal 14 shows the message's numeric value as the text instead of a
                    // localized string.
                    text = String.valueOf(message.getValue());
                    break;
                default:
                    break;
            }
            // Overlay and sector cues run only in debug mode, although the text, the metering
            // point and currentMessage are updated in either mode.
            if (isDebugMode()) {
                switch (message.ordinal()) {
                    case 1:
                        // For the fit-face message, the area animation starts only in the normal
                        // stage and only when a face area is present.
                        if (resultArea != null && stage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            processFaceArea(resultArea, message);
                        }
                        break;
                    case 2:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        withProgress = true;
                        sector = complete;
                        // falls through
                    case 7:
                        layout.view.showProgress();
                        layout.sectorView.setCurrentSector(sector, withProgress);
                        break;
                    case 3:
                    case 4:
                        if (stage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            processFaceArea(resultArea, message);
                        }
                        break;
                    case 8:
                        // Low brightness and occlusion pause the sector animation and show their
                        // own cue.
                        layout.sectorView.pause();
                        layout.view.showLowBrightness();
                        break;
                    case 9:
                        layout.sectorView.pause();
                        layout.view.showRemoveOcclusion();
                        break;
                    default:
                        // Every other message clears the cue and resets the sectors. Hold-still
                        // gets its own overlay state; the rest show the plain message.
                        if (message == FaceMessage.eFL_Message_HoldStill) {
                            layout.view.showHoldStill();
                        } else {
                            layout.view.showMessage();
                        }
                        layout.view.clearCue();
                        layout.sectorView.reset();
                        break;
                }
            }

            if (resultArea != null) {
                // Converts the face area from frame to view coordinates. With displayOrientation
                // 0, frame 1080x1920 and preview 1280x720, yScale = 1920/1280 = 1.5 and xScale =
                // 1080/720 = 1.5.
                float yScale = (float) cameraFragment.getFrameHeight() / (displayOrientation == 0 ? cameraFragment.getPreviewWidth() : cameraFragment.getPreviewHeight());
                float xScale = (float) cameraFragment.getFrameWidth() / (displayOrientation == 0 ? cameraFragment.getPreviewHeight() : cameraFragment.getPreviewWidth());

                Point size = new Point();
                // The int cast happens before the division, so a width of 201 gives a half-width
                // of 100.
                size.x = (int) resultArea.width() / 2;
                size.y = (int) resultArea.height() / 2;

                Point center = new Point();
                center.x = (int) resultArea.centerX();
                center.y = (int) resultArea.centerY();

                View canvas = layout.view;
                int frameWidth = cameraFragment.getFrameWidth();
                int frameHeight = cameraFragment.getFrameHeight();

                // The frame is centered in the canvas, and each edge is the center plus or minus
                // the half-size, scaled. With a canvas width of 1080, frame width 1080, center x
                // 300 and half-width 100, left = 200*1.5 = 300 and right = 400*1.5 = 600.
                RectF faceRect = canvas == null ? new RectF(0, 0, 0, 0) : new RectF((canvas.getWidth() - frameWidth) / 2.0f + (center.x - size.x) * xScale, (canvas.getHeight() - frameHeight) / 2.0f + (center.y - size.y) * yScale, (canvas.getWidth() - frameWidth) / 2.0f + (center.x + size.x) * xScale, (canvas.getHeight() - frameHeight) / 2.0f + (center.y + size.y) * yScale);

                // A zero-size rectangle, which is what a missing canvas produces, leaves the
                // metering point unchanged.
                if ((faceRect.width() != 0.0f) && (faceRect.height() != 0.0f)) {
                    // A mirrored preview flips the rectangle across the view width. With a width
                    // of 1080, the edges 300 and 600 become 480 and 780.
                    if (cameraFragment.isMirrored()) {
                        float left = faceRect.left;
                        float right = faceRect.right;

                        faceRect.left = layout.view.getWidth() - right;
                        faceRect.right = layout.view.getWidth() - left;
                    }
                    // The rectangle's center in view coordinates is converted to a sensor point,
                    // using the sensor orientation and frame size, before it is used for metering.
                    Point meteringPoint = CameraUtils.toSensorPoint(new Point((int) faceRect.centerX(), (int) faceRect.centerY()), cameraFragment.getSensorOrientation(), cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
                    cameraFragment.setMeteringPoint(meteringPoint);
                }
            }

            // Recorded only after all the comparisons above, which still needed the previous
            // message.
            currentMessage = message;
            uiFragment.setMessage(text);
        }

        layout.view.setProgress(progress);
        layout.view.setCurrSector(complete);
    }

    /**
     * Null session data clears both custom containers; otherwise the containers are filled from
     * the JSON, with their buttons wired to clickListener.
     */
    public final void applyCustomization(JSONObject result) {
        if (result != null) {
            com.ralnevio.common.customization.CustomizationViews.populate(layout.customTop, layout.customBottom, result, clickListener);
        } else {
            layout.customTop.removeAllViews();
            layout.customBottom.removeAllViews();
        }
    }

    @Override
    public final void onFrame(byte[] frame) {
        // Only a 180-degree flip restarts the camera, because the activity is not recreated then.
        // For example, 90 to 270 restarts it, while 0 to 90 neither restarts it nor updates
        // lastRotation.
        int rotation = getDeviceRotation();
        if (Math.abs((lastRotation - rotation)) == 180) {
            Sdk.get().logger.debug("recreate activity after rotate");
            cameraFragment.setCameraIndex(cameraFragment.getCameraIndex());
            restartCamera();
            lastRotation = rotation;
            return;
        }
        // Every frame is stored, even one that is then skipped.
        storeFrame(frame);

        if (frameSkipping) {
            if (this.frameCounter++ < 5) {
                Sdk.get().logger.debug("onFrame: Preview frame when completed already, ignoring");
                return;
            }
        } else {
            frameCounter = 0;

            // A frame goes to the processor only when the processor is idle and the frame
            // converts. The conversion for the processor uses an Arrays.copyOf copy, so it works
            // on a new array rather than the one passed in.
            if (!faceProcessor.isBusy() && cameraFragment.convertFrame(frame) != null) {
                Sdk.get().logger.debug("onFrame: put frame to Face Detector Module");

                ByteBuffer imageBuffer = cameraFragment.convertFrame(Arrays.copyOf(frame, frame.length));
                Float exposureTime = cameraFragment.getExposureTime();
                Integer iso = cameraFragment.getSensitivity();
                Float aperture = cameraFragment.getAperture();
                Integer exposureCompensationIndex = cameraFragment.getExposureCompensation();

                // org.json drops a key whose value is null, so any camera reading that is
                // unavailable is simply missing from the state.
                JSONObject cameraState = new JSONObject();
                String cameraStateJson = null;
                try {
                    cameraState.put("ExposureTime", exposureTime);
                    cameraState.put("ISO", iso);
                    cameraState.put("BrightnessValue", CameraUtils.computeBrightness(exposureTime, iso, aperture));
                    cameraState.put("ExposureCompensation", exposureCompensationIndex);
                    cameraState.put("targetExposure", targetExposure);
                    cameraStateJson = cameraState.toString();
                } catch (JSONException e) {
                    Sdk.get().logger.error(e);
                }

                String orientation = getOrientationJson();

                // Holds at most the two keys cameraState and deviceOrientation. It serializes as
                // "{}" when neither could be built.
                JSONObject result = new JSONObject();
                try {
                    if (cameraStateJson != null) {
                        result.put("cameraState", new JSONObject(cameraStateJson));
                    }
                    if (orientation != null) {
                        result.put("deviceOrientation", new JSONObject(orientation));
                    }
                } catch (JSONException e) {
                    Sdk.get().logger.error(e);
                }

                faceProcessor.processFrame(imageBuffer, result.toString());
            }
        }
    }

    @Override
    public boolean isLightOn() {
        return lightOn || cameraFragment.isTorchOn();
    }

    public final void resetFrameState() {
        frameSkipping = true;
        faceProcessor.reset();
        encoderReady = false;
    }

    /**
     * The attempt number and key are read now and captured by the listener, so the finished video
     * is reported with the values from the moment encoding started.
     */
    public final void startEncoding() {
        Sdk.get().logger.debug("Start encoding video");
        int attemptNumber = this.attemptNumber;
        String videoKey = getVideoKey();
        VideoEncoder encoder = videoEncoder;
        encoder.setOnFinishedListener((status, outputPath) -> onEncodingFinished(encoder, attemptNumber, videoKey, status, outputPath));
    }

    /**
     * Returns false, leaving the view in NEW_SESSION, unless the processor returns exactly two
     * ovals. Index 1 sizes the sector view, and both ovals together decide how far the camera
     * layout is shifted.
     */
    public boolean startNewSession() {
        this.currentMessage = null;
        setViewState(ViewState.NEW_SESSION);
        Sdk.get().logger.debug("Called start new session");
        CaptureParams params = buildSessionParams();

        DetectionResult result = faceProcessor.detect(getCameraId(), params);
        if (result == null || result.ovals == null || result.ovals.size() != 2) {
            return false;
        }

        float yScale = (float) cameraFragment.getFrameHeight() / (displayOrientation == 0 ? cameraFragment.getPreviewWidth() : cameraFragment.getPreviewHeight());
        float xScale = (float) cameraFragment.getFrameWidth() / (displayOrientation == 0 ? cameraFragment.getPreviewHeight() : cameraFragment.getPreviewWidth());
        layout.view.setOvals(result.ovals, xScale, yScale, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        layout.view.setStage(ProcessingStage.eFL_ProcessingStage_Normal);

        uiFragment.setOvalRect(layout.view.getOvalRectF());

        if (result.ovals == null || result.ovals.size() != 2) {
            Sdk.get().logger.warn("Cannot set oval size for empty oval area list");
        } else {
            OvalArea area = result.ovals.get(1);
            int sectors = result.sectors;

            ViewGroup.LayoutParams sectorParams = layout.sectorView.getLayoutParams();
            // The oval stores half-sizes, so each is doubled and scaled. A half-size of 200x260 at
            // scale 1.5 gives a sector view of 600x780.
            sectorParams.height = (int) (area.size.y * 2 * yScale);
            sectorParams.width = (int) (area.size.x * 2 * xScale);
            layout.sectorView.setLayoutParams(sectorParams);
            layout.sectorView.setNumSectors(sectors);
        }

        float fullOvalYScale = (float) cameraFragment.getFrameHeight() / (displayOrientation == 0 ? cameraFragment.getPreviewWidth() : cameraFragment.getPreviewHeight());
        float fullOvalXScale = (float) cameraFragment.getFrameWidth() / (displayOrientation == 0 ? cameraFragment.getPreviewHeight() : cameraFragment.getPreviewWidth());

        if (result.ovals == null || result.ovals.size() != 2) {
            Sdk.get().logger.warn("Cannot shift camera layout for empty oval area list");
        } else {
            RectF fullOval = FaceAreaView.toViewRect(layout.view, result.ovals.get(0), fullOvalXScale, fullOvalYScale, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
            RectF fitOval = FaceAreaView.toViewRect(layout.view, result.ovals.get(1), fullOvalXScale, fullOvalYScale, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
            float canvasHeight = Math.max(fullOval.height(), fitOval.height());
            float imageHeight = layout.view.getHeight();
            // Centers the taller oval vertically, then raises it by the OVAL_SHIFT dimension. A
            // view 1920 high, an oval 900 high and a 100 px dimension give (1920-900)/2 - 100 =
            // 410. The camera layout moves up by 410 and the bottom container is placed at 410.
            float shiftY = (imageHeight - canvasHeight) / 2.0f - getResources().getDimension(Dimens.OVAL_SHIFT);

            if (!(shiftY < 0.0f)) {
                layout.cameraLayout.setY(-((float) Math.floor(shiftY)));
                layout.customBottom.setY(((float) Math.floor(shiftY)));
            }
        }

        layout.view.setSectorCount(result.sectors);
        layout.view.setNumSectors(result.sectors);
        // Passes quarter turns, not degrees: a sensor orientation of 270 gives 3.
        layout.view.setRotation(cameraFragment.getSensorOrientation() / 90);

        // A new encoder is created, prepared and given its finish listener only when encoderReady
        // is already true; otherwise the session runs without a new encoder.
        if (!encoderReady) {
            Sdk.get().logger.debug("Video encoder is not initialized");
        } else {
            boolean videoEnabled = isVideoEnabled();

            File filesDir = getFilesDir();
            String videoPath = (new File(filesDir, "FaceVideo")).toString();

            videoEncoder = new VideoEncoder(this, videoEnabled, videoPath);

            prepareEncoder();
            startEncoding();
        }

        return true;
    }

    public CaptureParams buildSessionParams() {
        CaptureParams params = new CaptureParams();

        params.setPreviewWidth(cameraFragment.getPreviewWidth());
        params.setPreviewHeight(cameraFragment.getPreviewHeight());
        Integer rotation = configuration.getRotation();
        // A configured rotation is used as given. Otherwise a front camera uses (sensor + device)
        // % 360 and a back camera uses (sensor - device + 360) % 360. Front 270 with device 90
        // gives 0; back 90 with device 270 gives 180.
        params.setRotation(rotation != null ? rotation.intValue() : (cameraFragment.getCameraFacing() == CameraController.FRONT ?
                cameraFragment.getSensorOrientation() + getDeviceRotation() : (cameraFragment.getSensorOrientation() - getDeviceRotation() + 360)) % 360);
        params.setManufacturer(DeviceInfo.getManufacturer(getApplicationContext()));
        params.setModel(DeviceInfo.getModel(getApplicationContext()));
        params.setFocus(cameraFragment.getFocalLength());
        params.setFps(cameraFragment.getFrameRate());

        params.setBrightnessThreshold(getBrightnessThreshold());
        params.setMaxFaceSize(getMaxFaceSize());
        params.setMinSharpness(getMinSharpness());
        params.setMinFaceSize(getMinFaceSize());
        params.setMaxSharpness(getMaxSharpness());

        params.setZoomRequired(isZoomRequired());

        return params;
    }

    /**
     * On denial, the client receives an error result and processing is stopped. The method then
     * goes on to read the camera index, set the button visibility and register the result
     * observer.
     */
    @Override
    public void onCameraPermissionResult(boolean granted) {
        if (!granted) {
            finishWithResult(new ResponseBuilder()
                    .setError(new ResultError(ResultCode.CAMERA_NO_PERMISSION))
                    .build());
            Sdk.get().logger.warn("Cannot successfully open camera");
            faceProcessor.stop();
            uiFragment.setMessage(Sdk.get().getString(this, session, Strings.CAMERA_PERMISSION_DENIED));
        }
        cameraId = cameraFragment.getCameraIndex();
        DeviceInfo.cameraId = String.valueOf(cameraFragment.getCameraIndex());

        int flashVisibility;
        // A back camera without flash hides the light button entirely. Otherwise the button's
        // visibility follows the configuration, and a front camera also shows the swap button.
        if (cameraFragment.getCameraFacing() == CameraController.BACK && !cameraFragment.isFlashAvailable()) {
            flashVisibility = View.GONE;
        } else {
            if (cameraFragment.getCameraFacing() == CameraController.FRONT) {
                uiFragment.setSwapVisible(true);
                if (shouldHideFlashButton()) {
                    uiFragment.setFlashVisibility(View.INVISIBLE);
                }
            }
            flashVisibility = configuration.isLightButtonEnabled() ? View.VISIBLE : View.INVISIBLE;
        }
        uiFragment.setFlashVisibility(flashVisibility);
        uiFragment.setTorchVisibility(configuration.isFlashButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        uiFragment.setOverlayVisibility(configuration.isTorchEnabled() ? View.VISIBLE : View.INVISIBLE);
        // The result observer is registered here and removed in cleanUp.
        Sdk.get().getSessionStore().getResults().observe(this, resultObserver);
    }

    @Override
    public void onProcessingStopped() {
        resetFrameState();
        stopCapture();
    }

    @Override
    public final void onTorchChanged(boolean state) {
        setScreenLight(state);
    }

    /**
     * A back camera with a flash uses the hardware torch and leaves lightOn untouched. Otherwise
     * the screen itself is the light: lightOn is set, the overlay switches state, and the
     * background takes the overlay color.
     */
    public final void setScreenLight(final boolean state) {
        if (cameraFragment.isFlashAvailable() && cameraFragment.getCameraFacing() != CameraController.FRONT) {
            cameraFragment.setTorch(state);
            return;
        }
        lightOn = state;

        uiFragment.setBrightness(screenBrightness);

        layout.view.setLightState(state);
        layout.background.setBackgroundColor(layout.view.getOverlayColor());
    }

    @Override
    public void onSwapCamera() {
        Sdk.get().logger.debug("Click on swap button in parent activity");
        uiFragment.setSwapVisible(false);
        setScreenLight(false);

        // Cameras are cycled downward, wrapping from 0 to the last camera.
        cameraId--;
        if (cameraId < 0) cameraId = cameraCount - 1;

        // Frame skipping is turned back on, so frames from the previous camera are not processed
        // after the switch.
        frameSkipping = true;
        cameraFragment.setCameraIndex(cameraId);

        Sdk sdk = Sdk.get();
        int newCameraId = cameraId;
        sdk.logger.debug("Notify client with change camera id=" + newCameraId);
        CameraChangeListener listener = sdk.cameraChangeListener;
        // The client listener is preferred and the fallback is used only when it is missing. With
        // neither present, no one is notified.
        if (listener == null) {
            listener = sdk.fallbackCameraChangeListener;
        }
        if (listener == null) {
            return;
        }
        listener.onCameraChanged(newCameraId);
    }

    public final int getDeviceRotation() {
        // Any unexpected rotation constant is treated as 0 degrees.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            default:
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
    }

    @Override
    public final void finish() {
        super.finish();
        finished = true;
    }

    @Override
    public void onCloseClicked() {
        Sdk.get().logger.debug("Called click on close button in parent activity");
        exitCode = 1;
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        stopCapture();
    }

    @Override
    public void onBackPressed() {
        Sdk.get().release(this);
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        exitCode = 1;
        stopCapture();
    }

    @Override
    public void onPause() {
        Sdk.get().logger.debug("onPause in base activity");

        super.onPause();
        layout.sectorView.pause();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.screenBrightness = screenBrightness;
        getWindow().setAttributes(windowParams);
    }

    @Override
    public void onResume() {
        Sdk.get().logger.debug("onResume in base activity");

        // An activity already finished, for example after a result, is finished again and does
        // not read the screen brightness.
        super.onResume();
        if (finished) {
            finish();
        } else {
            Sdk.get().logger.debug("screen brightness");
            screenBrightness = getWindow().getAttributes().screenBrightness;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        if (isChangingConfigurations() && videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
    }

    /**
     * Vibrates only when the device has a vibrator and the configuration enables it; the duration
     * comes from an integer resource.
     */
    public final void vibrate() {
        if (vibrator != null && configuration.isVibrateEnabled()) {
            vibrator.vibrate(getResources().getInteger(Integers.VIBRATION_DURATION));
        }
    }

    /**
     * Locks the orientation only when it was free, clears the overlay cues, resets the frame state
     * so no further frames are processed, swaps the processing and controls layouts for the
     * completed layout, and then stops capture.
     */
    public void onFaceDetectionCompleted() {
        vibrate();
        if (anyOrientationAllowed) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        Sdk.get().logger.debug("Face detection completed");
        layout.view.clearLowBrightness();
        layout.view.clearOcclusion();
        layout.sectorView.pause();
        layout.view.setFaceHoldStill(false);
        resetFrameState();
        layout.processingLayout.setVisibility(View.INVISIBLE);
        layout.controlsLayout.setVisibility(View.INVISIBLE);
        layout.completedLayout.setVisibility(View.VISIBLE);
        stopCapture();
    }

    /**
     * The abstract methods below supply error display, view states, camera restart, the processor
     * callback, orientation JSON, camera and session ids, capture thresholds, the video key and
     * the feature switches used above.
     */
    public abstract void showError(CameraError type);

    public abstract void setViewState(ViewState state);

    public abstract void restartCamera();

    public abstract ProcessorCallback createCallback();

    public abstract String getOrientationJson();

    public abstract int getCameraId();

    public abstract String getSessionId();

    public abstract Float getMaxSharpness();

    public abstract Integer getMinFaceSize();

    public abstract Integer getMaxFaceSize();

    public abstract Float getMinSharpness();

    public abstract Float getBrightnessThreshold();

    public abstract String getVideoKey();

    public abstract boolean isVideoEnabled();

    public abstract boolean shouldHideFlashButton();

    public abstract boolean isZoomRequired();

    public abstract boolean isDebugMode();
}
