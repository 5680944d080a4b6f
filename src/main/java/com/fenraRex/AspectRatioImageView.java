/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, driven by bit flags and ratios
 * read once from XML attributes in the constructor. In onMeasure, the space offered by the parent
 * (minus padding) can first be shrunk to a fraction of a chosen ancestor's size. With both flags
 * set, the drawable is then scaled to fit inside both limits; with one flag, the other dimension
 * is derived from the first. Without a drawable, with no flag, or when the needed intrinsic size
 * is unknown, measuring falls back to plain ImageView behavior.
 */
package com.fenraRex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	
	/**
	 * Resource id of the ancestor whose size caps the available space; -1, the default when the
	 * attribute is absent, turns the ancestor search off.
	 */
	private final int ancestorId;
	/**
	 * Fractions of the ancestor's width and height that may be used, each defaulting to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView,
                defStyle, 
                0);
		
		// attribute 0 is a bit mask: 1 = height from width, 2 = width from height
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
		
		this.ancestorId = a.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The TypedArray is recycled only after every attribute has been read, since it cannot be
		// used afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		
		double parentWidthMinusPadding = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double parentHeightMinusPadding = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// try to fit the imageview inside an ancestor, if one is specified.
		if (ancestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up from the direct parent until a view with ancestorId is found; the first
			// match ends the search, and reaching a parent that is not a View ends it without a
			// match. The search is skipped entirely when both ratios are exactly 1.0.
			ViewParent parent = getParent();

			while (parent instanceof View) {
				View v = (View)parent;

				if (v.getId() == ancestorId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					
					if (lp != null) {
						double availableWidth = -1;
						
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead.
						if (lp.width > 0) 
							availableWidth = (lp.width * widthRatio) - hPadding;
						else
							availableWidth = (v.getMeasuredWidth() * widthRatio) - hPadding;
						
						double availableHeight = -1;
						
						if (lp.height > 0) 
							availableHeight = (lp.height * heightRatio) - vPadding;
						else
							availableHeight = (v.getMeasuredHeight() * heightRatio) - vPadding;			
						
						// The ancestor can only narrow the space; a non-positive result, such as
						// padding larger than the scaled ancestor size, is ignored.
						if (availableWidth > 0 && parentWidthMinusPadding > availableWidth)
							parentWidthMinusPadding = availableWidth;
						
						if (availableHeight > 0 && parentHeightMinusPadding > availableHeight)
							parentHeightMinusPadding = availableHeight;
					}
					
					break;
				}

				parent = parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				final double srcWidth = d.getIntrinsicWidth();
				final double srcHeight = d.getIntrinsicHeight();

				if ((srcWidth <= 0) || (srcHeight <= 0)) {
					// Can't do math, so do the default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				final double xRatio = Math.abs(parentWidthMinusPadding/srcWidth);
				final double yRatio = Math.abs(parentHeightMinusPadding/srcHeight);
				
				// Pick the smallest of the 2 ratios so the image is always fully visible.
				final double ratio = Math.min(xRatio, yRatio);
				
				// Adding .5 before the int cast rounds positive sizes to the nearest pixel, so
				// 149.6 becomes 150, and padding is added back so the spec covers the whole view.
				// Example: 300 by 400 of room and a 100 by 50 drawable give xRatio 3 and yRatio 8,
				// so ratio 3 yields 300 by 150 plus padding, measured EXACTLY.
				final int width = ((int)(srcWidth * ratio + .5)) + hPadding;
				final int height = ((int)(srcHeight * ratio + .5)) + vPadding;
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			else if (heightFromWidth) {
				final double srcWidth = d.getIntrinsicWidth();

				if (srcWidth <= 0) {
					// Can't do the math.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					final double srcHeight = d.getIntrinsicHeight();
					// The width spec passes through unchanged, so only the derived height sees the
					// ancestor-limited width. For example, 200 px of width and a 400 by 300
					// drawable give a height of 150 plus vertical padding.
					final double heightMinusPadding = parentWidthMinusPadding * srcHeight / srcWidth;
					
					final int height = MeasureSpec.makeMeasureSpec(((int)(heightMinusPadding + .5)) + vPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, height);
				}
			}
			else if (widthFromHeight) {
				final double srcHeight = d.getIntrinsicHeight();

				if (srcHeight <= 0) {
					// Can't do the math.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					final double srcWidth = d.getIntrinsicWidth();
					// Mirror of the height-from-width case: the width is the height times
					// srcWidth/srcHeight, and the height spec is kept as given.
					final double widthMinusPadding = parentHeightMinusPadding * srcWidth / srcHeight;
					
					final int width = MeasureSpec.makeMeasureSpec(((int)(widthMinusPadding + .5)) + hPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(width, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
