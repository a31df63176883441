/*
 * Drives the feed reader end to end under Robolectric against the content server that setUp
 * starts. The launcher opens Rss83323, whose loaders fill a RecyclerView; a tapped row opens
 * RSSClassicContentActivity's pager, and share buttons hand over an Intent carrying title and
 * link. Because the loaders query on threads of their own, helpers pump through Host until a
 * condition holds, and they lay the RecyclerView out so its rows exist. The remaining tests call
 * RssService.parse directly and work RSSFeedProvider through the ContentResolver: guid
 * de-duplication, channel filtering with newest-first order, update and delete, MIME types and
 * thumbnail file descriptors.
 */
package com.mivorio.dev137436.app270580;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed list on the content stand-in's feed, the entry pager, share, RssService's Atom parsing
 * and RSSFeedProvider's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Key of the channel row that refreshDone reads, and the "URL" extra that
     * eachFeedScreenRefreshesItsOwnFeed expects on the service request.
     */
    private static final String FEED_URL = "http://localhost:18080/rss.xml";
    /**
     * The served feed gives each item a pubDate that grows with its number, so item 3 is the
     * newest and leads the list.
     */
    private static final List<String> NEWEST_FIRST = Arrays.asList("News item 3", "News item 2", "News item 1");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Rebuilt in setUp, so each test pumps through a fresh Host.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // start returns at once when the server already runs or the port is already bound, so
        // calling it before every test is harmless.
        ContentServer.start();
    }

    /** Opens Rss83323 as the launcher does and lets its first refresh finish. */
    private Rss83323 startFeedList() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
        // Clicks position 2 with id 2, the launcher row whose started Intent is then used to build
        // Rss83323.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Rss83323 feedList = Robolectric.buildActivity(Rss83323.class, opened).setup().get();
        RecyclerView recycler = (RecyclerView) feedList.findViewById(R.id.recycler);
        // Waiting for both three rows and a stamped last_update makes sure the first refresh has
        // fully ended, not only that cached rows were shown.
        pumpUntil(() -> recycler.getAdapter().getItemCount() == 3 && refreshDone());
        return feedList;
    }

    /** Pumps until done holds (the loaders query on threads of their own), for 10 s at most. */
    private void pumpUntil(BooleanSupplier done) {
        // On timeout the loop simply stops and the caller's next assertion fails instead of
        // hanging; the do-while pumps at least once even when done already holds.
        long end = System.currentTimeMillis() + 10000;
        do {
            host.pump();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static RecyclerView laidOut(RecyclerView recycler) {
        // A RecyclerView creates child views only when it is laid out, so getChildAt would return
        // null without this; the exact 1080x1920 specs give it a screen-sized area.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private static List<String> titles(Rss83323 feedList) {
        RecyclerView recycler = laidOut((RecyclerView) feedList.findViewById(R.id.recycler));
        List<String> titles = new ArrayList<>();
        // Collects only rows that have views after layout, in child order, which is top to bottom.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Whether the activity asked for RssService since the last call. */
    private boolean fetched() {
        boolean fetched = false;
        Intent intent;
        // Drains every queued service start, so each call reports only the requests made since the
        // previous call; tests call it once to clear earlier requests.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            fetched |= intent.getComponent().getClassName().equals(RssService.class.getName());
        }
        return fetched;
    }

    /** The list stamps the channel's last_update when a refresh ends (it clears it at the start). */
    private boolean refreshDone() {
        try (Cursor cursor = resolver.query(RssContract.ChannelUris.contentUri, new String[]{"last_update"},
                "link = ?", new String[]{FEED_URL}, null)) {
            // With no channel row yet, moveToFirst is false; an empty last_update means a refresh
            // is still running.
            return cursor.moveToFirst() && !cursor.getString(0).equals("");
        }
    }

    private static void pull(Rss83323 feedList) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feedList.findViewById(R.id.swipe_container);
        // setRefreshing(true) shows the spinner but never calls the listener, so the private
        // mListener field is read by reflection and onRefresh is called as a swipe would do; if
        // the support library renames that field, this throws NoSuchFieldException.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void feedListShowsTheFeedNewestFirst() {
        Rss83323 feedList = startFeedList();
        assertEquals(NEWEST_FIRST, titles(feedList));
    }

    @Test
    public void refreshesAtMostEvery5MinutesUnlessAskedTo() throws Exception {
        startFeedList();
        // Clears the request made by startFeedList's first refresh.
        fetched();
        // A second screen opened right after a finished refresh falls inside the 5-minute window,
        // so it must not ask for RssService.
        Rss83323 again = Robolectric.buildActivity(Rss83323.class).setup().get();
        host.pump();
        assertFalse(fetched());

        // The refresh menu item fetches regardless of the interval.
        shadowOf(again).clickMenuItem(R.id.refresh);
        assertTrue(fetched());
        // Lets the menu refresh end before the pull below starts another one.
        pumpUntil(this::refreshDone);

        pull(again);
        assertTrue(fetched());
    }

    @Test
    public void failedFetchEndsTheSpinnerAndKeepsTheList() throws Exception {
        Rss83323 feedList = startFeedList();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feedList.findViewById(R.id.swipe_container);
        // With the server gone the fetch fails; the finally restarts it so later tests find it
        // running even if pumping throws.
        ContentServer.stop();
        try {
            pull(feedList);
            pumpUntil(() -> !swipe.isRefreshing());
        } finally {
            ContentServer.start();
        }
        // pumpUntil can also stop on its 10 s timeout, so the spinner state is checked again here.
        assertFalse(swipe.isRefreshing());
        assertEquals(NEWEST_FIRST, titles(feedList));
    }

    @Test
    public void tapOpensThePagerAtTheEntryAndPagesOn() {
        Rss83323 feedList = startFeedList();
        // Child 1 is "News item 2" in newest-first order, so the pager must open at position 1.
        laidOut((RecyclerView) feedList.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent opened = shadowOf(feedList).getNextStartedActivity();
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, opened).setup().get();
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        pumpUntil(() -> viewPager.getAdapter().getCount() == 3);
        // Moves the clock 100 ms so work the pager posts after loading gets to run before the
        // current item is read.
        host.advance(100);
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("News item 2", pageTitle(viewPager));

        // false switches pages without a smooth-scroll animation, so only the 100 ms advance is
        // needed.
        viewPager.setCurrentItem(2, false);
        host.advance(100);
        assertEquals("News item 1", pageTitle(viewPager));

        // Up navigation must start the feed list again.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(Rss83323.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    private static String pageTitle(ViewPager viewPager) {
        CursorFragmentPagerAdapter adapter = (CursorFragmentPagerAdapter) viewPager.getAdapter();
        // Reads the title from the fragment the adapter returns for the current position.
        RSSContentFragment page = (RSSContentFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void shareFromListAndPagerHandsTitleAndLink() {
        Rss83323 feedList = startFeedList();
        RecyclerView recycler = laidOut((RecyclerView) feedList.findViewById(R.id.recycler));
        // Row 0 is "News item 3"; its share button starts a chooser.
        recycler.getChildAt(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(feedList).getNextStartedActivity();
        // The list wraps the share Intent in a chooser, so the text sits on EXTRA_INTENT; the
        // pager below starts its share Intent without a wrapper and the extra is read directly.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Text is "title: link".
        assertEquals("News item 3: http://localhost:18080/articles/3.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is "News item 1", which the pager's share must then use.
        recycler.getChildAt(2).performClick();
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(feedList).getNextStartedActivity()).setup().get();
        pumpUntil(() -> pager.pagerAdapter.getCount() == 3);
        shadowOf(pager).clickMenuItem(R.id.share);
        assertEquals("News item 1: http://localhost:18080/articles/1.html",
                shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A second feed screen, on a feed of its own. */
    public static class OtherFeedList extends Rss83323 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every lookup sees the same overriding Resources.
            if (resources == null) {
                Resources base = super.getResources();
                // Shares the base's assets, display metrics and configuration; only getString is
                // changed.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Rss83323_rss_feed_url ? "http://localhost:18080/other.xml" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void eachFeedScreenRefreshesItsOwnFeed() {
        Rss83323 feedList = startFeedList();
        // Starts the other screen's own first refresh, for its own URL.
        Robolectric.buildActivity(OtherFeedList.class).setup();
        host.pump();
        // Discards every service request made so far, including the other screen's.
        fetched();
        shadowOf(feedList).clickMenuItem(R.id.refresh);
        // The next request after the menu click must name this screen's feed, not the other
        // screen's.
        assertEquals(FEED_URL, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void pagerShareAndMenuWithoutARowOrLinkDoNotCrash() {
        // Channel 77 has no entries inserted in this test, so the pager's cursor ends up empty.
        Intent open = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNELID", 77L)
                .putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        // Share is tapped before the cursor has loaded, and again after loading; neither may
        // throw.
        shadowOf(pager).clickMenuItem(R.id.share);
        pumpUntil(() -> pager.pagerAdapter.getCursor() != null);
        shadowOf(pager).clickMenuItem(R.id.share);
        // An empty cursor must start no share activity.
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertEquals(R.menu.rss_content_options_menu_no_refresh, pager.getOptionsMenuResource());

        ContentValues values = new ContentValues();
        values.put("channel_id", 78);
        // An entry whose link is null, on channel 78.
        values.putNull("link");
        resolver.insert(RssContract.EntryUris.contentUri, values);
        RSSClassicContentActivity linkless = Robolectric.buildActivity(RSSClassicContentActivity.class,
                open.putExtra("CHANNELID", 78L)).setup().get();
        pumpUntil(() -> linkless.pagerAdapter.getCount() == 1);
        // With no link, the pager must still choose the options menu without refresh.
        assertEquals(R.menu.rss_content_options_menu_no_refresh, linkless.getOptionsMenuResource());
    }

    @Test
    public void parsesAtomWithMediaWhenSupported() throws Exception {
        // The first entry carries every field the parser maps; the second has only a title, which
        // exercises the missing-date case.
        String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>Feed</title><entry><title>A</title><id>urn:a</id>"
                + "<link rel=\"alternate\" href=\"http://localhost:18080/a\"/>"
                + "<link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://localhost:18080/a.mp3\"/>"
                + "<media:thumbnail url=\"http://localhost:18080/a.jpg\"/>"
                + "<summary>S</summary><content type=\"html\">&lt;p&gt;C&lt;/p&gt;</content>"
                + "<author><name>N</name></author><updated>2026-12-15T10:00:00Z</updated></entry>"
                + "<entry><title>B</title></entry></feed>";
        // The second argument enables media parsing; the same feed parsed with false leaves thumb
        // unset.
        List<ContentValues> entries = RssService.parse(new ByteArrayInputStream(atom.getBytes(StandardCharsets.UTF_8)), true);
        ContentValues a = entries.get(0);
        assertEquals("urn:a", a.getAsString("guid"));
        assertEquals("http://localhost:18080/a", a.getAsString("link"));
        assertEquals("http://localhost:18080/a.mp3", a.getAsString("media_link"));
        assertEquals("http://localhost:18080/a.jpg", a.getAsString("thumb"));
        // The escaped HTML in content must come back unescaped.
        assertEquals("<p>C</p>", a.getAsString("content"));
        assertEquals("N", a.getAsString("author"));
        assertEquals("2026-12-15T10:00:00Z", a.getAsString("pubdate"));
        // An entry without updated is marked has_date false.
        assertFalse(entries.get(1).getAsBoolean("has_date"));
        assertNull(RssService.parse(new ByteArrayInputStream(atom.getBytes(StandardCharsets.UTF_8)), false).get(0).get("thumb"));
    }

    /**
     * Returns the Uri the provider answers for the insert, which for a duplicate guid is the
     * existing row's Uri.
     */
    private Uri insertEntry(long channel, String guid, String title, String description, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        values.put("guid", guid);
        values.put("title", title);
        values.put("description", description);
        values.put("pubdate", pubdate);
        return resolver.insert(RssContract.EntryUris.contentUri, values);
    }

    /**
     * Passes a null sort order, so values come back in the provider's default order, newest first
     * as providerQueriesOneChannelNewestFirst checks.
     */
    private List<String> entryColumn(long channel, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(RssContract.EntryUris.contentUri, new String[]{column},
                "channel_id = ?", new String[]{Long.toString(channel)}, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void providerInsertDeDuplicatesByGuidAndUpdatesChangedFields() {
        // Re-inserting the same guid on the same channel must return the first Uri; a changed
        // description updates that row in place and no second row appears.
        Uri first = insertEntry(1, "g", "T", "old", "2026-12-01T00:00:00Z");
        assertEquals(first, insertEntry(1, "g", "T", "old", "2026-12-01T00:00:00Z"));
        assertEquals(first, insertEntry(1, "g", "T", "new", "2026-12-01T00:00:00Z"));
        assertEquals(Arrays.asList("new"), entryColumn(1, "description"));

        ContentValues channel = new ContentValues();
        channel.put("title", FEED_URL);
        channel.put("link", FEED_URL);
        // Inserting the same channel values twice must also return one Uri.
        assertEquals(resolver.insert(RssContract.ChannelUris.contentUri, channel),
                resolver.insert(RssContract.ChannelUris.contentUri, channel));
    }

    @Test
    public void providerQueriesOneChannelNewestFirst() {
        // Inserted out of date order, with one row on another channel, so both the channel filter
        // and the pubdate order are checked.
        insertEntry(1, "a", "Older", "", "2026-12-01T00:00:00Z");
        insertEntry(2, "b", "Other channel", "", "2026-12-03T00:00:00Z");
        insertEntry(1, "c", "Newer", "", "2026-12-02T00:00:00Z");
        assertEquals(Arrays.asList("Newer", "Older"), entryColumn(1, "title"));
    }

    @Test
    public void providerUpdatesAndDeletesByIdAndByWhere() {
        Uri a = insertEntry(1, "a", "A", "", "2026-12-01T00:00:00Z");
        insertEntry(1, "b", "B", "", "2026-12-02T00:00:00Z");
        ContentValues read = new ContentValues();
        read.put("title", "A read");
        // Updating through the item Uri with no where clause touches exactly that row.
        assertEquals(1, resolver.update(a, read, null, null));
        // "B" comes first because its pubdate is later.
        assertEquals(Arrays.asList("B", "A read"), entryColumn(1, "title"));

        // Deleting by where clause works on the directory Uri, and deleting by item Uri works on a
        // single row.
        assertEquals(1, resolver.delete(RssContract.EntryUris.contentUri, "title = ?", new String[]{"B"}));
        assertEquals(1, resolver.delete(a, null, null));
        assertEquals(new ArrayList<String>(), entryColumn(1, "title"));
    }

    @Test
    public void providerTypes() {
        Uri channels = RssContract.ChannelUris.contentUri;
        Uri entries = RssContract.EntryUris.contentUri;
        // Directory Uris answer the dir MIME type; an appended id makes it the item type.
        assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel", resolver.getType(channels));
        assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.channel", resolver.getType(ContentUris.withAppendedId(channels, 1)));
        assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry", resolver.getType(entries));
        assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.entry", resolver.getType(ContentUris.withAppendedId(entries, 1)));
    }

    @Test
    public void providerOpensTheThumbnailFileOfAnEntryAndRefusesAMissingOne() throws Exception {
        ContentValues values = new ContentValues();
        values.put("channel_id", 1);
        values.put("title", "T");
        values.put("thumb", "http://localhost:18080/t.jpg");
        // An entry with a thumb URL; the provider exposes its local file path in the _data column.
        Uri entry = resolver.insert(RssContract.EntryUris.contentUri, values);
        File thumb;
        try (Cursor cursor = resolver.query(entry, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            thumb = new File(cursor.getString(0));
        }
        // The test writes the file itself, so the descriptor's contents are known bytes.
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[]{7, 8});
        }
        // Read through the descriptor: closing a ParcelFileDescriptor under Robolectric needs
        // java.io opened to it, which the test JVM does not do.
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(entry, "r").getFileDescriptor())) {
            assertEquals(7, in.read());
            assertEquals(8, in.read());
        }

        // With the file deleted, opening the descriptor must throw FileNotFoundException.
        assertTrue(thumb.delete());
        try {
            resolver.openFileDescriptor(entry, "r");
            fail();
        } catch (FileNotFoundException expected) {
            // The provider answers a missing file with FileNotFoundException.
        }
    }
}
