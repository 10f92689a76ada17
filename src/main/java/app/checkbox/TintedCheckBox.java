/*
 * Tints a check box's button with a color state list built from the view's theme colors. The list
 * is built on first use and cached in tintList. setUseMaterialThemeColors applies the list or
 * removes the tint. Attaching to a window applies it again when the flag is on but no button tint
 * is set.
 */
package app.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import app.sos.util.SosUtils;

import androidx.appcompat.widget.AppCompatCheckBox;

import dorvarex.ricordamelo.R;

/**
 * Check box that can tint its button with colors from the Material theme
 */
public final class TintedCheckBox extends AppCompatCheckBox {

	/**
	 * Rows are matched in order against the view's state and pair by index with the colors array,
	 * so enabled and checked uses colors[0] and disabled and unchecked uses colors[3].
	 */
	public static final int[][] STATE_SETS = {
		{android.R.attr.state_enabled, android.R.attr.state_checked},
		{android.R.attr.state_enabled, -android.R.attr.state_checked},
		{-android.R.attr.state_enabled, android.R.attr.state_checked},
		{-android.R.attr.state_enabled, -android.R.attr.state_checked}
	};

	public ColorStateList tintList;
	public boolean useMaterialThemeColors;

	public TintedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.useMaterialThemeColors && getButtonTintList() == null) {
			setUseMaterialThemeColors(true);
		}
	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		if (useMaterialThemeColors) {
			setButtonTintList(getMaterialThemeColorsTintList());
		} else {
			setButtonTintList(null);
		}
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		if (this.tintList == null) {
			int[] colors = new int[STATE_SETS.length];
			int colorControlActivated = SosUtils.resolveViewColor(this, R.attr.colorControlActivated);
			int colorOnSurface = SosUtils.resolveViewColor(this, R.attr.colorOnSurface);
			int colorSurface = SosUtils.resolveViewColor(this, R.attr.colorSurface);

			// Each entry blends a theme color onto the surface color at a fraction: 1 when enabled
			// and checked, 0.54 when enabled and unchecked, and 0.38 for both disabled rows.
			colors[0] = SosUtils.blendColorOver(colorSurface, colorControlActivated, 1f);
			colors[1] = SosUtils.blendColorOver(colorSurface, colorOnSurface, 0.54f);
			colors[2] = SosUtils.blendColorOver(colorSurface, colorOnSurface, 0.38f);
			colors[3] = SosUtils.blendColorOver(colorSurface, colorOnSurface, 0.38f);

			this.tintList = new ColorStateList(STATE_SETS, colors);
		}
		return this.tintList;
	}
}
