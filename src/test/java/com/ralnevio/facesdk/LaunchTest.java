/*
 * Checks that closing the onboarding screen ends the capture: exactly one CANCELLED response
 * reaches the SDK's result callback, and the activity finishes. Pausing and resuming it afterwards
 * leaves it finishing. The activity starts with a null configuration and a URL where nothing
 * listens, so only the onboarding screen is involved.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.LivenessResponse;
import unnamed.ResultCode;
import unnamed.Sdk;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void onboardingCloseCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<LivenessResponse> responses = new ArrayList<>();
        Sdk.get().resultCallback = responses::add;
        // Started without the configuration extra: the default configuration
        ActivityController<LivenessCaptureActivity> controller = Host.start(null, Host.noService());
        LivenessCaptureActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.layout.onboarding.getRoot().getVisibility());

        activity.layout.onboarding.closeButton.performClick();
        assertTrue(Host.await(() -> !responses.isEmpty()));
        // Exactly one response: closing does not report a second result.
        assertEquals(1, responses.size());
        assertEquals(ResultCode.CANCELLED, responses.get(0).getError().getCode());
        assertTrue(activity.isFinishing());
        // Brought back after it finished: resumed, and finished again
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
