package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.LivenessConfig;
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivenessCaptureActivity.class)
                .putExtra("configuration", new LivenessConfig.Builder().build())
                .putExtra("serviceUrl", "http://127.0.0.1:9");
        ActivityController<LivenessCaptureActivity> controller = Robolectric.buildActivity(LivenessCaptureActivity.class, intent).setup();
        LivenessCaptureActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.layout.onboarding.getRoot().getVisibility());

        activity.layout.onboarding.closeButton.performClick();
        for (int i = 0; i < 100 && responses.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, responses.size());
        assertEquals(ResultCode.CANCELLED, responses.get(0).getError().getCode());
        assertTrue(activity.isFinishing());
    }
}
