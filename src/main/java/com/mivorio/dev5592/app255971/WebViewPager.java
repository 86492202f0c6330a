/*
 * A ViewPager that lets an ExtendedWebView handle a horizontal drag when the web content can still
 * scroll that way, instead of changing the page.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
	public WebViewPager(final Context context,
						final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final boolean canScroll(final View v,
								final boolean checkV,
								final int dx,
								final int x,
								final int y)
	{
		if(v instanceof ExtendedWebView)
		{
			// The sign of dx is flipped because the pager and the web view measure the drag in
			// opposite directions.
			return((ExtendedWebView)v).canScrollHorizontallyInDirection(-dx);
		}

		return super.canScroll(v, checkV, dx, x, y);
	}
}
