/*
 * ImageView that sizes itself to its drawable's aspect ratio. Styled attributes choose whether
 * width, height or both are fitted, and may name an ancestor id with ratios that cap the space to
 * a fraction of that ancestor's size. onMeasure caps the spec sizes first, derives the fitted
 * dimensions from the drawable's intrinsic size, and passes EXACTLY specs to ImageView; otherwise
 * it measures as usual.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	private final boolean fitWidth;
	private final boolean fitHeight;

	/**
	 * An id of -1 means no ancestor; the ratios default to 1.0, and capping runs only when an id
	 * is set and a ratio differs from 1.0.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(final Context context, final AttributeSet attributes) {
		this(context, attributes, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attributes, final int defStyle) {
		super(context, attributes, defStyle);

		final TypedArray ta = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView, defStyle, 0);

		// fit is a bit flag: bit 1 fits width, bit 2 fits height, and both set scales to fit
		// inside both.
		this.fitWidth = ((ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		this.fitHeight = ((ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);

		this.parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		ta.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = View.MeasureSpec.getMode(heightMeasureSpec);

		final int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

		final int pWidth = getPaddingLeft() + getPaddingRight();
		final int pHeight = getPaddingTop() + getPaddingBottom();

		double width = wSize - pWidth;
		double height = hSize - pHeight;

		if ((parentViewId != -1) && ((widthRatio != 1.0d) || (heightRatio != 1.0d))) {
			// find ancestor view
			View parent = (View) getParent();
			// Walks up the ancestors; only the first view whose id matches is used.
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {

						final double wLimit;
						// A positive layout width is fixed pixels; MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the ancestor's measured width.
						// Example: 400 px at ratio 0.5 with 20 px padding gives a limit of 180.
						if (layoutParams.width > 0) {
							wLimit = (double)layoutParams.width * widthRatio - pWidth;
						} else {
							wLimit = (double)parent.getMeasuredWidth() * widthRatio - pWidth;
						}

						final double hLimit;
						if (layoutParams.height > 0) {
							hLimit = (double)layoutParams.height * heightRatio - pHeight;
						} else {
							hLimit = (double)parent.getMeasuredHeight() * heightRatio - pHeight;
						}

						// A limit applies only when it is positive and smaller, so it can shrink
						// the space but never grow it.
						if ((wLimit > 0.0d) && (width > wLimit)) {
							width = wLimit;
						}
						if ((hLimit > 0.0d) && (height > hLimit)) {
							height = hLimit;
						}
					} // end layoutParams
					break; // found
				} else {
					parent = (View) parent.getParent();
				}
			}
		}

		// calculate final size
		final Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				final double dIntrinsicWidth = d.getIntrinsicWidth();
				final double dIntrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and this check sends them to the
				// default measurement.
				if ((dIntrinsicWidth > 0.0d) && (dIntrinsicHeight > 0.0d)) {
					// Scales so the drawable fits both bounds. Example: a 300x200 area and a
					// 100x50 drawable give scales 3 and 4; the minimum 3 yields 300x150, rounded
					// by +0.5, plus padding.
					final double scale = Math.min(
						Math.abs(width / dIntrinsicWidth),
						Math.abs(height / dIntrinsicHeight)
					);

					width = (int)((dIntrinsicWidth * scale) + 0.5d) + pWidth;
					height = (int)((dIntrinsicHeight * scale) + 0.5d) + pHeight;
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec((int)height, View.MeasureSpec.EXACTLY)
					);
				} else {
					// no size dimensions, revert to default
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitWidth) {
				final double dIntrinsicWidth = d.getIntrinsicWidth();
				if (dIntrinsicWidth > 0.0d) {
					// The width spec passes through; height is width times intrinsic height over
					// width, rounded, plus padding. Example: width 200 and a 100x50 drawable give
					// 100.
					super.onMeasure(
						widthMeasureSpec,
						View.MeasureSpec.makeMeasureSpec(
							(int)(1f * width * (double)d.getIntrinsicHeight() / dIntrinsicWidth + 0.5d) + pHeight,
							View.MeasureSpec.EXACTLY
						)
					);
				} else {
					// no size dimensions, revert to default
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				final double dIntrinsicHeight = d.getIntrinsicHeight();
				if (dIntrinsicHeight > 0.0d) {
					// Mirrors the width case: the height spec passes through, and width comes from
					// height times the intrinsic aspect ratio.
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec(
							(int)(1f * height * (double)d.getIntrinsicWidth() / dIntrinsicHeight + 0.5d) + pWidth,
							View.MeasureSpec.EXACTLY
						),
						heightMeasureSpec
					);
				} else {
					// no size dimensions, revert to default
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no fitting required, revert to default
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no drawable, revert to default
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
