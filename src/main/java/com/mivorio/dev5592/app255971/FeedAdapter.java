/*
 * Feeds a RecyclerView with the rows of an item cursor, binding each row through the activity's
 * item binding helper and sending row clicks and share-button clicks to the two listeners.
 * swapCursor replaces the cursor and redraws the whole list, and the adapter itself never closes a
 * cursor. Each row's thumbnail keeps its height tied to its width by the ratio taken from the
 * constructor's aspect string. Binding and clicks share one cursor, so each of them moves it to
 * its own row before reading.
 */
package com.mivorio.dev5592.app255971;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a feed list, from a cursor over the items. A row's click opens the item and its
 * share button shares it, through the listeners.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    public interface ItemClickListener {
        /** The cursor stands on the clicked item. */
        void onItemClick(Cursor cursor, int adapterPosition);
    }

    public interface ItemShareListener {
        /** The cursor stands on the item to share. */
        void onItemShare(Cursor cursor, int adapterPosition);
    }

    private final MivorioRecyclerActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean showImages;
    /** Thumbnail height over width. */
    private final float heightRatio;
    private Cursor cursor;

    /**
     * @param aspectRatio the thumbnails' "width:height"
     */
    public FeedAdapter(MivorioRecyclerActivity activity, ItemClickListener clickListener, ItemShareListener shareListener,
                       boolean showImages, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showImages = showImages;
        String[] sides = aspectRatio.split(":");
        // The string needs a colon, or sides[1] throws; for example "16:9" gives 9 / 16 = 0.5625.
        this.heightRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** Shows the cursor's rows; the loader that made the cursor closes it. */
    public void swapCursor(Cursor newCursor) {
        // Handing back the same cursor skips the redraw; any other cursor, null included, redraws
        // every row.
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor, as before the first load finishes, shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Another row may have moved the shared cursor since, so it is placed on this row before
        // binding.
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bind(holder, cursor, showImages);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView title;
        final TextView summary;
        final View share;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            summary = (TextView) itemView.findViewById(R.id.summary);
            share = itemView.findViewById(R.id.share);
            itemView.setOnClickListener(this);
            share.setOnClickListener(this);
            thumbnail.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // For example, a width of 320 px at 0.5625 gives round(180.0) = 180 px.
                    final int height = Math.round((right - left) * heightRatio);
                    // The height is only set when it differs, so the relayout this causes does not
                    // set it again and loop.
                    if (view.getLayoutParams().height != height) {
                        view.getLayoutParams().height = height;
                        // The layout request is posted so that it runs after the current layout
                        // pass has finished.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                thumbnail.requestLayout();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION comes while the row is leaving or the data is changing, and the cursor
            // may by then be missing or shorter.
            if (position == RecyclerView.NO_POSITION || cursor == null || !cursor.moveToPosition(position)) {
                return;
            }
            // Any click that is not on the share button came from the row itself.
            if (view == share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
