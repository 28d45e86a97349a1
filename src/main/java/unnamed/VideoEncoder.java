package unnamed;

import android.content.Context;

/** Records the session's preview frames into a video file. */
public final class VideoEncoder {
    /** Told when the recording ended: status 0 on success, and the file's path. */
    public interface OnFinishedListener {
        void onFinished(int status, String path);
    }

    private final Context context;
    private final boolean videoEnabled;
    private final String path;
    private OnFinishedListener listener;
    private int width;
    private int height;

    public VideoEncoder(Context context, boolean videoEnabled, String path) {
        this.context = context;
        this.videoEnabled = videoEnabled;
        this.path = path;
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
    }
}
