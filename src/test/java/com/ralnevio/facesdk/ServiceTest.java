package com.ralnevio.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AnalyticsListener;
import unnamed.LivenessConfig;
import unnamed.LivenessRequest;
import unnamed.LivenessResponse;
import unnamed.LivenessServiceFactory;
import unnamed.LivenessSessionStore;
import unnamed.LivenessStatus;
import unnamed.R;
import unnamed.ResultCode;
import unnamed.ResultStatus;
import unnamed.Sdk;
import unnamed.SessionConfig;
import unnamed.SessionInfo;
import unnamed.SessionStartListener;
import unnamed.VideoEncoder;
import unnamed.server.LivenessServer;

/** Sessions, liveness checks and their screens against the service stand-in (jobs 3, 5, 6, 20). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private LivenessServer server;
    private final List<LivenessResponse> responses = new ArrayList<>();
    private final List<LivenessStatus> statuses = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final AnalyticsListener analytics = (event, sessionId) -> events.add(event + " " + sessionId);

    @Before
    public void setUp() throws Exception {
        server = new LivenessServer(0);
        Sdk.get().apiKey = "app-key";
        Sdk.get().resultCallback = responses::add;
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        Sdk.get().analyticsRef = new WeakReference<>(analytics);
        Host.frontCamera();
    }

    @After
    public void tearDown() {
        server.http.stop(0);
        Sdk.get().apiKey = null;
        Sdk.get().resultCallback = null;
        Sdk.get().notificationCallback = null;
        Sdk.get().analyticsRef = null;
        LivenessSessionStore.clear();
    }

    private LivenessCaptureActivity capture(int attempts, String url) throws Exception {
        LivenessCaptureActivity activity = Host.start(new LivenessConfig.Builder().setAttemptsCount(attempts).build(), url).get();
        activity.layout.onboarding.startButton.performClick();
        Host.await(() -> !responses.isEmpty() || LivenessSessionStore.isActive(activity.getSessionId()));
        return activity;
    }

    /** A JPEG face image: flat grey, or with a checkerboard's contrast. */
    private static LivenessRequest request(boolean contrasted) {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 64 * 64; i++) {
            image.setPixel(i % 64, i / 64, contrasted && (i % 64 / 8 + i / 512) % 2 == 0 ? Color.WHITE : Color.GRAY);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        LivenessRequest request = new LivenessRequest();
        request.base64Image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        request.publicKey = "public-key";
        return request;
    }

    @Test
    public void startBeginsCaptureInASessionAtTheService() throws Exception {
        LivenessCaptureActivity activity = capture(3, server.url());
        assertEquals(List.of(LivenessStatus.START, LivenessStatus.PREPARING), statuses);
        assertEquals(1, server.sessions.size());
        LivenessServer.Session session = server.sessions.get(activity.getSessionId());
        assertEquals("app-key", session.apiKey);
        assertEquals(3, session.attempts);
        assertEquals(session.tag, activity.faceProcessor.getSession().tag);
        assertTrue(LivenessSessionStore.isActive(session.id));
        assertFalse(activity.frameSkipping);
        assertTrue(responses.isEmpty());

        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[1000]);
        activity.sendLivenessVideo(new VideoEncoder(activity, true, video.getPath()), video.getPath(), session.id, 1);
        assertTrue(Host.await(() -> !events.isEmpty()));
        assertEquals(List.of("video_uploaded " + session.id), events);
        assertEquals(session.id, server.videos.get(0).key());
        assertEquals(1000, server.videos.get(0).data().length);
    }

    @Test
    public void passShowsSuccessThenSendsPassedResponse() throws Exception {
        LivenessCaptureActivity activity = capture(3, server.url());
        SessionInfo session = activity.faceProcessor.getSession();
        activity.startLivenessCheck(request(true), session);
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.SUCCESS)));
        assertNotNull(session.resultData);
        assertTrue(responses.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, responses.size());
        LivenessResponse response = responses.get(0);
        assertEquals(ResultStatus.PASSED, response.getLiveness());
        assertEquals(session.id, response.getSessionId());
        assertEquals(session.tag, response.getTag());
        assertEquals(64, response.getFaceImages()[0].getWidth());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failShowsReasonsUntilNoAttemptsAreLeft() throws Exception {
        LivenessCaptureActivity activity = capture(2, server.url());
        activity.startLivenessCheck(request(false), activity.faceProcessor.getSession());
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.FAILED)));
        assertEquals(View.VISIBLE, activity.layout.completedLayout.getVisibility());
        assertArrayEquals(new int[]{R.string.service_low_contrast}, activity.lastSessionError);
        assertTrue(responses.isEmpty());

        activity.restartSession();
        assertTrue(Host.await(() -> server.sessions.size() == 2 && activity.getSessionId() != null));
        assertEquals(2, activity.attemptNumber);
        String second = activity.getSessionId();
        activity.startLivenessCheck(request(false), activity.faceProcessor.getSession());
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultStatus.FAILED, responses.get(0).getLiveness());
        assertEquals(second, responses.get(0).getSessionId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServiceEndsWithSessionStartFailed() throws Exception {
        server.http.stop(0);
        LivenessCaptureActivity activity = capture(3, server.url());
        assertEquals(1, responses.size());
        assertEquals(ResultCode.SESSION_START_FAILED, responses.get(0).getError().getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standInStartedByItsCommandAnswersASession() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/unnamed/server/LivenessServer.java", "0").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            SessionInfo[] started = new SessionInfo[1];
            SessionStartListener listener = s -> started[0] = s;
            LivenessServiceFactory.create(line.substring(line.indexOf("http")), "app-key", new WeakReference<>(listener))
                    .startSession(RuntimeEnvironment.getApplication(), new SessionConfig("tag-1", 0, "device", new LivenessConfig()));
            assertTrue(Host.await(() -> started[0] != null));
            assertEquals(null, started[0].error);
            assertEquals("tag-1", started[0].tag);
            assertEquals(36, started[0].id.length());
        } finally {
            process.destroy();
        }
    }
}
