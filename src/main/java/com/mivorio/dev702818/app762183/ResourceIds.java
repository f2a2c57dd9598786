package com.mivorio.dev702818.app762183;

/**
 * Attribute arrays of the app's custom views, taken from the generated R.styleable.
 */
final class ResourceIds {
    static final class styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
