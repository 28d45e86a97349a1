package unnamed;

/** The SDK's own result screen. */
public class DefaultResultFragment extends ResultFragment {
    @Override
    public void reset() {
    }

    @Override
    public void startProcessing() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void showFailed(int[] messages) {
    }
}
