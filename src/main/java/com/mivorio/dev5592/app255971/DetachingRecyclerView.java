package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list that releases its adapter when detached from the window, so the adapter and its views are
 * not kept once the list is off screen.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    // Drops the adapter so its views are released once the list leaves the window.
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the views that already exist rather than keeping them for a later
        // adapter.
        swapAdapter(null, true);
    }
}
