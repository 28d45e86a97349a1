package unnamed;

import android.graphics.Point;

/** An oval in frame coordinates: its centre and its half-extents. */
public final class OvalArea {
    public final Point center;
    /**
     * For example, an oval 200 wide and 300 high has size (100, 150).
     */
    public final Point size;

    public OvalArea(Point center, Point size) {
        this.center = center;
        this.size = size;
    }
}
