package unnamed;

/** A camera's id, facing and sensor orientation. */
public final class CameraInfo {
    public final String id;
    public final int facing;
    public final int orientation;

    /**
     * The orientation is in degrees and is 0 when the camera reports none.
     */
    public CameraInfo(String id, int facing, int orientation) {
        this.id = id;
        this.facing = facing;
        this.orientation = orientation;
    }
}
