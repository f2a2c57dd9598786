package com.mivorio.dev702818.app762183;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Used for starting animation on a view, with checks added so that the animation
 * does not run on a view that has been collected or is GONE.
 */
final class AnimationStarter implements Runnable {

    /**
     * Held weakly so a queued runnable does not keep a detached view from being collected.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        View view = viewRef.get();
        // An INVISIBLE view still animates; only GONE, or a missing view or animation, is skipped.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
