package unnamed;

import java.util.List;

/** The layout of a new session: the full oval (0) and the fit oval (1), and the sector count. */
public final class DetectionResult {
    public final List<OvalArea> ovals;
    public final int sectors;

    /**
     * The list is kept as given; callers read it by position.
     */
    public DetectionResult(List<OvalArea> ovals, int sectors) {
        this.ovals = ovals;
        this.sectors = sectors;
    }
}
