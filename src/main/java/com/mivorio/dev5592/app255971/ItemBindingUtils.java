/*
 * Fills one row's views from the cursor's current position, reading columns by FeedContract's
 * names, and loads or clears the thumbnail with Glide.
 */
package com.mivorio.dev5592.app255971;

import android.database.Cursor;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Binds a feed item's row: title, summary and, when images are shown, the thumbnail.
 */
public class ItemBindingUtils {

    public void bind(FeedAdapter.ViewHolder holder, Cursor cursor, boolean showImages) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.summary.setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        if (showImages && thumb != null && !thumb.isEmpty()) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            Glide.with(holder.thumbnail.getContext()).load(thumb).centerCrop().into(holder.thumbnail);
        } else {
            // Clearing cancels any load still pending for this view, so a recycled row does not
            // later show another item's image.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setVisibility(View.GONE);
        }
    }
}
