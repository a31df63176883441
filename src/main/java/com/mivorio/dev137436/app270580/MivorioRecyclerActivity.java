package com.mivorio.dev137436.app270580;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView (R.id.recycler) that shows a cursor's rows in a grid.
 * The subclass gives the adapter and the grid's geometry: spans are counted from the screen width
 * and the minimum span size (dp) when getLayoutMatchNaturalSpanSize(), else getLayoutColumns(),
 * and kept between getLayoutMinSpans() and the orientation's maximum; each item takes as many spans
 * as keep it getLayoutMinSpanSize() dp wide; a decoration type other than 0 spaces the items by
 * getDecorationSize() dp.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** The binding helper that the adapter binds the rows with. */
    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract float getDecorationSize();
    protected abstract int getDecorationType();
    protected abstract int getLayoutColumns();
    protected abstract boolean getLayoutMatchNaturalSpanSize();
    /** The largest span size in dp, 0 for none. */
    protected abstract float getLayoutMaxSpanSize();
    protected abstract int getLayoutMaxSpansLandscape();
    protected abstract int getLayoutMaxSpansPortrait();
    /** The smallest span size in dp. */
    protected abstract float getLayoutMinSpanSize();
    protected abstract int getLayoutMinSpans();
    /** The subclass's layout style; this base lays out every style as the grid above. */
    protected abstract int getLayoutStyle();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        final int spans = getSpanCount();
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        // An item takes as many spans as keep it at least getLayoutMinSpanSize() dp wide.
        final int itemsPerRow = Math.max(1, Math.min(spans,
                (int) (getResources().getConfiguration().screenWidthDp / getLayoutMinSpanSize())));
        final int spanSize = (spans + itemsPerRow - 1) / itemsPerRow;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        if (getDecorationType() != 0) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Hands cursor (null when the loader resets) to the adapter. */
    public void swapCursor(Cursor cursor)
    {
        ((RssAdapter) adapter).swapCursor(cursor);
    }

    int getSpanCount()
    {
        Configuration configuration = getResources().getConfiguration();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.max(spans, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }
}
