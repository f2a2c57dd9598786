// Stand-in for Glide's builder: holds the options a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
