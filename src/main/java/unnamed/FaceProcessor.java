package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.core.FaceCore;

/**
 * Runs the face-liveness core on the camera's frames on its own thread and drives the activity
 * through its callback on the main thread.
 */
public final class FaceProcessor {
    private final ProcessorCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SessionInfo session;
    private CaptureParams params;
    private FaceCore core;
    /** Counts the core's runs: answers of a run that has ended are dropped. */
    private int run;
    /** Counts abandoned captures: a completion under way when one is abandoned is dropped. */
    private int abandoned;
    /**
     * busy: a frame is on the worker. paused: a stage change waits for startDetection. finished:
     * the run is over and waits for complete. videoAwaited: a recording's video has not arrived
     * yet.
     */
    private boolean busy, paused, finished, videoAwaited;
    /** The frame of the first stage change: the face image. */
    private byte[] faceFrame;
    private byte[] video;

    /** The frames come through processFrame, so the camera id is not kept. */
    public FaceProcessor(int cameraId, ProcessorCallback callback) {
        this.callback = callback;
    }

    /** Starts the core's run for a new session on this preview: its ovals and sector count. */
    public DetectionResult detect(int cameraId, CaptureParams params) {
        // Drops any earlier run and its captured data before the new core replaces it.
        abort();
        this.params = params;
        core = new FaceCore(params.previewWidth, params.previewHeight, params.rotation, callback.getLivenessMode() == 1, params.brightnessThreshold);
        return new DetectionResult(Arrays.asList(oval(core.fullOval), oval(core.fitOval)), core.sectors);
    }

    private static OvalArea oval(int[] oval) {
        // The core gives an oval as four ints, read as the points (0, 1) and (2, 3).
        return new OvalArea(new Point(oval[0], oval[1]), new Point(oval[2], oval[3]));
    }

    /** Runs the core on an NV21 frame with its camera-state and device-orientation JSON. */
    public void processFrame(ByteBuffer frame, String json) {
        // Read once, because reset may clear the field while the task runs; the task keeps using
        // this core.
        FaceCore core = this.core;
        if (core == null || paused || worker.isShutdown()) {
            return;
        }
        // Copied so the task does not depend on the buffer after this returns.
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        busy = true;
        // Sticky: once a frame comes in while recording, the video is awaited until sendVideo or
        // abort.
        videoAwaited |= callback.isVideoRecording();
        // The run this frame belongs to; its answer is dropped if reset or abort has run since.
        int run = this.run;
        long now = SystemClock.uptimeMillis();
        worker.execute(() -> {
            FaceCore.Answer answer = null;
            try {
                answer = core.process(bytes, json, now);
            } catch (Exception e) {
                // A failing frame gives a null answer, which ends the run.
                Logger.error(e);
            }
            FaceCore.Answer result = answer;
            mainHandler.post(() -> {
                // busy clears even for dropped answers, so frames keep coming.
                busy = false;
                if (run == this.run) {
                    deliver(result, bytes);
                }
            });
        });
    }

    private void deliver(FaceCore.Answer answer, byte[] frame) {
        if (answer == null) {
            // Only the run ends; the face image and video stay.
            reset();
            callback.onFrameFailed();
        } else if (answer.timeout) {
            end();
            callback.onPreviewCompleted();
            callback.onProcessingStopped();
        } else if (answer.orientationChanged) {
            reset();
            callback.onOrientationChanged();
        } else {
            // answer.message must be a FaceMessage ordinal, or this throws.
            FaceMessage message = FaceMessage.values()[answer.message];
            int[] bounds = answer.area;
            RectF area = bounds == null ? null : new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
            Sdk.get().getSessionStore().getResults().postValue(new ProcessingResult(message, answer.progress, answer.sector));
            callback.handleProcessingMessage(message, answer.progress, answer.sector, area,
                    answer.near ? ProcessingStage.eFL_ProcessingStage_Near : ProcessingStage.eFL_ProcessingStage_Normal);
            if (answer.stageChanged) {
                // Every stage change stops frames until startDetection.
                paused = true;
                // Only the first stage change's frame becomes the face image; later stage changes
                // reuse it.
                if (faceFrame == null) {
                    faceFrame = frame;
                    if (area != null) {
                        callback.processFaceArea(area, message);
                    }
                }
                callback.onStageChanged(faceFrame, answer.target);
                // A negative target means no sector, but setTargetExposureForSector still gets it.
                if (answer.target >= 0) {
                    callback.onTargetSectorChanged(answer.target);
                }
                callback.setTargetExposureForSector(answer.target);
            }
            if (answer.completed) {
                // The run ends before the callback, so frames still in flight are dropped.
                end();
                callback.onFaceDetectionCompleted();
            }
        }
    }

    /** The core's run is over (completed or timed out): what it captured waits for complete. */
    private void end() {
        // finished is set after reset, which leaves it alone.
        reset();
        finished = true;
    }

    /** Whether a frame is being processed: the activity hands over no other meanwhile. */
    public boolean isBusy() {
        return busy;
    }

    /** Resumes detection after the pause that a stage change starts. */
    public void startDetection() {
        paused = false;
    }

    /** Ends the processor with the activity: the capture is abandoned and its thread ends. */
    public void stop() {
        abort();
        worker.shutdown();
    }

    /** Ends the core's run; the captured face image and video stay for complete. */
    public void reset() {
        // Bumping run drops the answers still in flight.
        run++;
        core = null;
        paused = false;
    }

    /** Abandons the capture: nothing of it is completed. */
    public void abort() {
        reset();
        abandoned++;
        // Unlike reset, this clears everything complete would send.
        finished = false;
        videoAwaited = false;
        faceFrame = null;
        video = null;
    }

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    /** Whether the capture still running records a video that has not been handed over. */
    public boolean hasRecordedVideo() {
        return videoAwaited && !finished;
    }

    /** Whether the capture is over and its request waits for the video. */
    public boolean isVideoPending() {
        return videoAwaited && finished;
    }

    /** Joins the recorded video to the request; once the capture is over, completes the session. */
    public void sendVideo(byte[] video) {
        // Posted to the main thread, where deliver changes finished. A video that arrives before
        // the end stays in the field for a later complete.
        mainHandler.post(() -> {
            this.video = video;
            videoAwaited = false;
            if (finished) {
                complete(session);
            }
        });
    }

    /** Builds the session's liveness request (face image as base64 JPEG) and starts the check. */
    public void complete(SessionInfo session) {
        // Snapshots taken on the calling thread, so a later abort cannot change this request;
        // abandoned decides whether it is sent.
        byte[] frame = faceFrame;
        byte[] video = this.video;
        CaptureParams params = this.params;
        int abandoned = this.abandoned;
        worker.execute(() -> {
            LivenessRequest request = new LivenessRequest();
            // With no stage change there is no face image, and the request carries none.
            if (frame != null) {
                Bitmap bitmap = CameraUtils.decodeFrame(frame, params.previewWidth, params.previewHeight);
                Matrix matrix = new Matrix();
                // The NV21 frame at preview size is turned by params.rotation degrees, e.g. 270
                // makes 640x480 into 480x640.
                matrix.postRotate(params.rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 90; NO_WRAP keeps the base64 on one line.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                request.base64Image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
            // Without a session there is no public key.
            request.publicKey = session == null ? null : FaceCore.publicKey(session.id);
            request.video = video;
            mainHandler.post(() -> {
                // The request is dropped if abort has run since complete was called.
                if (abandoned == this.abandoned) {
                    callback.startLivenessCheck(request, session);
                }
            });
        });
    }
}
