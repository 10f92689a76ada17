/*
 * Draws a circular countdown: a pale full-circle track, an arc that starts at the top and sweeps
 * clockwise by progress times 360 degrees, and a text label centered in the ring. The setters
 * store a new progress, label or arc color and call invalidate, so the next onDraw repaints from
 * these fields and from the paints built in the constructor.
 */
package dorvarex.ricordamelo.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import dorvarex.ricordamelo.R;

public class CountdownWheelView extends View {
    /**
     * Fraction of the ring to fill: 1 closes the whole circle and 0.25 sweeps 90 degrees; at zero
     * or below, onDraw skips the arc and shows only the track.
     */
    public float progress = 1f; // 0.0 to 1.0
    public String label;

    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint labelPaint;

    public final int progressColor;

    public CountdownWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = "00";
        progressColor = context.getColor(R.color.defaultColor);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(toPx(6.5f));
        trackPaint.setColor(Color.parseColor("#E8F5E9"));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(toPx(6.5f));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(toPx(22f));
        labelPaint.setFakeBoldText(true);
        labelPaint.setColor(Color.parseColor("#111827"));
    }

    public final float toPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = toPx(6.5f);
        // Half the smaller side, minus a 2 dp margin and half the stroke, so the stroke stays
        // inside the view; for a 100x80 px view at density 1, cy is 40 and the radius is 40 - (2 +
        // 3.25) = 34.75.
        float radius = Math.min(cx, cy) - (toPx(2f) + stroke / 2f);

        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        // Track (background ring)
        canvas.drawArc(oval, 0, 360, false, trackPaint);

        // Progress arc starting from top (-90°)
        if (progress > 0f) {
            canvas.drawArc(oval, -90f, 360f * progress, false, progressPaint);
        }

        // Label text
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the glyphs center on cy; with ascent -20 and descent 5, textY is cy + 7.5.
        float textY = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(label, cx, textY, labelPaint);
    }

    /**
     * The value is stored as given, with no clamping.
     */
    public void setProgress(float fraction) {
        this.progress = fraction;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setArcColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }
}
