/*
 * An ImageView that tints its image with a color state list read from XML or set in code. It draws
 * the tint as a color filter and reapplies it whenever the view's drawable state changes.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha and replaces its color with the tint color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context,
							 final AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context,
							 final AttributeSet attrs,
							 final int defStyle)
	{
		super(context, attrs, defStyle);
		loadTintAttributes(context, attrs, defStyle);
	}

	private void applyTint()
	{
		if(null != tintList)
		{
			// The color is picked for the current drawable state (pressed, focused and so on). It
			// falls back to 0 when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTintAttributes(final Context context,
									final AttributeSet attrs,
									final int defStyle)
	{
		if(null != context)
		{
			try
			{
				final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.Styleable.TintableImageView, defStyle, 0);
				final int resId = array.getResourceId(0, 0);
				// A resource reference is resolved through AppCompatResources so that selector
				// resources work. Otherwise the attribute is read directly as a color or color
				// list.
				tintList = resId != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId) : array.getColorStateList(0);
				array.recycle();
				applyTint();
			}
			catch(Resources.NotFoundException ex)
			{
				// Legitimately not tinted.
			}
		}
	}

	public final void setTintList(final ColorStateList tintList,
								  final PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		if(null != tintList)
		{
			// The color filter is set right away and the view is invalidated, so a tint set after
			// inflation shows without waiting for a state change. A null list removes the filter.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can change color between states, so a single fixed color is not
		// recomputed.
		if(null != tintList && tintList.isStateful())
		{
			applyTint();
		}
	}
}
