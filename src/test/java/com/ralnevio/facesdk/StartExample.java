/*
 * Runs one full passive capture end to end against a local LivenessServer. It sets the app's
 * callbacks, a front camera and a pass-through H.264 encoder, starts the activity and presses
 * Start. It then keeps offering a synthetic face frame while advancing the main looper, until a
 * response arrives or 200 rounds pass, and saves PNG screenshots of the onboarding, capture and
 * result screens under target. run() returns what the app was told, in order: each status, then
 * the milliseconds from the last notification to the result, then the response object.
 */
package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import unnamed.LivenessConfig;
import unnamed.LivenessResponse;
import unnamed.LivenessStatus;
import unnamed.LivenessType;
import unnamed.Sdk;
import unnamed.server.LivenessServer;

/**
 * The start: the SDK run in its host (Robolectric) the way an app and the device use it, against
 * the liveness service stand-in. Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The frame size used both for the face buffer and for the encoder's input and output buffers.
     */
    private static final int WIDTH = 1280, HEIGHT = 960;

    @Test
    public void start() throws Exception {
        run();
    }

    /**
     * Runs one passing capture; gives the statuses the app was told, then the milliseconds from the
     * last of them to the response, then the response.
     */
    static List<Object> run() throws Exception {
        LivenessServer server = new LivenessServer(0);
        List<Object> told = new ArrayList<>();
        // A one-element array so the notification lambda can record the time of the latest status.
        long[] notified = new long[1];
        // The app's part
        Sdk.get().apiKey = "example-key";
        Sdk.get().notificationCallback = n -> {
            System.out.println("notification: " + n.getStatus());
            told.add(n.getStatus());
            notified[0] = SystemClock.uptimeMillis();
        };
        Sdk.get().resultCallback = r -> {
            // Measured on SystemClock.uptimeMillis, which under Robolectric advances as the main
            // looper is idled, not in real time.
            told.add(SystemClock.uptimeMillis() - notified[0]);
            System.out.println("response " + told.get(told.size() - 1) + " ms later: " + r.getLiveness() + ", session " + r.getSessionId() + ", tag " + r.getTag()
                    + ", error " + (r.getError() == null ? null : r.getError().getCode())
                    + ", face image " + r.getFaceImages()[0].getWidth() + "x" + r.getFaceImages()[0].getHeight());
            told.add(r);
        };
        // The device's part: a front camera, the permission and an H.264 encoder (passing frames through)
        Host.frontCamera();
        // Input and output buffers each hold one NV21 frame, and the codec copies input to output
        // unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2,
                WIDTH * HEIGHT * 3 / 2, (in, out) -> out.put(in)));
        try {
            // Deleted first so the loop saves the result screenshot only once, at the first
            // SUCCESS.
            new java.io.File("target/result.png").delete();
            LivenessCaptureActivity activity = Host.start(new LivenessConfig.Builder().setTag("example")
                    .setLivenessType(LivenessType.PASSIVE).build(), server.url()).get();
            save(activity, "target/onboarding.png");
            activity.layout.onboarding.startButton.performClick();
            Host.await(() -> !activity.frameSkipping);
            byte[] face = face();
            // Stops once the last item told is a LivenessResponse. told is already non-empty here
            // because pressing Start notifies START.
            for (int i = 0; i < 200 && !(told.get(told.size() - 1) instanceof LivenessResponse); i++) {
                // Frames are offered only while capture accepts them and the processor is idle.
                if (!activity.frameSkipping && !activity.faceProcessor.isBusy()) {
                    activity.cameraFragment.onPreviewFrame(face);
                }
                // The real sleep gives background threads time to work, and the 100 ms looper
                // advance moves past stage pauses and animations.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The second round, once capture is under way.
                if (i == 1) {
                    save(activity, "target/capture.png");
                }
                if (told.get(told.size() - 1) == LivenessStatus.SUCCESS && !new java.io.File("target/result.png").exists()) {
                    save(activity, "target/result.png");
                }
            }
        } finally {
            server.http.stop(0);
            Sdk.get().apiKey = null;
            Sdk.get().notificationCallback = null;
        }
        return told;
    }

    /** A bright face-like picture in the sensor's orientation: a light oval with two dark eyes. */
    private static byte[] face() {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // An ellipse centred in the frame with radii of 330 by 260 pixels: luma 190 inside
                // it and 70 outside.
                double dx = (x - WIDTH / 2.0) / 330, dy = (y - HEIGHT / 2.0) / 260;
                // Two discs of radius 30 at x = 560, 90 rows above and below the centre row. The
                // absolute value mirrors one disc into the pair.
                boolean eye = Math.hypot(x - 560, Math.abs(y - HEIGHT / 2.0) - 90) < 30;
                // The eye test comes first, so the eyes stay dark inside the bright oval.
                nv21[y * WIDTH + x] = (byte) (eye ? 40 : dx * dx + dy * dy < 1 ? 190 : 70);
            }
        }
        // Neutral chroma (128) throughout, so only the luma pattern carries the picture.
        java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    private static void save(LivenessCaptureActivity activity, String path) throws IOException {
        // The decor view covers the whole window, not just the face view.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
