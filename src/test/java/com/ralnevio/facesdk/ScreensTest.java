/*
 * Exercises the activity's screens without sending any frames: restyling onboarding from a posted
 * OnboardingStyle, building custom top and bottom views from session JSON, using the configured
 * result and UI fragment classes or falling back to the defaults, the failed-results screen with
 * its retry and cancel buttons, and the processing flag of the face-area animation. Activities
 * start against a loopback socket that queues connections but never accepts or answers them. Every
 * controller started is kept, so tearDown can destroy them all before closing the socket, and the
 * singleton Sdk callbacks and session data are reset for the next test.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ColorKey;
import unnamed.DefaultResultFragment;
import unnamed.DefaultUiFragment;
import unnamed.FaceMessage;
import unnamed.LivenessConfig;
import unnamed.LivenessResponse;
import unnamed.LivenessStatus;
import unnamed.OnboardingStyle;
import unnamed.R;
import unnamed.ResultCode;
import unnamed.Sdk;
import unnamed.StringKey;
import unnamed.Strings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Has a public no-argument constructor, so the activity can create it from the configured
     * class.
     */
    public static class MyResult extends DefaultResultFragment {
    }

    public static class MyUi extends DefaultUiFragment {
    }

    /**
     * Has only an int constructor, so the activity cannot create it and uses DefaultResultFragment
     * instead, as the fallback test shows.
     */
    public static class NoDefaultResult extends DefaultResultFragment {
        public NoDefaultResult(int unused) {
        }
    }

    /**
     * Same case for the UI fragment: without a no-argument constructor, DefaultUiFragment is used.
     */
    public static class NoDefaultUi extends DefaultUiFragment {
        public NoDefaultUi(int unused) {
        }
    }

    private final List<LivenessResponse> responses = new ArrayList<>();
    private final List<LivenessStatus> statuses = new ArrayList<>();
    /**
     * Every controller a test starts, destroyed in tearDown.
     */
    private final List<ActivityController<LivenessCaptureActivity>> started = new ArrayList<>();
    private ServerSocket silent;

    @Before
    public void setUp() throws Exception {
        // A service that takes the request and never answers: a started session stays pending
        silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Host.frontCamera();
        Sdk.get().resultCallback = responses::add;
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus());
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<LivenessCaptureActivity> controller : started) {
            // Takes each activity through its full shutdown, so none outlives the test.
            controller.pause().stop().destroy();
        }
        silent.close();
        Sdk.get().resultCallback = null;
        Sdk.get().notificationCallback = null;
        // Clears the session JSON that the customization test posts.
        Sdk.get().getSessionStore().getSessionData().setValue(null);
    }

    private LivenessCaptureActivity start(LivenessConfig.Builder config) {
        started.add(Host.start(config.build(), "http://127.0.0.1:" + silent.getLocalPort()));
        return started.get(started.size() - 1).get();
    }

    @Test
    public void postedStyleRetextsAndRecoloursOnboarding() {
        LivenessCaptureActivity activity = start(new LivenessConfig.Builder());
        TextView title = activity.layout.onboarding.titleLabel;
        // The default onboarding title, before any style is posted.
        assertEquals("Face check", title.getText().toString());

        // setValue on the main thread reaches the activity's observer before the next line runs,
        // so the assertions can follow at once.
        Sdk.get().getSessionStore().getLiveData().setValue(new OnboardingStyle()
                .setText(StringKey.ONBOARDING_SCREEN_TITLE_LABEL, "Selfie time")
                .setColor(ColorKey.ONBOARDING_SCREEN_BACKGROUND, 0xFF102030));
        assertEquals("Selfie time", title.getText().toString());
        assertEquals(0xFF102030, ((ColorDrawable) activity.layout.onboarding.background.getBackground()).getColor());
        // A key the style leaves unset keeps its default text.
        assertEquals("It takes a few seconds", activity.layout.onboarding.subtitleLabel.getText().toString());
        // An empty style brings the default title back, so styles are not cumulative.
        Sdk.get().getSessionStore().getLiveData().setValue(new OnboardingStyle());
        assertEquals("Face check", title.getText().toString());
    }

    @Test
    public void customizationButtonTurnsTheScreenLightOn() throws Exception {
        LivenessCaptureActivity activity = start(new LivenessConfig.Builder());
        // A text item at the top and a button with action "light" at the bottom. Each item becomes
        // one child view of its container.
        Sdk.get().getSessionStore().getSessionData().setValue(new JSONObject(
                "{\"top\":[{\"type\":\"text\",\"text\":\"Hi\"}],\"bottom\":[{\"type\":\"button\",\"text\":\"Lamp\",\"action\":\"light\"}]}"));
        assertEquals("Hi", ((TextView) activity.layout.customTop.getChildAt(0)).getText().toString());
        Button lamp = (Button) activity.layout.customBottom.getChildAt(0);
        assertEquals("Lamp", lamp.getText().toString());

        lamp.performClick();
        assertTrue(activity.lightOn);
        // Null session data removes the custom views again.
        Sdk.get().getSessionStore().getSessionData().setValue(null);
        assertEquals(0, activity.layout.customBottom.getChildCount());
    }

    @Test
    public void configuredFragmentsAreUsedOrFallBack() {
        // The result class is valid and the UI class cannot be created, so each fragment's
        // fallback is decided on its own.
        LivenessCaptureActivity activity = start(new LivenessConfig.Builder()
                .setResultFragmentClass(MyResult.class).setUiClass(NoDefaultUi.class));
        assertEquals(MyResult.class, activity.fragment.getClass());
        // The result fragment is the one placed in result_container.
        assertEquals(activity.fragment, activity.getSupportFragmentManager().findFragmentById(R.id.result_container));
        assertEquals(DefaultUiFragment.class, activity.uiFragment.getClass());

        // The reverse pairing: the default result fragment with the custom UI.
        activity = start(new LivenessConfig.Builder().setResultFragmentClass(NoDefaultResult.class).setUiClass(MyUi.class));
        assertEquals(DefaultResultFragment.class, activity.fragment.getClass());
        assertEquals(MyUi.class, activity.uiFragment.getClass());
    }

    @Test
    public void failedScreenListsMessagesRetriesAndCancels() throws Exception {
        LivenessCaptureActivity activity = start(new LivenessConfig.Builder());
        int attempt = activity.attemptNumber;
        // Each string id becomes one line of result_messages, in the order given.
        activity.showFailedResults(new int[]{Strings.FIT_FACE, Strings.MOVE_CLOSER});
        View screen = activity.fragment.getView();
        assertEquals(View.VISIBLE, activity.layout.completedLayout.getVisibility());
        assertEquals("Check failed", ((TextView) screen.findViewById(R.id.result_title)).getText().toString());
        assertEquals("Fit your face into the oval\nMove closer",
                ((TextView) screen.findViewById(R.id.result_messages)).getText().toString());

        // Cleared so that the first two statuses checked are those caused by the retry.
        statuses.clear();
        // Retry raises attemptNumber by one, reports RETRY and then PREPARING, and hides the
        // completed layout.
        screen.findViewById(R.id.result_retry).performClick();
        assertEquals(attempt + 1, activity.attemptNumber);
        assertEquals(Arrays.asList(LivenessStatus.RETRY, LivenessStatus.PREPARING), statuses.subList(0, 2));
        assertEquals(View.INVISIBLE, activity.layout.completedLayout.getVisibility());

        activity.showFailedResults(new int[]{Strings.RETRY_MESSAGE});
        // screen was fetched before the retry and is still the view holding the cancel button.
        screen.findViewById(R.id.result_cancel).performClick();
        assertTrue(Host.await(() -> !responses.isEmpty()));
        assertEquals(ResultCode.CANCELLED, responses.get(0).getError().getCode());
    }

    @Test
    public void faceAreaAnimationEndsAndClearsProcessing() {
        LivenessCaptureActivity activity = start(new LivenessConfig.Builder());
        // A face rectangle starts an animation that keeps processing true until it ends; 600 ms on
        // the looper lets it finish.
        activity.processFaceArea(new RectF(10, 10, 50, 60), FaceMessage.eFL_Message_MoveCloser);
        assertTrue(activity.processing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(activity.processing);
        // A null rectangle does not set processing.
        activity.processFaceArea(null, FaceMessage.eFL_Message_MoveAway);
        assertFalse(activity.processing);
    }
}
