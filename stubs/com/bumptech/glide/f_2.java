// Stand-in for the shrunk Glide builder: g is the bitmap decode format it builds with.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
