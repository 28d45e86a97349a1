/*
 * Runs the activity against a local LivenessServer on an OS-chosen port. It covers starting a
 * session from onboarding, a failing liveness check with an attempt left and then with none, a
 * server that is not reachable, and the server launched as a separate Java process. Each test gets
 * a new server and new SDK callbacks; tearDown stops the server and clears LivenessSessionStore so
 * that no active session carries over. capture() presses Start and waits for either a response or
 * an active session, so the same helper serves both a successful start and a failed one.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import unnamed.server.LivenessServer;

/** Sessions, liveness checks and their screens against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private LivenessServer server;
    private final List<LivenessResponse> responses = new ArrayList<>();
    private final List<LivenessStatus> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LivenessServer(0);
        // The key the server records for the session, checked in the start test.
        Sdk.get().apiKey = "app-key";
        Sdk.get().resultCallback = responses::add;
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        Host.frontCamera();
    }

    @After
    public void tearDown() {
        server.http.stop(0);
        Sdk.get().apiKey = null;
        Sdk.get().resultCallback = null;
        Sdk.get().notificationCallback = null;
        LivenessSessionStore.clear();
    }

    private LivenessCaptureActivity capture(int attempts, String url) throws Exception {
        LivenessCaptureActivity activity = Host.start(new LivenessConfig.Builder().setAttemptsCount(attempts).build(), url).get();
        activity.layout.onboarding.startButton.performClick();
        // The result of await is not asserted; each caller checks which of the two outcomes
        // happened.
        Host.await(() -> !responses.isEmpty() || LivenessSessionStore.isActive(activity.getSessionId()));
        return activity;
    }

    /** A flat grey JPEG face image: too little contrast for the service. */
    private static LivenessRequest request() {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF888888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        LivenessRequest request = new LivenessRequest();
        // NO_WRAP keeps the Base64 on a single line, with no line breaks inserted.
        request.base64Image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        request.publicKey = "public-key";
        return request;
    }

    @Test
    public void startBeginsCaptureInASessionAtTheService() throws Exception {
        LivenessCaptureActivity activity = capture(3, server.url());
        // Exactly START and then PREPARING: no failure or stage status appears before any frame.
        assertEquals(List.of(LivenessStatus.START, LivenessStatus.PREPARING), statuses);
        assertEquals(1, server.sessions.size());
        // The server keys sessions by the id the activity holds.
        LivenessServer.Session session = server.sessions.get(activity.getSessionId());
        assertEquals("app-key", session.apiKey);
        assertEquals(3, session.attempts);
        // The tag the server assigned reaches the face processor's session.
        assertEquals(session.tag, activity.faceProcessor.getSession().tag);
        assertTrue(LivenessSessionStore.isActive(session.id));
        assertFalse(activity.frameSkipping);
        assertTrue(responses.isEmpty());
    }

    @Test
    public void failShowsReasonsUntilNoAttemptsAreLeft() throws Exception {
        LivenessCaptureActivity activity = capture(2, server.url());
        // The grey request fails at the server for low contrast, and the reason shows up as
        // service_low_contrast in lastSessionError.
        activity.startLivenessCheck(request(), activity.faceProcessor.getSession());
        assertTrue(Host.await(() -> statuses.contains(LivenessStatus.FAILED)));
        assertEquals(View.VISIBLE, activity.layout.completedLayout.getVisibility());
        assertArrayEquals(new int[]{R.string.service_low_contrast}, activity.lastSessionError);
        assertTrue(responses.isEmpty());

        // restartSession opens a second session at the server. The wait also covers the session id
        // being set again.
        activity.restartSession();
        assertTrue(Host.await(() -> server.sessions.size() == 2 && activity.getSessionId() != null));
        assertEquals(2, activity.attemptNumber);
        String second = activity.getSessionId();
        // With no attempts left, the failure becomes a FAILED response for the second session, and
        // the activity finishes.
        activity.startLivenessCheck(request(), activity.faceProcessor.getSession());
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultStatus.FAILED, responses.get(0).getLiveness());
        assertEquals(second, responses.get(0).getSessionId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServiceEndsWithSessionStartFailed() throws Exception {
        // Stopped before the activity starts, so the session request cannot connect.
        server.http.stop(0);
        LivenessCaptureActivity activity = capture(3, server.url());
        // Exactly one response, SESSION_START_FAILED, and nothing else.
        assertEquals(1, responses.size());
        assertEquals(ResultCode.SESSION_START_FAILED, responses.get(0).getError().getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standInStartedByItsCommandAnswersASession() throws Exception {
        // Launches the server's source file directly with this JDK's java launcher on port 0.
        // stderr is merged into stdout, so the first line read is the server's own output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/unnamed/server/LivenessServer.java", "0").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            SessionInfo[] started = new SessionInfo[1];
            // A one-element array lets the lambda store the SessionInfo it receives.
            SessionStartListener listener = s -> started[0] = s;
            // The factory gets only a WeakReference to the listener; the local variable keeps it
            // reachable while the test waits. The URL is cut from the first "http" in the server's
            // first line.
            LivenessServiceFactory.create(line.substring(line.indexOf("http")), "app-key", new WeakReference<>(listener))
                    .startSession(RuntimeEnvironment.getApplication(), new SessionConfig("tag-1", 0, "device", new LivenessConfig()));
            assertTrue(Host.await(() -> started[0] != null));
            assertEquals(null, started[0].error);
            assertEquals("tag-1", started[0].tag);
            assertEquals(36, started[0].id.length());
        } finally {
            // In finally, so the child JVM is stopped even when an assertion fails.
            process.destroy();
        }
    }
}
