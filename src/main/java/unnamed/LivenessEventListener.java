package unnamed;

/** What the result screen asks of the activity: statuses, a new attempt (Retry) and Cancel. */
public interface LivenessEventListener {
    /**
     * The result screen reports status changes to the activity through this.
     */
    void onLivenessStatus(LivenessStatus status);

    void restartSession();

    void onCancelButtonClick();
}
