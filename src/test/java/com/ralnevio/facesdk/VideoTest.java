package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import unnamed.AnalyticsListener;
import unnamed.LivenessConfig;
import unnamed.LivenessStatus;
import unnamed.LivenessType;
import unnamed.Sdk;
import unnamed.SessionInfo;
import unnamed.UploadMode;
import unnamed.server.LivenessServer;

/** The session's video, recorded from the camera's frames, reaches the service in each upload mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * One NV21 frame of 1280x960 is a full luma plane plus half as many chroma bytes, so 1280 *
     * 960 * 3 / 2 = 1,843,200 bytes. The pass-through encoder emits exactly this per frame, so
     * seven frames make a file of 7 * FRAME bytes.
     */
    private static final int FRAME = 1280 * 960 * 3 / 2;
    private final List<LivenessStatus> statuses = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Records each event as "event sessionId", the form the asynchronous test compares against.
     */
    private final AnalyticsListener analytics = (event, sessionId) -> events.add(event + " " + sessionId);
    private LivenessServer server;
    private LivenessCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: its H.264 encoder (here a codec that passes the frames through).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        // Port 0 lets the system pick a free port, and url() reads back the one bound.
        server = new LivenessServer(0);
        Sdk.get().apiKey = "key";
        // The app gives the service's URL to the SDK; the intent carries none.
        Sdk.get().serviceUrl = server.url();
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        // The SDK holds the listener only weakly, so this field keeps it reachable for the test's
        // life.
        Sdk.get().analyticsRef = new WeakReference<>(analytics);
        Host.frontCamera();
    }

    @After
    public void tearDown() {
        // A zero delay frees the port at once. The Sdk fields are singleton state and would
        // otherwise carry into the next test.
        server.http.stop(0);
        Sdk.get().apiKey = null;
        Sdk.get().serviceUrl = null;
        Sdk.get().notificationCallback = null;
        Sdk.get().analyticsRef = null;
    }

    /**
     * A passive capture of seven frames in the mode, in the service's own session (or the one
     * given), until the service's result came; gives the session's video file.
     */
    private File capture(UploadMode mode, SessionInfo session) throws InterruptedException {
        // Cleared because one test captures twice, and a FAILED left from the first capture would
        // end the second wait at once.
        statuses.clear();
        activity = Host.start(new LivenessConfig.Builder().setUploadMode(mode).setLivenessType(LivenessType.PASSIVE).build(), null).get();
        // With no session given, the start button makes the SDK open one on the server; a given
        // session is handed straight to the activity.
        if (session == null) {
            activity.layout.onboarding.startButton.performClick();
        } else {
            activity.onSessionStarted(session);
        }
        assertTrue(Host.await(() -> !activity.frameSkipping));
        // The first frame has no earlier luma, so frames two to four are the three steady frames
        // that reach the near stage. A passive core asks for no sectors, so three more steady
        // frames complete it.
        frames(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frames(3);
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.FAILED)));
        return new File(activity.getFilesDir(), "FaceVideo");
    }

    private void frames(int count) throws InterruptedException {
        byte[] frame = new byte[FRAME];
        Arrays.fill(frame, (byte) 200);
        for (int i = 0; i < count; i++) {
            activity.cameraFragment.onPreviewFrame(frame);
            // Waits after each frame so that one frame is fully processed before the next is
            // given.
            assertTrue(Host.await(() -> !activity.faceProcessor.isBusy()));
        }
    }

    @Test
    public void asynchronousModeUploadsTheVideoWithSessionAndAttempt() throws Exception {
        File file = capture(UploadMode.ASYNCHRONOUS_UPLOAD, null);
        assertTrue(Host.await(() -> !server.videos.isEmpty()));
        LivenessServer.Video video = server.videos.get(0);
        String id = activity.getSessionId();
        assertEquals(id, video.key());
        assertEquals(id, video.sessionId());
        // The first liveness request of the session counts as attempt 1.
        assertEquals(1, video.attempt());
        assertEquals(1280, video.width());
        assertEquals(960, video.height());
        assertEquals(7L * FRAME, file.length());
        assertEquals(file.length(), video.data().length);
        assertTrue(Host.await(() -> !events.isEmpty()));
        assertEquals(List.of("video_uploaded " + id), events);
    }

    @Test
    public void synchronousModeSendsTheRequestOnlyWithTheVideo() throws Exception {
        File file = capture(UploadMode.SYNCHRONOUS_UPLOAD, null);
        // used counts liveness requests, so exactly one was sent.
        assertEquals(1, server.sessions.get(activity.getSessionId()).used);
        assertEquals(1, server.videos.size());
        LivenessServer.Video video = server.videos.get(0);
        // It came inside the liveness request (the stand-in keeps no frame size for those).
        assertEquals(0, video.width());
        assertEquals(activity.getSessionId(), video.sessionId());
        assertEquals(7L * FRAME, video.data().length);
        assertEquals(file.length(), video.data().length);
    }

    /** The service does not know these sessions: its FAILED answer still lets a recorded video go. */
    private void nothingUploaded(UploadMode mode, boolean videoDisabled) throws InterruptedException {
        SessionInfo session = new SessionInfo();
        session.id = "s1";
        session.videoDisabled = videoDisabled;
        // No video file is left on disk for these sessions.
        assertFalse(capture(mode, session).exists());
        // Gives a late background upload time to reach the server before the video list is checked
        // for emptiness.
        Thread.sleep(200);
        Host.idle();
        assertTrue(server.videos.isEmpty());
    }

    @Test
    public void notUploadModeOrASessionWithVideoDisabledRecordsAndUploadsNothing() throws Exception {
        nothingUploaded(UploadMode.NOT_UPLOAD, false);
        nothingUploaded(UploadMode.ASYNCHRONOUS_UPLOAD, true);
    }
}
