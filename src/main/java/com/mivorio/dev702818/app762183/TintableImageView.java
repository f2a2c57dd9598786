/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, using the
 * color that matches the current drawable state. The tint list comes from XML attributes at
 * construction or from setTint later. drawableStateChanged reapplies it so the color follows
 * states such as pressed or focused. The blend mode defaults to SRC_IN.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    // Constructors

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // SRC_IN keeps the drawable's alpha and replaces its colors with the tint, so the shape
        // stays and only the color changes.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    /**
     * This picks the color for the current drawable state, falling back to 0 (transparent) when no
     * state matches. A null list leaves any existing filter untouched.
     */
    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)  {
        try
        {
            // With a null context, attribute loading is skipped and the tint list stays null.
            if (context != null) {
                final TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.styleable.TintableImageView, defStyle, 0);

                // A resource id is resolved through AppCompatResources. Without one, the attribute
                // is read directly as a color state list, which is null when unset.
                int resource = typedArray.getResourceId(0, 0);
                if (resource != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource);
                } else {
                    tintList = typedArray.getColorStateList(0);
                }
                typedArray.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e)
        {   /* Do Nothing */  }
    }

    /** Set an instance of a ColorStateList directly on this object. This takes
     *  precedence over any tinting applied to the object through XML.
     *
     * @param colorStateList THe ColorStateList to apply
     */
    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        // Storing both list and mode lets later state changes reuse this tint. A null list clears
        // the filter; otherwise the state's color is applied and the view is redrawn.
        this.tintList = colorStateList;
        this.tintMode = mode;

        if (colorStateList != null) {
            super.setColorFilter(colorStateList.getColorForState(this.getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need reapplying, since a single-color list gives the same color for
        // every state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
