/*
 * Before each test, opens the radio screen as the launcher's second section, pumps Host until the
 * adapter holds three stations, and lays the list out at 480 by 800 so each row is a child of the
 * list. Tests act on rows, the screen's buttons and its menus; after each action they pump Host so
 * that service starts are handled. Player state is read from the AudioService instance Host
 * created. Context menu entries are picked by group id, and the chosen item's id must equal the
 * row position. Unlike the podcast tests' waitFor, the one here is bounded by ten seconds of wall
 * clock and only pumps, so it never moves the looper clock.
 */
package com.mivorio.dev137436.app270580;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screen opened from the launcher, with the stations on the local content server: the list,
 * playback and its controls, track info (a live station and one whose status page fails) and share.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Host host;
    /**
     * Kept so a test can recreate the screen through it.
     */
    private ActivityController<Radio71045> controller;
    private Radio71045 radio;
    private RecyclerView recycler;

    @Before
    public void openFromLauncher() throws Exception {
        ContentServer.start();
        host = new Host();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.activity_000_list);
        sections.performItemClick(null, 1, 1);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Radio71045.class, opened).setup();
        radio = controller.get();
        recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        // The list fills only after the manager's work has been pumped through, so the adapter may
        // still be null at first.
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        // Exact specs give the recycler a real size, so all three rows are laid out as children
        // and getChildAt can reach them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void listShowsTheStationsOfTheExpandedPlaylists() {
        String[] titles = radio.getResources().getStringArray(R.array.Radio71045_track_titles);
        // Three children means every station row fitted in the 800-pixel layout.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(recycler.getChildAt(i).findViewById(R.id.row_title)));
            AudioItem station = ((ListListeners) recycler.getAdapter()).getItem(i);
            assertTrue(station.type.isLiveStream());
        }
        assertEquals(ContentServer.BASE_URL + "/s/a/", ((ListListeners) recycler.getAdapter()).getItem(0).uri);
        // The expansion also saved the playlist file in the app's files directory.
        assertTrue(new File(radio.getFilesDir(), "Radio71045_playlist.json").exists());
    }

    @Test
    public void recreatedWhileTheManagerWorksShowsTheListItHolds() {
        // Rotated while the manager is still busy (its status reads EXPANDING): the new screen
        // takes the list the manager holds.
        radio.getSharedPreferences("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // recreate() builds a new activity instance; its recycler is looked up fresh.
        RecyclerView.Adapter adapter = ((RecyclerView) controller.recreate().get().findViewById(R.id.recycler)).getAdapter();
        // A null adapter counts as zero, so a missing list fails as a wrong count rather than with
        // a NullPointerException.
        assertEquals(3, adapter == null ? 0 : adapter.getItemCount());
    }

    @Test
    public void tapPlaysAndTheControlsAct() {
        recycler.getChildAt(0).performClick();
        // pump returns the Host, so the service lookup follows it in the same expression.
        AudioService service = host.pump().service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Station A", text(radio.findViewById(R.id.track_title)));
        host.advance(3000);
        // The expected text comes from the same formatter for 3000 ms, so the check does not
        // depend on the time format.
        assertEquals(TimeFormatter.formatPosition(3000), text(radio.findViewById(R.id.time_current)));

        radio.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        radio.findViewById(R.id.next).performClick();
        host.pump();
        // Track index 1 is the second row, Station B; next also resumes playback from the paused
        // state.
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Station B", text(radio.findViewById(R.id.track_title)));

        radio.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals("Station A", text(radio.findViewById(R.id.track_title)));

        radio.findViewById(R.id.stop).performClick();
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // After stop the pause button is hidden, not only disabled.
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatMenusSetTheModeAndStopStops() {
        recycler.getChildAt(0).performClick();
        AudioService service = host.pump().service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(radio).clickMenuItem(items[i]));
            assertEquals(modes[i], service.getPlaylist().repeatMode);
        }
        // The indicators cycle from the current mode: repeat OFF, ONE_TRACK, ALL_TRACKS, OFF;
        // shuffle on (kept by a rebuilt list), then off.
        for (int i = 0; i < modes.length; i++) {
            radio.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], service.getPlaylist().repeatMode);
        }
        radio.findViewById(R.id.indicator_shuffle).performClick();
        // Refresh rebuilds the list; the check below shows the shuffle order set just before
        // carries over to it.
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.pump();
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlaylist().playOrder);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlaylist().playOrder);

        shadowOf(radio).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void trackInfoShowsWhatTheStationReportsNow() throws Exception {
        // Two listeners of its own from one address: the status page counts 2, 1 unique.
        try (InputStream listener = new URL(ContentServer.BASE_URL + "/s/a/").openStream();
             InputStream second = new URL(ContentServer.BASE_URL + "/s/a/").openStream()) {
            // Reading a byte from each connection makes both of them live at the server before the
            // info is requested, which is where the counts 2 and 1 come from.
            assertTrue(listener.read() >= 0 && second.read() >= 0);
            selectContextItem(0, 6);
            Dialog info = waitForDialogWith(R.id.shoutcast_text);
            assertEquals(radio.getString(R.string.metadata_current_listeners, 2, 1),
                    text(info.findViewById(R.id.shoutcast_text)).split(System.lineSeparator())[1]);
            // Only the end is compared, since the title text can carry more before the station and
            // song.
            assertTrue(text(info.findViewById(R.id.title_text)).endsWith("Station A Artist - Song One"));
        }
    }

    @Test
    public void failedLookupToastsAndSkipsThatStationNextTime() {
        selectContextItem(2, 6);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed lookup reports by toast and opens no alert dialog.
        assertEquals(radio.getString(R.string.unable_to_read_stream_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The second request for the same station skips the lookup: the dialog shows only the
        // title, and the status text is hidden.
        selectContextItem(2, 6);
        Dialog info = waitForDialogWith(R.id.title_text);
        assertEquals("Station C", text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareNamesWhatPlaysOrTheChosenStation() {
        recycler.getChildAt(0).performClick();
        host.pump();
        shadowOf(radio).clickMenuItem(R.id.share);
        // The share text is the listening-to string for the playing station, a space, then its
        // stream uri.
        assertEquals(radio.getString(R.string.listening_to, "Station A") + " " + ContentServer.BASE_URL + "/s/a/", sharedText());

        selectContextItem(1, 4);
        // Sharing from row 1 names Station B even while Station A plays.
        assertTrue(sharedText().startsWith(radio.getString(R.string.listening_to, "Station B")));
    }

    private String sharedText() {
        // Each call takes the next recorded activity start, so every share is read once, in order.
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses row position and picks the context menu entry of the given group. */
    private void selectContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        recycler.getChildAt(position).createContextMenu(menu);
        MenuItem chosen = null;
        // No break: if several entries share the group, the last one wins; assertNotNull fails
        // when none does.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(chosen);
        assertEquals(position, chosen.getItemId());
        radio.onContextItemSelected(chosen);
        host.pump();
    }

    private Dialog waitForDialogWith(int id) {
        // The dialog must be showing and must contain the view, so an earlier dialog without that
        // view does not satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 10,000 ms of wall clock have passed; each pump itself
            // sleeps through at least five quiet rounds of 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump();
        }
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }
}
