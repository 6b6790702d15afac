package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A simple subclass of ImageView that can scale the image inside to fit the view
 * while maintaining the drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
	/** Flag indicating whether or not the view's width bounds should be adjusted to fit the aspect ratio */
	private final boolean fitWidth;
	/** Flag indicating whether or not the view's height bounds should be adjusted to fit the aspect ratio */
	private final boolean fitHeight;
	/** RId of a view used as a reference to get the bounds */
	private final int referenceViewId;
	/** The percentage of the width of the referential view object to use for computing this view's width */
	private final double widthRatio;
	/** The percentage of the height of the referential view object to use for computing this view's height */
	private final double heightRatio;

	/**
	 * Creates a new object
	 * @param context The context to run in
	 * @param attrs Any attributes we want to use
	 */
	public AspectRatioImageView (final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Creates a new object
	 * @param context The context to run in
	 * @param attrs Any attributes we want to use
	 * @param defStyle	The default style of this object
	 */
	public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		// Attribute indices are positions in the styleable array: 0 is the fit mask, 1 the height
		// ratio, 2 the reference id and 3 the width ratio.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);

		// The fit attribute is a bit mask: 1 = width, 2 = height
		fitWidth = ((a.getInt(0, 0) & 1) == 1);
		fitHeight = ((a.getInt(0, 0) & 2) == 2);

		// -1 means no reference view was given, and the measurement then uses only the parent's
		// specs.
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);

		a.recycle();
	}

	/**
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int padWidth = getPaddingLeft() + getPaddingRight();
		final int padHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

		// With both ratios at 1 the reference adds nothing, so the ancestor search is skipped.
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View refView = null;
			// Only ancestors are searched, not siblings; the nearest ancestor with a matching id
			// wins.
			for (ViewParent rv = getParent(); rv instanceof View; rv = rv.getParent())
			{
				final View rvv = (View)rv;
				final int rid = rvv.getId();
				if (rid != NO_ID && rid == referenceViewId)
				{
					refView = rvv;
					break;
				}
			}
			if (refView != null)
			{
				final ViewGroup.LayoutParams lp = refView.getLayoutParams();
				if (lp != null)
				{
					// A fixed layout width is taken as is; match_parent or wrap_content (both
					// negative) fall back to the last measured width, which may still be 0 on the
					// first pass.
					double refWidth = (lp.width > 0 ? lp.width : refView.getMeasuredWidth());
					refWidth *= widthRatio;
					refWidth -= padWidth;
					double refHeight;
					if (lp.height > 0)
					{
						refHeight = (double)lp.height * heightRatio;
						refHeight -= padHeight;
					}
					else
					{
						refHeight = refView.getMeasuredHeight() * heightRatio;
						refHeight -= padHeight;
					}

					// The reference bound can only shrink the available space, never enlarge it
					// past the measure spec.
					if (refWidth > 0 && maxWidth > refWidth)
						maxWidth = refWidth;

					if (refHeight > 0 && maxHeight > refHeight)
						maxHeight = refHeight;
				}
			}
		}

		final Drawable abstractDrawable = getDrawable();
		if (abstractDrawable != null)
		{
			if (fitWidth && fitHeight)
			{
				final double iw = abstractDrawable.getIntrinsicWidth();
				final double ih = abstractDrawable.getIntrinsicHeight();
				if (iw > 0 && ih > 0)
				{
					// Example: a 400x300 drawable in 200x200 of space gives factors 0.5 and 0.667;
					// the smaller, 0.5, yields a 200x150 image.
					final double hFactor = Math.abs(maxWidth / iw);
					final double vFactor = Math.abs(maxHeight / ih);
					final double scalingFactor = Math.min(hFactor, vFactor);

					// The 0.5 rounds to the nearest pixel before padding is added back.
					int newWidth = (int)(iw * scalingFactor + 0.5d) + padWidth;
					int newHeight = (int)(ih * scalingFactor + 0.5d) + padHeight;

					widthSize = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
					heightSize = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthSize, heightSize);
					return;
				}
			}
			else if (fitWidth)
			{
				final double iw = abstractDrawable.getIntrinsicWidth();
				if (iw > 0)
				{
					final double ih = abstractDrawable.getIntrinsicHeight();
					// Example: 300 px of width with a 400x200 drawable gives a height of 150.
					final double newHeight = maxWidth * ih / iw + 0.5d;

					heightSize = MeasureSpec.makeMeasureSpec((int)newHeight + padHeight, MeasureSpec.EXACTLY);

					// The width spec passes through unchanged; only the height is forced.
					super.onMeasure(widthMeasureSpec, heightSize);
					return;
				}
			}
			else if (fitHeight)
			{
				final double ih = abstractDrawable.getIntrinsicHeight();
				if (ih > 0)
				{
					final double iw = abstractDrawable.getIntrinsicWidth();

					final double newWidth = maxHeight * iw / ih + 0.5d;

					widthSize = MeasureSpec.makeMeasureSpec((int)newWidth + padWidth, MeasureSpec.EXACTLY);

					// The height spec passes through unchanged; only the width is forced.
					super.onMeasure(widthSize, heightMeasureSpec);
					return;
				}
			}
		}

		// Also reached when no drawable is set or its intrinsic size is unknown (-1).
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
