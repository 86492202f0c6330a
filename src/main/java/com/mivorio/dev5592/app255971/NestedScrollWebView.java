/*
 * Turns the WebView's vertical drags into nested scrolling, so that a parent can take part of each
 * drag before and after the page scrolls. onTouchEvent opens a vertical nested scroll on
 * ACTION_DOWN and closes it on ACTION_UP or ACTION_CANCEL. On each move it offers the distance to
 * the parent, lets the WebView scroll a copy of the event, and reports the rest to the parent.
 * Every NestedScrollingChild method hands off to one NestedScrollingChildHelper, which tracks the
 * parent.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so that a collapsing toolbar above it moves with
 * a vertical drag of the page.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);

    /**
     * Scratch arrays that the helper fills on each dispatch. Index 1 holds the vertical part: what
     * the parent consumed and how far this view moved in its window.
     */
    private final int[] consumed = new int[2];

    private final int[] offsetInWindow = new int[2];

    /**
     * The y of the previous event, corrected for how far the view itself moved, so that the next
     * dy counts only finger travel.
     */
    private int lastY;

    public NestedScrollWebView(Context context) {
        super(context);
        // Switched on at creation, because the helper dispatches nothing while nested scrolling is
        // disabled.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView gets a copy, so that its location can be shifted without touching the
        // caller's event. Each path recycles the copy once it is used.
        MotionEvent moved = MotionEvent.obtain(event);
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive dy: for example, lastY 500 and y 480 give dy
                // 20.
                int dy = lastY - y;
                if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
                    // If the parent took 12 of the 20 pixels, the page is left with 8.
                    dy -= consumed[1];
                    // Shifts the copy by the distance the view moved, so the WebView reads the
                    // move in its new place.
                    moved.offsetLocation(0, offsetInWindow[1]);
                }
                lastY = y - offsetInWindow[1];
                int before = getScrollY();
                boolean handled = super.onTouchEvent(moved);
                // Measured from scrollY, since WebView reports only whether it handled the event,
                // not how far it scrolled.
                int scrolled = getScrollY() - before;
                // Whatever the page didn't scroll (for example 8 − 5 = 3) is passed back up.
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offsetInWindow);
                moved.recycle();
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            default:
                break;
        }
        boolean handled = super.onTouchEvent(moved);
        moved.recycle();
        return handled;
    }

    /**
     * The helper holds the enabled flag and the current parent, so these overrides only pass calls
     * through.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offset) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offset);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumedBy, int[] offset) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumedBy, offset);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumedBy) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumedBy);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
