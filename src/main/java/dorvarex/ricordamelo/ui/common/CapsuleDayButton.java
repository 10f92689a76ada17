package dorvarex.ricordamelo.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Pillola giorno della settimana con forma a capsula (completamente arrotondata ai lati)
 * e una piccola bandiera inclinata a due metà, i cui colori cambiano con lo stato Checked.
 */
public class CapsuleDayButton extends AppCompatButton implements Checkable {

    /**
     * Public, but assigning it directly skips applyColors() and the redraw, so change state
     * through setChecked() or toggle().
     */
    public boolean checked = false;

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint leftHalfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rightHalfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path leftHalfPath = new Path();
    public final Path rightHalfPath = new Path();

    // Rect riutilizzati per evitare allocazioni in onDraw()
    public final RectF capsuleRect = new RectF();
    public final RectF arcRect     = new RectF();
    public final RectF outlineRect = new RectF();

    public CapsuleDayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The capsule is drawn in onDraw(), so no background drawable is used, and any text
        // transformation is removed so the label shows as set.
        setBackground(null);
        setTransformationMethod(null);
        setGravity(android.view.Gravity.CENTER);

        // The flag is centred 18dp from the left edge and is about 17dp long before rotation, so
        // 32dp of left padding keeps the text clear of it.
        int horPadLeft = (int) toPx(32);
        int horPadRight = (int) toPx(14);
        setPadding(horPadLeft, 0, horPadRight, 0);

        backgroundPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(toPx(1.5f));
        leftHalfPaint.setStyle(Paint.Style.FILL);
        rightHalfPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(toPx(0.8f));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(toPx(1.2f));

        // The paints have no colours until this runs, so it must come before the first draw.
        applyColors();
    }

    /**
     * Converts dp to pixels, for example 1.5dp at density 2.0 gives 3px.
     */
    public final float toPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public final void applyColors() {
        if (checked) {
            backgroundPaint.setColor(Color.parseColor("#1E6F3E"));
            borderPaint.setColor(Color.parseColor("#144D29"));
            setTextColor(Color.WHITE);
            leftHalfPaint.setColor(Color.parseColor("#34D399"));
            rightHalfPaint.setColor(Color.WHITE);
            dividerPaint.setColor(Color.parseColor("#14532D"));
            outlinePaint.setColor(Color.parseColor("#14532D"));
            tickPaint.setColor(Color.argb(230, 255, 255, 255));
        } else {
            backgroundPaint.setColor(Color.WHITE);
            borderPaint.setColor(Color.parseColor("#CBD5E1"));
            setTextColor(Color.parseColor("#374151"));
            leftHalfPaint.setColor(Color.parseColor("#94A3B8"));
            rightHalfPaint.setColor(Color.parseColor("#F1F5F9"));
            dividerPaint.setColor(Color.parseColor("#94A3B8"));
            outlinePaint.setColor(Color.parseColor("#94A3B8"));
            tickPaint.setColor(Color.argb(160, 255, 255, 255));
        }
        invalidate();
    }

    @Override
    public final boolean performClick() {
        // The state flips before super.performClick(), so click listeners already see the new
        // value.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged values return early, which avoids recolouring and redrawing for nothing.
        if (this.checked != checked) {
            this.checked = checked;
            applyColors();
        }
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void toggle() {
        setChecked(!checked);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        // A view that has not been measured yet gets no shapes, only the default text drawing.
        if (w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }

        // 1. Calcolo della capsula
        float borderOffset = borderPaint.getStrokeWidth() / 2f;
        // The rect is inset by half the border stroke so the stroke is not clipped at the view
        // edges. At density 2 the stroke is 3px and the inset is 1.5px.
        capsuleRect.set(borderOffset, borderOffset, w - borderOffset, h - borderOffset);
        float ryCaps = capsuleRect.height() / 2f;

        // Sfondo
        canvas.drawRoundRect(capsuleRect, ryCaps, ryCaps, backgroundPaint);
        canvas.drawRoundRect(capsuleRect, ryCaps, ryCaps, borderPaint);

        // 2. Disegno della Bandiera
        canvas.save();
        // Spostiamo il cursore al centro verticale, spostato a sinistra per far spazio al testo
        canvas.translate(toPx(18f), capsuleRect.centerY());
        // Rotazione slanciata verso sinistra (-25 gradi)
        canvas.rotate(-25f);

        // Both halves need the width to be at least the height. Otherwise the end arcs cross the
        // centre line at x=0.
        float flagWidth  = toPx(17f);
        float flagHeight = toPx(7.5f);
        float halfW = flagWidth / 2f;
        float halfH = flagHeight / 2f;
        // progressX è il punto lungo l'asse delle X dove il lato dritto incontra l'arco destro
        float progressX = halfW - halfH;

        // 2.1 Metà Sinistra (Parte Piatta + Cerchio)
        leftHalfPath.reset();
        // The left semicircle's centre is at -halfW + halfH. With 17dp by 7.5dp that is -4.75dp,
        // mirroring progressX = +4.75dp.
        float leftL = -halfW;
        float leftR = -halfW + flagHeight;
        float leftT = -halfH;
        float leftB = halfH;

        arcRect.set(leftL, leftT, leftR, leftB);
        leftHalfPath.arcTo(arcRect, 90f, 180f, false);
        leftHalfPath.lineTo(0, leftT);
        leftHalfPath.lineTo(0, leftB);
        leftHalfPath.close();
        canvas.drawPath(leftHalfPath, leftHalfPaint);

        // 2.2 Metà Destra (Parte Piatta + Arco a destra)
        rightHalfPath.reset();

        // Partiamo dal vertice superiore del centro
        rightHalfPath.moveTo(0, leftT);
        // Linea rettilinea orizzontale a destra verso il punto di raccordo "progressX"
        rightHalfPath.lineTo(progressX, leftT);

        float rightL = halfW - flagHeight;
        float rightR = halfW;
        float rightT = -halfH;
        float rightB = halfH;
        // The arc starts at its top point, which is exactly (progressX, top). The line above
        // therefore joins it with no extra segment.
        arcRect.set(rightL, rightT, rightR, rightB);

        // Arco destro da 270° per 180°, tangente al lato superiore e a quello inferiore
        rightHalfPath.arcTo(arcRect, 270f, 180f, false);
        rightHalfPath.lineTo(0, rightB);
        rightHalfPath.close();
        canvas.drawPath(rightHalfPath, rightHalfPaint);

        // 2.3 Linea separatrice centrale verticale
        float dWidth = toPx(1.4f);
        // Centred on x=0, so it covers the seam where the two halves meet.
        canvas.drawRect(-dWidth / 2f, leftT, dWidth / 2f, leftB, dividerPaint);

        // 2.4 Riga di rifinitura orizzontale
        float midY = (leftT) * 0.45f;
        // With top at -3.75dp, the mark sits at y = -1.69dp and spans x = -5.5dp to +5.5dp.
        float xLeftMark = leftL * 0.65f;
        float xRightMark = rightR * 0.65f;
        canvas.drawLine(xLeftMark, midY, xRightMark, midY, tickPaint);

        // 2.5 Contorno generale della Bandiera
        outlineRect.set(leftL, leftT, rightR, leftB);
        // A radius of halfH matches the semicircular ends of the two halves.
        canvas.drawRoundRect(outlineRect, halfH, halfH, outlinePaint);

        // Must pair with the earlier save(). Otherwise the text below would be drawn translated
        // and rotated.
        canvas.restore(); // Ripristiniamo il cursore di disegno standard per il Testo

        // Drawn last, so the text sits on top of the capsule and the flag.
        super.onDraw(canvas);
    }
}
