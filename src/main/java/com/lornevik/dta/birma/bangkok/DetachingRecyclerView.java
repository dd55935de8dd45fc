/*
 * A RecyclerView that releases its adapter whenever the view is detached from its window, so the
 * adapter stops holding on to this view while it is off screen.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
extends RecyclerView
{
	public DetachingRecyclerView(final Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}
	
	public DetachingRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyle)
	{
		super(context, attributeSet, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true recycles the existing item views as the adapter is cleared to null.
		swapAdapter(null, true);
	}
}
