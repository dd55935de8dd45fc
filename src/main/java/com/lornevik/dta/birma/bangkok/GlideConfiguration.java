/*
 * A Glide module that only raises the bitmap decode format and registers no extra components.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration
implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		// PREFER_ARGB_8888 asks Glide to decode bitmaps with full colour and alpha.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}
}
