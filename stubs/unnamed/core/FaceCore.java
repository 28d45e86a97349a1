/*
 * Stand-in for the product's face-liveness core, a native engine that is outside code and cannot
 * be had. It decides from the frames it gets: the luma inside the fit oval (low brightness), how
 * steady that luma stays (fit face, hold still, the Near stage, the end), how far it moves from the
 * face's own luma (by more than STEADY: follow the arrow; by more than TURNED: a head turned to the
 * target sector), the device's pitch from the orientation JSON (device turned mid-capture) and the
 * time since its first frame (timeout). A bright area (luma at least the brightness floor) in the
 * full oval narrower than half the fit oval asks to move closer; a quarter or more of the fit oval
 * below the floor, with its mean above it, asks to remove what covers the face.
 */
package unnamed.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** One capture: NV21 frames of one preview size and rotation in, an answer per frame out. */
public final class FaceCore {
    /** Message codes, in the order of the SDK's FaceMessage. */
    static final int FIT_FACE = 1, FOLLOW_ARROW = 2, MOVE_CLOSER = 3, HOLD_STILL = 5, TURN_HEAD = 7, LOW_BRIGHTNESS = 8, REMOVE_OCCLUSION = 9, IN_PROGRESS = 10;
    public static final int SECTORS = 8;
    /** A capture that has not completed this long after its first frame times out. */
    public static final long TIME_LIMIT = 30000;
    static final int HOLD_FRAMES = 3, FINISH_FRAMES = 3, STEADY = 12, TURNED = 40, PITCH_LIMIT = 45, STEP = 8;

    /** The full and the fit oval in the upright frame: centre x, y and half-extents x, y. */
    public final int[] fullOval, fitOval;
    private final int frameWidth, frameHeight, rotation;
    private final float minLuma;
    /** The sectors asked for, in turn from 0: all of them in active mode, none in passive. */
    public final int sectors;
    private long start = -1;
    private double pitch = Double.NaN;
    private float lastLuma = -1, faceLuma;
    /** The share of the fit oval below the brightness floor, set by measure. */
    private float dark;
    /** The target sector; the sectors below it are done. */
    private int target;
    private int steady, finish;
    private boolean near;

    /** The answer to one frame. */
    public static final class Answer {
        public int message;
        public float progress;
        /** The sectors done so far. */
        public int sector;
        /** The bright area inside the full oval (left, top, right, bottom, upright), or null. */
        public int[] area;
        public boolean near;
        /** This frame changed the stage; {@code target} is then the next target sector, or -1. */
        public boolean stageChanged;
        public int target = -1;
        public boolean completed, timeout, orientationChanged;
    }

    /**
     * @param rotation clockwise degrees that turn the sensor's frame upright
     * @param active   whether the capture asks for target sectors (head turns)
     */
    public FaceCore(int frameWidth, int frameHeight, int rotation, boolean active, Float brightnessThreshold) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.rotation = rotation;
        boolean turned = rotation % 180 != 0;
        int width = turned ? frameHeight : frameWidth;
        int height = turned ? frameWidth : frameHeight;
        int side = Math.min(width, height);
        fitOval = new int[]{width / 2, height / 2, side * 8 / 25, side * 2 / 5};
        fullOval = new int[]{width / 2, height / 2, side * 2 / 5, side / 2};
        minLuma = brightnessThreshold != null ? brightnessThreshold : 60;
        sectors = active ? SECTORS : 0;
    }

    /** The key a capture of this session is sent with. */
    public static String publicKey(String sessionId) {
        return UUID.nameUUIDFromBytes(sessionId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Processes one frame taken at {@code now} (ms) with its camera-state and device-orientation JSON. */
    public Answer process(byte[] nv21, String json, long now) throws JSONException {
        if (nv21.length < frameWidth * frameHeight * 3 / 2) {
            throw new IllegalArgumentException("Frame of " + nv21.length + " bytes for " + frameWidth + "x" + frameHeight);
        }
        Answer answer = new Answer();
        if (start < 0) {
            start = now;
        }
        if (now - start > TIME_LIMIT) {
            answer.timeout = true;
            return answer;
        }
        JSONObject device = new JSONObject(json).optJSONObject("deviceOrientation");
        double devicePitch = device == null ? 0 : device.optDouble("pitch", 0);
        if (Double.isNaN(pitch)) {
            pitch = devicePitch;
        } else if (Math.abs(Math.IEEEremainder(devicePitch - pitch, 360)) > PITCH_LIMIT) {
            answer.orientationChanged = true;
            return answer;
        }
        float luma = measure(nv21, answer);
        answer.near = near;
        boolean still = lastLuma >= 0 && Math.abs(luma - lastLuma) <= STEADY;
        boolean small = answer.area != null && answer.area[2] - answer.area[0] < fitOval[2];
        lastLuma = luma;
        if (luma < minLuma) {
            steady = 0;
            finish = 0;
            answer.message = LOW_BRIGHTNESS;
        } else if (small || dark >= 0.25f) {
            steady = 0;
            finish = 0;
            answer.message = small ? MOVE_CLOSER : REMOVE_OCCLUSION;
        } else if (!near) {
            steady = still ? steady + 1 : 0;
            answer.message = steady == 0 ? FIT_FACE : HOLD_STILL;
            if (steady == HOLD_FRAMES) {
                near = true;
                faceLuma = luma;
                stage(answer);
            }
        } else if (target < sectors) {
            answer.message = Math.abs(luma - faceLuma) > STEADY ? FOLLOW_ARROW : TURN_HEAD;
            if (Math.abs(luma - faceLuma) > TURNED) {
                target++;
                stage(answer);
            }
        } else {
            finish = still ? finish + 1 : 0;
            answer.message = IN_PROGRESS + Math.min(finish, 2);
            answer.completed = finish == FINISH_FRAMES;
        }
        answer.sector = target;
        answer.progress = (float) ((near ? HOLD_FRAMES : steady) + target + finish) / (HOLD_FRAMES + sectors + FINISH_FRAMES);
        return answer;
    }

    private void stage(Answer answer) {
        answer.stageChanged = true;
        answer.target = target < sectors ? target : -1;
    }

    /** The mean luma inside the fit oval; sets the answer's bright area inside the full oval. */
    private float measure(byte[] nv21, Answer answer) {
        long sum = 0;
        int count = 0, below = 0;
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = fullOval[1] - fullOval[3]; y < fullOval[1] + fullOval[3]; y += STEP) {
            for (int x = fullOval[0] - fullOval[2]; x < fullOval[0] + fullOval[2]; x += STEP) {
                if (!inside(fullOval, x, y)) {
                    continue;
                }
                int luma = luma(nv21, x, y);
                if (inside(fitOval, x, y)) {
                    sum += luma;
                    count++;
                    below += luma < minLuma ? 1 : 0;
                }
                if (luma >= minLuma) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        answer.area = box[2] < 0 ? null : box;
        dark = (float) below / count;
        return (float) sum / count;
    }

    private static boolean inside(int[] oval, int x, int y) {
        double dx = (double) (x - oval[0]) / oval[2];
        double dy = (double) (y - oval[1]) / oval[3];
        return dx * dx + dy * dy <= 1;
    }

    /** The luma of the upright frame's pixel (x, y), read from the sensor-oriented frame. */
    private int luma(byte[] nv21, int x, int y) {
        int sx = x, sy = y;
        if (rotation == 90) {
            sx = y;
            sy = frameHeight - 1 - x;
        } else if (rotation == 180) {
            sx = frameWidth - 1 - x;
            sy = frameHeight - 1 - y;
        } else if (rotation == 270) {
            sx = frameWidth - 1 - y;
            sy = x;
        }
        return nv21[sy * frameWidth + sx] & 0xff;
    }
}
