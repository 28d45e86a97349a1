/*
 * Draws a ring of equal arcs inside the view's transparent surface, one per sector, each colored
 * lit or unlit from the stored sector state. Every setter stores its state and calls redraw, which
 * does nothing until surfaceCreated has set surfaceReady. surfaceCreated and surfaceChanged then
 * draw the stored state again, so calls made before the surface exists still show once it does.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws the sectors around the fit oval, the current one highlighted (with progress, the ones
 * before it too); paused, all are grey. It draws on its surface whenever that surface exists.
 */
public class SectorView extends SurfaceView implements SurfaceHolder.Callback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean surfaceReady;
    private int numSectors;
    /**
     * -1 lights no sector, since no index equals it and none is below it.
     */
    private int current = -1;
    private boolean withProgress;
    private boolean paused;

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCurrentSector(int sector, boolean withProgress) {
        current = sector;
        this.withProgress = withProgress;
        paused = false;
        redraw();
    }

    public void pause() {
        paused = true;
        redraw();
    }

    public void reset() {
        current = -1;
        withProgress = false;
        paused = false;
        redraw();
    }

    public void setNumSectors(int sectors) {
        numSectors = sectors;
        redraw();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private void redraw() {
        Canvas canvas = surfaceReady ? getHolder().lockCanvas() : null;
        if (canvas == null) {
            return;
        }
        // The surface is transparent, so the previous arcs must be cleared to nothing rather than
        // painted over.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        RectF ring = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        paint.setStrokeWidth(strokeWidth);
        float sweep = 360f / numSectors;
        for (int i = 0; i < numSectors; i++) {
            // Example: current 3 lights only arc 3, or arcs 0 to 3 with progress; while paused
            // none is lit.
            boolean lit = !paused && (i == current || withProgress && i < current);
            paint.setColor(getResources().getColor(lit ? R.color.screens_sector_done : R.color.screens_sector, null));
            // Angle 0 is at three o'clock, so -90 puts sector 0 at the top; with 8 sectors the
            // sweep is 45, and arc 1 starts at -43 and runs 41 degrees, leaving 4 degrees between
            // neighbouring arcs.
            canvas.drawArc(ring, i * sweep - 90 + 2, sweep - 4, false, paint);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }
}
