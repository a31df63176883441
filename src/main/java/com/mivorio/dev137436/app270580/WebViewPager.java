package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves a horizontal swipe to an ExtendedWebView that can still scroll that way.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // A swipe with positive dx moves the content right, i.e. scrolls towards the left.
            return ((ExtendedWebView) v).hasHorizontalScrollInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
