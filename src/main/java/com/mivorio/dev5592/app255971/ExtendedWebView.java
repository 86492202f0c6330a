/*
 * WebView subclass that adds a check for whether the content can still scroll horizontally, to the
 * left for a negative dir and to the right otherwise.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyInDirection(int dir) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            // Right stays open only below range - 1: with range 600, offset 599 reports false.
            return false;
        } else return dir < 0 ? offset > 0 : offset < range - 1;
    }
}
