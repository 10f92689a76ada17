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
    public final void setTextAppearance(Context context, int i) {
        super.setTextAppearance(context, i);
        // Line height from the text appearance applies only when this theme flag is on; it
        // defaults to true when unset.
        if (MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(i, com.google.android.material.R.styleable.MaterialTextAppearance);
            Context context2 = getContext();
            // Indices into StyleableAttrs.TEXT_APPEARANCE_ATTRS, tried in this order.
            int[] attrIndices = {2, 4};
            int dimensionOrDefault = -1;
            // The first of the line height attributes that resolves to a size wins.
            for (int index = 0; index < 2 && dimensionOrDefault < 0; index++) {
                dimensionOrDefault = MaterialResources.getDimensionPixelSize(context2, obtainStyledAttributes, attrIndices[index], -1);
            }
            obtainStyledAttributes.recycle();
            // -1 means no size was found, and the current line height is kept.
            if (dimensionOrDefault >= 0) {
                setLineHeight(dimensionOrDefault);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }
}
