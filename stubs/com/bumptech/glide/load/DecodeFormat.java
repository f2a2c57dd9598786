// Stand-in for Glide's bitmap decode format.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
