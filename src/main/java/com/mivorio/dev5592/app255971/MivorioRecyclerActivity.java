package com.mivorio.dev5592.app255971;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView with id recycler: a grid set up from the layout
 * hooks (one item a span), filled by createAdapter()'s adapter.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** The helper that binds a row; the adapter asks the screen for it. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0: a grid (the only style). */
    protected abstract int getLayoutStyle();

    /** Items a row holds when they do not take their natural width. */
    protected abstract int getLayoutColumns();

    /** With the orientation's max spans: the most items a row may hold. */
    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The narrowest an item may be, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest an item may be, in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** Whether a row holds as many items as fit at their natural width (else getLayoutColumns). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 1: an even space of getDecorationSize dp between items; otherwise none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        Configuration configuration = getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = getLayoutMinSpanSize() > 0 ? (int) (configuration.screenWidthDp / getLayoutMinSpanSize()) : maxSpans;
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.max(spans, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, Math.max(1, Math.min(spans, maxSpans)));
        recycler.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            final int half = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    /** Hands the rows to the adapter; null empties the list. */
    protected void swapCursor(Cursor cursor) {
        ((FeedAdapter) adapter).swapCursor(cursor);
    }
}
