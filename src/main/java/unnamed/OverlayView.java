package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The cue drawn over the camera while a sector is recorded: a red frame and a dot (mirrored when
 * the back camera is used as the front).
 */
public class OverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean shown;
    private boolean mirrored;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.screens_recording, null));
    }

    public void show() {
        shown = true;
        invalidate();
    }

    /** A sector was recorded. */
    public void update() {
        invalidate();
    }

    public void clear() {
        shown = false;
        invalidate();
    }

    public void setUseBackCameraAsFront(boolean backAsFront) {
        mirrored = backAsFront;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before show() or after clear().
        if (!shown) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        if (mirrored) {
            // Mirrors around the vertical centre line: the dot 24dp from the left ends up 24dp
            // from the right.
            canvas.scale(-1, 1, getWidth() / 2f, 0);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * dp);
        // Inset by half the 4dp stroke so it stays inside the view; at density 2 that is a 4px
        // inset for an 8px stroke.
        canvas.drawRect(2 * dp, 2 * dp, getWidth() - 2 * dp, getHeight() - 2 * dp, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(24 * dp, 72 * dp, 8 * dp, paint);
    }
}
