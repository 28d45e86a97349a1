/*
 * Static helpers that read the screen size class, display metrics, display rotation and the
 * ANDROID_ID secure setting. None keeps state: each reads from the Context passed in.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so LARGE and XLARGE count as tablets while a
        // SIZE_NORMAL phone gives false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Logs the display's size and density, which the capture's layout depends on. */
    public static void setupDisplay(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Logger.debug("Display " + metrics.widthPixels + "x" + metrics.heightPixels + " density " + metrics.density);
    }

    /** The display's rotation in degrees. */
    public static int getRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps Surface constants to degrees; ROTATION_0 and any other value give 0.
        return rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
