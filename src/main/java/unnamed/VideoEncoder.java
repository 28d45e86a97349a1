package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * Records the session's NV21 preview frames into an H.264 video file (MediaCodec, MediaMuxer).
 * The codec runs on its own thread; the finished listener is called on the main thread.
 */
public final class VideoEncoder {
    /** Told when the recording ended: status 0, or -1 when it failed (the file keeps what was written). */
    public interface OnFinishedListener {
        void onFinished(int status, String path);
    }

    private interface Step {
        void run() throws Exception;
    }

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms wait for a codec buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private final String path;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private OnFinishedListener listener;
    private int width;
    private int height;
    private HandlerThread thread;
    private Handler handler;
    // Used on the encoder thread only.
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track;
    private long startNs;
    /**
     * Once set, every later step given to post is skipped. Steps posted directly on handler still
     * run.
     */
    private boolean failed;

    /** The caller's videoEnabled (synchronous upload) decides how the video is sent, not how it is recorded. */
    public VideoEncoder(Context context, boolean videoEnabled, String path) {
        // context and videoEnabled are not kept.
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

    /** Starts a recording of frames of the given size. */
    public void start(int width, int height) {
        this.width = width;
        this.height = height;
        // Each start makes a new thread, because stop and release quit the old one.
        thread = new HandlerThread("VideoEncoder");
        thread.start();
        handler = new Handler(thread.getLooper());
        post(() -> {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // About 2 bits per pixel: 1280x960 gives 2,457,600 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // One key frame each second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Presentation times count from here. Frames posted earlier still run after this step,
            // because the looper keeps the order.
            startNs = System.nanoTime();
        });
    }

    /** Adds an NV21 frame; it is dropped while the codec has no free input buffer. */
    public void encode(byte[] nv21) {
        // feed swaps chroma bytes in place and runs later on the encoder thread, so it works on a
        // copy and the caller's array is left unchanged.
        byte[] frame = nv21.clone();
        post(() -> feed(frame, 0));
    }

    /** Ends the recording: the listener then gets the file. */
    public void stop() {
        // Taken now, so a later setOnFinishedListener does not affect this recording.
        OnFinishedListener listener = this.listener;
        Handler main = new Handler(Looper.getMainLooper());
        post(() -> {
            feed(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            muxer.stop();
        });
        // Posted on handler directly, not through post, so the codec is freed and the listener
        // told even after a failure, with status -1. It runs after the end-of-stream step.
        handler.post(() -> {
            close();
            int status = failed ? -1 : 0;
            main.post(() -> listener.onFinished(status, path));
        });
        // handler becomes null here, so encode and stop need a new start; release then does
        // nothing.
        quit();
    }

    /** Frees the codec and the muxer of a recording that is still running; no listener is called. */
    public void release() {
        if (handler != null) {
            // Posted on handler directly, so the codec and muxer are freed even after a failure.
            handler.post(this::close);
            quit();
        }
    }

    private void quit() {
        // quitSafely still runs the messages already posted, then ends the thread.
        thread.quitSafely();
        handler = null;
    }

    private void post(Step step) {
        handler.post(() -> {
            try {
                if (!failed) {
                    step.run();
                }
            } catch (Exception e) {
                failed = true;
                // Any exception fails the whole recording, and later frames are skipped.
                Logger.error(e);
            }
        });
    }

    private void close() {
        // Null when start failed before creating them.
        if (codec != null) {
            codec.release();
        }
        if (muxer != null) {
            muxer.release();
        }
    }

    /** Queues a frame as NV12 (the codec's semi-planar input: U before V), then drains the output. */
    private void feed(byte[] frame, int flags) {
        int index;
        // The end of stream must be queued: wait for a free input buffer, draining meanwhile.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0 && flags != 0) {
            drain(false);
        }
        if (index >= 0) {
            // NV21 keeps the luma (width * height bytes) first, then V,U pairs; swapping each pair
            // gives U,V. For 1280x960, pairs run from byte 1,228,800 to 1,843,200. The empty
            // end-of-stream array skips this loop and is queued with size 0.
            for (int i = width * height; i + 1 < frame.length; i += 2) {
                byte v = frame[i];
                frame[i] = frame[i + 1];
                frame[i + 1] = v;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(frame);
            // Presentation time in microseconds since start.
            codec.queueInputBuffer(index, 0, frame.length, (System.nanoTime() - startNs) / 1000, flags);
        }
        drain(flags != 0);
    }

    /** Writes the encoded samples to the muxer; at the end of stream, until the last one. */
    private void drain(boolean end) {
        while (true) {
            // Waits only at the end of stream; otherwise it takes what is ready.
            int index = codec.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its track is added, which happens when the codec
                // first reports its output format.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config data is already in the output format given to addTrack, so it is
                // not written as a sample.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!end) {
                return;
            }
        }
    }
}
