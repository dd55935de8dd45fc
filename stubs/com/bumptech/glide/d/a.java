// Stand-in for the shrunk Glide module interface: a(builder) sets the builder's options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
