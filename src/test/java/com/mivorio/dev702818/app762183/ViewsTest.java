/*
 * Tests the custom views against a plain Robolectric activity: tinting of TintableImageView,
 * SlidingPanel's duration, hiding and saved state, MaxTextureSizeLinearLayout's one-time recording
 * of texture limits, and AnimationStarter's skipping of gone views.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Expected filters are built the same way as the view's, so they can be compared with
     * assertEquals.
     */
    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void tintableImageViewTintsFromAttributeAndSetTint() {
        // A single colour value gives a fixed SRC_IN filter in that colour.
        TintableImageView colour = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build());
        assertEquals(filter(0xff00ff00), colour.getColorFilter());

        TintableImageView list = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        // For a colour state list resource, the filter must use the colour that matches the view's
        // current drawable state.
        ColorStateList expected = activity.getResources().getColorStateList(android.R.color.primary_text_dark);
        assertEquals(filter(expected.getColorForState(list.getDrawableState(), 0)), list.getColorFilter());

        // The pressed state maps to red, and the empty state set matches any other state, so an
        // unpressed view gets blue.
        ColorStateList pressable = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{Color.RED, Color.BLUE});
        list.setTint(pressable, PorterDuff.Mode.SRC_IN);
        assertEquals(filter(Color.BLUE), list.getColorFilter());
        list.setPressed(true);
        assertEquals(filter(Color.RED), list.getColorFilter());
        // Passing a null tint removes the colour filter.
        list.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(list.getColorFilter());
    }

    @Test
    public void slidingPanelReadsDurationHidesAtAnimationEndAndParcelsState() {
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Without the attribute the duration defaults to 300, and the attribute value 120 replaces
        // it.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "120").build());
        assertEquals(120, (int) ReflectionHelpers.getField(panel, "duration"));

        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setAnimationListener(panel.animationListener);
        // Ending the animation through the panel's listener hides the panel with GONE.
        panel.animationListener.onAnimationEnd(animation);
        assertEquals(View.GONE, panel.getVisibility());

        // The parcel holds the base view state and then the visibility int, the layout SavedState
        // reads; a write and a second read must give back INVISIBLE.
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.INVISIBLE);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(View.INVISIBLE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsOnFirstAcceleratedDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        // The layout must start out drawing so that onDraw runs on the first pass.
        assertTrue(!layout.willNotDraw());
        // The canvas reports hardware acceleration and limits of 4096 by 2048, and the layout
        // stores them in MaxTextureSize's static fields, which are shared by everything in the
        // process.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        // After recording the limits the layout turns its own drawing off, so later draws skip
        // this work.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void animationStarterSkipsGoneViews() {
        View visible = new View(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        Animation animation = new AlphaAnimation(1f, 0f);
        // The same animation is handed to both views; only the visible one ends up with it set.
        new AnimationStarter(visible, animation).run();
        new AnimationStarter(gone, animation).run();
        assertSame(animation, visible.getAnimation());
        assertNull(gone.getAnimation());
    }
}
