/*
 * Holds the camera, orientation, overlay, UI-class, rotation and button settings of a capture run,
 * and writes them to and reads them from a Parcel in one fixed order. Enums go as ordinals, the UI
 * class as its name and the rotation as a nullable Integer; subclasses append their own fields
 * after these.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Capture settings of the base activity; carried by the intent extra "configuration". */
public class LivenessConfiguration implements Parcelable {
    public Orientation[] orientations = {Orientation.PORTRAIT};
    /** The requested camera id; -1 takes the first front camera. */
    public int cameraId = -1;
    public boolean overlayEnabled = true;
    public Class<?> uiClass;
    public Integer rotation;
    public boolean lightButtonEnabled = true;
    public boolean flashButtonEnabled = true;
    public boolean torchEnabled;
    public boolean vibrateEnabled = true;

    public LivenessConfiguration() {
    }

    /**
     * Mirrors writeToParcel field for field, so both must change together; orientations are a
     * count then one ordinal each, e.g. {PORTRAIT} becomes 1, 0.
     */
    protected LivenessConfiguration(Parcel in) {
        orientations = new Orientation[in.readInt()];
        for (int i = 0; i < orientations.length; i++) {
            orientations[i] = Orientation.values()[in.readInt()];
        }
        cameraId = in.readInt();
        overlayEnabled = in.readInt() != 0;
        uiClass = readClass(in);
        // writeValue tags the value with its type, so a null rotation is written as null and read
        // back as null rather than 0.
        rotation = (Integer) in.readValue(null);
        lightButtonEnabled = in.readInt() != 0;
        flashButtonEnabled = in.readInt() != 0;
        torchEnabled = in.readInt() != 0;
        vibrateEnabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(orientations.length);
        for (Orientation o : orientations) {
            out.writeInt(o.ordinal());
        }
        out.writeInt(cameraId);
        out.writeInt(overlayEnabled ? 1 : 0);
        out.writeString(uiClass == null ? null : uiClass.getName());
        out.writeValue(rotation);
        out.writeInt(lightButtonEnabled ? 1 : 0);
        out.writeInt(flashButtonEnabled ? 1 : 0);
        out.writeInt(torchEnabled ? 1 : 0);
        out.writeInt(vibrateEnabled ? 1 : 0);
    }

    /**
     * Turns a parceled class name back into a class; a null name gives null, and a name that can't
     * be found on the class path is logged and also gives null.
     */
    static Class<?> readClass(Parcel in) {
        String name = in.readString();
        try {
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            Logger.error(e);
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Orientation[] getOrientations() {
        return orientations;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public Class<?> getUiClass() {
        return uiClass;
    }

    public Integer getRotation() {
        return rotation;
    }

    public boolean isLightButtonEnabled() {
        return lightButtonEnabled;
    }

    public boolean isFlashButtonEnabled() {
        return flashButtonEnabled;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }
}
