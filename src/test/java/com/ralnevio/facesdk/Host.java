/*
 * Helpers that let Robolectric play the device and the host app: a camera2 camera with realistic
 * characteristics, the CAMERA permission, launching LivenessCaptureActivity with its intent
 * extras, and a URL where nothing listens. start also gives the preview TextureView a
 * SurfaceTexture, calls its listener directly, and then drains the main looper. await combines
 * looper idling with real sleeps, so background threads and main-thread callbacks both make
 * progress. It returns false instead of throwing on timeout, so callers assert its result where
 * the wait must succeed.
 */
package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;
import android.view.TextureView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import unnamed.LivenessConfig;
import unnamed.server.LivenessServer;

/** The host's and the device's part in tests: a camera, the permission, the activity, time. */
public final class Host {
    private Host() {
    }

    /** Registers a camera with Robolectric's camera shadow, with the characteristics the camera code reads. */
    public static void addCamera(String id, int facing, boolean flash, int minEv, int maxEv, Rational evStep) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // Front cameras get a sensor orientation of 270 and all others 90. The frame tests build
        // their buffers in this orientation.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        // Two 4:3 output sizes and one 16:9 size to choose from.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new android.util.Size(640, 480)).addOutputSize(new android.util.Size(1280, 960))
                .addOutputSize(new android.util.Size(1280, 720)).build());
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // Compensation runs from minEv to maxEv in steps of evStep. For -6..6 at 1/3 per step,
        // that is -2 to +2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(minEv, maxEv));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, evStep);
        // Two target frame-rate ranges: one variable from 15 to 24 and one fixed at 24.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 24), new Range<>(24, 24)});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.25f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
    }

    /** A front camera "0" (exposure compensation -6..6 in steps of 1/3) with the permission granted. */
    public static void frontCamera() {
        // Granted to the application before any activity starts, so the camera can be opened
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, false, -6, 6, new Rational(1, 3));
    }

    /** Starts the activity as an app would, and gives the preview its surface as the device does. */
    public static ActivityController<LivenessCaptureActivity> start(LivenessConfig config, String serviceUrl) {
        // The extras are keyed "configuration" and "serviceUrl". A null config puts a null extra,
        // which LaunchTest uses to get the default configuration.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivenessCaptureActivity.class)
                .putExtra("configuration", config)
                .putExtra("serviceUrl", serviceUrl);
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        ActivityController<LivenessCaptureActivity> controller = Robolectric.buildActivity(LivenessCaptureActivity.class, intent).setup();
        LivenessCaptureActivity activity = controller.get();
        // An activity without a camera fragment or its view has no texture view to feed, so this
        // step is skipped.
        if (activity.cameraFragment != null && activity.cameraFragment.getView() != null) {
            TextureView view = activity.cameraFragment.getView().findViewById(unnamed.R.id.texture_view);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            if (view.getSurfaceTextureListener() != null) {
                // The listener is called directly so that code waiting for the surface runs now,
                // with the view's laid-out size.
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
        // Drains the tasks queued by setup and the surface callback before the caller inspects the
        // activity.
        idle();
        return controller;
    }

    /** The URL of a service stand-in that was started and stopped: nothing answers there. */
    public static String noService() throws IOException {
        // Port 0 lets the OS pick a free port. Stopping the server right after reading its URL
        // leaves that port with nothing listening, so requests to it fail.
        LivenessServer server = new LivenessServer(0);
        String url = server.url();
        server.http.stop(0);
        return url;
    }

    public static void idle() {
        // Runs every main-looper task already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and lets other threads work, until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep set the 10 s bound. The condition is checked after each
        // idle, so tasks that other threads posted in the meantime have already run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
