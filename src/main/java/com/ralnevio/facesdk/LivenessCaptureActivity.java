/*
 * Runs one face liveness check as an Android activity: it shows an onboarding screen, asks the
 * liveness service for a session, starts camera capture, reacts to processing callbacks and ends
 * by sending a LivenessResponse through Sdk. Capture starts only after both the session-start
 * callback and onCameraPermissionResult have arrived; whichever comes first, the resumed and
 * sessionStartPending flags make the later one start the session. LivenessSessionStore keeps
 * per-session active and tracking flags that pause, rotation, timeout, cancel and late server
 * results all check before acting. Failure and cancel paths build an error response on a
 * background thread through finishAsync and then post a screen update to the main handler.
 * Success, final failure or no retries left end in finishWithResponse; otherwise the failed-result
 * screen lets the user retry.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.CameraError;
import unnamed.CameraFragment;
import unnamed.CameraUtils;
import unnamed.ClientNotification;
import unnamed.ColorKey;
import unnamed.DefaultResultFragment;
import unnamed.DeviceUtils;
import unnamed.DrawableKey;
import unnamed.ProcessorCallback;
import unnamed.FaceProcessor;
import unnamed.Sdk;
import unnamed.FileUtils;
import unnamed.LivenessBaseActivity;
import unnamed.LivenessConfig;
import unnamed.LivenessEventListener;
import unnamed.LivenessRequest;
import unnamed.LivenessResponse;
import unnamed.LivenessResult;
import unnamed.LivenessService;
import unnamed.LivenessServiceFactory;
import unnamed.LivenessSessionStore;
import unnamed.LivenessStatus;
import unnamed.LivenessType;
import unnamed.Strings;
import unnamed.NotificationCallback;
import unnamed.OnboardingObserver;
import unnamed.OnboardingStep;
import unnamed.OnboardingStyle;
import unnamed.ProcessingStage;
import unnamed.ResponseBuilder;
import unnamed.ResultCode;
import unnamed.ResultError;
import unnamed.ResultFragment;
import unnamed.ResultListener;
import unnamed.ResultStatus;
import unnamed.SessionConfig;
import unnamed.SessionInfo;
import unnamed.SessionStartListener;
import unnamed.StringKey;
import unnamed.UploadMode;
import unnamed.VideoEncoder;
import unnamed.ViewIds;
import unnamed.ViewState;

/**
 * The activity is both the sensor listener used for device orientation and, through
 * createCallback, the receiver of the face processor's callbacks.
 */
public final class LivenessCaptureActivity extends LivenessBaseActivity implements SensorEventListener, LivenessEventListener {
    /**
     * The response last built or received; the finish paths send it, and setUpDefaults clears it
     * to null before each new session starts.
     */
    public LivenessResponse response;
    /**
     * Either an instance of the result fragment class set in the configuration or, when none is
     * set or it cannot be created, a DefaultResultFragment.
     */
    public ResultFragment fragment;
    public LivenessService livenessService;
    // The service is handed only weak references to its listeners; these fields keep them alive.
    public SessionStartListener sessionStartListener;
    /**
     * Replaced on every startLivenessCheck, so only the listener for the most recent request is
     * kept alive.
     */
    public ResultListener resultListener;
    /**
     * Camera frame handed over with the last stage change; notifyResult(code, runnable) turns it
     * into the face image of an error response.
     */
    public byte[] frameBytes;
    public SensorManager sensorManager;
    /**
     * Set to true only in onCameraPermissionResult and back to false in onPause; onSessionStarted
     * defers capture while it is false.
     */
    public boolean resumed;
    /**
     * Records that a session arrived while not resumed, so onCameraPermissionResult can start it
     * later.
     */
    public boolean sessionStartPending;
    /**
     * Error messages from the last failed attempt; saved across re-creation and shown again on the
     * restored result screen.
     */
    public int[] lastSessionError;
    /**
     * Latest three accelerometer values, copied from each sensor event.
     */
    public final float[] accelerometerValues = new float[3];
    public final float[] magneticValues = new float[3];
    /**
     * Filled by SensorManager.getOrientation in radians, in the order azimuth, pitch, roll;
     * getOrientationJson reports them in degrees.
     */
    public final float[] orientationAngles = new float[3];
    /**
     * Exposure offset for each of the eight sectors, indexed by currentSector; startCapture may
     * replace it with offsets derived from the camera's exposure range.
     */
    public int[] sectorOffsets = {-2, -2, -1, -1, 1, 1, 2, 2};
    /**
     * Minus one means no sector is targeted; zero to seven index sectorOffsets.
     */
    public int currentSector = -1;
    /**
     * Set on the first sector change and cleared by restartSession; it shortens the pause after a
     * stage change from 1000 ms to 300 ms.
     */
    public boolean sectorChanged = false;
    /**
     * Restored from saved state; when true, onCreate skips onboarding and goes straight to the
     * result screen with the saved errors.
     */
    public boolean rotatedScreen = false;

    /**
     * Static bridge used by the onboarding observer lambda to restyle this activity.
     */
    public static void applyStyle(LivenessCaptureActivity activity, OnboardingStyle style) {
        activity.applyOnboardingStyle(style);
    }

    /**
     * Installed as the onboarding root's click listener; because the root now has a listener it
     * consumes taps instead of letting them reach the screen behind it.
     */
    public static void ignoreClick(View view) {
    }

    /**
     * Each call builds the response on a new single-thread executor, so notifyResult(code,
     * runnable) runs off the main thread. The executor is shut down, so its thread ends after it.
     */
    public final void finishAsync(ResultCode resultCode, Runnable runnable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // notifyResult(code, runnable) builds the response on this thread and then posts the
        // runnable to the main handler.
        executor.execute(() -> notifyResult(resultCode, runnable));
        executor.shutdown();
    }

    @Override
    public final void onCloseClicked() {
        Sdk.get().logger.debug("Click on close button in liveness activity");
        // cancelProcess first closes the session in the store and sends or builds a response; the
        // base close handling runs after that.
        cancelProcess();
        super.onCloseClicked();
    }

    /**
     * Takes the same path as onCloseClicked, with its own log message.
     */
    public final void onCancelButtonClick() {
        Sdk.get().logger.debug("Click on cancel button in liveness activity");
        cancelProcess();
        super.onCloseClicked();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // The base back handling runs first, then the session is cancelled and the result fragment
        // reset.
        cancelByBackButton();
        cleanUp();
    }

    /**
     * Unlike cancelProcess, an existing response is sent straight to Sdk without notifyResult's
     * checks, and the face processor is not aborted; with no response, a CANCELLED one is built
     * off the main thread and then only sent, not followed by finish.
     */
    public final void cancelByBackButton() {
        Sdk.get().logger.debug("Cancel process by back button");
        // Clearing both flags first makes a late onLivenessResult for this session return early
        // and makes onPause treat the session as stopped.
        LivenessSessionStore.setActive(getSessionId(), false);
        LivenessSessionStore.setTracking(getSessionId(), false);
        LivenessResponse livenessResponse = this.response;
        if (livenessResponse != null) {
            Sdk.get().sendResponse(livenessResponse);
        } else {
            finishAsync(ResultCode.CANCELLED, () -> finishWithResult());
        }
    }

    @Override
    public final void cleanUp() {
        super.cleanUp();
        // The fragment is still null if onCreate returned early, so the reset is guarded.
        ResultFragment resultFragment = this.fragment;
        if (resultFragment != null) {
            resultFragment.reset();
        }
    }

    @Override
    public final void showError(CameraError error) {
        // Only CAMERA_NOT_AVAILABLE keeps its own code; any other camera error is reported as
        // CAMERA_NO_PERMISSION.
        ResultCode resultCode = ResultCode.CAMERA_NO_PERMISSION;
        if (error == CameraError.CAMERA_NOT_AVAILABLE) {
            resultCode = ResultCode.CAMERA_NOT_AVAILABLE;
        }
        // The error response is also stored in the field, so later paths see it as the current
        // response.
        LivenessResponse errorResponse = this.response = new ResponseBuilder().setError(new ResultError(resultCode)).build();
        cleanUp();
        Sdk.get().sendResponse(errorResponse);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sdk.get().logger.debug("onCreate");
        Intent intent = getIntent();
        // Start from the SDK-wide service URL; an intent extra can override it.
        String url = Sdk.get().serviceUrl;
        if (intent != null) {
            // A serviceUrl extra replaces the SDK value. Without either, the built-in default
            // below is used.
            if (intent.getStringExtra("serviceUrl") != null) {
                url = intent.getStringExtra("serviceUrl");
            }
            // If either extra is false, setup stops here, leaving sensorManager, livenessService
            // and fragment null; onResume, onPause and onDestroy null-check the first two.
            if (!intent.getBooleanExtra("PermissionGranted", true) || !intent.getBooleanExtra("AnyCameraAvailable", true)) {
                return;
            }
        }
        if (url == null) {
            url = "https://faceapi.service.example";
        }
        // Used by onResume and onPause to register and unregister the two orientation sensors.
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The factory gets only a weak reference, so the listener is stored in a field as well;
        // the service reports a started session through it to onSessionStarted.
        this.livenessService = LivenessServiceFactory.create(url, Sdk.get().apiKey,
                new WeakReference<>(this.sessionStartListener = session -> onSessionStarted(session)));
        // Preview size requested from the camera fragment; notifyResult decodes saved frames using
        // the preview size the fragment reports.
        this.cameraFragment.setPreviewSize(1280, 960);
        DeviceUtils.setupDisplay(getApplicationContext());
        // Restore after re-creation: the attempt counter defaults to 1, and a saved rotated flag
        // reopens the result screen.
        if (savedInstanceState != null) {
            this.lastSessionError = savedInstanceState.getIntArray("Last_Session_Error");
            this.attemptNumber = savedInstanceState.getInt("Attempts_Count", 1);
            this.rotatedScreen = savedInstanceState.getBoolean("Rotated_Screen");
            if (this.rotatedScreen) {
                // Passing true skips the active-session check in stopForRotation, which would fail
                // here because no session is attached yet.
                stopForRotation(true, this.lastSessionError);
            }
        }
        if (!this.rotatedScreen) {
            setupViews();
        }
        // The configured class is created through its public no-argument constructor; any
        // reflection failure is logged and the default fragment is used instead.
        if (((LivenessConfig) this.configuration).getResultFragmentClass() != null) {
            try {
                this.fragment = (ResultFragment) ((LivenessConfig) this.configuration).getResultFragmentClass().getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Sdk.get().logger.error(e);
            }
        }
        if (this.fragment == null) {
            this.fragment = new DefaultResultFragment();
        }
        // The chosen result fragment replaces whatever the container held.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.CONTAINER, this.fragment).commit();
        this.layout.view.initialize();
        // The back-camera-as-front setting goes to both the overlay view and the video control so
        // they agree on mirroring.
        this.layout.view.setUseBackCameraAsFront(((LivenessConfig) this.configuration).isBackCameraAsFront());
        this.layout.videoControl.setUseBackCameraAsFront(((LivenessConfig) this.configuration).isBackCameraAsFront());
        this.layout.background.setBackgroundColor(this.layout.view.getOverlayColor());
    }

    public final void setupViews() {
        // Onboarding is skipped when ONBOARDING_STEP is among the configured skip steps.
        final boolean skipOnboarding = Arrays.asList(((LivenessConfig) this.configuration).getSkipSteps()).contains(OnboardingStep.ONBOARDING_STEP);
        SharedPreferences prefs = getSharedPreferences("FaceSDK", Context.MODE_PRIVATE);
        // Sets the flag in the private FaceSDK preferences the first time; later runs find it set
        // and skip the write.
        if (!prefs.getBoolean("go_button_state", false)) {
            prefs.edit().putBoolean("go_button_state", true).apply();
        }
        // The observer restyles the onboarding screen from the session store's LiveData; it is
        // tied to this activity's lifecycle and removed once onboarding closes or starts.
        final OnboardingObserver initialObserver = style -> applyStyle(this, (OnboardingStyle) style);
        Sdk.get().getSessionStore().getLiveData().observe(this, initialObserver);
        this.layout.onboarding.getRoot().setVisibility(View.VISIBLE);
        this.layout.onboarding.getRoot().setOnClickListener(view -> ignoreClick(view));
        this.layout.onboarding.closeButton.setOnClickListener(view -> onOnboardingClose(initialObserver, view));
        this.layout.onboarding.startButton.setOnClickListener(view -> onOnboardingStart(initialObserver, view));
        // A skipped onboarding still goes through the start button's handler, so the observer is
        // removed and session preparation begins the same way.
        if (skipOnboarding) {
            this.layout.onboarding.startButton.performClick();
        }
    }

    public final void onOnboardingClose(OnboardingObserver observer, View view) {
        // The style observer is removed before closing so it does not outlive the onboarding
        // screen.
        Sdk.get().getSessionStore().getLiveData().removeObserver(observer);
        onCloseClicked();
    }

    @Override
    public final ProcessorCallback createCallback() {
        // The activity itself handles the processor's callbacks.
        return this;
    }

    public final void setUpDefaults() {
        Sdk.get().logger.debug("Set up default values");
        // Uploading is on for every upload mode except NOT_UPLOAD; onOrientationChanged uses this
        // to choose between aborting the processor and only stopping recording.
        this.uploadEnabled = ((LivenessConfig) this.configuration).getUploadMode() != UploadMode.NOT_UPLOAD;
        this.faceProcessor.reset();
        // Clearing response and frame keeps a new attempt from reporting the previous attempt's
        // data.
        this.response = null;
        this.frameBytes = null;
    }

    @Override
    public final String getSessionTag() {
        String tag = ((LivenessConfig) this.configuration).getTag();
        SessionInfo session = this.faceProcessor.getSession();
        if (tag == null) {
            if (session == null) {
                return null;
            }
            tag = session.tag;
        }
        return tag;
    }

    @Override
    public final String getSessionId() {
        if (this.faceProcessor.getSession() != null) {
            return this.faceProcessor.getSession().id;
        }
        return null;
    }

    @Override
    public final void queueVideo(VideoEncoder video, String name, int attempt, String sessionId, boolean force) {
        super.queueVideo(video, name, attempt, sessionId, video != this.videoEncoder);
    }

    @Override
    public final void sendLivenessVideo(VideoEncoder video, String name, String sessionId, int attempt) {
        File videoFile = new File(name);
        if (!videoFile.exists()) {
            return;
        }
        // In synchronous mode with a video recorded or pending, the file's bytes go to the face
        // processor on a new background thread; otherwise the base upload path is used.
        if (((LivenessConfig) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD && (this.faceProcessor.hasRecordedVideo() || this.faceProcessor.isVideoPending())) {
            Executors.newSingleThreadExecutor().execute(() -> sendVideoFile(videoFile));
        } else {
            super.sendLivenessVideo(video, name, sessionId, attempt);
        }
    }

    public final void sendVideoFile(File videoFile) {
        // The whole video file is read into memory before it is handed to the processor.
        byte[] videoBytes = FileUtils.readBytes(videoFile);
        this.faceProcessor.sendVideo(videoBytes);
    }

    public final void startCapture() {
        // Frames are processed again after any earlier pause.
        this.frameSkipping = false;
        CameraFragment camera = this.cameraFragment;
        if (camera != null) {
            float step = camera.getExposureStep();
            int leftOffset = this.cameraFragment.getLeftOffset();
            int rightOffset = this.cameraFragment.getRightOffset();
            // Offsets are rebuilt only when the camera reports a nonzero step or range; otherwise
            // the current sectorOffsets stay.
            if (step != 0.0F || leftOffset != 0 || rightOffset != 0) {
                // exposure offsets for the eight sectors, mirrored around zero
                int[] offsets = new int[8];
                // Inner offset is about 0.4 exposure units in steps, at least 1; outer is about
                // 1.2 units, capped by the smaller side of the camera's range.
                int innerOffset = Math.max(1, (int) (0.4F / step));
                int outerOffset = Math.min((int) (1.2F / step), Math.min(leftOffset, Math.abs(rightOffset)));
                int dif = outerOffset - innerOffset;
                int index = 3;
                // Example: step 0.5 with range -3..3 gives inner 1 and outer 2, so dif is 1 and
                // the result is -2,-2,-1,-1,1,1,2,2.
                if (dif == 1) {
                    offsets = new int[8];
                    offsets[1] = offsets[0] = -outerOffset;
                    offsets[3] = offsets[2] = -innerOffset;
                    offsets[4] = innerOffset;
                    offsets[5] = innerOffset;
                    offsets[6] = outerOffset;
                    offsets[7] = outerOffset;
                } else if (dif == 2) {
                    offsets = new int[8];
                    offsets[1] = offsets[0] = -outerOffset;
                    int negativeInner = -innerOffset;
                    offsets[2] = negativeInner - 1;
                    offsets[3] = negativeInner;
                    offsets[4] = innerOffset;
                    offsets[5] = innerOffset + 1;
                    offsets[6] = outerOffset;
                    offsets[7] = outerOffset;
                } else {
                    // Fills sectors three down to zero outward from inner, mirroring into seven
                    // down to four. Example: step 0.25 with range -5..5 gives inner 1 and outer 4,
                    // so -4,-3,-2,-1,1,2,3,4. When outer is at or below inner, the value wraps
                    // back to inner, so every sector gets plus or minus inner.
                    int offset = innerOffset;
                    for (; index >= 0; index--) {
                        if (offset > outerOffset) {
                            offset = innerOffset;
                        }
                        offsets[index] = -offset;
                        offsets[7 - index] = offset;
                        offset++;
                    }
                }
                this.sectorOffsets = offsets;
            }
        }
        // The active flag is what onPause, timeout and rotation check before stopping a running
        // check.
        LivenessSessionStore.setActive(getSessionId(), true);
        this.uiFragment.setMessage(Sdk.get().getString(getApplicationContext(), this.session, Strings.CAPTURE_MESSAGE));
    }

    @Override
    public final void onFrameFailed() {
        notifyResult(new ResponseBuilder().setError(new ResultError(ResultCode.PROCESSING_FRAME_FAILED)).build());
    }

    @Override
    public final void onPreviewCompleted() {
        Sdk.get().logger.debug("timeout from Core");
        // State is set before the base handling runs.
        this.state = 2;
        super.onPreviewCompleted();
        // Only a still-active session shows the timeout result, built off the main thread as
        // PROCESSING_TIMEOUT.
        if (LivenessSessionStore.isActive(getSessionId())) {
            Sdk.get().logger.debug("Stop liveness");
            this.layout.view.stop();
            this.layout.view.release();
            this.layout.videoControl.clear();
            finishAsync(ResultCode.PROCESSING_TIMEOUT, () -> showResultByTimeout());
        }
        // The processor's session is completed even after a timeout, unless a synchronous video
        // upload is still outstanding.
        abortOperation(this.faceProcessor.getSession());
    }

    @Override
    public final void onOrientationChanged() {
        // With uploading on, the processor is aborted; without it, only recording stops.
        if (this.uploadEnabled) {
            Sdk.get().logger.debug("Abort face detector module");
            this.faceProcessor.abort();
        } else {
            stopRecording();
        }
        this.state = 3;
        // Passing false makes stopForRotation act only if the session is still active.
        stopForRotation(false, null);
        stopPreview();
    }

    public final void stopForRotation(boolean byUser, int[] errors) {
        // byUser true bypasses the active check; onCreate uses it to rebuild the result screen
        // after re-creation.
        if (!byUser && !LivenessSessionStore.isActive(getSessionId())) {
            return;
        }
        Sdk.get().logger.debug("Stop liveness due to rotation");
        this.layout.view.stop();
        this.layout.view.release();
        this.layout.videoControl.clear();
        // With no saved errors, the default in-progress and retry messages are shown; a non-empty
        // saved array is shown as it is.
        final int[] messages = errors == null || errors.length == 0
                ? new int[]{Strings.LIVENESS_IN_PROGRESS_MESSAGE, Strings.RETRY_MESSAGE} : errors;
        finishAsync(ResultCode.APPLICATION_INACTIVE, () -> showResultWithErrors(messages));
    }

    public final void onLivenessResult(LivenessRequest startLivenessRequest, LivenessResult result) {
        Sdk.get().logger.debug("Liveness api callback called");
        // The session is marked inactive whether or not the result is still wanted.
        LivenessSessionStore.setActive(result.getResponse().getSessionId(), false);
        // A session whose tracking was cleared, by cancel, back press or a shown failure, ignores
        // the late result.
        if (!LivenessSessionStore.isTracking(result.getResponse().getSessionId())) {
            return;
        }
        String sessionId = result.getResponse().getSessionId();
        // If a video path is already queued for this session it is uploaded now; otherwise the
        // queue gets an entry whose value is the session id itself.
        String videoPath = this.videoQueue.get(sessionId);
        if (videoPath != null) {
            sendLivenessVideo(this.videoEncoder, videoPath, sessionId, this.attemptNumber);
        } else {
            this.videoQueue.put(sessionId, sessionId);
        }
        Sdk.get().logger.debug("Ready to send video: " + sessionId);
        if (this.finished) {
            Sdk.get().logger.debug("Activity has already finished");
            return;
        }
        // Without the base64 image in the originating request, no response is stored and no screen
        // changes.
        if (startLivenessRequest.base64Image == null) {
            Sdk.get().logger.debug("Base64 image is null");
            return;
        }
        this.response = result.getResponse();
        // Sensor-driven rotation is allowed again when the configuration allows any orientation.
        if (this.anyOrientationAllowed) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // A final result, or no retries left, ends the activity; otherwise the server's error
        // messages are kept and the failure screen is shown.
        if (result.isFinal() || !canRetry()) {
            notifyResult(this.response);
        } else {
            this.lastSessionError = result.getErrorMessages();
            showFailedResults(this.lastSessionError);
        }
    }

    public final void onSessionStarted(SessionInfo session) {
        ResultError error = session.error;
        // A start error becomes the response and goes through notifyResult.
        if (error != null) {
            notifyResult(new ResponseBuilder().setError(error).build());
            return;
        }
        // The session is registered in the store, attached to the processor and set as the SDK's
        // active session before capture can begin.
        LivenessSessionStore.register(session.id);
        this.faceProcessor.setSession(session);
        Sdk.get().setActiveSession(session.id);
        // Before onCameraPermissionResult has run, the start is only recorded; that callback
        // replays the steps below.
        if (!this.resumed) {
            this.sessionStartPending = true;
            return;
        }
        setUpDefaults();
        if (!super.startNewSession()) {
            // If the base class cannot start the session, a SESSION_START_FAILED response is sent
            // and the activity finishes.
            LivenessResponse failedResponse = new ResponseBuilder().setError(new ResultError(ResultCode.SESSION_START_FAILED)).build();
            cleanUp();
            Sdk.get().sendResponse(failedResponse);
            finish();
            return;
        }
        startCapture();
    }

    public final void notifyCurrentResult() {
        // Posted as the screen step after finishAsync has built the response.
        notifyResult(this.response);
    }

    public final void finishWithResult() {
        // Sends the response without cleanUp or finish; used after a back press, where the base
        // back handling has already run.
        Sdk.get().sendResponse(this.response);
    }

    public final void finishWithResponse(LivenessResponse response) {
        // Order: release resources and reset the fragment, hand the response to Sdk, then close
        // the activity.
        cleanUp();
        Sdk.get().sendResponse(response);
        finish();
    }

    public final void onOnboardingStart(OnboardingObserver observer, View view) {
        // Clients get START before the onboarding screen hides and the session request goes out.
        notifyClient(LivenessStatus.START, this.response);
        this.layout.onboarding.getRoot().setVisibility(View.INVISIBLE);
        Sdk.get().getSessionStore().getLiveData().removeObserver(observer);
        startPreparing();
    }

    public final void startPreparing() {
        notifyClient(LivenessStatus.PREPARING, this.response);
        // Clearing the session first makes getSessionTag return only the configured tag or null,
        // never the old session's tag.
        this.faceProcessor.setSession(null);
        SessionConfig config = new SessionConfig(getSessionTag(), DeviceUtils.getRotation(getApplicationContext()), DeviceUtils.getDeviceId(getApplicationContext()), (LivenessConfig) this.configuration);
        // The reply arrives through sessionStartListener in onSessionStarted.
        this.livenessService.startSession(getApplicationContext(), config);
    }

    @Override
    public final void onSwapCamera() {
        // Resets the overlay and message, aborts processing and drops the session; after 300 ms
        // resetUi requests a fresh session for the swapped camera.
        super.onSwapCamera();
        this.layout.view.reset();
        this.uiFragment.stopDetection();
        this.uiFragment.setMessage(Sdk.get().getString(getApplicationContext(), this.session, Strings.INITIAL_MESSAGE));
        this.faceProcessor.abort();
        this.state = 3;
        stopPreview();
        this.faceProcessor.setSession(null);
        this.mainHandler.postDelayed(() -> resetUi(), 300L);
    }

    @Override
    public final String getOrientationJson() {
        // Converts radians to degrees and flips the sign of pitch; for example, an azimuth of
        // about 1.5708 rad is reported as a yaw of about 90.0.
        float[] o = this.orientationAngles;
        if (o == null) {
            return null;
        }
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("yaw", Math.toDegrees(o[0]));
            jObj.put("pitch", -Math.toDegrees(o[1]));
            jObj.put("roll", Math.toDegrees(o[2]));
            return jObj.toString();
        } catch (Exception e) {
            Sdk.get().logger.error(e);
            return null;
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            float[] accelerometer = this.accelerometerValues;
            System.arraycopy(values, 0, accelerometer, 0, accelerometer.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float[] values = event.values;
            float[] magnetic = this.magneticValues;
            System.arraycopy(values, 0, magnetic, 0, magnetic.length);
        }
        // A new matrix is built on every event of either sensor from the latest copies of both
        // vectors, so the angles follow the most recent pair.
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, this.accelerometerValues, this.magneticValues);
        SensorManager.getOrientation(rotationMatrix, this.orientationAngles);
    }

    public final void setTargetExposureForSector(int value) {
        // Acts only when the sector actually changes.
        if (this.currentSector != value) {
            this.sectorChanged = true;
            this.currentSector = value;
            // Sectors zero to seven apply their exposure offset, e.g. sector 5 with the default
            // offsets sets 1.
            if (value >= 0 && value <= 7) {
                if (isVideoRecording()) {
                    this.layout.videoControl.show();
                }
                this.layout.view.startSectorAnimation();
                updateTargetExposure(this.sectorOffsets[this.currentSector]);
            }
            // Minus one resets exposure to zero and stops the animation unless video is being
            // recorded; values outside minus one to seven only update the fields.
            if (this.currentSector == -1) {
                updateTargetExposure(0);
                if (!isVideoRecording()) {
                    this.layout.view.stopSectorAnimation();
                }
            }
        }
    }

    @Override
    public final boolean isVideoRecording() {
        FaceProcessor faceProcessor = this.faceProcessor;
        return faceProcessor == null || faceProcessor.getSession() == null || !this.faceProcessor.getSession().videoDisabled;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, 2);
            }
            Sensor magneticField = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null) {
                this.sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, 2);
            }
        }
    }

    @Override
    public final void onPause() {
        // resumed is cleared and sensors are unregistered on every pause; the rest runs only while
        // a session is active.
        super.onPause();
        this.resumed = false;
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (!LivenessSessionStore.isActive(getSessionId())) {
            return;
        }
        Sdk.get().logger.debug("Called onPause activity");
        this.state = 3;
        Sdk.get().logger.debug("Abort face detector module, pause activity");
        this.faceProcessor.abort();
        // Marking the session inactive makes later pause, timeout and rotation handling skip this
        // session.
        LivenessSessionStore.setActive(getSessionId(), false);
        Sdk.get().logger.debug("Stop liveness by pause in background");
        this.layout.view.stop();
        this.layout.view.release();
        this.layout.videoControl.clear();
        // An interrupted check reports APPLICATION_INACTIVE and then shows the retry screen or the
        // final result.
        finishAsync(ResultCode.APPLICATION_INACTIVE, () -> showResultByInactivity());
        stopPreview();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        LivenessService livenessService = this.livenessService;
        if (livenessService != null) {
            // livenessService is null if onCreate returned early.
            livenessService.release();
        }
        // Clears the store for every session, not only this activity's.
        LivenessSessionStore.clear();
    }

    @Override
    public final void onCameraPermissionResult(boolean allowed) {
        super.onCameraPermissionResult(allowed);
        // Set even when permission was refused.
        this.resumed = true;
        // Replays a session start deferred by onSessionStarted; the pending flag is cleared
        // whether the start succeeds or fails.
        if (this.sessionStartPending && this.faceProcessor.getSession() != null) {
            setUpDefaults();
            if (!super.startNewSession()) {
                LivenessResponse failedResponse = new ResponseBuilder().setError(new ResultError(ResultCode.SESSION_START_FAILED)).build();
                cleanUp();
                Sdk.get().sendResponse(failedResponse);
                finish();
            } else {
                startCapture();
            }
            this.sessionStartPending = false;
        }
    }

    @Override
    public final void setViewState(ViewState state) {
        this.layout.view.setViewState(state);
    }

    /**
     * After a 180-degree turn the camera was restarted; a new session starts as after a swap.
     */
    @Override
    public final void restartCamera() {
        // Same reset as onSwapCamera, without calling the base swap handling or resetting the
        // message.
        this.layout.view.reset();
        this.uiFragment.stopDetection();
        this.faceProcessor.abort();
        this.state = 3;
        stopPreview();
        this.faceProcessor.setSession(null);
        this.mainHandler.postDelayed(() -> resetUi(), 300L);
    }

    @Override
    public final int getCameraId() {
        return this.cameraId;
    }

    @Override
    public final String getVideoKey() {
        return getSessionId();
    }

    @Override
    public final boolean shouldHideFlashButton() {
        return false;
    }

    @Override
    public final boolean isZoomRequired() {
        return false;
    }

    @Override
    public final boolean isFrontCamera() {
        return true;
    }

    @Override
    public final boolean isVideoEnabled() {
        return ((LivenessConfig) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD;
    }

    @Override
    public final boolean isDebugMode() {
        return ((LivenessConfig) this.configuration).isDebug();
    }

    @Override
    public final Float getMaxSharpness() {
        return null;
    }

    @Override
    public final Float getMinSharpness() {
        return null;
    }

    @Override
    public final Integer getMinFaceSize() {
        return null;
    }

    @Override
    public final Integer getMaxFaceSize() {
        return null;
    }

    @Override
    public final Float getBrightnessThreshold() {
        return null;
    }

    @Override
    public final boolean isLightOn() {
        // The light is reported on whenever the back camera is used as front, whatever the base
        // class says.
        if (((LivenessConfig) this.configuration).isBackCameraAsFront()) {
            return true;
        }
        return super.isLightOn();
    }

    @Override
    public final int getLivenessMode() {
        if (((LivenessConfig) this.configuration).getLivenessType() == LivenessType.PASSIVE) {
            return 3;
        }
        return 1;
    }

    /**
     * Detection stays paused, with frameSkipping set, until resumeDetection runs on the main
     * handler.
     */
    public final void onStageChanged(byte[] frame, int sector) {
        int delay;
        resetOverlay();
        Sdk.get().logger.debug("Processing state changed");
        this.layout.view.setFaceHoldStill(false);
        // The new sector is recorded so onTargetSectorChanged can log the change.
        this.savedSectors = sector;
        this.layout.view.setTargetSector(sector);
        Sdk.get().logger.debug("Moved to new stage");
        notifyClient(LivenessStatus.NEXT_STAGE, this.response);
        this.frameBytes = frame;
        this.layout.view.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        this.uiFragment.stopDetection();
        this.uiFragment.setDetectionEnabled(false);
        this.frameSkipping = true;
        Handler handler = this.mainHandler;
        // 300 ms once any sector change has happened since the last restart, 1000 ms otherwise.
        if (this.sectorChanged) {
            delay = 300;
        } else {
            delay = 1000;
        }
        handler.postDelayed(() -> resumeDetection(), delay);
    }

    public final void notifyResult(ResultCode failCode, Runnable showScreen) {
        ResponseBuilder builder = new ResponseBuilder();
        // Runs on finishAsync's thread; the tag and id come from the current session and may be
        // null.
        String tag = getSessionTag();
        String sessionId = getSessionId();
        ResultError resultError = new ResultError(failCode);
        byte[] frame = this.frameBytes;
        Bitmap[] faceBitmap;
        // Without a saved frame, the response carries no face image.
        if (frame == null) {
            faceBitmap = null;
        } else {
            int width = this.cameraFragment.getPreviewWidth();
            int height = this.cameraFragment.getPreviewHeight();
            int degrees = this.cameraFragment.getRotation();
            // The frame is decoded at preview size and rotated by the camera rotation; for
            // example, a 1280x960 frame rotated by 90 degrees becomes 960x1280.
            Bitmap b = CameraUtils.decodeFrame(frame, width, height);
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap faceBitmapRotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            faceBitmap = new Bitmap[]{faceBitmapRotated};
        }
        this.response = builder.setSession(tag, sessionId, resultError, faceBitmap).build();
        // The screen step is posted to the main thread only after the response field has been set.
        this.mainHandler.post(showScreen);
    }

    public final void notifyResult(LivenessResponse response) {
        // Ignored after finish or for a null response, so repeated or late results do nothing.
        if (this.finished) {
            Sdk.get().logger.debug("Notify with results to already finished activity");
            return;
        }
        if (response == null) {
            Sdk.get().logger.debug("Notify with null response");
            return;
        }
        String result = "Notify with results, liveness: " + response.getLiveness() + ", error: " + (response.getError() == null ? "no error" : response.getError().getCode());
        Sdk.get().logger.debug(result);
        // A pass shows success and waits one second before finishing, unless SUCCESS_STEP is
        // skipped; every other response finishes at once.
        if (response.getLiveness() == ResultStatus.PASSED && !Arrays.asList(((LivenessConfig) this.configuration).getSkipSteps()).contains(OnboardingStep.SUCCESS_STEP)) {
            this.fragment.onSuccess();
            notifyClient(LivenessStatus.SUCCESS, response);
            // This Handler uses the calling thread's looper, so the delayed finish runs on that
            // thread.
            new Handler().postDelayed(() -> finishWithResponse(response), 1000L);
            return;
        }
        finishWithResponse(response);
    }

    public final void showResultByTimeout() {
        // Timeout shows the retry screen while attempts remain; otherwise it sends the TIMEOUT
        // response built by finishAsync.
        if (canRetry()) {
            Sdk.get().logger.debug("Show result by timeout");
            showFailedResults(new int[]{Strings.LIVENESS_IN_PROGRESS_MESSAGE, Strings.RETRY_MESSAGE});
        } else {
            notifyResult(this.response);
        }
    }

    public final void showResultWithErrors(int[] errorMessages) {
        // Same choice as showResultByTimeout, but with the caller's messages.
        if (canRetry()) {
            Sdk.get().logger.debug("Show result by application inactive");
            showFailedResults(errorMessages);
        } else {
            notifyResult(this.response);
        }
    }

    public final void showResultByInactivity() {
        // Same choice as showResultByTimeout, for a check interrupted by leaving the app.
        if (canRetry()) {
            Sdk.get().logger.debug("Show result by application inactive");
            showFailedResults(new int[]{Strings.LIVENESS_IN_PROGRESS_MESSAGE, Strings.RETRY_MESSAGE});
        } else {
            notifyResult(this.response);
        }
    }

    public final void resetUi() {
        // Resets state and requests a new session, then brings the capture layouts back over the
        // result layout.
        this.state = 0;
        startPreparing();
        this.layout.processingLayout.setVisibility(View.VISIBLE);
        this.layout.controlsLayout.setVisibility(View.VISIBLE);
        this.layout.completedLayout.setVisibility(View.INVISIBLE);
        if (this.layout != null) {
            this.layout.view.invalidate();
        }
    }

    public final void showFailedResults(int[] errorMessages) {
        // Nothing is shown once the activity has finished.
        if (this.finished) {
            Sdk.get().logger.debug("Skip show liveness results when activity has finished");
            return;
        }
        notifyClient(LivenessStatus.FAILED, this.response);
        // Tracking off makes onLivenessResult drop any late result for this session.
        LivenessSessionStore.setTracking(getSessionId(), false);
        this.fragment.showFailed(errorMessages);
        this.layout.processingLayout.setVisibility(View.INVISIBLE);
        this.layout.controlsLayout.setVisibility(View.INVISIBLE);
        this.layout.completedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An attempts count of zero or less means retries are unlimited. Otherwise retry stops once
     * attemptNumber reaches the configured count.
     */
    public final boolean canRetry() {
        boolean retry = true;
        int attempts = ((LivenessConfig) this.configuration).getAttemptsCount();
        // For example, with a count of 3, attempts 1 and 2 may retry and attempt 3 may not.
        if (attempts > 0 && this.attemptNumber >= attempts) {
            retry = false;
        }
        Sdk.get().logger.debug("Do user has ability to retry: " + retry);
        return retry;
    }

    /**
     * Delivered synchronously on the caller's thread to the SDK's notification callback if one is
     * set; otherwise only logged.
     */
    public static void notifyClient(LivenessStatus status, LivenessResponse livenessResponse) {
        Sdk.get().logger.debug("NotifyClient " + status);
        ClientNotification notification = new ClientNotification.Builder().setStatus(status, livenessResponse).build();
        Sdk sdk = Sdk.get();
        sdk.logger.debug("Notify client with notification: status=" + notification.getStatus());
        NotificationCallback callback = sdk.notificationCallback;
        if (callback != null) {
            callback.onClientNotification(notification);
        }
    }

    @Override
    public final void onLivenessStatus(LivenessStatus status) {
        notifyClient(status, this.response);
    }

    @Override
    public final boolean startNewSession() {
        throw null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Sdk.get().logger.debug("onSaveInstanceState = " + getSessionId());
        // Saves state only if the screen was already rotated or the session has result data; a
        // null error array is restored as null, so stopForRotation falls back to its default
        // messages.
        if (this.rotatedScreen || (this.faceProcessor.getSession() != null && this.faceProcessor.getSession().resultData != null)) {
            outState.putBoolean("Rotated_Screen", true);
            outState.putIntArray("Last_Session_Error", this.lastSessionError);
            outState.putInt("Attempts_Count", this.attemptNumber);
        }
    }

    public final void onTargetSectorChanged(int sector) {
        // Stops the current sector animation, clears the current message and resets the overlay
        // for the new target.
        this.layout.view.stopSectorAnimation();
        this.layout.videoControl.update();
        Sdk.get().logger.debug("Target sector changed from " + this.savedSectors + " to " + sector);
        this.savedSectors = sector;
        this.layout.view.setTargetSector(sector);
        this.currentMessage = null;
        notifyClient(LivenessStatus.SECTOR_CHANGED, this.response);
        resetOverlay();
    }

    public final void resumeDetection() {
        // Posted by onStageChanged; re-enables frame processing and restarts detection.
        this.frameSkipping = false;
        this.faceProcessor.startDetection();
    }

    public final void restartSession() {
        // Clears per-attempt flags and increments attemptNumber, which canRetry compares against
        // the configured count.
        this.sectorChanged = false;
        this.lastSessionError = null;
        this.rotatedScreen = false;
        this.attemptNumber++;
        notifyClient(LivenessStatus.RETRY, this.response);
        Sdk.get().logger.debug("Restart liveness session");
        this.state = 0;
        this.uiFragment.setDetectionEnabled(true);
        this.layout.view.reset();
        this.uiFragment.stopDetection();
        this.uiFragment.setMessage(Sdk.get().getString(getApplicationContext(), this.session, Strings.INITIAL_MESSAGE));
        // Requests a new session, then shows the capture layouts again.
        startPreparing();
        this.layout.processingLayout.setVisibility(View.VISIBLE);
        this.layout.controlsLayout.setVisibility(View.VISIBLE);
        this.layout.completedLayout.setVisibility(View.INVISIBLE);
        if (this.layout != null) {
            this.layout.view.invalidate();
        }
    }

    public final void startLivenessCheck(final LivenessRequest startLivenessRequest, final SessionInfo session) {
        // Without a started session the check is skipped.
        if (session == null) {
            Sdk.get().logger.debug("Skip completion, liveness session is not started");
            return;
        }
        Sdk.get().logger.debug("face detection complete, public key: " + startLivenessRequest.publicKey);
        // Tracking on lets onLivenessResult accept the result for this session.
        LivenessSessionStore.setTracking(getSessionId(), true);
        this.livenessService.setApiKey(Sdk.get().apiKey);
        // The service holds only a weak reference, so the listener is kept in a field; it carries
        // the request so onLivenessResult can check its image.
        this.livenessService.setResultListener(new WeakReference<>(this.resultListener = result -> onLivenessResult(startLivenessRequest, result)));
        // The session id and tag are filled in before the request is sent; the face image is then
        // sent separately through apiUploader.
        startLivenessRequest.sessionId = session.id;
        startLivenessRequest.tag = session.tag;
        this.livenessService.sendRequest(getApplicationContext(), startLivenessRequest);
        this.apiUploader.sendFaceImage(startLivenessRequest);
    }

    public final void abortOperation(SessionInfo session) {
        Sdk.get().logger.debug("Abort operation called");
        this.layout.view.stop();
        this.layout.view.release();
        this.layout.videoControl.clear();
        // In synchronous mode with a video recorded or pending, the overlay still stops but the
        // session is not completed here.
        if (((LivenessConfig) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD && (this.faceProcessor.hasRecordedVideo() || this.faceProcessor.isVideoPending())) {
            return;
        }
        this.faceProcessor.complete(session);
    }

    @Override
    public final void onFaceDetectionCompleted() {
        super.onFaceDetectionCompleted();
        Sdk.get().logger.debug("face detection finished");
        this.uiFragment.stopDetection();
        // Clients get PROCESSING and the result fragment shows progress before the session is
        // completed.
        notifyClient(LivenessStatus.PROCESSING, this.response);
        this.fragment.startProcessing();
        SessionInfo sessionInfo = this.faceProcessor.getSession();
        // Same gating as abortOperation: an outstanding synchronous video upload skips completion.
        if (((LivenessConfig) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD && (this.faceProcessor.hasRecordedVideo() || this.faceProcessor.isVideoPending())) {
            return;
        }
        this.faceProcessor.complete(sessionInfo);
    }

    public final void cancelProcess() {
        Sdk.get().logger.debug("Cancel process");
        // With a response, notifyResult finishes the activity; without one, CANCELLED is built off
        // the main thread and notifyCurrentResult is posted. The processor is aborted in both
        // cases.
        LivenessSessionStore.setActive(getSessionId(), false);
        LivenessSessionStore.setTracking(getSessionId(), false);
        LivenessResponse current = this.response;
        if (current != null) {
            notifyResult(current);
        } else {
            finishAsync(ResultCode.CANCELLED, () -> notifyCurrentResult());
        }
        this.faceProcessor.abort();
    }

    public final void applyOnboardingStyle(OnboardingStyle style) {
        // Applied on each LiveData emission while onboarding is visible; the three message labels
        // share one string key and one text color.
        this.layout.onboarding.background.setBackgroundColor(style.getColor(ColorKey.ONBOARDING_SCREEN_BACKGROUND, getResources()));
        style.applyButtonImage(this.layout.onboarding.closeButton, getResources(), DrawableKey.ONBOARDING_SCREEN_CLOSE_BUTTON);
        style.applyBackgroundColor(this.layout.onboarding.startButton, getResources(), ColorKey.ONBOARDING_SCREEN_START_BUTTON_BACKGROUND);
        this.layout.onboarding.startButton.setTextColor(style.getColor(ColorKey.ONBOARDING_SCREEN_START_BUTTON_TITLE, getResources()));
        style.applyButtonText(StringKey.ONBOARDING_SCREEN_START_BUTTON, this, this.layout.onboarding.startButton);
        style.applyLabelText(StringKey.ONBOARDING_SCREEN_TITLE_LABEL, this, this.layout.onboarding.titleLabel);
        style.applyLabelText(StringKey.ONBOARDING_SCREEN_SUBTITLE_LABEL, this, this.layout.onboarding.subtitleLabel);
        style.applyLabelText(StringKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.layout.onboarding.messageLabel1);
        style.applyLabelText(StringKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.layout.onboarding.messageLabel2);
        style.applyLabelText(StringKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.layout.onboarding.messageLabel3);
        this.layout.onboarding.titleLabel.setTextColor(style.getColor(ColorKey.ONBOARDING_SCREEN_TITLE_LABEL_TEXT, getResources()));
        int subtitleTextColor = style.getColor(ColorKey.ONBOARDING_SCREEN_SUBTITLE_LABEL_TEXT, getResources());
        this.layout.onboarding.subtitleLabel.setTextColor(subtitleTextColor);
        int messageTextColor = style.getColor(ColorKey.ONBOARDING_SCREEN_MESSAGE_LABELS_TEXT, getResources());
        this.layout.onboarding.messageLabel1.setTextColor(messageTextColor);
        this.layout.onboarding.messageLabel2.setTextColor(messageTextColor);
        this.layout.onboarding.messageLabel3.setTextColor(messageTextColor);
        style.applyImage(this.layout.onboarding.illumination, getResources(), DrawableKey.ONBOARDING_SCREEN_ILLUMINATION);
        style.applyImage(this.layout.onboarding.accessories, getResources(), DrawableKey.ONBOARDING_SCREEN_ACCESSORIES);
        style.applyImage(this.layout.onboarding.cameraLevel, getResources(), DrawableKey.ONBOARDING_SCREEN_CAMERA_LEVEL);
    }
}
