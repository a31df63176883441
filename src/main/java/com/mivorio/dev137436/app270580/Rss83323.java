/*
 * Shows an RSS feed list by filling in RSSActivityBase's hooks. The feed URL and title come from
 * string resources, list items use RssAdapter and a shared DefaultItemBindingUtils, and items open
 * RSSClassicContentActivity. If the layout has a swipe-to-refresh view, a pull starts refreshFeed,
 * and onRefreshStarting and onRefreshDone switch its spinner on and off. Grid settings are fixed
 * values handed to the base class.
 */
package com.mivorio.dev137436.app270580;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83323 extends RSSActivityBase {
    /**
     * Shared activity helper object.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Lazily created item binding utils, shared by all instances.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Never changed in this class, so media is always reported as supported and passed to the
     * adapter as true.
     */
    private boolean mediaSupported = true;
    int layoutStyle = RSSActivityBase.LayoutType.DEFAULT;
    private SwipeRefreshLayout refreshLayout;
    
    @Override
    protected final int getOpenMode() {
        return layoutStyle;
    }
    
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83323_rss_feed_url);
    }
    
    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }
    
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RssAdapter(this, this, this, mediaSupported, "16:9");
    }
    
    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }
    
    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss83323_activity_title);
    }
    
    @Override
    protected final void onRefreshDone() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }
    
    @Override
    protected final void onRefreshStarting() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }
    
    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }
    
    @Override
    protected int getDecorationType() {
        return 1;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and kept in a static field, so every instance of this activity
        // shares one object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils(); // the default binding utils class
        }
        return itemBindingUtils;
    }
    
    @Override
    protected int getLayoutColumns() {
        // The column count of 4 matches the minimum span count and the portrait maximum, while
        // landscape allows up to 5.
        return 4;
    }
    
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
    
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }
    
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }
    
    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    
    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }
    
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }
    
    @Override
    protected int getLayoutStyle() {
        return 0;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }
    
    @Override
    protected final Intent getUpIntent() {
        // CLEAR_TOP brings an existing instance of this activity forward and closes the activities
        // above it. The HomeAsUp extra marks the launch as up navigation.
        Intent up = new Intent(this, Rss83323.class);
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        up.putExtra("HomeAsUp", true);
        return up;
    }
    
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83323_activity_title);
        // refreshLayout stays null when no swipe_container view is found, and the refresh hooks
        // above then do nothing.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture reloads the feed at once. The layout shows its own spinner,
                    // and onRefreshDone above turns it off.
                    Rss83323.this.refreshFeed(true);
                }
            });
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // The return value comes from super, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // These lifecycle overrides only forward to super.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void setContentView() {
        // Supplies rss_main as the layout; onCreate looks for swipe_container in it.
        setContentView(R.layout.rss_main);
    }
}
