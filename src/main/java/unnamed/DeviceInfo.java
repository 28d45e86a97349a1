package unnamed;

import android.content.Context;
import android.os.Build;

/** The device's maker and model, and the camera in use. */
public final class DeviceInfo {
    public static String cameraId;

    private DeviceInfo() {
    }

    /**
     * The context is unused; both values come from Build.
     */
    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }
}
