package ui.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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
    /**
     * Shape model shared by every layer; updateShape falls back to it when no shapeAppearance is
     * set.
     */
    public ShapeAppearanceModel shapeModel;
    public final MaterialButton button;
    public MaterialShapeDrawable surfaceDrawable;
    public boolean useSurfaceColor = false;
    /**
     * The four insets surround the fill and stroke layers but not the ripple mask.
     */
    public int insetRight, insetLeft, insetTop, insetBottom, cornerRadius, unusedInset;
    public StateListShapeAppearanceModel shapeAppearance;
    public MaterialShapeDrawable.OnCornerSizeChangeListener shapeOverlay;
    public ColorStateList rippleColor, strokeColor, tintList;
    /**
     * While initialized is false, updatePadding rebuilds the whole background.
     */
    public boolean checkedState, initialized = false, pendingUpdate = false, checkableDefault = true;
    public int rippleAlpha;
    public PorterDuff.Mode tintMode;
    public RippleDrawable rippleBackground;
    public SpringForce shadowSettings;

    public ButtonBackgroundHelper(MaterialButton button, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = button;
        this.shapeModel = shapeAppearanceModel;
    }

    /**
     * Returns null until rebuildBackground has installed a background. The casts rely on the stack
     * built there: ripple layer 0 is an InsetDrawable wrapping a two-layer LayerDrawable. False
     * gives index 1, the tinted layer with strokeColor; true gives index 0, the transparent layer
     * beneath it.
     */
    public final MaterialShapeDrawable getLayer(boolean foreground) {
        LayerDrawable rippleBackground = this.rippleBackground;
        if (rippleBackground != null && rippleBackground.getNumberOfLayers() > 0) {
            return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) this.rippleBackground.getDrawable(0)).getDrawable()).getDrawable(!foreground ? 1 : 0);
        }
        return null;
    }

    /**
     * Shifts the vertical padding by the change in inset, so the content keeps its distance from
     * the drawn background. Example: padding top 20, old inset 6, new inset 10 gives padding 24.
     * Padding is read before the insets change.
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
        if (!this.initialized) {
            rebuildBackground();
        }
        materialButton.setPaddingRelative(paddingStart, (paddingTop + top) - oldTop, paddingEnd, (paddingBottom + bottom) - oldBottom);
    }

    /**
     * Replaces the button background with a new ripple over three new ShapeDrawables, so per-layer
     * settings such as fill alpha are redone from the fields.
     */
    public final void rebuildBackground() {
        MaterialButton materialButton = this.button;
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(this.shapeModel);
        StateListShapeAppearanceModel shapeAppearance = this.shapeAppearance;
        if (shapeAppearance != null) {
            shapeDrawable.setStateListShapeAppearanceModel(shapeAppearance);
        }
        SpringForce shadowSettings = this.shadowSettings;
        if (shadowSettings != null) {
            shapeDrawable.setCornerSpringForce(shadowSettings);
        }
        MaterialShapeDrawable.OnCornerSizeChangeListener shapeOverlay = this.shapeOverlay;
        if (shapeOverlay != null) {
            shapeDrawable.setOnCornerSizeChangeListener(shapeOverlay);
        }
        shapeDrawable.initializeElevationOverlay(materialButton.getContext());
        shapeDrawable.setTintList(this.tintList);
        PorterDuff.Mode tintMode = this.tintMode;
        if (tintMode != null) {
            shapeDrawable.setTintMode(tintMode);
        }
        float f = this.cornerRadius;
        ColorStateList colorStateList = this.strokeColor;
        // The cornerRadius field goes into the stroke width; a new stroke color re-runs
        // state handling only when the reference differs.
        shapeDrawable.setStrokeWidth(f);
        shapeDrawable.invalidateSelf();
        if (shapeDrawable.getStrokeColor() != colorStateList) {
            shapeDrawable.setStrokeColor(colorStateList);
            shapeDrawable.invalidateSelf();
        }
        MaterialShapeDrawable shapeDrawable2 = new MaterialShapeDrawable(this.shapeModel);
        StateListShapeAppearanceModel shapeAppearance2 = this.shapeAppearance;
        if (shapeAppearance2 != null) {
            shapeDrawable2.setStateListShapeAppearanceModel(shapeAppearance2);
        }
        SpringForce shadowSettings2 = this.shadowSettings;
        if (shadowSettings2 != null) {
            shapeDrawable2.setCornerSpringForce(shadowSettings2);
        }
        // Tint 0 leaves this layer's fill fully transparent, so only its stroke shows, in
        // colorSurface or, when useSurfaceColor is false, color 0.
        shapeDrawable2.setTint(0);
        float f2 = this.cornerRadius;
        int resolveViewColor = this.useSurfaceColor ? SosUtils.resolveViewColor(materialButton, R.attr.colorSurface) : 0;
        shapeDrawable2.setStrokeWidth(f2);
        shapeDrawable2.invalidateSelf();
        ColorStateList valueOf = ColorStateList.valueOf(resolveViewColor);
        if (shapeDrawable2.getStrokeColor() != valueOf) {
            shapeDrawable2.setStrokeColor(valueOf);
            shapeDrawable2.invalidateSelf();
        }
        MaterialShapeDrawable shapeDrawable3 = new MaterialShapeDrawable(this.shapeModel);
        this.surfaceDrawable = shapeDrawable3;
        StateListShapeAppearanceModel shapeAppearance3 = this.shapeAppearance;
        if (shapeAppearance3 != null) {
            shapeDrawable3.setStateListShapeAppearanceModel(shapeAppearance3);
        }
        SpringForce shadowSettings3 = this.shadowSettings;
        if (shadowSettings3 != null) {
            this.surfaceDrawable.setCornerSpringForce(shadowSettings3);
        }
        // Tint -1 is opaque white; as the ripple mask it keeps the ripple inside the shape.
        this.surfaceDrawable.setTint(-1);
        ColorStateList rippleColor = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
        // Index 0 is drawn first, below the tinted layer; getLayer depends on this order.
        Drawable[] drawableArr = {shapeDrawable2, shapeDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawableArr);
        int i = this.insetLeft;
        int i2 = this.insetTop;
        int i3 = this.insetRight;
        int i4 = this.insetBottom;
        InsetDrawable insetDrawable = new InsetDrawable((Drawable) layerDrawable, i, i2, i3, i4);
        MaterialShapeDrawable shapeDrawable4 = this.surfaceDrawable;
        RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, insetDrawable, shapeDrawable4);
        this.rippleBackground = rippleDrawable;
        materialButton.setBackground(rippleDrawable);
        // The new tinted layer starts without fill alpha or drawable state, so both are set once
        // it is installed.
        MaterialShapeDrawable layer = getLayer(false);
        if (layer != null) {
            layer.setAlpha(this.rippleAlpha);
            layer.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Each layer takes shapeAppearance when set, else shapeModel; shadow settings are applied only
     * when non-null.
     */
    public final void updateShape() {
        MaterialShapeDrawable layer = getLayer(false);
        if (layer != null) {
            StateListShapeAppearanceModel shapeAppearance = this.shapeAppearance;
            if (shapeAppearance != null) {
                layer.setStateListShapeAppearanceModel(shapeAppearance);
            } else {
                layer.setShapeAppearanceModel(this.shapeModel);
            }
            SpringForce shadowSettings = this.shadowSettings;
            if (shadowSettings != null) {
                layer.setCornerSpringForce(shadowSettings);
            }
        }
        MaterialShapeDrawable layer2 = getLayer(true);
        if (layer2 != null) {
            StateListShapeAppearanceModel shapeAppearance2 = this.shapeAppearance;
            if (shapeAppearance2 != null) {
                layer2.setStateListShapeAppearanceModel(shapeAppearance2);
            } else {
                layer2.setShapeAppearanceModel(this.shapeModel);
            }
            SpringForce shadowSettings2 = this.shadowSettings;
            if (shadowSettings2 != null) {
                layer2.setCornerSpringForce(shadowSettings2);
            }
        }
        LayerDrawable layerDrawable = this.rippleBackground;
        Shapeable findLayerByDrawableId = null;
        // The ripple built by rebuildBackground has two layers, content and mask, so index 1 is
        // the mask; index 2 is taken when a third layer exists. The cast assumes that layer
        // implements Shapeable.
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            findLayerByDrawableId = this.rippleBackground.getNumberOfLayers() > 2 ? (Shapeable) this.rippleBackground.getDrawable(2) : (Shapeable) this.rippleBackground.getDrawable(1);
        }
        if (findLayerByDrawableId != null) {
            findLayerByDrawableId.setShapeAppearanceModel(this.shapeModel);
            if (findLayerByDrawableId instanceof MaterialShapeDrawable) {
                MaterialShapeDrawable shapeDrawable = (MaterialShapeDrawable) findLayerByDrawableId;
                StateListShapeAppearanceModel shapeAppearance3 = this.shapeAppearance;
                if (shapeAppearance3 != null) {
                    shapeDrawable.setStateListShapeAppearanceModel(shapeAppearance3);
                }
                SpringForce shadowSettings3 = this.shadowSettings;
                if (shadowSettings3 != null) {
                    shapeDrawable.setCornerSpringForce(shadowSettings3);
                }
            }
        }
    }

    /**
     * Reapplies the stroke fields to both layers; the lower layer is touched only when the upper
     * one exists, which holds whenever a background is installed.
     */
    public final void updateStrokeColor() {
        MaterialShapeDrawable layer = getLayer(false);
        MaterialShapeDrawable layer2 = getLayer(true);
        if (layer != null) {
            float f = this.cornerRadius;
            ColorStateList colorStateList = this.strokeColor;
            layer.setStrokeWidth(f);
            layer.invalidateSelf();
            if (layer.getStrokeColor() != colorStateList) {
                layer.setStrokeColor(colorStateList);
                layer.invalidateSelf();
            }
            if (layer2 != null) {
                float f2 = this.cornerRadius;
                int resolveViewColor = this.useSurfaceColor ? SosUtils.resolveViewColor(this.button, R.attr.colorSurface) : 0;
                layer2.setStrokeWidth(f2);
                layer2.invalidateSelf();
                ColorStateList valueOf = ColorStateList.valueOf(resolveViewColor);
                if (layer2.getStrokeColor() != valueOf) {
                    layer2.setStrokeColor(valueOf);
                    layer2.invalidateSelf();
                }
            }
        }
    }
}
