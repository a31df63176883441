/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so the
 * adapter and its views are let go on detach.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the current child views as the adapter is set to null.
        swapAdapter(null, true);
    }
}
