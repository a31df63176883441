package com.mivorio.dev137436.app270580;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One episode row of the podcast list. A tap is passed on as the row's position, a long press
 * raises the context menu, which the ContextMenuListener fills for that position.
 */
public class PlaylistItemHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    final TextView titleView;
    final TextView dateView;
    final TextView stateView;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistItemHolder(View itemView, ItemClickListener clickListener, ContextMenuListener menuListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        titleView = (TextView) itemView.findViewById(R.id.item_title);
        dateView = (TextView) itemView.findViewById(R.id.item_date);
        stateView = (TextView) itemView.findViewById(R.id.item_state);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION (-1) while the row is being removed; the screen ignores negative positions.
        clickListener.onItemSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
}
