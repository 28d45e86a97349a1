/*
 * Drives LivenessCaptureActivity with synthetic NV21 preview frames and checks how it reacts: the
 * hint text, the oval and sector colours read back from a drawn bitmap, the frame-skipping pauses
 * between stages, and the screens and responses on a timeout, a device rotation and an unreadable
 * frame. Each test registers a front camera and the SDK callbacks, starts the activity against a
 * URL where nothing listens, and delivers the session start itself. Frames go in one at a time,
 * and each one waits for the processor to go idle, so every assertion sees the result of exactly
 * the frames sent. Main-looper time is moved forward by hand to cross stage pauses and the core's
 * time limit.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import unnamed.FaceMessage;
import unnamed.LivenessConfig;
import unnamed.LivenessResponse;
import unnamed.LivenessStatus;
import unnamed.LivenessType;
import unnamed.R;
import unnamed.ResultCode;
import unnamed.Sdk;
import unnamed.SessionInfo;
import unnamed.Strings;
import unnamed.ViewState;
import unnamed.core.FaceCore;

/** Frames through the activity to the FaceProcessor and its core, and what the activity makes of the answers. */
@RunWith(RobolectricTestRunner.class)
public class FaceProcessingTest {
    /**
     * Statuses from the SDK's notification callback, in arrival order. Tests check only whether a
     * status is present, not where it falls.
     */
    private final List<LivenessStatus> statuses = new ArrayList<>();
    /**
     * Results delivered through resultCallback. It stays empty until the activity reports a final
     * result.
     */
    private final List<LivenessResponse> responses = new ArrayList<>();
    private LivenessCaptureActivity activity;

    @Before
    public void setUp() {
        // Sdk is a process-wide singleton, so callbacks set here are cleared in tearDown;
        // otherwise a later test would still add to this instance's lists.
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        Sdk.get().resultCallback = responses::add;
        // Done before the activity is started, so it finds a camera and the permission.
        Host.frontCamera();
    }

    @After
    public void tearDown() {
        Sdk.get().notificationCallback = null;
        Sdk.get().resultCallback = null;
        // Resets the stored results so that a value posted in one test is not seen by the next
        // test.
        Sdk.get().getSessionStore().getResults().setValue(null);
    }

    /** Starts the activity and, as the service would, a session "s1"; capture starts once the camera is open. */
    private void start(LivenessConfig.Builder config) throws Exception {
        // noService gives a URL where nothing answers, so no real session arrives; the
        // onSessionStarted call below supplies one.
        activity = Host.start(config.build(), Host.noService()).get();
        SessionInfo session = new SessionInfo();
        session.id = "s1";
        session.tag = "tag";
        activity.onSessionStarted(session);
        // frameSkipping turns false once capture accepts frames. await idles the main looper while
        // polling.
        assertTrue(Host.await(() -> !activity.frameSkipping));
    }

    /** An NV21 frame in the sensor's orientation with the luma given for each pixel (x, y). */
    private byte[] frame(IntBinaryOperator luma) {
        int width = activity.cameraFragment.getPreviewWidth();
        int size = width * activity.cameraFragment.getPreviewHeight();
        // An NV21 frame is a full Y plane followed by interleaved VU at quarter resolution, so it
        // takes width*height*3/2 bytes; a 4x2 preview, for example, needs 8 luma bytes plus 4
        // chroma bytes, 12 in all.
        byte[] frame = new byte[size * 3 / 2];
        for (int i = 0; i < size; i++) {
            // Pixels are in row-major order, so index i is pixel (i % width, i / width). Luma
            // above 127 becomes a negative byte with the same bit pattern, so 200 is stored as
            // -56.
            frame[i] = (byte) luma.applyAsInt(i % width, i / width);
        }
        // 128 means zero colour difference in NV21, so the frame is grey and only the given luma
        // varies.
        Arrays.fill(frame, size, frame.length, (byte) 128);
        return frame;
    }

    /** Hands the camera fragment uniform frames of the given luma, each once the processor is free. */
    private void frames(int luma, int count) throws InterruptedException {
        frames(frame((x, y) -> luma), count);
    }

    /**
     * The same buffer is offered count times. Each frame waits for isBusy to clear, so it is fully
     * processed before the next is offered.
     */
    private void frames(byte[] frame, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            activity.cameraFragment.onPreviewFrame(frame);
            assertTrue(Host.await(() -> !activity.faceProcessor.isBusy()));
        }
    }

    /**
     * Runs the main-looper tasks that fall due within the given time and moves the Robolectric
     * clock forward by that amount.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The hint under the oval. */
    private String hint() {
        return ((TextView) activity.uiFragment.getView().findViewById(R.id.ui_message)).getText().toString();
    }

    private Bitmap shot() {
        View view = activity.layout.view;
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private int ovalColour() {
        RectF oval = activity.layout.view.getOvalRectF();
        // Reads the pixel at the horizontal centre of the oval's top edge, so the colour compared
        // is the oval outline's at that point.
        return shot().getPixel((int) oval.centerX(), (int) oval.top);
    }

    private int stateColour(ViewState state) {
        // Colours are looked up by ViewState ordinal in screens_state_colors, so reordering the
        // enum changes the colour each state expects. 0 is returned if the index has no colour.
        return activity.getResources().obtainTypedArray(R.array.screens_state_colors).getColor(state.ordinal(), 0);
    }

    /** Whether the face view draws anything in the colour. */
    private boolean drawn(int colour) {
        Bitmap shot = shot();
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        // Only exact ARGB matches count, so blended or anti-aliased pixels near the colour do not.
        return Arrays.stream(pixels).anyMatch(p -> p == colour);
    }

    @Test
    public void hintsAndOvalFollowTheCoresGuidance() throws Exception {
        start(new LivenessConfig.Builder());
        // Two very dark frames (luma 20) make the core ask for more light.
        frames(20, 2);
        assertEquals(activity.getString(Strings.LOW_BRIGHTNESS), hint());
        int dark = ovalColour();
        // A bright frame changes both the hint and the oval colour away from the low-light state.
        frames(200, 1);
        assertEquals(activity.getString(Strings.FIT_FACE), hint());
        assertNotEquals(dark, ovalColour());
        // A second bright frame in a row moves on to HOLD_STILL.
        frames(200, 1);
        assertEquals(activity.getString(Strings.HOLD_STILL), hint());
        // A small bright face on a dim background, then a face with a third of it dark
        frames(frame((x, y) -> Math.hypot(x - 640, y - 480) < 140 ? 255 : 50), 1);
        assertEquals(activity.getString(Strings.MOVE_CLOSER), hint());
        assertEquals(stateColour(ViewState.MOVE_CLOSER), ovalColour());
        frames(frame((x, y) -> x < 560 ? 20 : 200), 1);
        assertEquals(activity.getString(Strings.REMOVE_OCCLUSION), hint());
        assertEquals(stateColour(ViewState.REMOVE_OCCLUSION), ovalColour());
        // In the Near stage, a head turned part of the way to the target sector
        frames(200, 4);
        advance(1000);
        frames(220, 1);
        assertEquals(activity.getString(Strings.FOLLOW_ARROW), hint());
    }

    @Test
    public void passiveCaptureDrawsNoSectorRingAndPausesAtTheStage() throws Exception {
        start(new LivenessConfig.Builder().setLivenessType(LivenessType.PASSIVE));
        // Checked before any frame arrives: passive capture draws no pixel in the sector colour.
        assertFalse(drawn(activity.getColor(R.color.screens_sector)));
        frames(200, 4);
        // Four steady bright frames complete the first stage.
        assertTrue(statuses.contains(LivenessStatus.NEXT_STAGE));
        // After the stage, frames are skipped for exactly 1000 ms: skipping is still on at 999 ms
        // and off at 1000 ms.
        advance(999);
        assertTrue(activity.frameSkipping);
        advance(1);
        assertFalse(activity.frameSkipping);
    }

    @Test
    public void activeCaptureAsksTheSectorsInTurnAndResumesSoonerAfterOne() throws Exception {
        start(new LivenessConfig.Builder());
        frames(200, 4);
        advance(1000);
        // After the stage pause, active capture draws the sector ring.
        assertTrue(drawn(activity.getColor(R.color.screens_sector)));
        assertEquals(0, activity.currentSector);
        // The target exposure for the first sector is that sector's entry in sectorOffsets.
        assertEquals(activity.sectorOffsets[0], activity.targetExposure);
        frames(200, 1);
        // With the brightness unchanged, the core still asks for the head turn.
        assertEquals(FaceMessage.eFL_Message_TurnHead, activity.currentMessage);
        // Dropping luma from 200 to 120 completes sector 0 and moves to sector 1. The pause that
        // follows lasts 300 ms, shorter than the 1000 ms after a stage.
        frames(120, 1);
        assertEquals(1, activity.currentSector);
        advance(299);
        assertTrue(activity.frameSkipping);
        advance(1);
        assertFalse(activity.frameSkipping);
    }

    /**
     * Starts with the given attempt count, sends one dark frame, moves the clock past
     * FaceCore.TIME_LIMIT, and sends a second frame so that one is processed after the limit.
     */
    private void timeOut(int attempts) throws Exception {
        start(new LivenessConfig.Builder().setAttemptsCount(attempts));
        frames(20, 1);
        advance(FaceCore.TIME_LIMIT + 1);
        frames(20, 1);
    }

    @Test
    public void coreTimeoutShowsTheInterruptedScreenWhileRetriesRemainElseSendsProcessingTimeout() throws Exception {
        // With attempts left, the timeout shows the interrupted screen and FAILED but sends no
        // response.
        timeOut(3);
        assertTrue(Host.await(() -> activity.layout.completedLayout.getVisibility() == View.VISIBLE));
        assertTrue(statuses.contains(LivenessStatus.FAILED));
        assertTrue(responses.isEmpty());

        // A second activity in the same test, with one attempt. The responses list is still empty
        // from the first part, so get(0) is this run's response.
        timeOut(1);
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.PROCESSING_TIMEOUT, responses.get(0).getError().getCode());
    }

    @Test
    public void deviceTurnedMidCaptureInterruptsIt() throws Exception {
        // Both sensors are registered before the activity starts, so it can find them and listen
        // to them.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        start(new LivenessConfig.Builder());
        // A magnetic reading followed by gravity along +y: the device is held upright in portrait.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 0, -40}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        frames(20, 2);
        // While the device stays upright, dark frames alone do not fail the capture.
        assertFalse(statuses.contains(LivenessStatus.FAILED));
        // Gravity moved onto the x axis puts the device on its side, and FAILED follows on the
        // next frame.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        frames(20, 1);
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.FAILED)));
        assertEquals(View.VISIBLE, activity.layout.completedLayout.getVisibility());
    }

    @Test
    public void frameTheCoreCannotReadFailsTheCapture() throws Exception {
        start(new LivenessConfig.Builder());
        // 100 bytes is far smaller than an NV21 frame at the preview size.
        activity.cameraFragment.onPreviewFrame(new byte[100]);
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.PROCESSING_FRAME_FAILED, responses.get(0).getError().getCode());
    }
}
