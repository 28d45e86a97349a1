package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Draws the sectors around the fit oval, the current one highlighted. */
public class SectorView extends SurfaceView {
    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentSector(int sector, boolean withProgress) {
    }

    public void pause() {
    }

    public void reset() {
    }

    public void setNumSectors(int sectors) {
    }
}
