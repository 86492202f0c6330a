package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of the episode list: each shows its episode's title and date, its download or playback
 * state from the cache, and how far it has been listened to. A tap opens the episode and a long
 * press asks the screen for the episode's menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which episode was tapped. */
    public interface EpisodeClickListener {
        void onTrackClicked(int trackIndex);
    }

    /** Fills the context menu of a long-pressed episode. */
    public interface ContextMenuCreator {
        void populateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    private Playlist playlist;
    /** Null while the cache service is not bound; the rows then show no state. */
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, AudioCacheService cacheService, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cacheController = cacheService;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        this.cacheController = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isActive(position) ? Typeface.BOLD : Typeface.NORMAL);
        Date date = item.date != null ? DateParser.parse(item.date) : null;
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE)
                : item.date != null ? item.date : "");

        String status = "";
        int progress = -1;
        if (cacheController != null) {
            status = cacheController.getStatus(item.uri).getLabel(context);
            progress = cacheController.getProgress(item.uri);
        }
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        if (progress > 0 && item.duration > 0) {
            holder.progress.setMax(item.duration * 1000);
            holder.progress.setProgress(progress);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
    }

    /** One row; its listeners ask for the row's current position, so they outlast moves. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;
        final ProgressBar progress;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (ProgressBar) row.findViewById(R.id.progress);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
