/*
 * A NestedScrollWebView that reports whether its content can still scroll horizontally in a given
 * direction.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean hasHorizontalScrollInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        // Content width minus visible width; zero means the content fits and cannot scroll.
        int scrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (scrollRange == 0) return false;
        // A negative direction asks about the left edge; otherwise the right edge is checked with
        // one pixel of slack, so with range 100 an offset of 99 counts as the end.
        return direction < 0 ? offset > 0 : offset < scrollRange - 1;
    }
}
