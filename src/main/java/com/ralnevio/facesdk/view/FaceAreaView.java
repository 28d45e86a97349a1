/*
 * Draws a dimmed overlay with an oval cut out over the camera picture. On top of it go the oval's
 * outline in a state colour, a progress arc, a ring of sectors, and an outline that moves from the
 * face's area onto the oval. Ovals arrive in frame coordinates through setOvals and are mapped
 * into view coordinates by toViewRect, again whenever the view's size changes. Setters only store
 * a value and invalidate; onDraw reads them all in one pass, and keeps requesting frames while the
 * face-area or sector animation runs. reset calls stop and then release before restoring the
 * new-session values.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import unnamed.FaceAreaCallback;
import unnamed.FaceMessage;
import unnamed.OvalArea;
import unnamed.ProcessingResult;
import unnamed.ProcessingStage;
import unnamed.R;
import unnamed.ViewState;

/** Draws the dimmed overlay with the oval over the camera, with the capture's progress and cues. */
public class FaceAreaView extends View {
    /** How long the face-area animation runs before its callback ends it, in ms. */
    private static final long AREA_DURATION = 500;

    /**
     * paint and path are shared by every onDraw pass, so each step sets its own style, colour and
     * width before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Screen density, used to scale stroke widths and the sector ring's inset.
     */
    private final float dp = getResources().getDisplayMetrics().density;
    /**
     * Indexed by ViewState ordinal, so the colour array resource must list one colour per enum
     * constant in enum order; a shorter array throws at draw time.
     */
    private final int[] stateColors;
    /**
     * Both rectangles start empty at the origin and stay so until setOvals receives a list.
     */
    private RectF ovalRect = new RectF();
    private RectF fullRect = new RectF();
    private List<OvalArea> ovals;
    private float xScale;
    private float yScale;
    private int frameWidth;
    private int frameHeight;
    private ViewState state = ViewState.NEW_SESSION;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private float progress;
    private int sectorCount;
    private int currSector;
    /**
     * -1 matches no sector index, since sectors are numbered from 0.
     */
    private int targetSector = -1;
    /**
     * quarterTurns times 90 degrees is added to every sector's start angle.
     */
    private int quarterTurns;
    private boolean lightOn;
    private boolean transparent;
    private boolean mirrored;
    private boolean holdStill;
    private boolean lowBrightness;
    private boolean occlusion;
    private boolean progressCue;
    private boolean sectorAnimation;
    private RectF faceArea;
    private FaceMessage areaMessage;
    /**
     * Uptime at the animation's start; onDraw measures the elapsed fraction from it on the same
     * clock.
     */
    private long areaStart;
    /**
     * Non-null only while a face-area animation runs; the same instance is posted and later
     * removed by endArea.
     */
    private Runnable areaEnd;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours are read once at construction; an entry that is not a colour yields 0.
        TypedArray colors = getResources().obtainTypedArray(R.array.screens_state_colors);
        stateColors = new int[colors.length()];
        for (int i = 0; i < stateColors.length; i++) {
            stateColors[i] = colors.getColor(i, 0);
        }
        colors.recycle();
    }

    /** The oval's rectangle in view coordinates: the frame is centred in the view and scaled per axis. */
    public static RectF toViewRect(FaceAreaView view, OvalArea area, float xScale, float yScale, int frameWidth, int frameHeight) {
        // A frame larger than the view gets a negative offset and overflows both sides equally:
        // view width 1080, frame width 1440 gives left -180. An area centred at x 500 with size
        // 200 and xScale 1 then spans 120 to 520, since size is a half-extent.
        float left = (view.getWidth() - frameWidth) / 2.0f;
        float top = (view.getHeight() - frameHeight) / 2.0f;
        return new RectF(left + (area.center.x - area.size.x) * xScale, top + (area.center.y - area.size.y) * yScale,
                left + (area.center.x + area.size.x) * xScale, top + (area.center.y + area.size.y) * yScale);
    }

    /** Takes the full oval (index 0, drawn in the Near stage) and the fit oval (index 1) in frame coordinates. */
    public void setOvals(List<OvalArea> ovals, float xScale, float yScale, int frameWidth, int frameHeight) {
        this.ovals = ovals;
        this.xScale = xScale;
        this.yScale = yScale;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        placeOvals();
    }

    /**
     * Until setOvals runs this only invalidates; the list must hold at least two entries, or
     * get(1) throws.
     */
    private void placeOvals() {
        if (ovals != null) {
            fullRect = toViewRect(this, ovals.get(0), xScale, yScale, frameWidth, frameHeight);
            ovalRect = toViewRect(this, ovals.get(1), xScale, yScale, frameWidth, frameHeight);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // toViewRect reads the view's current width and height, so ovals set before layout are
        // placed again once the real size is known.
        placeOvals();
    }

    public RectF getOvalRectF() {
        // placeOvals replaces this reference instead of changing it, so a rectangle obtained
        // earlier keeps the old placement.
        return ovalRect;
    }

    public void setViewState(ViewState state) {
        this.state = state;
        invalidate();
    }

    public void setStage(ProcessingStage stage) {
        this.stage = stage;
        invalidate();
    }

    /** The capture's progress, 0 to 1, drawn as an arc along the oval. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /** Sectors below this one are drawn as done. */
    public void setCurrSector(int sector) {
        currSector = sector;
        invalidate();
    }

    public void setSectorCount(int count) {
        sectorCount = count;
        invalidate();
    }

    public void setNumSectors(int count) {
        // Same as setSectorCount.
        setSectorCount(count);
    }

    /** Turns the sectors by quarter turns (the camera sensor's orientation / 90). */
    public void setRotation(int quarterTurns) {
        this.quarterTurns = quarterTurns;
        invalidate();
    }

    /** With the light on, the overlay turns light so that the screen lights the face. */
    public void setLightState(boolean on) {
        lightOn = on;
        invalidate();
    }

    public int getOverlayColor() {
        // Read on every draw, so a light change shows on the next frame.
        return getResources().getColor(lightOn ? R.color.overlay_light : R.color.overlay, null);
    }

    public void setFaceHoldStill(boolean holdStill) {
        this.holdStill = holdStill;
        invalidate();
    }

    /**
     * Animates the face's area (frame coordinates) towards the oval; after AREA_DURATION the
     * callback runs. Returns whether an animation started.
     */
    public boolean startAreaProcessing(RectF area, FaceMessage message, FaceAreaCallback callback) {
        // A null area leaves any running animation untouched.
        if (area == null) {
            return false;
        }
        // A previous animation's callback runs now instead of being lost.
        endArea();
        // The face rectangle becomes a centre and half-size, truncated to int: an area spanning x
        // 100 to 300 gives centre 200 and half-width 100. It is then scaled like the ovals.
        faceArea = toViewRect(this, new OvalArea(new Point((int) area.centerX(), (int) area.centerY()),
                new Point((int) area.width() / 2, (int) area.height() / 2)), xScale, yScale, frameWidth, frameHeight);
        areaMessage = message;
        areaStart = SystemClock.uptimeMillis();
        // The runnable clears areaEnd before calling back, so a callback that starts a new
        // animation finds nothing to end.
        areaEnd = () -> {
            faceArea = null;
            areaEnd = null;
            invalidate();
            callback.run();
        };
        postDelayed(areaEnd, AREA_DURATION);
        invalidate();
        return true;
    }

    private void endArea() {
        if (areaEnd != null) {
            // Removing the posted copy first keeps it from running a second time after this direct
            // run.
            removeCallbacks(areaEnd);
            areaEnd.run();
        }
    }

    /** Draws the current sector highlighted until clearCue. */
    public void showProgress() {
        progressCue = true;
        invalidate();
    }

    public void showLowBrightness() {
        lowBrightness = true;
        invalidate();
    }

    public void showRemoveOcclusion() {
        occlusion = true;
        invalidate();
    }

    public void showHoldStill() {
        setFaceHoldStill(true);
    }

    public void showMessage() {
        setFaceHoldStill(false);
    }

    public void clearCue() {
        progressCue = false;
        invalidate();
    }

    public void clearLowBrightness() {
        lowBrightness = false;
        invalidate();
    }

    public void clearOcclusion() {
        occlusion = false;
        invalidate();
    }

    /** A result posted by the face processor; null (posted when the SDK resets) changes nothing. */
    public void onResult(ProcessingResult result) {
        if (result == null) {
            return;
        }
        progress = result.progress;
        currSector = result.sector;
        // Each result overwrites holdStill, so a cue from showHoldStill lasts only until the next
        // non-null result.
        holdStill = result.message == FaceMessage.eFL_Message_HoldStill;
        invalidate();
    }

    public void initialize() {
        reset();
    }

    /** Mirrors the sectors, as the back camera's picture is shown like the front camera's. */
    public void setUseBackCameraAsFront(boolean backAsFront) {
        mirrored = backAsFront;
        invalidate();
    }

    /** Ends the animations; a running face-area animation ends through its callback. */
    public void stop() {
        // Progress, sectors and cues stay as they are; only the animations end.
        sectorAnimation = false;
        endArea();
        invalidate();
    }

    /** Drops the cues and the target sector. */
    public void release() {
        holdStill = false;
        lowBrightness = false;
        occlusion = false;
        progressCue = false;
        targetSector = -1;
        invalidate();
    }

    /** Back to the look of a new session; the light state stays. */
    public void reset() {
        // The ovals, sector count, rotation, mirroring and transparency also stay unchanged.
        stop();
        release();
        state = ViewState.NEW_SESSION;
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        progress = 0;
        currSector = 0;
    }

    /** The target sector pulses until stopSectorAnimation. */
    public void startSectorAnimation() {
        sectorAnimation = true;
        invalidate();
    }

    public void stopSectorAnimation() {
        sectorAnimation = false;
        invalidate();
    }

    public void setTargetSector(int sector) {
        targetSector = sector;
        invalidate();
    }

    /** A transparent overlay leaves the camera picture undimmed around the oval. */
    public void setBackgroundOverlayTransparent(boolean transparent) {
        this.transparent = transparent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the Near stage the full oval replaces the fit oval for every element drawn below.
        RectF oval = stage == ProcessingStage.eFL_ProcessingStage_Near ? fullRect : ovalRect;
        // One timestamp per pass keeps the pulse and the area fraction in step.
        long now = SystemClock.uptimeMillis();
        if (!transparent) {
            path.reset();
            // With even-odd filling, the oval inside the rectangle is covered twice and so becomes
            // a hole: only the area around the oval is dimmed.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addOval(oval, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getOverlayColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * dp);
        // Priority: low brightness, then occlusion, then hold still, then the view state's own
        // colour.
        paint.setColor(lowBrightness ? stateColors[ViewState.LOW_BRIGHTNESS.ordinal()]
                : occlusion ? stateColors[ViewState.REMOVE_OCCLUSION.ordinal()]
                : holdStill ? getResources().getColor(R.color.screens_hold_still, null) : stateColors[state.ordinal()]);
        canvas.drawOval(oval, paint);
        if (progress > 0) {
            paint.setColor(getResources().getColor(R.color.screens_progress, null));
            // The arc starts at -90 degrees, the top of the oval, and runs clockwise; values above
            // 1 are clamped to a full circle.
            canvas.drawArc(oval, -90, 360 * Math.min(progress, 1f), false, paint);
        }
        if (sectorCount > 0) {
            RectF ring = new RectF(oval);
            // The ring lies 12 dp outside the oval.
            ring.inset(-12 * dp, -12 * dp);
            // With 8 sectors each spans 45 degrees and is drawn 41 degrees long, starting 2
            // degrees in, which leaves 4-degree gaps. With quarterTurns 1, sector 0 starts at 2
            // degrees, the right side.
            float sweep = 360f / sectorCount;
            canvas.save();
            if (mirrored) {
                // Flips horizontally about the ring's centre, so the sectors run the other way;
                // the save and restore keep the flip from reaching the face-area outline.
                canvas.scale(-1, 1, ring.centerX(), ring.centerY());
            }
            for (int i = 0; i < sectorCount; i++) {
                // The target colour takes precedence over the done colour.
                paint.setColor(getResources().getColor(i == targetSector ? R.color.screens_sector_target
                        : i < currSector ? R.color.screens_sector_done : R.color.screens_sector, null));
                if (i == targetSector && sectorAnimation) {
                    // Alpha swings between 80 and 255 about every 628 ms (pi times 200). The next
                    // setColor resets the alpha, so only this arc pulses.
                    paint.setAlpha((int) (80 + 175 * Math.abs(Math.sin(now / 200.0))));
                }
                // Overrides the 4 dp outline width: 10 dp for the current sector while the cue
                // shows, else 6 dp.
                paint.setStrokeWidth((progressCue && i == currSector ? 10 : 6) * dp);
                canvas.drawArc(ring, quarterTurns * 90 - 90 + i * sweep + 2, sweep - 4, false, paint);
            }
            canvas.restore();
        }
        if (faceArea != null) {
            // Goes from 0 to 1 over AREA_DURATION and is clamped for frames drawn before the end
            // runnable fires. At 250 ms every edge is halfway between the face area and the oval.
            float fraction = Math.min(1f, (now - areaStart) / (float) AREA_DURATION);
            paint.setStrokeWidth(3 * dp);
            paint.setColor(stateColors[areaMessage == FaceMessage.eFL_Message_MoveAway ? ViewState.MOVE_AWAY.ordinal()
                    : areaMessage == FaceMessage.eFL_Message_MoveCloser ? ViewState.MOVE_CLOSER.ordinal() : ViewState.FIT_FACE.ordinal()]);
            canvas.drawOval(faceArea.left + (oval.left - faceArea.left) * fraction, faceArea.top + (oval.top - faceArea.top) * fraction,
                    faceArea.right + (oval.right - faceArea.right) * fraction, faceArea.bottom + (oval.bottom - faceArea.bottom) * fraction, paint);
        }
        // Keeps redrawing only while something animates; otherwise frames come only from setters.
        if (faceArea != null || sectorAnimation) {
            postInvalidateOnAnimation();
        }
    }
}
