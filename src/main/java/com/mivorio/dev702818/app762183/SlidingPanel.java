/*
 * A LinearLayout panel that reads a slide duration from its XML attributes, preloads a fade
 * animation, and keeps a listener that hides the panel when an animation ends. A nested parcelable
 * state carries a visibility value alongside the superclass state.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout{

    private int duration = 300;        // Sliding duration
    private boolean animating = false; // Animation is running

    /**
     * Sets the panel to GONE when an animation finishes, so it stops taking layout space
     * afterwards. Start and repeat need no action.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Hide the panel once the animation ends
            setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) { }
        @Override
        public final void onAnimationStart(Animation animation) { }
    };

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable. When the XML sets nothing,
        // 300 is used, the same value as the field initializer.
        duration = ta.getInt(0, 300);
        // Recycling returns the typed array to the shared pool, so it must come after every read.
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(final Parcel in) {
            // The superclass state is read first and the int after it. This is the same order
            // writeToParcel writes them, and changing either side would misread the parcel.
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
        }

        /**
         * Android looks up this static CREATOR field to rebuild a SavedState from a parcel, one at
         * a time or as an array.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
