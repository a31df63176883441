/*
 * Robolectric tests that drive the podcast player screen through its buttons and check
 * AudioService afterwards. Each test starts ContentServer and a fresh Host, builds the Podcast5470
 * activity, and pumps the host after building and after every click before asserting. Advancing
 * the host by Host.MEDIA_DURATION is what ends the current track here, so the repeat handling
 * runs. Row state text is read by laying the RecyclerView out at a fixed size and taking the
 * holder at a position.
 */
package com.mivorio.dev137436.app270580;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;

/**
 * AudioService under the two player screens, started as a user would: the Host creates and binds
 * the services, MediaPlayer is Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * A fresh Host per test; AudioService is fetched from it after the first click rather than
     * kept in a field.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        host = new Host();
    }

    @Test
    public void podcastPlayStartsTheListAndTrackEndsFollowTheRepeatMode() {
        Podcast5470 podcast = Robolectric.buildActivity(Podcast5470.class).setup().get();
        host.pump();
        click(podcast, R.id.play);
        AudioService service = host.service(AudioService.class);
        // Play starts at index 0 and the first row shows the PLAYING label as the activity renders
        // it.
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(0, service.trackIndex);
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(podcast), rowState(podcast, 0));

        // OFF: the next track follows.
        host.advance(Host.MEDIA_DURATION);
        // Repeat is OFF when the screen starts, so the end of track 0 moves to index 1 and
        // playback goes on.
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(podcast), rowState(podcast, 1));

        // ONE_TRACK: the same track again.
        click(podcast, R.id.indicator_repeat);
        host.advance(Host.MEDIA_DURATION);
        // The index stays 1 after the track ends, so the same item plays again.
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void pastTheLastTrackOnlyAllTracksStartsOver() {
        Podcast5470 podcast = Robolectric.buildActivity(Podcast5470.class).setup().get();
        host.pump();
        click(podcast, R.id.play);
        AudioService service = host.service(AudioService.class);
        // last is the final index; with a one-item playlist the loop does nothing and playback
        // already sits on it.
        int last = service.getPlaylist().size() - 1;
        for (int i = 0; i < last; i++) {
            click(podcast, R.id.next);
        }
        assertEquals(last, service.trackIndex);
        // Set on the service directly; with ALL_TRACKS the end of the last track wraps to index 0
        // and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.advance(Host.MEDIA_DURATION);
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // ALL_TRACKS is still set, so prev from index 0 wraps back to last.
        click(podcast, R.id.prev);
        assertEquals(last, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        host.advance(Host.MEDIA_DURATION);
        // With OFF the end of the last track stops playback and leaves that row's state text
        // empty.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", rowState(podcast, last));
    }

    @Test
    public void unplayableSourceEndsInTheErrorBroadcastAndTheStatusText() {
        Podcast5470 podcast = Robolectric.buildActivity(Podcast5470.class).setup().get();
        host.pump();
        AudioItem first = ((PlaylistAdapter) ((RecyclerView) podcast.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The shadow player throws for the first item's URI when it is set as the data source, so
        // playing that track fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(first.uri), new IOException("unplayable"));
        click(podcast, R.id.play);
        assertEquals(AudioService.PlayerState.Stopped, host.service(AudioService.class).getPlayerState());
        // The title line shows audio_error_playing filled in with the failing item's title.
        assertEquals(podcast.getString(R.string.audio_error_playing, first.title),
                ((TextView) podcast.findViewById(R.id.track_title)).getText().toString());
    }

    private String rowState(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.item_state)).getText().toString();
    }

    private View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no window, so it is measured and laid out at 480 by 800 pixels first;
        // without a layout, or for a row outside that area, findViewHolderForAdapterPosition gives
        // null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by a pump, so the assertions after it see the state the click
        // led to.
        host.pump();
    }
}
