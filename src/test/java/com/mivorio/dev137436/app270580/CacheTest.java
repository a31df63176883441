/*
 * Robolectric tests of AudioCacheService and FileDownloader as driven from the podcast list and
 * episode screens, with episode files served by ContentServer. setUp resets both registered cache
 * maps and creates the Host and the list activity. Each test starts downloads through the list's
 * context menu or the service itself, pumps the host, and checks the service state, the files on
 * disk and the text on the row and the episode screen. Receivers on local broadcasts look at the
 * run while it happens, one of them cancelling a transfer midway.
 */
package com.mivorio.dev137436.app270580;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads for offline use from the podcast screens, with the episodes served by the content
 * stand-in: progress, cancel, delete, the cache file across a restart, and a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The episode most tests download; its position in the current playlist picks the row, the
     * menu item and the episode screen.
     */
    private static final String EPISODE = ContentServer.BASE_URL + "/episodes/1.mp3";
    /**
     * The context-menu group the list handles as download; the item id carries the playlist index.
     */
    private static final int MENU_GROUP_DOWNLOAD = 12;

    private Host host;
    private Podcast5470 list;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        // Registered maps are static and would carry one test's entries into the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast5470_cache.dat", null);
        host = new Host();
        list = Robolectric.buildActivity(Podcast5470.class).setup().get();
        // Pumped once so the list has settled before a test touches it.
        host.pump();
    }

    @Test
    public void downloadShowsItsProgressOnTheRowAndTheEpisodeScreen() {
        int index = indexOf(EPISODE);
        Podcast5470_Episode episode = openEpisode(index);
        final List<String> seen = new ArrayList<>();
        // Each PROGRESS broadcast records the row and screen text at that moment, text the
        // finished state no longer shows.
        onBroadcast("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS", () ->
                seen.add(rowState(index) + " / " + statusText(episode)));

        contextMenu(MENU_GROUP_DOWNLOAD, index);
        host.pump();

        assertFalse(seen.isEmpty());
        // The assertion message prints the pair actually seen if the prefix does not match.
        assertTrue(seen.get(0), seen.get(0).startsWith("Downloading / Downloading "));
        assertEquals("Downloaded", statusText(episode));
        // A second download of the cached file ends at once and leaves no notification up.
        contextMenu(MENU_GROUP_DOWNLOAD, index);
        host.pump();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteOnTheEpisodeScreenRemovesTheDownloadedFile() {
        int index = indexOf(EPISODE);
        contextMenu(MENU_GROUP_DOWNLOAD, index);
        host.pump();
        Podcast5470_Episode episode = openEpisode(index);
        File file = new File(cache().getFilePath(EPISODE));
        assertTrue(file.exists());
        // Delete is offered only while the file is downloaded; optionsMenu reruns
        // onPrepareOptionsMenu so visibility follows the current state.
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        host.pump();

        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(EPISODE));
        // The row's state text goes back to empty once the file is deleted, and the next line
        // checks that the screen hides delete again.
        assertEquals("", rowState(index));
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String url = ContentServer.BASE_URL + "/episodes/slow.mp3";
        final List<Boolean> foreground = new ArrayList<>();
        // Cancel as soon as the transfer has begun; the download queued behind it still runs.
        onBroadcast("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADING", () -> {
            // Fires for both downloads, so cancelDownload(url) runs twice, the second time for a
            // download already cancelled; each call records whether the foreground notification
            // was up.
            foreground.add(!shadowOf(cache()).isForegroundStopped());
            cache().cancelDownload(url);
        });

        // Both are queued before the pump, the url first, so the cancel reaches it while EPISODE
        // waits behind it.
        cache().download(url, false, false, null);
        cache().download(EPISODE, false, false, null);
        host.pump();

        assertTrue(cache().isDownloaded(EPISODE));
        // The cancel is counted once, so the notification stays up while the queued one runs.
        assertEquals(Arrays.asList(true, true), foreground);
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A cancel leaves state CANCELLED and removes both the file and its .part file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getState(url));
        assertFalse(cache().isDownloaded(url));
        File file = new File(cache().getFilePath(url));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsUrl() {
        File folder = new File(list.getCacheDir(), "episodes");
        // mkdirs gives false if the folder already exists, which fails the test rather than
        // downloading into an old folder.
        assertTrue(folder.mkdirs());
        // Starts FileDownloader directly with the extras by their literal names; TO_PATH is a
        // folder, so the file inside it takes the URL's last segment, 1.mp3.
        list.startService(new Intent(list, FileDownloader.class)
                .putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", EPISODE)
                .putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH", folder.getPath()));
        host.pump();

        assertTrue(new File(folder, "1.mp3").exists());
    }

    @Test
    public void downloadedStateSurvivesARestartThroughTheCacheFile() {
        contextMenu(MENU_GROUP_DOWNLOAD, indexOf(EPISODE));
        host.pump();
        // The finished download writes audio_cache.dat into the files directory, the file a
        // restarted service reads.
        assertTrue(new File(list.getFilesDir(), "audio_cache.dat").exists());

        // A new process: no registered maps, a new service reading the cache file.
        cache().onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // The new service is pointed at the cache file and the host pumped before its state is
        // read.
        restarted.setCurrentFile("audio_cache.dat");
        host.pump();

        assertTrue(restarted.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getState(EPISODE));
        assertTrue(new File(restarted.getFilePath(EPISODE)).exists());
    }

    @Test
    public void serverErrorEndsInErrorStatusWithItsMessage() {
        String url = ContentServer.BASE_URL + "/episodes/500.mp3";

        cache().download(url, false, false, null);
        host.pump();

        // A failing server leaves ERROR state, nothing marked downloaded and no file at the cache
        // path.
        assertEquals(CacheItem.CacheState.ERROR, cache().getState(url));
        assertFalse(cache().isDownloaded(url));
        assertFalse(new File(cache().getFilePath(url)).exists());
        // The list shows the downloader's message, which travels as ERROR_MESSAGE.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("HTTP 500"));
    }

    private AudioCacheService cache() {
        // Looked up from the Host on each call; the restart test builds its own service instead.
        return host.service(AudioCacheService.class);
    }

    private int indexOf(String uri) {
        // The URI's position in the podcast's current playlist, used as the menu item id and as
        // TRACK_INDEX.
        return Podcast5470_PlaylistManager.getCurrentPlaylist().indexOf(uri);
    }

    private Podcast5470_Episode openEpisode(int index) {
        // TRACK_INDEX picks the playlist entry the episode screen shows.
        Intent intent = new Intent(list, Podcast5470_Episode.class).putExtra("TRACK_INDEX", index);
        Podcast5470_Episode episode = Robolectric.buildActivity(Podcast5470_Episode.class, intent).setup().get();
        host.pump();
        return episode;
    }

    private static Menu optionsMenu(Podcast5470_Episode episode) {
        Menu menu = shadowOf(episode).getOptionsMenu();
        // The shadow's menu is refreshed here by hand, since item visibility is set in
        // onPrepareOptionsMenu.
        episode.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void contextMenu(int group, int index) {
        // The item id is the playlist index and the group picks the action, the pair
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        list.onContextItemSelected(item);
    }

    private String rowState(int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // A holder is created and bound directly instead of laying out the list, so any index can
        // be read whatever fits on screen.
        PlaylistItemHolder holder = adapter.onCreateViewHolder(recycler, 0);
        adapter.onBindViewHolder(holder, index);
        return String.valueOf(holder.stateView.getText());
    }

    private static String statusText(Podcast5470_Episode episode) {
        return String.valueOf(((TextView) episode.findViewById(R.id.status_text)).getText());
    }

    private void onBroadcast(String action, final Runnable run) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter lists CATEGORY_DEFAULT; the receiver is never unregistered, so it fires for
        // every matching broadcast until the test ends.
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                run.run();
            }
        }, filter);
    }
}
