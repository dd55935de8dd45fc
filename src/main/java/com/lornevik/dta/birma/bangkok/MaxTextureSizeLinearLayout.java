/*
 * A LinearLayout that measures the canvas's maximum bitmap size on its first draw, stores it in
 * MaxTextureSize's static fields and then turns its own drawing off.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/* This linear layout determines which is the maximum texture/bitmap size
supported by the device when it's first drawn. */

public class MaxTextureSizeLinearLayout
extends LinearLayout
{
	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// LinearLayout normally skips onDraw, so drawing is switched on for the measurement.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attributeSet, final int defStyle)
	{
		super(context, attributeSet, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Canvas.isHardwareAccelerated needs API 14; on older or software canvases the stored
		// sizes stay unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (canvas.isHardwareAccelerated())
			{
				MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
				MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		
		// Drawing is switched off again so the measurement runs once per view.
		setWillNotDraw(true);
	}
}
