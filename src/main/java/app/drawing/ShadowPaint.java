package app.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

/**
 * Holds reusable paints and a path for drawing shadows. The gradient color arrays start all zero
 * and match their position arrays in length: three for ambient, four for spot.
 */
public final class ShadowPaint {
    public static final float[] ambientPositions = {0.0f, 0.5f, 1.0f};
    public static final int[] ambientColors = new int[3];
    public static final float[] spotPositions = {0.0f, 0.0f, 0.5f, 1.0f};
    public static final int[] spotColors = new int[4];
    public final Paint blurPaint;
    public final Paint clearPaint;
    public int shadowStartColor;
    public int shadowEndColor;
    public final Paint colorPaint;
    public int shadowMiddleColor;
    public final Path path;
    public final Paint fillPaint;

    public ShadowPaint() {
        this.path = new Path();
        this.clearPaint = new Paint();
        this.colorPaint = new Paint();
        // Start with opaque black so the three derived colors are set before the
        // first draw.
        setShadowColor(Color.BLACK);
        this.clearPaint.setColor(Color.TRANSPARENT);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        this.fillPaint = paint;
        paint.setStyle(Paint.Style.FILL);
        // Copies fillPaint's flags and FILL style at construction time; later changes to fillPaint
        // do not reach blurPaint.
        this.blurPaint = new Paint(this.fillPaint);
    }

    public void setShadowColor(int color) {
        // Each derived color is the input given the alpha 68, 20 and 0 in
        // turn; only the first goes into colorPaint.
        int startColor = ColorUtils.setAlphaComponent(color, 68);
        this.shadowStartColor = startColor;
        this.shadowMiddleColor = ColorUtils.setAlphaComponent(color, 20);
        this.shadowEndColor = ColorUtils.setAlphaComponent(color, 0);
        this.colorPaint.setColor(startColor);
    }
}
