/*
 * Base detail screen that pages through one channel's entries with a ViewPager. onCreate reads the
 * extras the list screen set, such as start position, channel id, title, open mode, ad flag and up
 * intent. It then builds the pager and adapter from subclass hooks and starts loader 1. When the
 * cursor arrives, it goes into the adapter and the pager jumps to the start position. The menu is
 * the subclass's resource plus a share item; home starts the up intent when one was given.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
    /**
     * Set in onCreate from createPagerAdapter and createViewPager; subclasses read both to find
     * the current row.
     */
    protected CursorFragmentPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    /**
     * Normalized to "" in onCreate, so it is non-null afterwards; used as the toolbar and
     * analytics title.
     */
    String activityTitle = "";
    /**
     * Read by subclasses to choose the menu and the fragment's link mode.
     */
    boolean openLinkInApp = false;
    int currentPage = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    /**
     * Defaults to 0, but becomes -1 when extras exist without CHANNELID; bound as the loader's
     * channel_id filter.
     */
    private long channelId = 0;
    /**
     * Defaults to 0 when extras lack POSITION; stays -1 when there are no extras at all.
     */
    private int startPosition = -1;
    private Intent upIntent;
    /**
     * When true, the loader also filters entries by the stored refresh date for this channel.
     */
    private boolean onlyShowItemsInFeed = false;

    /**
     * Example: content null, description "" and summary "S" returns "S". A null summary at the
     * last step returns "", so the result is never null.
     */
    protected static String getItemContent(Cursor cursor)
    {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }

        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }

        return content;
    }

    protected abstract CursorFragmentPagerAdapter createPagerAdapter();

    /**
     * These page callbacks are empty and final, so subclasses can't react to page changes through
     * them.
     */
    @Override
    public final void onPageSelected(int position) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    protected abstract ViewPager createViewPager();
    protected abstract int getOptionsMenuResource();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when FEED_LIST_ACTIVITY_TITLE is absent, and this keeps the title
        // non-null.
        if (activityTitle == null) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        viewPager = createViewPager();

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // onLoadFinished acts only on loader id 1.
        getSupportLoaderManager().initLoader(1, null, this);

        // The ad is skipped when SUPPRESS_ADS is set; onDelayedAdLoad checks the same flag.
        if (!suppressAds) {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * Uses the same columns and channel filter as the list screen, so positions line up. With
     * onlyShowItemsInFeed and a date stored in RssRefreshDates under the channel id string,
     * last_update >= that date is added. For example, channel 7 gives "channel_id = ? AND
     * last_update >= ?" with args {"7", date}.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String[] projection = new String[]{"_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};

        String selection = "channel_id = ?";
        String channelIdStr = Long.toString(channelId);
        String[] selectionArgs = {channelIdStr};

        if (onlyShowItemsInFeed) {
            SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app270580.RssRefreshDates", Context.MODE_PRIVATE);
            String lastRefreshDate = null;
            if (preferences != null) {
                lastRefreshDate = preferences.getString(channelIdStr, null);
            }

            if (lastRefreshDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdStr, lastRefreshDate};
            }
        }

        return new android.support.v4.content.CursorLoader(this, RssContract.EntryUris.contentUri, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The subclass's menu is inflated first, then the share item is appended and always shown
        // as an action.
        getMenuInflater().inflate(getOptionsMenuResource(), menu);

        MenuItem sharedItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (sharedItem != null) {
            sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sharedItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds) {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (loader.getId() == 1) {
            if (pagerAdapter != null) {
                pagerAdapter.swapCursor(cursor);
            }

            if (viewPager != null) {
                // Runs on every load, so a reloaded cursor puts the pager back on the starting
                // entry, with no animation.
                viewPager.setCurrentItem(startPosition, false);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Detaches the cursor so pages stop reading a closed one.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Without an up intent, the home press falls through to the superclass.
        if (id == android.R.id.home) {
            if (upIntent != null) {
                IntentStarter.start(this, upIntent);
                return true;
            }
        } else if (id == R.id.share) {
            // Shares the row at the pager's current index as "title: link", or just the link when
            // the title is empty. With no rows, nothing is sent but the click is still consumed.
            int position = viewPager.getCurrentItem();

            Intent shareIntent = null;

            Cursor cursor = pagerAdapter.getCursor();
            if (position >= 0 && cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(position);
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                String body = title == null ? "" : title;
                if (!body.equals("")) {
                    body += ": ";
                }
                body += link;

                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
