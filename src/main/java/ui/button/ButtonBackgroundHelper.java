/*
 * rebuildBackground makes three MaterialShapeDrawables from the shared shape fields: a surface
 * stroke layer, a tinted layer with the configured stroke, and an opaque white mask. The first two
 * are stacked in a LayerDrawable, placed inside an InsetDrawable using the inset fields, and
 * wrapped with the mask in a RippleDrawable that becomes the button background. getLayer walks
 * back into that nesting, so updateShape and updateStrokeColor can push changed fields into the
 * existing layers without a rebuild. updatePadding shifts the button padding by the change in top
 * and bottom insets.
 */
package ui.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

import app.sos.util.SosUtils;

import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.material.ripple.RippleUtils;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.google.android.material.shape.StateListShapeAppearanceModel;

import dorvarex.ricordamelo.R;

/* Builds and updates the layered shape background of a MaterialButton. */
public final class ButtonBackgroundHelper {
    public ShapeAppearanceModel shapeModel;
    public final MaterialButton button;
    public MaterialShapeDrawable surfaceDrawable;
    public boolean useSurfaceColor = false;
    /**
     * The four insets reach the drawing only through the InsetDrawable made in rebuildBackground.
     * Changing them later has no effect until the next rebuild.
     */
    public int insetRight, insetLeft, insetTop, insetBottom, cornerRadius, unusedInset;
    public StateListShapeAppearanceModel shapeAppearance;
    public MaterialShapeDrawable.OnCornerSizeChangeListener shapeOverlay;
    public ColorStateList rippleColor, strokeColor, tintList;
    public boolean checkedState, initialized = false, pendingUpdate = false, checkableDefault = true;
    /**
     * Applied to the tinted layer after each rebuild, not to the ripple.
     */
    public int rippleAlpha;
    public PorterDuff.Mode tintMode;
    public RippleDrawable rippleBackground;
    public SpringForce cornerSpringForce;

    public ButtonBackgroundHelper(MaterialButton button, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = button;
        this.shapeModel = shapeAppearanceModel;
    }

    /**
     * Follows the path ripple layer 0, then the InsetDrawable, then the inner LayerDrawable. false
     * returns index 1, the tinted layer drawn on top; true returns index 0, the surface stroke
     * layer. Returns null before the first rebuild, and the casts rely on rebuildBackground having
     * built the background.
     */
    public final MaterialShapeDrawable getLayer(boolean foreground) {
        LayerDrawable rippleBackground = this.rippleBackground;
        if (rippleBackground != null && rippleBackground.getNumberOfLayers() > 0) {
            return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) this.rippleBackground.getDrawable(0)).getDrawable()).getDrawable(!foreground ? 1 : 0);
        }
        return null;
    }

    /**
     * Padding is read before rebuildBackground, whose setBackground call may change the view's
     * padding, and is then set explicitly. Example: top padding 20, old insetTop 6, new top 10
     * gives 20 + 10 - 6 = 24.
     */
    public final void updatePadding(int top, int bottom) {
        MaterialButton materialButton = this.button;
        int paddingStart = materialButton.getPaddingStart();
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = materialButton.getPaddingEnd();
        int paddingBottom = materialButton.getPaddingBottom();
        int oldTop = this.insetTop;
        int oldBottom = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;
        // Once initialized is true, only the fields change here and the drawn insets stay as they
        // were.
        if (!this.initialized) {
            rebuildBackground();
        }
        materialButton.setPaddingRelative(paddingStart, (paddingTop + top) - oldTop, paddingEnd, (paddingBottom + bottom) - oldBottom);
    }

    /**
     * Rebuilds the whole background from the current fields and replaces rippleBackground. Any
     * layers fetched through getLayer before this call are no longer the ones drawn.
     */
    public final void rebuildBackground() {
        MaterialButton button = this.button;
        MaterialShapeDrawable tintedLayer = new MaterialShapeDrawable(this.shapeModel);
        if (shapeAppearance != null) {
            tintedLayer.setStateListShapeAppearanceModel(shapeAppearance);
        }
        if (cornerSpringForce != null) {
            tintedLayer.setCornerSpringForce(cornerSpringForce);
        }
        if (shapeOverlay != null) {
            tintedLayer.setOnCornerSizeChangeListener(shapeOverlay);
        }
        // The elevation overlay, tint list, tint mode and corner-size listener are set only on the
        // tinted layer.
        tintedLayer.initializeElevationOverlay(button.getContext());
        tintedLayer.setTintList(this.tintList);
        if (tintMode != null) {
            tintedLayer.setTintMode(tintMode);
        }
        float strokeWidth = this.cornerRadius;
        ColorStateList strokeColors = this.strokeColor;
        // The cornerRadius field goes into the stroke width; a new stroke color re-runs
        // state handling only when the reference differs.
        tintedLayer.setStrokeWidth(strokeWidth);
        tintedLayer.invalidateSelf();
        if (tintedLayer.getStrokeColor() != strokeColors) {
            tintedLayer.setStrokeColor(strokeColors);
            tintedLayer.invalidateSelf();
        }
        MaterialShapeDrawable surfaceLayer = new MaterialShapeDrawable(this.shapeModel);
        if (shapeAppearance != null) {
            surfaceLayer.setStateListShapeAppearanceModel(shapeAppearance);
        }
        if (cornerSpringForce != null) {
            surfaceLayer.setCornerSpringForce(cornerSpringForce);
        }
        // A transparent tint hides this layer's fill, so only its stroke shows, in
        // colorSurface or, when useSurfaceColor is false, color 0.
        surfaceLayer.setTint(Color.TRANSPARENT);
        float surfaceStrokeWidth = this.cornerRadius;
        int surfaceColor = this.useSurfaceColor ? SosUtils.resolveViewColor(button, R.attr.colorSurface) : 0;
        surfaceLayer.setStrokeWidth(surfaceStrokeWidth);
        surfaceLayer.invalidateSelf();
        ColorStateList surfaceStrokeColor = ColorStateList.valueOf(surfaceColor);
        if (surfaceLayer.getStrokeColor() != surfaceStrokeColor) {
            surfaceLayer.setStrokeColor(surfaceStrokeColor);
            surfaceLayer.invalidateSelf();
        }
        MaterialShapeDrawable maskDrawable = new MaterialShapeDrawable(this.shapeModel);
        // The surfaceDrawable field ends up holding the ripple mask, not the surface layer at
        // index 0.
        this.surfaceDrawable = maskDrawable;
        if (shapeAppearance != null) {
            maskDrawable.setStateListShapeAppearanceModel(shapeAppearance);
        }
        if (cornerSpringForce != null) {
            this.surfaceDrawable.setCornerSpringForce(cornerSpringForce);
        }
        // Opaque white as the ripple mask it keeps the ripple inside the shape.
        this.surfaceDrawable.setTint(Color.WHITE);
        // The ripple color goes through Material's RippleUtils sanitizing before the
        // RippleDrawable uses it.
        ColorStateList rippleColor = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
        Drawable[] layers = {surfaceLayer, tintedLayer};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int left = this.insetLeft;
        int top = this.insetTop;
        int right = this.insetRight;
        int bottom = this.insetBottom;
        // Only the two visible layers are inset; the mask is passed to the RippleDrawable
        // directly, so it covers the full bounds.
        InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, left, top, right, bottom);
        RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, insetDrawable, surfaceDrawable);
        this.rippleBackground = rippleDrawable;
        button.setBackground(rippleDrawable);
        // The tinted layer gets the current drawable state right away, so it matches the button's
        // present state without waiting for a state change.
        MaterialShapeDrawable layer = getLayer(false);
        if (layer != null) {
            layer.setAlpha(this.rippleAlpha);
            layer.setState(button.getDrawableState());
        }
    }

    /**
     * When a state-list appearance is set it takes the place of the plain shapeModel on both
     * layers; spring force is added on top in either case.
     */
    public final void updateShape() {
        MaterialShapeDrawable layer = getLayer(false);
        if (layer != null) {
            if (shapeAppearance != null) {
                layer.setStateListShapeAppearanceModel(shapeAppearance);
            } else {
                layer.setShapeAppearanceModel(this.shapeModel);
            }
            if (cornerSpringForce != null) {
                layer.setCornerSpringForce(cornerSpringForce);
            }
        }
        MaterialShapeDrawable lowerLayer = getLayer(true);
        if (lowerLayer != null) {
            if (shapeAppearance != null) {
                lowerLayer.setStateListShapeAppearanceModel(shapeAppearance);
            } else {
                lowerLayer.setShapeAppearanceModel(this.shapeModel);
            }
            if (cornerSpringForce != null) {
                lowerLayer.setCornerSpringForce(cornerSpringForce);
            }
        }
        LayerDrawable layerDrawable = this.rippleBackground;
        Shapeable maskShape = null;
        // The ripple built by rebuildBackground has two layers, content and mask, so index 1 is
        // the mask; index 2 is taken when a third layer exists. The cast assumes that layer
        // implements Shapeable.
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            maskShape = this.rippleBackground.getNumberOfLayers() > 2 ? (Shapeable) this.rippleBackground.getDrawable(2) : (Shapeable) this.rippleBackground.getDrawable(1);
        }
        if (maskShape != null) {
            // The mask always receives the plain shapeModel first; the state-list model, when
            // present, is applied after it.
            maskShape.setShapeAppearanceModel(this.shapeModel);
            if (maskShape instanceof MaterialShapeDrawable) {
                MaterialShapeDrawable maskLayer = (MaterialShapeDrawable) maskShape;
                if (shapeAppearance != null) {
                    maskLayer.setStateListShapeAppearanceModel(shapeAppearance);
                }
                if (cornerSpringForce != null) {
                    maskLayer.setCornerSpringForce(cornerSpringForce);
                }
            }
        }
    }

    /**
     * Reapplies the same stroke width and colors that rebuildBackground set. Nothing happens
     * before a background is built, and the surface layer is updated only when the tinted layer
     * exists.
     */
    public final void updateStrokeColor() {
        MaterialShapeDrawable layer = getLayer(false);
        MaterialShapeDrawable lowerLayer = getLayer(true);
        if (layer != null) {
            float strokeWidth = this.cornerRadius;
            ColorStateList strokeColors = this.strokeColor;
            layer.setStrokeWidth(strokeWidth);
            layer.invalidateSelf();
            if (layer.getStrokeColor() != strokeColors) {
                layer.setStrokeColor(strokeColors);
                layer.invalidateSelf();
            }
            if (lowerLayer != null) {
                float surfaceStrokeWidth = this.cornerRadius;
                int surfaceColor = this.useSurfaceColor ? SosUtils.resolveViewColor(this.button, R.attr.colorSurface) : 0;
                lowerLayer.setStrokeWidth(surfaceStrokeWidth);
                lowerLayer.invalidateSelf();
                ColorStateList surfaceStrokeColor = ColorStateList.valueOf(surfaceColor);
                if (lowerLayer.getStrokeColor() != surfaceStrokeColor) {
                    lowerLayer.setStrokeColor(surfaceStrokeColor);
                    lowerLayer.invalidateSelf();
                }
            }
        }
    }
}
