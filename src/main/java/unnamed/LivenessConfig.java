/*
 * Extends the base capture settings with result-screen, camera-mirroring, skipped-step, upload,
 * tag, debug, liveness-type and attempt settings, and parcels them after the base fields.
 * writeToParcel calls the base writer first and the Parcel constructor calls super(in) first, so
 * both halves are read back in the order they were written. Enums travel as ordinals and classes
 * as their names, which readClass turns back into classes. Builder fills a single instance through
 * chained setters and build hands that instance out.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** The capture activity's configuration; an app builds it with LivenessConfig.Builder. */
public class LivenessConfig extends LivenessConfiguration {
    /**
     * Android recreates a parceled config through this creator, which runs the Parcel constructor;
     * newArray only allocates a null-filled array of the given size.
     */
    public static final Parcelable.Creator<LivenessConfig> CREATOR = new Parcelable.Creator<LivenessConfig>() {
        @Override
        public LivenessConfig createFromParcel(Parcel in) {
            return new LivenessConfig(in);
        }

        @Override
        public LivenessConfig[] newArray(int size) {
            return new LivenessConfig[size];
        }
    };

    /**
     * Written as the class name and restored with Class.forName, so a name that can't be found
     * comes back as null after a logged error.
     */
    public Class<?> resultFragmentClass;
    public boolean backCameraAsFront;
    /**
     * Starts empty, so without a setSkipSteps call no step is skipped and the parcel holds only a
     * zero count.
     */
    public OnboardingStep[] skipSteps = {};
    public UploadMode uploadMode = UploadMode.ASYNCHRONOUS_UPLOAD;
    public String tag;
    public boolean debug;
    public LivenessType livenessType = LivenessType.ACTIVE;
    /** Attempts allowed; 0 or less allows any number. */
    public int attemptsCount = 3;

    public LivenessConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one side must
     * be added at the same position on the other, or every later value is read from the wrong
     * slot.
     */
    protected LivenessConfig(Parcel in) {
        super(in);
        resultFragmentClass = readClass(in);
        backCameraAsFront = in.readInt() != 0;
        skipSteps = new OnboardingStep[in.readInt()];
        for (int i = 0; i < skipSteps.length; i++) {
            // Each ordinal indexes values(), so a parcel stays readable only while the enum keeps
            // its constants in the same order; for example skipSteps {SUCCESS_STEP} is written as
            // count 1 and ordinal 1 and read back as values()[1].
            skipSteps[i] = OnboardingStep.values()[in.readInt()];
        }
        uploadMode = UploadMode.values()[in.readInt()];
        tag = in.readString();
        debug = in.readInt() != 0;
        livenessType = LivenessType.values()[in.readInt()];
        attemptsCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // A null class is written as a null string, which readClass turns back into null.
        out.writeString(resultFragmentClass == null ? null : resultFragmentClass.getName());
        out.writeInt(backCameraAsFront ? 1 : 0);
        out.writeInt(skipSteps.length);
        for (OnboardingStep step : skipSteps) {
            out.writeInt(step.ordinal());
        }
        out.writeInt(uploadMode.ordinal());
        out.writeString(tag);
        out.writeInt(debug ? 1 : 0);
        out.writeInt(livenessType.ordinal());
        out.writeInt(attemptsCount);
    }

    public Class<?> getResultFragmentClass() {
        return resultFragmentClass;
    }

    public boolean isBackCameraAsFront() {
        return backCameraAsFront;
    }

    public OnboardingStep[] getSkipSteps() {
        return skipSteps;
    }

    public UploadMode getUploadMode() {
        return uploadMode;
    }

    public String getTag() {
        return tag;
    }

    public boolean isDebug() {
        return debug;
    }

    public LivenessType getLivenessType() {
        return livenessType;
    }

    public int getAttemptsCount() {
        return attemptsCount;
    }

    /** Builds a LivenessConfig for the intent extra "configuration". */
    public static final class Builder {
        /**
         * Starts from the field defaults; setters left uncalled keep them.
         */
        private final LivenessConfig config = new LivenessConfig();

        public Builder setOrientations(Orientation... orientations) {
            config.orientations = orientations;
            return this;
        }

        public Builder setCameraId(int cameraId) {
            config.cameraId = cameraId;
            return this;
        }

        public Builder setOverlayEnabled(boolean enabled) {
            config.overlayEnabled = enabled;
            return this;
        }

        public Builder setUiClass(Class<?> uiClass) {
            config.uiClass = uiClass;
            return this;
        }

        public Builder setRotation(Integer rotation) {
            config.rotation = rotation;
            return this;
        }

        public Builder setLightButtonEnabled(boolean enabled) {
            config.lightButtonEnabled = enabled;
            return this;
        }

        public Builder setFlashButtonEnabled(boolean enabled) {
            config.flashButtonEnabled = enabled;
            return this;
        }

        public Builder setTorchEnabled(boolean enabled) {
            config.torchEnabled = enabled;
            return this;
        }

        public Builder setVibrateEnabled(boolean enabled) {
            config.vibrateEnabled = enabled;
            return this;
        }

        public Builder setResultFragmentClass(Class<?> resultFragmentClass) {
            config.resultFragmentClass = resultFragmentClass;
            return this;
        }

        public Builder setBackCameraAsFront(boolean backCameraAsFront) {
            config.backCameraAsFront = backCameraAsFront;
            return this;
        }

        public Builder setSkipSteps(OnboardingStep... skipSteps) {
            config.skipSteps = skipSteps;
            return this;
        }

        public Builder setUploadMode(UploadMode uploadMode) {
            config.uploadMode = uploadMode;
            return this;
        }

        public Builder setTag(String tag) {
            config.tag = tag;
            return this;
        }

        public Builder setDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder setLivenessType(LivenessType livenessType) {
            config.livenessType = livenessType;
            return this;
        }

        public Builder setAttemptsCount(int attemptsCount) {
            config.attemptsCount = attemptsCount;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so setters called on the builder
         * afterwards still change the returned config.
         */
        public LivenessConfig build() {
            return config;
        }
    }
}
