/*
 * Runs the capture activity's camera fragment on Robolectric cameras built by Host, with no
 * service behind it. A shadow of the capture session records the last repeating request and the id
 * of its device in static fields, so tests can read what the fragment asked the camera for: crop
 * region, exposure compensation and which camera is open. The tests cover error responses when the
 * permission or a camera is missing, swapping cameras, preview size, frame rate, zoom, exposure,
 * sector offsets, and a frame reaching the activity. tearDown clears the Sdk callbacks and the
 * recorded request.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.TextureView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import unnamed.CameraFragment;
import unnamed.LivenessConfig;
import unnamed.LivenessResponse;
import unnamed.LivenessStatus;
import unnamed.ResultCode;
import unnamed.Sdk;

/** The camera fragment on Robolectric's camera, with the activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.Session.class)
public class CameraTest {

    /** The camera's capture session, keeping the repeating request Camera2Preview last set (the device reads it). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static so tests can read them without the shadow instance; volatile so a value written
         * on another thread is seen by the test's polling.
         */
        static volatile CaptureRequest request;
        static volatile String deviceId;
        @RealObject
        CameraCaptureSession real;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) {
            request = r;
            deviceId = real.getDevice().getId();
            // Records the request instead of starting a repeating capture, and returns 1 as the
            // sequence id.
            return 1;
        }
    }

    @After
    public void tearDown() {
        Sdk.get().resultCallback = null;
        Sdk.get().notificationCallback = null;
        Sdk.get().cameraChangeListener = null;
        Session.request = null;
        Session.deviceId = null;
    }

    static void backCamera() {
        // Camera 1 faces back and has flash; cameraControl shows exposure clamped to its -12 and
        // 12.
        Host.addCamera("1", CameraCharacteristics.LENS_FACING_BACK, true, -12, 12, new Rational(1, 6));
    }

    @Test
    public void noCameraGivesErrorResponse() throws Exception {
        List<LivenessResponse> responses = new ArrayList<>();
        Sdk.get().resultCallback = responses::add;
        Host.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, false, -6, 6, new Rational(1, 3));
        // This first start, before any permission is granted, gives the first CAMERA_NO_PERMISSION
        // response.
        Host.start(new LivenessConfig.Builder().build(), Host.noService());
        // Each extra set to false gives one more response: PermissionGranted false gives
        // CAMERA_NO_PERMISSION and AnyCameraAvailable false gives CAMERA_NOT_AVAILABLE, three in
        // all.
        for (String extra : new String[]{"PermissionGranted", "AnyCameraAvailable"}) {
            Sdk.get().resultCallback = responses::add;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivenessCaptureActivity.class)
                    .putExtra("configuration", new LivenessConfig.Builder().build()).putExtra(extra, false);
            Robolectric.buildActivity(LivenessCaptureActivity.class, intent).create();
        }
        assertEquals(3, responses.size());
        assertEquals(ResultCode.CAMERA_NO_PERMISSION, responses.get(0).getError().getCode());
        assertEquals(ResultCode.CAMERA_NO_PERMISSION, responses.get(1).getError().getCode());
        assertEquals(ResultCode.CAMERA_NOT_AVAILABLE, responses.get(2).getError().getCode());

        // The permission is taken back before the preview's surface comes: no preview size, then its size changes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LivenessCaptureActivity activity = Robolectric.buildActivity(LivenessCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LivenessCaptureActivity.class)
                        .putExtra("configuration", new LivenessConfig.Builder().build())).setup().get();
        // From here the test asserts nothing; it passes if the surface callbacks run without
        // throwing once the permission is gone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        TextureView view = activity.cameraFragment.getView().findViewById(unnamed.R.id.texture_view);
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 480);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(view.getSurfaceTexture(), 480, 640);
    }

    @Test
    public void swapMovesToNextCameraAndNewSessionAfter300ms() throws Exception {
        Host.frontCamera();
        backCamera();
        ActivityController<LivenessCaptureActivity> controller = Host.start(new LivenessConfig.Builder().setCameraId(0).build(), Host.noService());
        LivenessCaptureActivity activity = controller.get();
        assertTrue(Host.await(() -> "0".equals(Session.deviceId)));
        List<Integer> changes = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        // Taken before the swap; each notification records whether 300 ms of uptime had passed by
        // then.
        long swapped = SystemClock.uptimeMillis();
        Sdk.get().cameraChangeListener = changes::add;
        Sdk.get().notificationCallback = n -> statuses.add(n.getStatus() + " after " + (SystemClock.uptimeMillis() - swapped >= 300));

        activity.onSwapCamera();
        // The change listener gets the new camera index, 1.
        assertEquals(List.of(1), changes);
        assertTrue(Host.await(() -> "1".equals(Session.deviceId)));
        // Advances the main looper a second so delayed work runs; the first status, PREPARING,
        // must come at least 300 ms after the swap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PREPARING after true", statuses.get(0));

        // Recreated on camera 0: the reused camera fragment still counts both cameras
        changes.clear();
        controller.recreate().get().onSwapCamera();
        assertEquals(List.of(1), changes);
    }

    @Test
    public void cameraControl() throws Exception {
        Host.frontCamera();
        backCamera();
        LivenessCaptureActivity activity = Host.start(new LivenessConfig.Builder().setCameraId(1).build(), Host.noService()).get();
        CameraFragment camera = activity.cameraFragment;
        assertTrue(Host.await(() -> "1".equals(Session.deviceId)));
        // Camera 1 runs a 1280x960 preview at 24 frames a second, with 41 zoom steps ending at 400
        // and a crop region of 4000x3000.
        assertEquals(1280, camera.getPreviewWidth());
        assertEquals(960, camera.getPreviewHeight());
        assertEquals(24, camera.getFrameRate());
        assertEquals(41, camera.zoomRatios.size());
        assertEquals(400, (int) camera.zoomRatios.get(40));
        assertEquals(new Rect(0, 0, 4000, 3000), Session.request.get(CaptureRequest.SCALER_CROP_REGION));

        activity.updateTargetExposure(20);
        // 20 and -20 come out as 12 and -12, the compensation bounds given to camera 1, so the
        // target is clamped.
        assertEquals(12, (int) Session.request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        activity.updateTargetExposure(-20);
        assertEquals(-12, (int) Session.request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        activity.startCapture();
        // startCapture sets eight sector offsets that depend on the open camera: camera 1 gives -5
        // to 5 but skips -1 to 1, and camera 0 repeats 3 and -3 at the ends.
        assertArrayEquals(new int[]{-5, -4, -3, -2, 2, 3, 4, 5}, activity.sectorOffsets);
        camera.setCameraIndex(0);
        assertTrue(Host.await(() -> "0".equals(Session.deviceId)));
        activity.startCapture();
        assertArrayEquals(new int[]{-3, -3, -2, -1, 1, 2, 3, 3}, activity.sectorOffsets);
    }

    @Test
    public void frameReachesActivity() throws Exception {
        Host.frontCamera();
        LivenessCaptureActivity activity = Host.start(new LivenessConfig.Builder().build(), Host.noService()).get();
        CameraFragment camera = activity.cameraFragment;
        assertTrue(Host.await(() -> Session.request != null));
        // A zeroed frame of NV21 size, width x height x 3/2 bytes, must raise the activity's frame
        // counter to 1.
        camera.onPreviewFrame(new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2]);
        assertEquals(1, activity.frameCounter);
    }
}
