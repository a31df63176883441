/*
 * Walks the podcast screens the way a user reaches them: openList clicks the launcher's first
 * section, builds the activity from the intent that click started, and pumps Host so the feed from
 * the content server fills the list. Row actions use a context menu built from the row view and
 * passed to onContextItemSelected; options items go through Robolectric's clickMenuItem; after
 * each one the test pumps Host so starts and broadcasts are handled. Playback and downloads finish
 * on other threads, so waitFor advances the clock in 100 ms steps until a condition holds. setUp
 * empties AudioCacheService's static cache maps before making a fresh Host.
 */
package com.mivorio.dev137436.app270580;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screens with the feed and its episodes on the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // The cache maps are process-wide (static); each test starts from an empty cache.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        ContentServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void listShowsTheFeedAndTheRowMenuActs() {
        Podcast5470 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The feed lists newest first: position 0 is Episode 3 and position 2 is Episode 1.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Episode 3", rowText(recycler, 0, R.id.item_title));
        assertEquals("Episode 1", rowText(recycler, 2, R.id.item_title));

        // A remote episode that is not downloaded offers download and play, download and stream.
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream), menuTitles(rowMenu(recycler, 2)));

        choose(list, rowMenu(recycler, 2), R.string.audio_context_menu_stream);
        final AudioService player = host.service(AudioService.class);
        waitFor(player::isPlaying);
        assertEquals("Episode 1", player.getCurrentItem().title);
        // The row's state label follows the player, so it reads PLAYING once the stream starts.
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(list), rowText(recycler, 2, R.id.item_state));

        choose(list, rowMenu(recycler, 1), R.string.audio_context_menu_download);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        waitFor(() -> cache.isDownloaded(ContentServer.BASE_URL + "/episodes/2.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(list), rowText(recycler, 1, R.id.item_state));
        // Downloading another episode leaves the current track playing.
        assertEquals("Episode 1", player.getCurrentItem().title);

        choose(list, rowMenu(recycler, 0), R.string.audio_context_menu_download_and_play);
        waitFor(() -> player.isPlaying() && "Episode 3".equals(player.getCurrentItem().title));
        // Download and play both switches the track and leaves its file downloaded.
        assertTrue(cache.isDownloaded(ContentServer.BASE_URL + "/episodes/3.mp3"));
    }

    @Test
    public void episodeScreenPlaysFollowsTheSeekBarPausesAndGoesToTheCurrentTrack() {
        Podcast5470 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        Podcast5470_Episode episode = openEpisode(list, recycler, 1);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // "2 of 3" is the adapter position 1 plus one, over the three items.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Description of episode 2.", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        host.pump();
        AudioService player = host.service(AudioService.class);
        waitFor(player::isPlaying);
        assertEquals("Episode 2", player.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // advance moves the main looper clock, which the shadow MediaPlayer follows; checking for
        // at least 2000 after 3000 ms leaves a second of slack, and the 60,000 ms MEDIA_DURATION
        // keeps the track from ending in the six seconds used here.
        host.advance(3000);
        int position = seekBar.getProgress();
        assertTrue(position >= 2000);
        host.advance(3000);
        assertTrue(seekBar.getProgress() >= position + 2000);

        episode.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(player.isPaused());
        // The position is read only after a further second, so any update still pending when the
        // pause landed is shown first; after that, 3000 ms more must not move the bar.
        host.advance(1000);
        position = seekBar.getProgress();
        host.advance(3000);
        assertEquals(position, seekBar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.pump();
        assertEquals("0:00", text(episode, R.id.time_current));
        // Rewind resets both the shown time and the progress AudioCacheService keeps for the
        // current uri.
        assertEquals(0, host.service(AudioCacheService.class).getProgress(player.getCurrentItem().uri));

        // A second episode screen opened at position 0 shows Episode 3 while Episode 2 plays;
        // going to the current track switches it to the playing item and its index.
        Podcast5470_Episode other = openEpisode(list, recycler, 0);
        assertEquals("Episode 3", text(other, R.id.title_text));
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(other, R.id.title_text));
        assertEquals("2 of 3", text(other, R.id.track_text));
    }

    @Test
    public void preferencesFromTheListMenuSetDownloadThenPlay() {
        Podcast5470 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        // clickMenuItem only records the startActivity; the recorded intent is used to build the
        // preferences screen.
        Intent opened = shadowOf(list).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored the summary shows the stream mode.
        assertEquals("Stream", String.valueOf(playMode.getSummary()));

        playMode.performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry of the dialog's list, which the asserts below show is
        // download then play.
        dialog.getListView().performItemClick(null, 1, 1);
        host.pump();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(preferences));
        assertEquals("Download then play", String.valueOf(playMode.getSummary()));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadThenPlayMode() {
        // The mode is stored by its enum name and committed synchronously, before the list screen
        // opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast5470 list = openList();
        Podcast5470_Episode episode = openEpisode(list, (RecyclerView) list.findViewById(R.id.recycler), 2);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ContentServer.BASE_URL + "/episodes/1.mp3";
        assertEquals(CacheItem.CacheState.NONE, cache.getState(uri));

        AudioService player = host.service(AudioService.class);
        List<Boolean> playingWhileDownloading = new ArrayList<>();
        // Receives the downloader's progress broadcasts and records, for each one, whether the
        // player was already playing.
        IntentFilter progress = new IntentFilter("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playingWhileDownloading.add(player.isPlaying());
            }
        }, progress);

        episode.findViewById(R.id.play).performClick();
        waitFor(player::isPlaying);
        assertFalse(playingWhileDownloading.isEmpty());
        // At least one progress broadcast arrived, and in none of them was the player playing, so
        // playback waited for the download.
        assertFalse(playingWhileDownloading.contains(true));
        assertTrue(cache.isDownloaded(uri));
        // Plays from the downloaded file rather than from the stream.
        assertFalse(player.isStreaming());
        assertEquals("Episode 1", player.getCurrentItem().title);
    }

    @Test
    public void refreshMenuRebuildsTheListWithASpinnerOnTheItem() {
        Podcast5470 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        AudioItem before = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertNull(MenuItemCompat.getActionView(refresh));

        // Called directly, the handler sets the spinner action view at once, before the refresh
        // work runs in pump.
        list.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        // Checks the item looked up again from the current options menu as well as the one held
        // from before the refresh.
        assertNull(MenuItemCompat.getActionView(shadowOf(list).getOptionsMenu().findItem(R.id.refresh)));
        AudioItem after = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
        // A different object at position 0 shows the list was rebuilt, not kept.
        assertNotSame(before, after);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Episode 3", after.title);
    }

    @Test
    public void repeatAndShuffleMenusSetTheModeAndStopStops() {
        Podcast5470 list = openList();
        choose(list, rowMenu((RecyclerView) list.findViewById(R.id.recycler), 2), R.string.audio_context_menu_stream);
        AudioService player = host.service(AudioService.class);
        waitFor(player::isPlaying);
        // Items and modes are paired by index; after the loop the repeat mode is OFF.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(list).clickMenuItem(items[i]));
            assertEquals(modes[i], player.getPlaylist().repeatMode);
        }
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, player.getPlayOrder());
        // The controls' indicators step on from the current mode.
        for (Playlist.RepeatMode mode : modes) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, player.getPlayOrder());

        shadowOf(list).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(player.isStopped());
    }

    private Podcast5470_Episode openEpisode(Podcast5470 list, RecyclerView recycler, int position) {
        // The rowText call lays the list out first; until layout, findViewHolderForAdapterPosition
        // finds no holder for the row.
        rowText(recycler, position, R.id.item_title);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Clicking the row records the episode screen's intent, which is then used to build that
        // screen.
        Intent opened = shadowOf(list).getNextStartedActivity();
        Podcast5470_Episode episode = Robolectric.buildActivity(Podcast5470_Episode.class, opened).setup().get();
        host.pump();
        return episode;
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private Podcast5470 openList() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.activity_000_list);
        // Position 0 of the launcher list opens the podcast list; RadioTest uses position 1.
        sections.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Podcast5470 list = Robolectric.buildActivity(Podcast5470.class, opened).setup().get();
        host.pump();
        return list;
    }

    private void choose(Podcast5470 list, ContextMenuBuilder menu, int titleId) {
        String title = list.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title; if none matches, the AssertionError lists
            // the titles that were offered.
            if (title.equals(String.valueOf(item.getTitle()))) {
                list.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + title + " in " + menuTitles(menu));
    }

    /** Pumps the host until the condition holds (downloads run on their own threads). */
    private void waitFor(BooleanSupplier condition) {
        // Up to 100 steps of 100 ms, so 10,000 ms of looper time; each advance also pumps, and the
        // last assertTrue fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.advance(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String rowText(RecyclerView recycler, int position, int id) {
        // The zero specs measure with no size limit; the layout then gives the recycler a 480 by
        // 1600 box, so holders exist for the rows that fit in it.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return String.valueOf(((TextView) recycler.findViewHolderForAdapterPosition(position).itemView
                .findViewById(id)).getText());
    }

    private static ContextMenuBuilder rowMenu(RecyclerView recycler, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        // Asks the row's own listeners to fill the menu, as a long press would.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private static List<String> menuTitles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            // Resolved in the same order as the ids, because the comparison with menuTitles is
            // order-sensitive.
            titles.add(RuntimeEnvironment.getApplication().getString(id));
        }
        return titles;
    }
}
