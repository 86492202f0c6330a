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
 * hooks, filled by createAdapter()'s adapter.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** The helper that binds a row; the adapter asks the screen for it. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0: a grid (the only style). */
    protected abstract int getLayoutStyle();

    /** Spans an item takes when it does not size itself to getLayoutMinSpanSize. */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The narrowest an item may be, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest an item may be, in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** Whether an item takes as many spans as its width needs (else getLayoutColumns). */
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
        final int spans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        int perRow = getLayoutMinSpanSize() > 0 ? (int) (configuration.screenWidthDp / getLayoutMinSpanSize()) : spans;
        if (getLayoutMaxSpanSize() > 0) {
            perRow = Math.max(perRow, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
        }
        final int itemSpans = getLayoutMatchNaturalSpanSize()
                ? spans / Math.max(1, Math.min(perRow, spans)) : Math.min(spans, Math.max(1, getLayoutColumns()));
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return itemSpans;
            }
        });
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
