/*
 * Public names for the SDK's string resource ids. An app puts its own text for a run into
 * Session.texts under one of these ids, and any id without such an entry is read from resources.
 * The class only holds constants.
 */
package unnamed;

/** The SDK's string resource ids. */
public final class Strings {
    /**
     * Each constant holds the same value as the R.string id it names, so it works as a key
     * wherever that id does.
     */
    public static final int TITLE = R.string.hint_title;
    public static final int SUBTITLE = R.string.hint_subtitle;
    public static final int BODY = R.string.hint_body;
    public static final int CANCEL_BUTTON = R.string.cancel_button;
    public static final int OK_BUTTON = R.string.ok_button;
    public static final int TIP = R.string.hint_tip;
    public static final int CAMERA_PERMISSION_DENIED = R.string.camera_permission_denied;
    public static final int FIT_FACE = R.string.fit_face;
    public static final int FOLLOW_ARROW = R.string.follow_arrow;
    public static final int MOVE_CLOSER = R.string.move_closer;
    public static final int MOVE_AWAY = R.string.move_away;
    public static final int HOLD_STILL = R.string.hold_still;
    public static final int SCANNING = R.string.scanning;
    public static final int TURN_HEAD = R.string.turn_head;
    public static final int LOW_BRIGHTNESS = R.string.low_brightness;
    public static final int REMOVE_OCCLUSION = R.string.remove_occlusion;
    public static final int IN_PROGRESS = R.string.in_progress;
    public static final int ALMOST_DONE = R.string.almost_done;
    public static final int FINISHING = R.string.finishing;
    public static final int CANCELLING = R.string.cancelling;
    public static final int INITIAL_MESSAGE = R.string.initial_message;
    public static final int CAPTURE_MESSAGE = R.string.capture_message;
    public static final int LIVENESS_IN_PROGRESS_MESSAGE = R.string.liveness_in_progress;
    public static final int RETRY_MESSAGE = R.string.retry_message;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private Strings() {
    }
}
