/*
 * Adapts a Playlist that can be swapped or null to a RecyclerView. Counts and row data come from
 * whichever playlist is held at the moment. Each RowHolder is its own click and context-menu
 * listener, so one row's events reach the two listeners using the row's current adapter position
 * rather than the position it had when it was bound.
 */
package com.talranix.gigi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist, one row per item: its title in android.R.id.text1 and its description in
 * android.R.id.text2 of the given row layout. A click reports the position to the
 * ItemClickListener; a long press opens a context menu that the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ItemContextMenuListener contextMenuListener;
  private final int rowLayoutId;
  /**
   * May be null, and getItemCount then returns 0 so no row is bound. This is not final because
   * setPlaylist replaces it.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
                         ItemContextMenuListener contextMenuListener, Playlist playlist,
                         int rowLayoutId) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound because the new list can differ from the old one in both size and
    // content.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    // Returns null when there is no playlist; otherwise the position is passed to the playlist
    // unchecked.
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself, while parent still supplies
    // layout params.
    return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // RecyclerView binds only positions below getItemCount, which is 0 without a playlist.
    AudioItem item = getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      // The row layout must contain text1 and text2.
      title = row.findViewById(android.R.id.text1);
      description = row.findViewById(android.R.id.text2);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // The position reads NO_POSITION while the row is being removed or a data change awaits
      // layout, for example just after setPlaylist, and such clicks are dropped.
      if (getAdapterPosition() != RecyclerView.NO_POSITION) {
        clickListener.onItemClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      // When there is no position, the menu is left empty.
      if (getAdapterPosition() != RecyclerView.NO_POSITION) {
        contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
      }
    }
  }
}
