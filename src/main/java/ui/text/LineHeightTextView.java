/*
 * After a text appearance is applied, also reads a line height from that appearance style and
 * applies it, unless the theme sets textAppearanceLineHeightEnabled to false.
 */
package ui.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.resources.MaterialAttributes;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialResources;

import dorvarex.ricordamelo.R;

public final class LineHeightTextView extends AppCompatTextView {

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // When the theme does not define the flag, it counts as enabled.
        if (MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(resId, com.google.android.material.R.styleable.MaterialTextAppearance);
            Context viewContext = getContext();
            // Indices into the MaterialTextAppearance styleable, tried in this order.
            int[] attrIndices = {2, 4};
            int lineHeight = -1;
            // The first of the line height attributes that resolves to a size wins.
            for (int index = 0; index < 2 && lineHeight < 0; index++) {
                // -1 marks an attribute that is missing or unresolved, and the loop stops at the
                // first non-negative size. For example, if index 2 is missing and index 4 gives
                // 24, the line height becomes 24 px.
                lineHeight = MaterialResources.getDimensionPixelSize(viewContext, attributes, attrIndices[index], -1);
            }
            // The TypedArray is recycled before use of its result. If neither attribute resolves,
            // the current line height stays unchanged.
            attributes.recycle();
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
