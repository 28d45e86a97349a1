/*
 * Drives the capture activity end to end under Robolectric against a local LivenessServer,
 * recording each status, response and face image that the Sdk singleton hands to the callbacks set
 * in setUp. Helpers start a passive capture through the onboarding button, then feed flat preview
 * frames while advancing the main looper until a condition holds. The tests check the order of
 * statuses, what cancel, back and pausing send, what recreation restores, and how rotation and the
 * light button act.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import unnamed.FaceImageListener;
import unnamed.LivenessConfig;
import unnamed.LivenessResponse;
import unnamed.LivenessStatus;
import unnamed.LivenessType;
import unnamed.R;
import unnamed.ResultCode;
import unnamed.ResultStatus;
import unnamed.Sdk;
import unnamed.server.LivenessServer;

/** What an app sees end to end: notifications, cancel, leaving the app, rotation, light. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final List<LivenessStatus> statuses = new ArrayList<>();
    private final List<LivenessResponse> responses = new ArrayList<>();
    private final List<String> faceImages = new ArrayList<>();
    /**
     * Decodes each face image it receives and records it as the session id followed by the
     * bitmap's width x height.
     */
    private final FaceImageListener faceListener = (sessionId, image) -> {
        Bitmap face = BitmapFactory.decodeByteArray(image, 0, image.length);
        faceImages.add(sessionId + " " + face.getWidth() + "x" + face.getHeight());
    };
    private LivenessServer server;
    private ActivityController<LivenessCaptureActivity> controller;
    private LivenessCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new LivenessServer(0);
        Sdk.get().apiKey = "key";
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
        Sdk.get().resultCallback = responses::add;
    }

    @After
    public void tearDown() {
        // The Sdk singleton outlives each test, so every field set in setUp is cleared and this
        // test's callbacks never reach the next.
        server.http.stop(0);
        Sdk.get().apiKey = null;
        Sdk.get().notificationCallback = null;
        Sdk.get().resultCallback = null;
        Sdk.get().faceListenerRef = null;
    }

    /** Starts a passive capture with the attempts given: onboarding start, the service's session, the camera. */
    private void capture(int attempts) throws InterruptedException {
        controller = Host.start(new LivenessConfig.Builder().setLivenessType(LivenessType.PASSIVE)
                .setAttemptsCount(attempts).build(), server.url());
        activity = controller.get();
        activity.layout.onboarding.startButton.performClick();
        // Returns once the activity stops skipping frames, that is, once it takes preview frames.
        assertTrue(Host.await(() -> !activity.frameSkipping));
    }

    /** Hands flat bright frames (the stand-in service fails them) until the condition holds. */
    private void frames(BooleanSupplier until) throws InterruptedException {
        // An NV21 frame for the 1280x960 preview: 1,228,800 luma bytes plus half as many chroma
        // bytes, 1,843,200 in all.
        byte[] flat = new byte[1280 * 960 * 3 / 2];
        Arrays.fill(flat, (byte) 200);
        // At most 200 rounds, each a 20 ms real sleep for background threads and 100 ms of main
        // looper time; the assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            // A frame is handed over only while the activity takes frames and the face processor
            // is idle.
            if (!activity.frameSkipping && !activity.faceProcessor.isBusy()) {
                activity.cameraFragment.onPreviewFrame(flat);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(until.getAsBoolean());
    }

    private boolean failedScreen() {
        // True only when the completed layout shows and a FAILED status has been notified.
        return activity.layout.completedLayout.getVisibility() == View.VISIBLE && statuses.contains(LivenessStatus.FAILED);
    }

    @Test
    public void passingSessionNotifiesEachStatusInOrderThenSendsThePassedResponseASecondLater() throws Exception {
        // The Sdk holds the listener only weakly; the test field keeps it reachable for the whole
        // test.
        Sdk.get().faceListenerRef = new WeakReference<>(faceListener);
        List<Object> told = StartExample.run();
        // The told list ends with the elapsed milliseconds and then the response; the statuses
        // before those two must come in exactly this order.
        assertEquals(Arrays.asList(LivenessStatus.START, LivenessStatus.PREPARING, LivenessStatus.NEXT_STAGE,
                LivenessStatus.PROCESSING, LivenessStatus.SUCCESS), told.subList(0, told.size() - 2));
        assertTrue((long) told.get(told.size() - 2) >= 1000);
        LivenessResponse response = (LivenessResponse) told.get(told.size() - 1);
        assertEquals(ResultStatus.PASSED, response.getLiveness());
        assertEquals("example", response.getTag());
        Bitmap face = response.getFaceImages()[0];
        // The face image is portrait, 960 wide and 1280 high, and the listener got exactly one
        // image, tagged with the response's session id.
        assertEquals(Arrays.asList(960, 1280), Arrays.asList(face.getWidth(), face.getHeight()));
        assertEquals(List.of(response.getSessionId() + " 960x1280"), faceImages);
    }

    @Test
    public void cancelOnTheFailedScreenSendsTheHeldResponseAndBackSendsCancelled() throws Exception {
        Host.frontCamera();
        capture(3);
        frames(this::failedScreen);
        // Kept before the click so the test can check that cancel sends this same response and
        // nothing else.
        LivenessResponse held = activity.response;
        activity.fragment.getView().findViewById(R.id.result_cancel).performClick();
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(Arrays.asList(held), responses);
        assertEquals(ResultStatus.FAILED, held.getLiveness());

        responses.clear();
        Sdk.get().resultCallback = responses::add;
        capture(3);
        // A second capture, ended by back: its response carries CANCELLED, and no SUCCESS status
        // ever came.
        activity.onBackPressed();
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.CANCELLED, responses.get(0).getError().getCode());
        assertFalse(statuses.contains(LivenessStatus.SUCCESS));
    }

    @Test
    public void leavingTheAppMidCaptureInterruptsItOrEndsItWithoutRetries() throws Exception {
        Host.frontCamera();
        capture(3);
        // With attempts left, pausing shows the failed screen and sends no response yet.
        controller.pause();
        assertTrue(Host.await(this::failedScreen));
        assertTrue(responses.isEmpty());

        capture(1);
        // With a single attempt, pausing ends the session at once with APPLICATION_INACTIVE.
        controller.pause();
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.APPLICATION_INACTIVE, responses.get(0).getError().getCode());
    }

    @Test
    public void recreationRestoresTheInterruptedScreenWithSavedMessagesAndAttempts() throws Exception {
        Host.frontCamera();
        capture(3);
        frames(this::failedScreen);
        // Retry starts the second attempt, which the flat frames fail as well.
        activity.fragment.getView().findViewById(R.id.result_retry).performClick();
        assertTrue(Host.await(() -> !activity.frameSkipping));
        statuses.clear();
        frames(this::failedScreen);
        int[] errors = activity.lastSessionError;

        statuses.clear();
        // Recreation must restore the failed screen of attempt 2 with the same saved error ids,
        // showing the text of the first one.
        activity = controller.recreate().get();
        assertTrue(Host.await(this::failedScreen));
        assertEquals(2, activity.attemptNumber);
        assertArrayEquals(errors, activity.lastSessionError);
        String shown = ((TextView) activity.fragment.getView().findViewById(R.id.result_messages)).getText().toString();
        assertTrue(shown, shown.contains(activity.getString(errors[0])));

        // Recreated while the check is being prepared: the old activity sends no request
        statuses.clear();
        capture(3);
        frames(() -> statuses.contains(LivenessStatus.PROCESSING));
        String id = activity.getSessionId();
        activity = controller.recreate().get();
        // Lets background work run in real time and then drains the main looper; a request from
        // the old activity would raise the session's used count above 0.
        Thread.sleep(300);
        Host.idle();
        assertEquals(0, server.sessions.get(id).used);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void halfTurnRestartsTheCameraAndStartsANewSession() throws Exception {
        Host.frontCamera();
        capture(3);
        String first = activity.getSessionId();
        statuses.clear();
        // The display turns half round; the next preview frame makes the activity skip frames
        // while the camera restarts.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        activity.cameraFragment.onPreviewFrame(new byte[1280 * 960 * 3 / 2]);
        assertTrue(activity.frameSkipping);
        assertTrue(Host.await(() -> activity.cameraFragment.sessionConfigured));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Host.await(() -> !activity.frameSkipping));
        // After the restart only PREPARING is notified, under a session id different from the
        // first.
        assertEquals(Arrays.asList(LivenessStatus.PREPARING), statuses);
        assertFalse(first.equals(activity.getSessionId()));
    }

    @Test
    public void lightUsesTheTorchOfABackCameraWithFlashAndTheScreenOtherwise() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // A back camera with flash: the light button turns its torch on and leaves the screen
        // light off.
        Host.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true, -6, 6, new Rational(1, 3));
        controller = Host.start(new LivenessConfig.Builder().setCameraId(0).build(), server.url());
        activity = controller.get();
        assertTrue(Host.await(() -> activity.cameraFragment.sessionConfigured));
        activity.uiFragment.getView().findViewById(R.id.ui_light).performClick();
        assertTrue(activity.cameraFragment.isTorchOn());
        assertFalse(activity.lightOn);

        // A front camera without flash: the button lights the screen instead, changing the overlay
        // color, and leaves the torch off.
        Host.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false, -6, 6, new Rational(1, 3));
        controller = Host.start(new LivenessConfig.Builder().setCameraId(1).build(), server.url());
        activity = controller.get();
        int dark = activity.layout.view.getOverlayColor();
        activity.uiFragment.getView().findViewById(R.id.ui_light).performClick();
        assertTrue(activity.lightOn);
        assertFalse(activity.cameraFragment.isTorchOn());
        assertTrue(dark != activity.layout.view.getOverlayColor());
    }
}
