package unnamed;

/** Ends a face-area animation: the activity updates its messages again. */
public final class FaceAreaCallback implements Runnable {
    private final LivenessBaseActivity activity;

    public FaceAreaCallback(LivenessBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The activity stays referenced until this runnable runs or is dropped.
        LivenessBaseActivity.clearProcessing(activity);
    }
}
