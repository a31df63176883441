/*
 * Binds feed rows from a cursor it does not own: each bind moves the shared cursor to the row's
 * position and reads columns by name. Clicks go through the same cursor, moved to the clicked
 * position, so listeners receive it already on the right row. The aspect ratio parsed in the
 * constructor drives a layout listener that resizes each thumbnail to match its width. The context
 * passed in must be a MivorioRecyclerActivity, which supplies the binding helpers.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per entry of the cursor: thumbnail, title, relative date, summary and a share control.
 * Positions are the cursor's, so they match the entry pager's query.
 */
public class RssAdapter extends RecyclerView.Adapter<RssAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    private final boolean mediaSupported;
    private final float thumbRatio;
    private final ItemBindingUtils bindingUtils;
    private Cursor cursor;

    /**
     * @param mediaSupported whether rows show the entry's thumbnail
     * @param thumbAspectRatio width:height of the thumbnail, e.g. "16:9"
     */
    public RssAdapter(Context context, OnItemClickListener clickListener, OnItemShareListener shareListener,
                      boolean mediaSupported, String thumbAspectRatio) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaSupported = mediaSupported;
        // Expects exactly "w:h". A string without a colon fails on ratio[1], and a non-number part
        // throws NumberFormatException, so the constructor fails either way.
        String[] ratio = thumbAspectRatio.split(":");
        // For "16:9" this gives 16 / 9 ≈ 1.778, which onLayoutChange divides the width by.
        this.thumbRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
        // Any other Context type throws ClassCastException here.
        this.bindingUtils = ((MivorioRecyclerActivity) context).getItemBindingUtils();
    }

    /**
     * Shows newCursor; the old one is left open: the loader owns both.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the loader delivers a cursor, the list is simply empty.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getString reads the current row, so the cursor must be on this position before any
        // column is read.
        cursor.moveToPosition(position);
        bindingUtils.bindText(holder.title, getString("title"));
        bindingUtils.bindDate(holder.date, getString("pubdate"));
        String summary = getString("summary");
        // An entry with no usable summary shows its description instead.
        bindingUtils.bindText(holder.summary, summary == null || summary.equals("") ? getString("description") : summary);
        // When media is off, the thumb column is never read and bindImage gets null.
        bindingUtils.bindImage(holder.thumb, mediaSupported ? getString("thumb") : null);
    }

    private String getString(String column) {
        // A column missing from the loader's projection throws IllegalArgumentException rather
        // than returning -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLayoutChangeListener {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        final TextView summary;

        ViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            summary = (TextView) view.findViewById(R.id.summary);
            view.setOnClickListener(this);
            // The row and its share button share one listener; onClick tells them apart by view
            // id.
            view.findViewById(R.id.share).setOnClickListener(this);
            thumb.addOnLayoutChangeListener(this);
        }

        /** Keeps the thumbnail's height at its width over the aspect ratio. */
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A thumbnail laid out 320 px wide with ratio 16/9 gets round(320 / 1.778) = 180 px of
            // height.
            int height = Math.round((right - left) / thumbRatio);
            // The right > left test skips zero-width passes. Comparing with the current height
            // stops the loop, because the relayout fires this listener again with the same width.
            if (right > left && view.getLayoutParams().height != height) {
                view.getLayoutParams().height = height;
                // Posting defers the new layout until the current layout pass ends.
                view.post(view::requestLayout);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Skips clicks on rows being removed, before any cursor exists, or when a swapped-in
            // cursor has fewer rows than the position.
            if (position == RecyclerView.NO_POSITION || cursor == null || !cursor.moveToPosition(position)) {
                return;
            }
            if (view.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
