/*
 * Uses one MediaPlayer per track. PLAY, PAUSE, STOP, PREVIOUS and NEXT arrive through
 * onStartCommand, play builds a fresh player, and the prepared, completion and error callbacks
 * move the state on. Every transition goes through setState, which mirrors it into the playlist,
 * broadcasts it, drives the one-second position ticks and switches the foreground notification.
 * The bound AudioCacheService supplies downloaded file paths. Playlist managers reach the instance
 * through the static running field on the main thread, and a PLAY whose playlist is absent waits
 * in pendingPlaylistId until a matching list arrives.
 */
package com.mivorio.dev137436.app270580;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one Playlist at a time with a MediaPlayer, for every player screen. An asset plays through
 * its AssetFileDescriptor, a downloaded episode from the file AudioCacheService holds for its uri,
 * anything else is streamed from its URL. Changes are sent as local broadcasts, and while a track
 * plays the service runs in the foreground with a notification naming it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused also covers a track paused while still preparing; onPrepared then leaves it Paused
     * instead of starting it.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev137436.app270580.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * For PLAY, -1 or a missing extra means the playlist's current track; TRACK_CHANGED sends the
     * chosen index back.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * A PLAY without it keeps the previous type, and every STATE_CHANGED carries it.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * Start position in ms for a newly started track; play raises negative values to 0.
     */
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Both this and the load intent must be present before the service asks a manager for a
     * playlist it does not hold.
     */
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = PREFIX + "audio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Spacing in ms of POSITION_CHANGED broadcasts, sent only while Playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, reached by the static calls of the playlist managers. */
    private static AudioService running;

    /** The screen kind driving the player (2 podcast, 3 radio). */
    public int playerType;

    public PlayerState state = PlayerState.Stopped;

    /** Index of the current track in the playlist, -1 when none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; every read of position or duration depends
     * on it.
     */
    private boolean prepared;
    /**
     * Set per track by setDataSource; isStreaming and isLocal read it only while not Stopped.
     */
    private boolean streaming;
    private boolean active = true;
    private boolean autoStart = true;
    /**
     * Position in ms applied once by onPrepared and then cleared; it also holds seeks requested
     * before media is ready and the seek of a PLAY waiting for its playlist.
     */
    private int seekOnPrepared;
    /**
     * Notification title taken from PLAY's EXTRA_TITLE; the app name is used when it is empty.
     */
    private String title;
    /**
     * Non-null while a PLAY waits for its playlist; takeOver clears it when a list with the same
     * database arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcaster;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * cacheService is filled asynchronously after the bind in onCreate. A PLAY handled before the
     * connection arrives finds no cache service, so setDataSource streams the track from its uri.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Reschedules itself only while Playing, so any other state ends the chain.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition(getPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * The manager loaded a playlist. A PLAY waiting for it starts now; a service holding the same
     * playlist takes the new instance over.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        onPlaylistChanged(loaded);
    }

    /**
     * An expanded list takes the same path as a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistChanged(expanded);
    }

    /**
     * A null list is dropped before posting. The post runs takeOver on the main thread, whatever
     * thread the manager calls from.
     */
    private static void onPlaylistChanged(final Playlist changed) {
        if (changed == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running service the list is dropped; a later PLAY with an id and load
                // intent asks for it again.
                if (running != null) {
                    running.takeOver(changed);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks; onDestroy clears it only while it still
        // points at this instance.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; creating the same id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Auto-create keeps the cache service alive while this service is bound to it. cacheBound
        // records whether onDestroy must unbind.
        cacheBound = bindService(new Intent("com.mivorio.dev137436.app270580.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player and cancels pending ticks before dropping the cache binding.
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (intent.hasExtra(EXTRA_TITLE)) {
                title = intent.getStringExtra(EXTRA_TITLE);
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A held list counts only when its database equals the requested id. For example, a
            // held list "a" and a PLAY for "b" sends the load intent and defers the track and
            // seek.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.database))) {
                // The playlist is not here (the process was recreated, or another screen's list is
                // held): the manager loads it and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                seekOnPrepared = seekTo;
                try {
                    // A cancelled sender ends the wait, and an error broadcast is sent in place of
                    // playback.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.audio_error_no_playlist));
                }
            } else {
                // Without an id or a load intent, the held playlist is used as it is.
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // Not sticky, so the system does not recreate a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These getters give bound screens the command actions without the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list's playerState follows the player from here on; a list let go shows Stopped. The
     * current track keeps its place when the new list holds its uri.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The released list is marked Stopped so it no longer shows a state it does not follow.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        // Finds the current track in the new list by uri. For example, a track at index 3 that the
        // new list holds at 5 gets trackIndex 5; a track the list lacks gets -1, and the list
        // shows Stopped.
        trackIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem.uri) : -1;
        if (playlist != null) {
            playlist.playerState = trackIndex >= 0 ? state : PlayerState.Stopped;
        }
    }

    /**
     * An active service moves on at a track's end by the playlist's repeat mode; an inactive one
     * stops after the track.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * When false, a prepared track waits paused instead of starting.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Ignored with no playlist, because the mode is stored on the list.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    /** True while the current track comes from an asset or a downloaded file. */
    public boolean isLocal() {
        return state != PlayerState.Stopped && !streaming;
    }

    public boolean hasCurrentTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    /** True when the player holds prepared media, so position and duration are known. */
    public boolean hasMedia() {
        return player != null && prepared;
    }

    /** In milliseconds, -1 when no media is prepared. */
    public int getPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Same -1 rule as getPosition.
        return hasMedia() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // With prepared media the seek is immediate and a POSITION_CHANGED goes out at once,
        // without waiting for the next tick. Otherwise the position waits for onPrepared.
        if (hasMedia()) {
            player.seekTo(millis);
            sendPosition(millis);
        } else {
            seekOnPrepared = millis;
        }
    }

    /**
     * The current track's title (its uri when it has none), or the no_track text when nothing
     * plays.
     */
    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        return currentName();
    }

    /** The current track's title, its uri when it has none. */
    private String currentName() {
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * A negative index plays the playlist's current track. The paused current track resumes; the
     * playing one goes on.
     */
    private void play(int index, int seekTo) {
        // A missing playlist is an error here. Only onStartCommand's id-and-load-intent route
        // waits for a list.
        if (playlist == null) {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, a list whose current index is -1 starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A null from getItem is reported with the same no-playlist message.
        if (item == null) {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        // Same track at the same index with a live player: only Paused changes, so a repeated PLAY
        // never restarts it. A track paused during preparation returns to Preparing, so onPrepared
        // will start it.
        if (AudioItem.isSame(item, currentItem) && index == trackIndex && player != null) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
            }
            return;
        }
        // The old player goes before currentItem changes, and callbacks compare against player, so
        // late ones from it are ignored.
        releasePlayer();
        currentItem = item;
        trackIndex = index;
        // The playlist's cursor follows, so skip and completion advance from this track.
        playlist.setCurrentIndex(index);
        // Negative seeks become 0, which onPrepared treats as no seek.
        seekOnPrepared = Math.max(seekTo, 0);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // IOException and runtime exceptions from setDataSource or prepareAsync both end in fail,
        // which stops the service.
        try {
            setDataSource(item);
            // Preparing is broadcast only after the source is set, so a failed source never
            // reports Preparing.
            setState(PlayerState.Preparing);
            sendNowPlayingText();
            // Asynchronous so a network stream does not block the main thread; onPrepared
            // continues.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // The cache lookup only matters for non-asset tracks; an asset plays from the bundle even
        // when marked downloaded.
        String path = cacheService != null && cacheService.isDownloaded(item.uri) ? cacheService.getFilePath(item.uri) : null;
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset names are relative to the playlist's folder. For example, folder "x" and uri
            // "a.mp3" open "x/a.mp3", and no folder opens "a.mp3".
            AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                afd.close();
            }
        } else if (path != null && path.length() > 0) {
            player.setDataSource(path);
        } else {
            streaming = true;
            // Everything else, including a remote track whose download is not recorded, is read
            // from its uri.
            player.setDataSource(item.uri);
        }
    }

    /**
     * Only Playing and Preparing change; a Paused or Stopped player is left as it is.
     */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared leaves the track paused.
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases and calls stopSelf even when already Stopped, so STOP also ends an idle service.
     * The Stopped broadcast and text go out only on a real transition.
     */
    private void stop() {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            sendNowPlayingText();
        }
        stopSelf();
    }

    /**
     * Previous and next move the playlist's cursor by its own rules and play the track there.
     */
    private void skip(boolean forward) {
        // advance with MANUAL and previous decide whether the cursor moved; when they return
        // false, nothing plays. The new track starts at 0.
        if (playlist != null && (forward ? playlist.advance(Playlist.AdvanceCause.MANUAL) : playlist.previous())) {
            play(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // The seek comes before start, so playback begins at the saved position.
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        seekOnPrepared = 0;
        // Starts only if nothing paused it during preparation and autoStart holds. A pause while
        // preparing leaves the prepared track waiting Paused.
        if (state == PlayerState.Preparing && autoStart) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * At a track's end an active service moves on by the playlist's repeat mode (the same track
     * under ONE_TRACK, past the last one only under ALL_TRACKS); otherwise it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Same stale-player guard as onPrepared.
        if (mp != player) {
            return;
        }
        // advance with COMPLETED applies the repeat rules. Releasing first sets player to null, so
        // play's same-track shortcut is skipped and a fresh player replays even the same track
        // under ONE_TRACK.
        if (active && playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED)) {
            releasePlayer();
            play(playlist.getCurrentIndex(), 0);
        } else {
            // At the end of the list, or when inactive, the service stops itself.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Broadcasts Stopped before the error, then ends the service. currentName works because play
     * sets currentItem before any step that can fail.
     */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.audio_error_playing, currentName()));
        stopSelf();
    }

    /**
     * A playlist from the manager: plays the track a PLAY waited for, or takes the place of the
     * same playlist held here, keeping the current track by its uri.
     */
    private void takeOver(Playlist changed) {
        // For a waited-for list, installs it and plays the deferred index; seekOnPrepared kept the
        // deferred seek meanwhile.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(changed.database)) {
            pendingPlaylistId = null;
            setPlaylist(changed);
            play(pendingTrackIndex, seekOnPrepared);
        } else if (playlist != null && playlist != changed && playlist.isSameAs(changed)) {
            setPlaylist(changed);
            if (trackIndex >= 0) {
                changed.setCurrentIndex(trackIndex);
            }
        }
    }

    private void releasePlayer() {
        // Cleared even without a player, so hasMedia turns false at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // Every transition reaches the held playlist and the STATE_CHANGED receivers, with the
        // current item attached even when it is null.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        send(intent);
        // Ticks are cancelled on each change and restarted only for Playing, so at most one tick
        // is pending.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            mainHandler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
            // Playing runs in the foreground. Stopped removes the notification. Paused and
            // Preparing leave the foreground but keep an updated notification showing.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Names the track and opens the screen whose playlist plays (the app's start when unknown).
     */
    private Notification buildNotification() {
        Intent screen = null;
        if (playlist != null && playlist.managerQualifier != null) {
            // managerQualifier is used as a class name within this package context.
            screen = new Intent().setClassName(this, playlist.managerQualifier);
        } else {
            screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (screen != null) {
            screen.putExtra("fromNotification", true);
            // Clear-top with single-top brings an existing screen forward instead of stacking a
            // new one.
            screen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // FLAG_IMMUTABLE exists from API 23, and newer Android releases require a mutability flag
        // on PendingIntents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Only a playing track shows the play icon and an ongoing notification; other states can
        // be swiped away.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title != null && title.length() > 0 ? title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state == PlayerState.Playing)
                .setContentIntent(screen == null ? null : PendingIntent.getActivity(this, 0, screen, flags))
                .build();
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        // Carries the current uri with the position, null when no track has been played.
        intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.uri : null);
        send(intent);
    }

    private void sendNowPlayingText() {
        // Sends an empty text when nothing plays, unlike getNowPlayingText, which returns
        // no_track.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", hasCurrentTrack() ? getNowPlayingText() : ""));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // A receiver's IntentFilter must list the default category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
