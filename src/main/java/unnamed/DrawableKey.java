package unnamed;

/** Images of the onboarding screen that an OnboardingStyle may set, each with its default. */
public enum DrawableKey {
    /**
     * Each key's default applies until an OnboardingStyle sets another image.
     */
    ONBOARDING_SCREEN_CLOSE_BUTTON(R.drawable.ic_close),
    ONBOARDING_SCREEN_ILLUMINATION(R.drawable.ic_illumination),
    ONBOARDING_SCREEN_ACCESSORIES(R.drawable.ic_accessories),
    ONBOARDING_SCREEN_CAMERA_LEVEL(R.drawable.ic_camera_level);

    public final int defaultDrawable;

    DrawableKey(int defaultDrawable) {
        this.defaultDrawable = defaultDrawable;
    }
}
