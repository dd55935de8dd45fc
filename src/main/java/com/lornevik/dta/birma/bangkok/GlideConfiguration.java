package com.lornevik.dta.birma.bangkok;

import com.bumptech.glide.f_2;

public class GlideConfiguration
implements com.bumptech.glide.d.a
{
	@Override
	public final void a(final f_2 builder)
	{
		// Decodes images as ARGB_8888, four bytes per pixel, rather than the lower-quality default
		// format.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
