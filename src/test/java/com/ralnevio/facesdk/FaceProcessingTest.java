package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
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
import unnamed.ResultStatus;
import unnamed.Sdk;
import unnamed.SessionInfo;
import unnamed.Strings;
import unnamed.core.FaceCore;

/** Frames through the activity to the FaceProcessor and its core, and what the activity makes of the answers. */
@RunWith(RobolectricTestRunner.class)
public class FaceProcessingTest {
    private static final String NO_SERVICE = "http://127.0.0.1:9";
    private final List<LivenessStatus> statuses = new ArrayList<>();
    private final List<LivenessResponse> responses = new ArrayList<>();
    private LivenessCaptureActivity activity;

    @Before
    public void setUp() {
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        Sdk.get().resultCallback = responses::add;
        Host.frontCamera();
    }

    @After
    public void tearDown() {
        Sdk.get().notificationCallback = null;
        Sdk.get().resultCallback = null;
        Sdk.get().getSessionStore().getResults().setValue(null);
    }

    /** Starts the activity and, as the service would, a session "s1"; capture starts once the camera is open. */
    private void start(LivenessConfig.Builder config, String url) throws InterruptedException {
        activity = Host.start(config.build(), url).get();
        SessionInfo session = new SessionInfo();
        session.id = "s1";
        session.tag = "tag";
        activity.onSessionStarted(session);
        assertTrue(Host.await(() -> !activity.frameSkipping));
    }

    /** Hands the camera fragment uniform NV21 frames of the given luma, each once the processor is free. */
    private void frames(int luma, int count) throws InterruptedException {
        int size = activity.cameraFragment.getPreviewWidth() * activity.cameraFragment.getPreviewHeight();
        byte[] frame = new byte[size * 3 / 2];
        Arrays.fill(frame, 0, size, (byte) luma);
        Arrays.fill(frame, size, frame.length, (byte) 128);
        for (int i = 0; i < count; i++) {
            activity.cameraFragment.onPreviewFrame(frame);
            assertTrue(Host.await(() -> !activity.faceProcessor.isBusy()));
        }
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The hint under the oval and the colour of the oval's top edge. */
    private String hint() {
        return ((TextView) activity.uiFragment.getView().findViewById(R.id.ui_message)).getText().toString();
    }

    private int ovalColour() {
        View view = activity.layout.view;
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        RectF oval = activity.layout.view.getOvalRectF();
        return shot.getPixel((int) oval.centerX(), (int) oval.top);
    }

    @Test
    public void darkFramesAskForLightBrightFramesForFitAndHoldStill() throws Exception {
        start(new LivenessConfig.Builder(), NO_SERVICE);
        frames(20, 2);
        assertEquals(activity.getString(Strings.LOW_BRIGHTNESS), hint());
        int dark = ovalColour();
        frames(200, 1);
        assertEquals(activity.getString(Strings.FIT_FACE), hint());
        assertNotEquals(dark, ovalColour());
        frames(200, 1);
        assertEquals(activity.getString(Strings.HOLD_STILL), hint());
    }

    @Test
    public void passiveCapturePausesAtTheStageThenCompletesWithTheFaceImage() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/liveness", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"liveness\":\"PASSED\",\"final\":true,\"reasons\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            start(new LivenessConfig.Builder().setLivenessType(LivenessType.PASSIVE), "http://127.0.0.1:" + server.getAddress().getPort());
            frames(200, 4);
            assertTrue(statuses.contains(LivenessStatus.NEXT_STAGE));
            advance(999);
            assertTrue(activity.frameSkipping);
            advance(1);
            assertFalse(activity.frameSkipping);
            frames(200, 3);
            assertFalse(statuses.contains(LivenessStatus.SECTOR_CHANGED));
            assertTrue(statuses.contains(LivenessStatus.PROCESSING));
            assertTrue(Host.await(() -> statuses.contains(LivenessStatus.SUCCESS)));
            JSONObject request = new JSONObject(requests.get(0));
            assertEquals("s1", request.getString("sessionId"));
            byte[] jpeg = Base64.decode(request.getString("image"), Base64.DEFAULT);
            Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(960, face.getWidth());
            assertEquals(1280, face.getHeight());
            advance(1000);
            assertEquals(ResultStatus.PASSED, responses.get(0).getLiveness());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void activeCaptureAsksTheSectorsInTurnAndResumesSoonerAfterOne() throws Exception {
        start(new LivenessConfig.Builder(), NO_SERVICE);
        frames(200, 4);
        advance(1000);
        assertEquals(0, activity.currentSector);
        assertEquals(activity.sectorOffsets[0], activity.targetExposure);
        frames(200, 1);
        assertEquals(FaceMessage.eFL_Message_TurnHead, activity.currentMessage);
        frames(120, 1);
        assertEquals(1, activity.currentSector);
        advance(299);
        assertTrue(activity.frameSkipping);
        advance(1);
        assertFalse(activity.frameSkipping);
    }

    private void timeOut(int attempts) throws InterruptedException {
        start(new LivenessConfig.Builder().setAttemptsCount(attempts), NO_SERVICE);
        frames(20, 1);
        advance(FaceCore.TIME_LIMIT + 1);
        frames(20, 1);
    }

    @Test
    public void coreTimeoutShowsTheInterruptedScreenWhileRetriesRemain() throws Exception {
        timeOut(3);
        assertTrue(Host.await(() -> activity.layout.completedLayout.getVisibility() == View.VISIBLE));
        assertTrue(statuses.contains(LivenessStatus.FAILED));
        assertTrue(responses.isEmpty());
    }

    @Test
    public void coreTimeoutWithoutRetriesSendsProcessingTimeout() throws Exception {
        timeOut(1);
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.PROCESSING_TIMEOUT, responses.get(0).getError().getCode());
    }

    @Test
    public void deviceTurnedMidCaptureInterruptsIt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        start(new LivenessConfig.Builder(), NO_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 0, -40}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        frames(20, 2);
        assertFalse(statuses.contains(LivenessStatus.FAILED));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        frames(20, 1);
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.FAILED)));
        assertEquals(View.VISIBLE, activity.layout.completedLayout.getVisibility());
    }

    @Test
    public void frameTheCoreCannotReadFailsTheCapture() throws Exception {
        start(new LivenessConfig.Builder(), NO_SERVICE);
        activity.cameraFragment.onPreviewFrame(new byte[100]);
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.PROCESSING_FRAME_FAILED, responses.get(0).getError().getCode());
    }
}
