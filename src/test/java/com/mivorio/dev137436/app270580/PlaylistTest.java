/*
 * Drives the podcast and radio playlist managers as started services: each test sends LOAD, EXPAND
 * or CANCEL intents with startService, and Host delivers them in pump(). The tests then read back
 * the current playlist or status that each manager keeps, and the files the managers write. Both
 * managers' current playlists are set through static calls, so setUp clears them along with making
 * a fresh Host. The helpers at the end build the intents from each manager's prefix and the shared
 * extra keys, so those strings must match the names the managers read. The last test drives a
 * PlaylistBuilder on a thread of its own, with no service involved.
 */
package com.mivorio.dev137436.app270580;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist managers save and load the playlist file and report STALE, NOT_FOUND and
 * CANCELLED_EXPANDING; a cancel stops an expansion while it fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Action prefix per manager; an action is this plus "action.LOAD", "action.EXPAND" or
     * "action.CANCEL", e.g. RADIO + "action.CANCEL" ends in
     * "Radio71045.PlaylistManager.action.CANCEL".
     */
    private static final String PODCAST = "com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.";
    private static final String RADIO = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.";
    /**
     * Extra keys shared by both managers; unlike the actions they carry no manager name.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app270580.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        // Host must exist before the first startService of the test, because only starts recorded
        // after its construction reach pump(); it also ends the previous test's services.
        host = new Host();
        // These lists persist across tests, so without clearing them an expansion from an earlier
        // test could satisfy this test's assertions.
        Podcast5470_PlaylistManager.setCurrentPlaylist(null);
        Radio71045_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void expandedPodcastFeedIsSavedAndLoadedBack() {
        Robolectric.buildActivity(Podcast5470.class).setup();
        host.pump();

        // No file yet: LOAD finds nothing, the screen asks for EXPAND with saving.
        Playlist expanded = Podcast5470_PlaylistManager.getCurrentPlaylist();
        // SAVED shows the screen's expansion reached the file that the LOAD below reads.
        assertEquals(PlaylistStatus.SAVED, Podcast5470_PlaylistManager.getStatus(app));

        app.startService(Podcast5470_PlaylistManager.createLoadIntent(app, "Podcast5470_playlist.json"));
        host.pump();
        Playlist loaded = Podcast5470_PlaylistManager.getCurrentPlaylist();
        // A different object proves the list was rebuilt from the file rather than handed back
        // from the expansion.
        assertNotSame(expanded, loaded);
        assertEquals(3, loaded.size());
        // Index 2 is the last of the three items; its uri and dateText must survive the save and
        // load through JSON.
        assertEquals(expanded.getItem(2).uri, loaded.getItem(2).uri);
        assertEquals(expanded.getItem(2).dateText, loaded.getItem(2).dateText);
        assertTrue(loaded.isSameAs(expanded));
    }

    @Test
    public void expandHandsTheBuiltPlaylistToTheAudioService() {
        ActivityController<Podcast5470> screen = Robolectric.buildActivity(Podcast5470.class).setup();
        host.pump();
        // Host returns the AudioService instance it created when the screen started or bound it,
        // so the checks below read the same object the screen talks to.
        AudioService player = host.service(AudioService.class);
        screen.pause().stop();
        // As the screen's Refresh does: an unexpanded list of the same id, then EXPAND.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.database = player.getPlaylist().database;
        Podcast5470_PlaylistManager.setCurrentPlaylist(seed.build());
        app.startService(expand(PODCAST, Podcast5470_PlaylistManager.class, R.array.Podcast5470_track_files,
                R.array.Podcast5470_track_titles, R.array.Podcast5470_track_descriptions, R.array.Podcast5470_track_types));
        host.pump();

        assertEquals(3, player.getPlaylist().size());
        // Same identity, not just equal contents: the service holds the manager's own Playlist
        // object.
        assertSame(Podcast5470_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        // The same for the radio's manager.
        ActivityController<Radio71045> radio = Robolectric.buildActivity(Radio71045.class).setup();
        host.pump();
        radio.pause().stop();
        // The seed builder is reused; its database now comes from whatever list the player holds
        // after the radio screen's setup, and build() makes a fresh seed.
        seed.database = player.getPlaylist().database;
        Radio71045_PlaylistManager.setCurrentPlaylist(seed.build());
        app.startService(expand(RADIO, Radio71045_PlaylistManager.class, R.array.Radio71045_track_files,
                R.array.Radio71045_track_titles, R.array.Radio71045_track_descriptions, R.array.Radio71045_track_types));
        host.pump();

        assertSame(Radio71045_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
    }

    @Test
    public void oldFileIsStaleAndMissingFileNotFound() throws Exception {
        // With no file yet the status is NOT_FOUND, whatever the max age.
        app.startService(load("Podcast5470_playlist.json", DateUtils.DAY_IN_MILLIS));
        host.pump();
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast5470_PlaylistManager.getStatus(app));

        Playlist playlist = new Playlist.PlaylistBuilder(app)
                .withResources(app, R.array.Podcast5470_track_files, R.array.Podcast5470_track_titles,
                        R.array.Podcast5470_track_descriptions, R.array.Podcast5470_track_types).build();
        // The file is written directly through PlaylistLoader, with no manager involved, so only
        // its timestamp needs changing below.
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast5470_playlist.json");
        File file = new File(app.getFilesDir(), "Podcast5470_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back against the one-day limit given below: now minus 172,800,000 ms is older
        // than 86,400,000 ms, so the next LOAD must judge the file stale.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        app.startService(load("Podcast5470_playlist.json", DateUtils.DAY_IN_MILLIS));
        host.pump();
        assertEquals(PlaylistStatus.STALE, Podcast5470_PlaylistManager.getStatus(app));
        // A stale file leaves no current playlist.
        assertEquals(null, Podcast5470_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelledExpansionIsReportedCancelled() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.database = "Radio71045/radio_playlist_2";
        Radio71045_PlaylistManager.setCurrentPlaylist(seed.build());
        app.startService(expand(RADIO, Radio71045_PlaylistManager.class, R.array.Radio71045_track_files,
                R.array.Radio71045_track_titles, R.array.Radio71045_track_descriptions, R.array.Radio71045_track_types));
        // Both intents are queued before any pump, and pump delivers them in order with rising
        // start ids, so CANCEL reaches the manager after EXPAND.
        app.startService(new Intent(RADIO + "action.CANCEL", null, app, Radio71045_PlaylistManager.class));
        host.pump();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio71045_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAnExpansionWhileItFetches() throws Exception {
        // A live stream named as a station playlist never ends: only cancel() stops the fetch.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio71045/radio_playlist_2", null);
        // addTracks blocks while fetching the never-ending stream, so it runs on its own thread
        // and the test thread stays free to call cancel().
        Thread expanding = new Thread(() -> builder.addTracks(new String[] {ContentServer.BASE_URL + "/s/a/"},
                new String[] {"Station A"}, new String[] {""}, new String[] {"STATION_PLAYLIST"}));
        expanding.start();
        Thread.sleep(500);
        assertTrue(builder.isRunning());
        builder.cancel();
        // The join is bounded, so a fetch that ignores cancel fails the isAlive check after 5 s
        // instead of hanging the run.
        expanding.join(5000);

        assertFalse(expanding.isAlive());
        assertTrue(builder.isCancelled());
        // Once cancelled, build() yields no playlist.
        assertEquals(null, builder.build());
    }

    private Intent load(String filename, long maxAge) {
        // The explicit class sets the intent's component, so Host finds the manager by class
        // without a package manager lookup.
        Intent intent = new Intent(PODCAST + "action.LOAD", null, app, Podcast5470_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** An EXPAND request for a manager, with its screen's resource arrays. */
    private Intent expand(String manager, Class<?> service, int files, int titles, int descriptions, int types) {
        // The manager and service arguments must name the same screen, since the action prefix and
        // the component are chosen separately.
        Intent intent = new Intent(manager + "action.EXPAND", null, app, service);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        return intent;
    }
}
