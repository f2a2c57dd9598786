/*
 * Sets Glide to prefer 32-bit ARGB_8888 when decoding images, and registers no extra components.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
	    // ARGB_8888 keeps alpha and full color at four bytes per pixel.
	    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
