package unnamed;

/** Texts of the onboarding screen that an OnboardingStyle may set, each with its default. */
public enum StringKey {
    ONBOARDING_SCREEN_START_BUTTON(R.string.onboarding_start),
    ONBOARDING_SCREEN_TITLE_LABEL(R.string.onboarding_title),
    ONBOARDING_SCREEN_SUBTITLE_LABEL(R.string.onboarding_subtitle),
    ONBOARDING_SCREEN_MESSAGE_LABELS(0);

    /** The default string resource, or 0 where each label keeps the text of its layout. */
    public final int defaultText;

    /**
     * A value of 0 is no resource id. Check for it before looking defaultText up, since resolving
     * 0 throws.
     */
    StringKey(int defaultText) {
        this.defaultText = defaultText;
    }
}
