package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.MeteringRectangle;

/** Frame conversion, camera lookup and coordinate and exposure arithmetic for the camera fragment. */
public final class CameraUtils {
    private CameraUtils() {
    }

    /** An exposure time in nanoseconds as a shutter speed, e.g. "1/100 s". */
    public static String formatExposureTime(long nanos) {
        // From one second up the time is shown in seconds, e.g. 2_500_000_000 ns gives "2.5 s".
        if (nanos >= 1_000_000_000L) {
            return String.format(java.util.Locale.US, "%.1f s", nanos / 1e9);
        }
        // Below a second it is shown as a fraction; max(1, nanos) keeps zero or negative input
        // from dividing by zero, e.g. 10_000_000 ns gives "1/100 s".
        return "1/" + Math.round(1e9 / Math.max(1, nanos)) + " s";
    }

    /** NV21 (the Y plane, then V and U interleaved) from the frame's planes, whatever their strides. */
    public static byte[] toNv21(CameraFrame frame) {
        int w = frame.width;
        int h = frame.height;
        // For even sizes Y takes w*h bytes and VU takes w*h/2, e.g. 640x480 gives 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        int pos = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Both strides are applied to each pixel, so padded rows and any pixel stride are
                // read the same way.
                out[pos++] = frame.planes[0][y * frame.rowStrides[0] + x * frame.pixelStrides[0]];
            }
        }
        // Chroma has one sample per 2x2 block; V (plane 2) is written before U (plane 1), the NV21
        // order.
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                out[pos++] = frame.planes[2][y * frame.rowStrides[2] + x * frame.pixelStrides[2]];
                out[pos++] = frame.planes[1][y * frame.rowStrides[1] + x * frame.pixelStrides[1]];
            }
        }
        return out;
    }

    /** An NV21 frame as an ARGB bitmap (BT.601). */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Video-range luma, where 16 is black; values below 16 are clamped to 0 below.
                int luma = (nv21[y * width + x] & 0xff) - 16;
                // This is the VU pair of a 2x2 block: chroma row y/2, with x rounded down to even.
                // E.g. x=5 reads bytes 4 (V) and 5 (U) of that row.
                int i = uv + (y / 2) * width + (x & ~1);
                int v = (nv21[i] & 0xff) - 128;
                int u = (nv21[i + 1] & 0xff) - 128;
                float c = 1.164f * Math.max(0, luma);
                int r = clamp(c + 1.596f * v);
                int g = clamp(c - 0.813f * v - 0.391f * u);
                int b = clamp(c + 2.018f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds the value and keeps each channel in 0..255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public static Bitmap decodeFrame(byte[] nv21, int width, int height) {
        return nv21ToBitmap(nv21, width, height);
    }

    /** The first camera with the given lens facing, or null. */
    public static CameraInfo getCameraInfo(CameraManager manager, int facing) {
        try {
            // Cameras are checked in list order, and the first match wins.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == facing) {
                    Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    return new CameraInfo(id, facing, orientation == null ? 0 : orientation);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the cameras is logged, and the method then returns null.
            Logger.error(e);
        }
        return null;
    }

    /** A -1000..1000 area mapped into the sensor region. */
    public static MeteringRectangle toMeteringRectangle(Rect region, CameraFragment.FocusArea area) {
        // Maps -1000..1000 linearly onto the region: -1000 gives its left edge, 0 its centre. E.g.
        // with left 0 and width 4000, 500 gives 3000.
        int left = region.left + (area.rect.left + 1000) * region.width() / 2000;
        int top = region.top + (area.rect.top + 1000) * region.height() / 2000;
        int right = region.left + (area.rect.right + 1000) * region.width() / 2000;
        int bottom = region.top + (area.rect.bottom + 1000) * region.height() / 2000;
        return new MeteringRectangle(new Rect(left, top, right, bottom), area.weight);
    }

    /**
     * Whether this device's external cameras (LENS_FACING_EXTERNAL) run on a fixed sensitivity
     * and exposure time instead of auto exposure. No device is singled out.
     */
    public static boolean requiresManualExposure() {
        return false;
    }

    /** A point on the upright view of a width x height frame, turned back into sensor orientation. */
    public static Point toSensorPoint(Point point, int sensorOrientation, int width, int height) {
        // The width and height are those of the upright view. Any orientation besides 90, 180 and
        // 270 leaves the point unchanged. E.g. at 90 with width 480, (100, 200) becomes (200,
        // 380).
        switch (sensorOrientation) {
            case 90:
                return new Point(point.y, width - point.x);
            case 180:
                return new Point(width - point.x, height - point.y);
            case 270:
                return new Point(height - point.y, point.x);
            default:
                return new Point(point.x, point.y);
        }
    }

    /** The APEX brightness value Bv = Av + Tv - Sv, or null without all three readings. */
    public static Double computeBrightness(Float exposureTime, Integer iso, Float aperture) {
        if (exposureTime == null || iso == null || aperture == null) {
            return null;
        }
        // Av = log2(N^2), e.g. f/2 gives 2.
        double av = 2 * Math.log(aperture) / Math.log(2);
        // Tv = log2(1/t), e.g. t = 0.01 gives about 6.64.
        double tv = -Math.log(exposureTime) / Math.log(2);
        // Sv = log2(ISO / 3.125), e.g. ISO 100 gives 5.
        double sv = Math.log(iso / 3.125) / Math.log(2);
        // With f/2, t = 0.01 and ISO 100 this gives 2 + 6.64 - 5, about 3.64.
        return av + tv - sv;
    }
}
