package com.mivorio.dev702818.app762183;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
	    // Prefer full 32-bit ARGB decoding; the decoder may still fall back.
	    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
