package unnamed;

import androidx.fragment.app.Fragment;

/** The screen after capture: processing, success, or failed with its messages. */
public abstract class ResultFragment extends Fragment {
    public abstract void reset();

    public abstract void startProcessing();

    public abstract void onSuccess();

    /**
     * Takes string resource ids, as from LivenessResult.getErrorMessages.
     */
    public abstract void showFailed(int[] messages);
}
