package com.mivorio.dev702818.app762183;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
final class MaxTextureSize {
    static int maxWidth;
    static int maxHeight;
}
