/*
 * Base for a screen that lists one feed's entries and keeps them fresh. On create and on resume it
 * looks up the channel row for the subclass's feed URL and decides whether to fetch. If so, it
 * starts RssService and listens for the completion broadcast. Two receivers compare each
 * broadcast's URL extra with feedUrl and show or hide a spinner in the refresh menu item. Loader 1
 * feeds the channel's entries into the recycler, and taps open a detail screen or the browser
 * depending on getOpenMode. onPause drops both receivers, hides progress and stops the service;
 * onResume registers again and re-checks.
 */
package com.mivorio.dev137436.app270580;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, RssAdapter.OnItemClickListener, RssAdapter.OnItemShareListener
{
    /**
     * This screen's own feed URL. onCreate sets it, and both receivers compare incoming broadcast
     * URLs against it.
     */
    private String feedUrl = null;
    /**
     * Resource id whose label, via AppInfo.getLabel, becomes the detail screen's title; -1 until
     * set.
     */
    int titleResId = -1;
    /**
     * Row id of this feed's channel, taken by refreshFeed from the inserted channel URI when that
     * URI has a row; -1 until then, and onCreateLoader binds it as the channel_id filter.
     */
    private long channelId = -1;
    private RSSStartReceiver startReceiver = null;
    /**
     * Also serves as an "update in flight" flag: refreshFeed returns at once while it is non-null,
     * and unregisterResponseReceiver clears it.
     */
    private RSSResponseReceiver responseReceiver = null;
    /**
     * Taken from the menu in onCreateOptionsMenu; null until the menu exists, so progress changes
     * before then go through pendingProgress.
     */
    private MenuItem refreshItem = null;
    /**
     * Records a showProgress request made before the menu existed, so onCreateOptionsMenu can
     * apply it.
     */
    private boolean pendingProgress = false;

    /**
     * Registers only when no start receiver is held, so calls from both onCreate and onResume
     * don't register twice; onPause unregisters and nulls it.
     */
    private void registerStartReceiver()
    {
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app270580.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    /**
     * Must return one of the OpenLinkMode constants; any other value makes onItemClick do nothing.
     */
    protected abstract int getOpenMode();

    /**
     * Negative positions are ignored. Browser mode opens the link directly and shows a toast if no
     * app can handle it. Both in-app modes start getDetailActivityClass with the row position and
     * channelId, so the detail screen can load the same channel's entries and page to the tapped
     * row.
     */
    @Override
    public final void onItemClick(Cursor cursor, int position)
    {
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch (getOpenMode()) {
                case OpenLinkMode.OPEN_IN_BROWSER:
                    try {
                        UrlOpener.open(this, link);
                        return;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                        return;
                    }

                // The two in-app modes differ only in OPEN_LINK_IN_APP, which the detail screen
                // uses to pick its menu and the fragment's link mode. CLEAR_TOP reuses an existing
                // instance of the detail activity in the task, dropping anything above it.
                case OpenLinkMode.OPEN_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case OpenLinkMode.OPEN_DETAILS:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                default:
                    return;
            }

            // RSSContentActivity reads these back as startPosition and channelId; its loader uses
            // the same channel filter and no sort order, so the index points into the same list of
            // rows.
            intent.putExtra("POSITION", position);
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppInfo.getLabel(this, titleResId));

            intent.putExtra("SUPPRESS_ADMOB", false);
            intent.putExtra("SUPPRESS_ADS", false);

            // The detail screen starts this intent when the home button is pressed.
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83323);

            if (intent != null) {
                try {
                    // If no activity matches, the tap is silently dropped.
                    IntentStarter.start(this, intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Returns at once while a refresh is already awaited or when there is no feed URL. Inserts a
     * channel row with the URL as both title and link, then queries the returned URI. If it has a
     * row, its id becomes channelId, and the stored last_update decides whether to fetch. A forced
     * call skips only the age check.
     */
    public final void refreshFeed(boolean force)
    {
        if (responseReceiver != null) {
            return;
        }

        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Uri uri = resolver.insert(RssContract.ChannelUris.contentUri, values);

        boolean refresh = false;
        String last_update = null;

        // This timestamp is parsed below as "now" for the age comparison.
        last_update = DateParser.now();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);

                // Unless forced, refresh only when the last update is more than 5 minutes old.
                refresh = true;

                if (!force) {
                    String lastUpdated = cursor.getString(
                            cursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdated != null && !lastUpdated.equals("")) {
                        Date oldDate = DateParser.parse(lastUpdated);
                        if (oldDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(oldDate);
                            // Example: last update 10:00 plus 5 minutes gives 10:05. If now is
                            // 10:03, compareTo returns a positive value and there is no refresh;
                            // at 10:06 it is negative and the refresh goes ahead. At exactly 10:05
                            // the result is 0, so there is still no refresh.
                            calendar.add(Calendar.MINUTE, 5);        // Don't refresh for 5 minutes.
                            oldDate = calendar.getTime();

                            Date nowDate = DateParser.parse(last_update);

                            // If either date fails to parse, result stays -1 and the refresh
                            // proceeds; an empty or null last_update also skips this block and
                            // refreshes.
                            int result = -1;
                            if (oldDate != null && nowDate != null) {
                                result = oldDate.compareTo(nowDate);
                            }
                            if (result >= 0) {
                                refresh = false;
                            }
                        }
                    }
                }
            }

            cursor.close();
        }

        if (refresh) {
            // A forced refresh comes from the menu button or a pull, and onRefreshStarting is
            // skipped for it.
            if (!force) {
                onRefreshStarting();
            }

            // Setup receiver for updated channel notification.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app270580.intent.action.FEED_PROCESSED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver is registered before startService, so the service's FEED_PROCESSED
            // broadcast has a listener ready.
            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, intentFilter);

            // Blanking last_update marks the channel as mid-refresh. If the screen pauses before
            // the response arrives, the next non-forced check sees an empty date and fetches
            // again.
            ContentValues cv = new ContentValues();
            cv.put("last_update", "");
            resolver.update(RssContract.ChannelUris.contentUri, cv, "_id=?", new String[]{channelId + ""});

            // Call the RSS service to update the channel.
            Intent feedIntent = new Intent(this, RssService.class);
            // URL, CHANNEL_ID, MEDIA_SUPPORT and REMOVE_ITEMS_NOT_IN_FEED are the extras
            // RssService receives for this channel.
            feedIntent.putExtra("URL", feedUrl);
            feedIntent.putExtra("CHANNEL_ID", channelId);
            feedIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

            startService(feedIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    /**
     * Sends plain text "title: link", or just the link when the title is null or empty. For
     * example, title "News" and link "L" give "News: L". The text is offered through a chooser
     * titled share_using; negative positions are ignored.
     */
    @Override
    public final void onItemShare(Cursor cursor, int position)
    {
        if (position >= 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String body = title == null ? "" : title;
            if (!body.equals("")) {
                body += ": ";
            }
            body += link;

            shareIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Passed to RssService as MEDIA_SUPPORT on every refresh.
     */
    protected abstract boolean isMediaSupported();

    protected abstract String getAnalyticsType();
    protected abstract String getAnalyticsTitle();
    /**
     * Called from every hideProgress, including the one in onPause, so it can run without a
     * refresh having finished.
     */
    protected abstract void onRefreshDone();
    /**
     * Called only for non-forced refreshes that actually start.
     */
    protected abstract void onRefreshStarting();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()    {   return true;   }

    /**
     * Handed to the detail screen as UP_INTENT.
     */
    protected abstract Intent getUpIntent();

    /**
     * The null check makes repeated calls harmless, and nulling the field lets refreshFeed start a
     * new refresh.
     */
    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout. If the menu doesn't exist
     * yet, it only sets pendingProgress so onCreateOptionsMenu can apply the spinner later.
     */
    protected final void showProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pendingProgress = false;
        } else {
            pendingProgress = true;
        }
    }

    /**
     * Restores the refresh item's normal view and notifies the subclass. It also clears
     * pendingProgress, so a spinner requested before the menu existed won't appear after the
     * refresh ended.
     */
    protected final void hideProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        onRefreshDone();

        pendingProgress = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before registering and refreshing, since both receivers and
        // refreshFeed compare against it.
        feedUrl = getFeedUrl();

        registerStartReceiver();
        // refreshFeed runs before initLoader so channelId is already resolved when onCreateLoader
        // binds it; with no feed URL, no loader is started.
        refreshFeed(false);

        boolean loadCursor = (feedUrl != null && !feedUrl.equals(""));
        if (loadCursor) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Selects the entry columns for this channel only, bound to channelId as a string.
        String[] projection = new String[]{"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
        String selection = "channel_id = ?";
        String[] selectionArgs = {Long.toString(channelId)};

        return new android.support.v4.content.CursorLoader(this, RssContract.EntryUris.contentUri, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        refreshItem = menu.findItem(R.id.refresh);

        // Applies a spinner that showProgress requested before refreshItem was available.
        if (pendingProgress) {
            showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1 is started here, so other ids are ignored.
        if (loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Detaches the cursor so the recycler stops reading a closed one.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The refresh button bypasses the 5-minute check but still does nothing while a
            // refresh is awaited.
            refreshFeed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Both receivers are dropped and RssService is stopped. Because last_update was blanked
        // when the refresh started, an interrupted refresh is redone by the non-forced check in
        // onResume.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        hideProgress();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After onCreate, registerStartReceiver finds the receiver already set and does nothing.
        // refreshFeed returns early if onCreate started a refresh, or else re-checks the 5-minute
        // window.
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the spinner when a FEED_STARTING broadcast names this screen's feed.
     */
    public class RSSStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    /**
     * Registered for FEED_PROCESSED by refreshFeed. A FEED_STARTING action is treated as a start
     * without a URL check, while any other action must carry this feed's URL. A STARTING extra of
     * true shows the spinner. Otherwise the refresh is finished: the spinner is hidden, the
     * receiver removed, and the current time written to last_update.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean isStarting = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();
            if (action.equals("com.mivorio.dev137436.app270580.intent.action.FEED_STARTING")) {
                isStarting = true;
            } else if (url == null || !url.equals(feedUrl)) {
                return;
            }

            if (isStarting) {
                showProgress();
            } else {
                hideProgress();

                // Nulling responseReceiver here lets the next refreshFeed call run.
                unregisterResponseReceiver();

                String lastUpdate = DateParser.now();

                ContentResolver resolver = getContentResolver();

                ContentValues cv = new ContentValues();
                // Writing the current time starts the 5-minute window that refreshFeed checks.
                cv.put("last_update", lastUpdate);
                resolver.update(RssContract.ChannelUris.contentUri, cv, "_id=?", new String[]{channelId + ""});
            }
        }
    }

    /**
     * Integer open modes returned by getOpenMode; values() hands out a copy, so callers can't
     * change the shared array.
     */
    public static final class OpenLinkMode
    {
        public static final int OPEN_DETAILS = 1;
        public static final int OPEN_IN_APP = 2;
        public static final int OPEN_IN_BROWSER = 3;
        private static final int[] modes = {OPEN_DETAILS, OPEN_IN_APP, OPEN_IN_BROWSER};

        public static int[] values() {
            return modes.clone();
        }

        protected OpenLinkMode() { }
    }

    /**
     * The open mode a screen's layoutStyle names: DEFAULT opens a tapped entry in the detail screen.
     */
    public static final class LayoutType
    {
        public static final int DEFAULT = OpenLinkMode.OPEN_DETAILS;

        private LayoutType() { }
    }
}
