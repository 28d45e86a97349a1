/*
 * Every public call funnels into show, which stores the mode and message ids before touching any
 * view, and onViewCreated replays that stored pair. The buttons cast the host to
 * LivenessEventListener, and messages are resolved through the host cast to BaseActivity, so the
 * host activity must be both.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The SDK's own result screen: processing (spinner), success, or failed with its messages and
 * Retry / Cancel buttons. The calls may come before the view exists: the state is kept and shown
 * when it does.
 */
public class DefaultResultFragment extends ResultFragment {
    /**
     * Indexed by mode. Slot 0 is never used for text, since show writes an empty title for mode 0,
     * but COLORS[0] still sets its colour.
     */
    private static final int[] TITLES = {0, R.string.processing, R.string.success, R.string.failed};
    private static final int[] COLORS = {R.color.screens_text_light, R.color.screens_text_light,
            R.color.screens_success, R.color.screens_failed};
    /** 0 blank, 1 processing, 2 success, 3 failed. */
    private int mode;
    /**
     * String resource ids, not text: they are resolved only when drawn, through Sdk with the
     * activity's session.
     */
    private int[] messages = {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_result, container, false);
        // The cast happens at click time, so a host that is not a LivenessEventListener fails only
        // when the button is pressed.
        root.findViewById(R.id.result_retry).setOnClickListener(v -> ((LivenessEventListener) requireActivity()).restartSession());
        root.findViewById(R.id.result_cancel).setOnClickListener(v -> ((LivenessEventListener) requireActivity()).onCancelButtonClick());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replays the state stored by earlier calls; if none came, this is mode 0 with no
        // messages.
        show(mode, messages);
    }

    private void show(int mode, int[] messages) {
        this.mode = mode;
        this.messages = messages;
        View root = getView();
        // Before the view is inflated or after it is destroyed, only the state is stored.
        if (root == null) {
            return;
        }
        root.findViewById(R.id.result_progress).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        TextView title = root.findViewById(R.id.result_title);
        title.setText(mode == 0 ? "" : getString(TITLES[mode]));
        title.setTextColor(getResources().getColor(COLORS[mode], null));
        StringBuilder text = new StringBuilder();
        for (int id : messages) {
            // Each id becomes one line, and the first gets no leading newline.
            text.append(text.length() > 0 ? "\n" : "").append(Sdk.get().getString(requireContext(), ((BaseActivity) requireActivity()).session, id));
        }
        ((TextView) root.findViewById(R.id.result_messages)).setText(text);
        // Retry and Cancel appear only in the failed mode (3).
        root.findViewById(R.id.result_retry).setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.result_cancel).setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reset() {
        show(0, new int[0]);
    }

    @Override
    public void startProcessing() {
        show(1, new int[0]);
    }

    @Override
    public void onSuccess() {
        show(2, new int[0]);
    }

    @Override
    public void showFailed(int[] messages) {
        show(3, messages);
    }
}
