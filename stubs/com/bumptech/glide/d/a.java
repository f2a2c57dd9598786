// Stand-in for Glide's module interface (obfuscated name), written from the app's caller.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /** Applies options to the builder. */
    void a(GlideBuilder builder);
}
