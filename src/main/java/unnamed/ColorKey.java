package unnamed;

/** Colours of the onboarding screen that an OnboardingStyle may set, each with its default. */
public enum ColorKey {
    ONBOARDING_SCREEN_BACKGROUND(R.color.onboarding_background),
    ONBOARDING_SCREEN_START_BUTTON_BACKGROUND(R.color.start_button_background),
    ONBOARDING_SCREEN_START_BUTTON_TITLE(R.color.start_button_text),
    /**
     * Title, subtitle and message labels share one default colour until a style sets them apart.
     */
    ONBOARDING_SCREEN_TITLE_LABEL_TEXT(R.color.onboarding_text),
    ONBOARDING_SCREEN_SUBTITLE_LABEL_TEXT(R.color.onboarding_text),
    ONBOARDING_SCREEN_MESSAGE_LABELS_TEXT(R.color.onboarding_text);

    public final int defaultColor;

    ColorKey(int defaultColor) {
        this.defaultColor = defaultColor;
    }
}
