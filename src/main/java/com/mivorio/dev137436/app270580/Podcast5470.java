/*
 * Shows the podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is built directly from resource
 * arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Podcast5470_PlaylistManager service. That service answers with local broadcasts, and
 * PlaylistManagerReceiver then swaps in the new playlist, syncs it with the audio service and
 * refreshes the adapter. onStart binds both services and registers four local receivers, and
 * onStop unbinds and unregisters them and asks for the playlist and cache to be saved.
 * CacheStatusTask brings each item's cache state into line with the files on disk and with what
 * the service is playing. Context menu entries carry the track index as their item ID and a
 * MENU_GROUP_ constant as their group, and onContextItemSelected dispatches on that group.
 */
package com.mivorio.dev137436.app270580;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app270580.AudioService.PlayerState;
import com.mivorio.dev137436.app270580.Playlist.AdvanceCause;
import com.mivorio.dev137436.app270580.Playlist.PlayOrder;
import com.mivorio.dev137436.app270580.Playlist.PlaylistType;
import com.mivorio.dev137436.app270580.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast5470 extends MivorioActivity implements View.OnClickListener,
        PlaylistItemHolder.ItemClickListener, PlaylistItemHolder.ContextMenuListener,
        PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.AdapterDataListener
{
    /**
     * Set as builder.database on every playlist built here; createPlayIntent forwards the
     * playlist's database under KEY_PLAYLIST_ID so the service can tell which list a play request
     * belongs to.
     */
    private static final String DATABASE = "com.mivorio.dev137436.app270580.Podcast5470_Episode";
    private static final String ACTIVITY_NAME_BASE = "Podcast";
    /**
     * File name sent with every load, save and expand request to the playlist manager, and with
     * the load intent embedded in play intents, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast5470_playlist.json";
    /**
     * Path given to each PlaylistBuilder here, both for the direct build in onCreate and for the
     * empty playlist handed to the manager before expanding.
     */
    private static final String PLAYLIST_PATH = "Podcast5470/podcast_playlist_0";
    /**
     * Track index the play button sends when there is no playlist to ask for a current index.
     */
    private static final int DEFAULT_TRACK_INDEX = 0;
    /**
     * Sentinel for no track, also compared against results that use -1 for no position, such as
     * findFirstCompletelyVisibleItemPosition and playlist.indexOf.
     */
    private static final int NO_TRACK_INDEX = -1;
    /**
     * Stamped onto audioService.playerType and into intent extras each time this activity hands
     * the service its playlist.
     */
    static final int PLAYER_TYPE = 2;
    /**
     * These four resource array IDs feed builder.withResources, Playlist.isExpandable and the
     * extras of the EXPAND request; changing one changes all three paths.
     */
    private static final int FILES_RES_ID = R.array.Podcast5470_track_files;
    private static final int TITLES_RES_ID = R.array.Podcast5470_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Podcast5470_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Podcast5470_track_types;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the track
     * info dialog, the refresh action state and the status text.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_ACTION_SHOW_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * SharedPreferences file holding PLAYLIST_MODE, written by setPlayOrder and read by
     * getPlayOrder, and REPEAT_MODE, written by setRepeatMode.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app270580.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * One day; passed as the maximum age of a load request when the activity starts fresh and when
     * onRestart finds the stored playlist saved.
     */
    private static final long DEFAULT_PLAYLIST_STALE_TIME_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Intent extra naming a track to start once the playlist and service are both ready; read into
     * autoPlayTrack in onCreate.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Extras on play intents sent to AudioService: the track index, the player type, the
     * playlist's database and the manager's action prefix.
     */
    private static final String KEY_TRACK_INDEX = "com.mivorio.dev137436.app270580.extra.TRACK_INDEX";
    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev137436.app270580.extra.PLAYER_TYPE";
    private static final String KEY_PLAYLIST_ID = "com.mivorio.dev137436.app270580.extra.PLAYLIST_ID";
    private static final String KEY_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app270580.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * FLAG_ACTIVITY_CLEAR_TOP, so opening the episode screen reuses an existing instance in the
     * task and drops activities above it.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP;

    private static final String ANALYTICS_EVENT_SUFFIX = "_event";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group IDs. Each entry's item ID is the track index, so onContextItemSelected
     * can switch on the group and act on the index directly.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TAGS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

  /**
   * Managed dialog IDs for the track info dialog and its progress dialog, handled in
   * onCreateDialog and onPrepareDialog.
   */
  protected static final int DIALOG_TRACK_INFO = 2;
  
  protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the Download and Download and Play entries in onCreateContextMenu.
     */
    private static boolean allowDownloads = true;

    /**
     * Shared helper consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate reads it from AppInfo.getLabelId; the share actions use the label it names
     * as fallback text.
     */
    int labelId = -1;

    /**
     * Kind of sound request in flight, 1 ringtone, 2 notification, 3 alarm, or -1 for none; it
     * also serves as the runtime permission request code so onRequestPermissionsResult can map
     * back.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Track index kept across the permission dialogs and the settings screen; reset to
     * NO_TRACK_INDEX whenever the sound request finishes or is refused.
     */
    private int pendingTrackIndex = NO_TRACK_INDEX;

    /**
     * The refresh menu item found in onCreateOptionsMenu; null before the menu exists or when
     * refresh was removed, which is why showRefreshAction may have to defer.
     */
    private MenuItem refreshItem;
    
    /**
     * Set when showRefreshAction runs before refreshItem exists, so onCreateOptionsMenu starts the
     * progress view once the item is available.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    
    /**
     * Result of Playlist.isExpandable for the track arrays; decides whether the playlist goes
     * through the manager and whether onStop and onRestart save or reload it.
     */
    private boolean playlistIsExpandable;
    
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; it may be replaced by the service's own instance in
     * onServiceConnected or by the manager's loaded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private AudioCacheData cacheData;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    
    private SeekBar seekBar;
    
    private TextView currentTimeView;

    private TextView statusTextView;

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    private int tintColor = -536870913;

    private int tintColorDark = -536870913;
    
    private int primaryColor;
    
    /**
     * Last status message shown in the title view; saved and restored with the instance state.
     */
    private String statusText;

    /**
     * audioServiceBinding is set before bindService so a second onStart does not bind again before
     * the connection arrives; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceBinding = false;

    /**
     * Receives the AudioService once bound and reconciles playlists: an empty service takes ours,
     * a service holding the same list lends us its instance, and a service holding another list
     * keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which the check
            // below guards against before any service call.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef
                    .get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();

                // With no playlist or an empty one in the service, this activity's playlist
                // becomes the service's.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    /* AudioService does not have a playlist.  Give it our playlist. */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(playlistFromService)) {
                    /* This activity and the AudioService have the same playlist.  Use the
                     * service's playlist object so both share the same instance.
                     */
                    playlist = playlistFromService;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromService);
                    }
                }

                // An AsyncTask instance can execute only once, so a new CacheStatusTask is built
                // for each connection.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }

                // A track requested by the starting intent wins over playFirstTrack; both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    /* A track was requested by the starting intent. */
                    playTrack(autoPlayTrack);
                    autoPlayTrack = NO_TRACK_INDEX;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, points it at the shared cache file, merges this podcast's
     * cache file, and gives the adapter the cache for status display.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef
                    .get();
            cacheServiceBound = true;
            // The LOADED broadcast for either of these two file names later reruns CacheStatusTask
            // and refreshes the list.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5470_cache.dat");
            
            // Reactivates the audio service when it already holds this activity's playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheData(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's cache reference so rows stop reading download state from a
            // service that has gone.
            cacheServiceBound = false;
            cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheData(null);
            }
        }
    };
    

    /**
     * Each run shows or hides currentTimeView according to blinkVisible and then flips the flag,
     * so successive runs alternate the view's visibility.
     */
    private BlinkToggler blinker = new BlinkToggler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time text, and reposts itself one second
     * later only while the service reports playing, so it stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returning -1 means no position; the bar is set to it and the
                    // time text reads 0:00.
                    if (pos != NO_TRACK_INDEX) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatPosition(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app270580.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent from this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Counts as playing this list when the service has no playlist at all, so the
                // loaded list is also handed to an idle service.
                boolean wasPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The manager's playlist carries whatever order and repeat mode it was stored
                // with; these lines replace them with the current preference and the OFF default.
                RepeatMode repeatMode = getRepeatModeDefault();
                PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast5470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // Only a loaded playlist is saved here; an expanded one was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from the track
                // resource arrays.
                refreshPlaylistFromFiles();
            } else if ("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatModeDefault();
                PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast5470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion finished, so the refresh spinner is removed whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        // A failed expansion stops the refresh spinner; other statuses leave the
                        // UI unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    

    /**
     * Handles download cache broadcasts: status changes redraw the list, deletions of this
     * playlist's tracks raise a toast, reloads of this activity's cache files rerun
     * CacheStatusTask, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app270580.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // Only tracks found in this playlist trigger the deleted toast; broadcasts
                        // about other lists' files are ignored.
                        int trackIndex = playlist.indexOf(fromUri);
                        if (trackIndex != NO_TRACK_INDEX) {
                            Toast.makeText(Podcast5470.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                if (filename != null) {
                    // Only reloads of the two cache files this activity uses trigger a recount;
                    // other cache files loaded by other screens are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast5470_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast5470.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    

    /**
     * Mirrors AudioService state on screen: state changes redraw the list, position changes move
     * the seek bar, and errors appear in the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return; // Do not do any UI updates for broadcasts from other playlists
            }
            if ("com.mivorio.dev137436.app270580.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app270580.extra.STATE");
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app270580.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position extra reads as 0, which shows as the start of the
                    // track.
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app270580.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(pos));
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270580.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app270580.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Stores the message in statusText too, so it survives a configuration change.
                    showStatusText(msg);
                }
            }
        }
    }

    /**
     * Set by audioServiceConnection, cleared in onDestroy.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same two-flag scheme as the audio service: binding guards against double binds, bound is set
     * on connection.
     */
    private boolean cacheServiceBound;

    private boolean cacheServiceBinding;

    /**
     * Set when cacheServiceConnection connects and cleared in onStop after unbinding; many paths
     * fall back to sending intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager used to register and unregister all four receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache status scan; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    
    /**
     * These flags gate the ringtone, notification, alarm and share actions in the menus and in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean shareOnContextMenu = false;

    private boolean shareOnToolbar = false;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; task callbacks post through it so dialog calls
     * run on that thread.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;

    /**
     * Vertical scroll of the track info description; captured in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog's rows; an empty or null value hides that row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose info is being fetched; a non-null value at save time is restored in onCreate and
     * makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;

    /**
     * Running fetch for the track info dialog; its cancel listener and onDestroy cancel it.
     */
    ProgressRunner infoTask;

    /**
     * Compared in isNewBadHtml and carried across recreation in the instance state; volatile
     * because it may be read off the main thread.
     */
    volatile String lastBadHtmlUrl;

    private boolean playFirstTrack;

    private int rotation = -1;

    /**
     * Track index to start once playlist and service are both ready, or NO_TRACK_INDEX when none
     * is pending.
     */
    private int autoPlayTrack = NO_TRACK_INDEX;
    
    private boolean canRetainInstance;

    /**
     * Gets a pending intent suitable to start AudioService with a single track.
     * 
     * @param context the Context in which this PendingIntent should start the service.
     * @param playlist the playlist to use with the started AudioService.  Passing null
     *      indicates that no playlist information was passed to the AudioService.
     * @param index the index of the single track to start in the service list.
     * @param title If non-null, this is used as the Title in any ongoing notifications
     * @param requestCode the request code for the pending intent.
     * @return the pending intent
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
            int requestCode) {
        // Wraps createPlayIntent in a service PendingIntent; the caller picks requestCode so
        // separate requests do not collapse into one PendingIntent.
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService and embeds a PendingIntent that asks the playlist
     * manager to load PLAYLIST_FILENAME, letting the service recover the playlist when it is
     * started on its own.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PLAY", null, context,
                AudioService.class);
        serviceIntent.putExtra(KEY_TRACK_INDEX, index);
        serviceIntent.putExtra(KEY_PLAYER_TYPE, PLAYER_TYPE);
        if (playlist != null) {
            serviceIntent.putExtra(KEY_PLAYLIST_ID, playlist.database);
        }
        serviceIntent.putExtra(KEY_PLAYLIST_MANAGER_PREFIX, Podcast5470_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.TITLE", title);
        }
        Intent loadIntent = Podcast5470_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Takes its request code from RequestCodes.nextCode() instead of reusing the play
        // request's code.
        PendingIntent loadPlaylistIntent = PendingIntent.getService(context, RequestCodes.nextCode(),
                loadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
        return serviceIntent;
    }

    /**
     * Builds share text: the title plus any artist, album and formatted date in parentheses, then
     * the URI. E.g. title "Ep 1", artist "Ann", no album, a date gives "Ep 1 (Ann, <short date>)
     * <uri>"; no title but a URI gives just the URI.
     */
    private String describeTrack(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.dateText;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // Parentheses appear only when at least one of artist, album or date is present;
                // the nested branches only decide where commas go.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }
                status = title + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                status = item.uri;
            }
        }
        // With neither title nor URI, status stays empty and the resource string is formatted with
        // an empty argument.
        return getString(R.string.listening_to, status);
    }

    /**
     * Checks for permission to write files, then sets the appropriate system sound file.
     * 
     * @param forRequest The kind of ringtone being set.  Uses values defined in {@link #onRequestPermissionsResult(int, String[], int[])}.
     * @param chosenIndex the index of the selected track to be set as a sound
     */
    private void requestStorageThenSet(int forRequest, int chosenIndex) {
        // Stores the request before any dialog so the dialog handlers, onRequestPermissionsResult
        // and onActivityResult can finish or cancel it.
        pendingPermissionRequest = forRequest;
        pendingTrackIndex = chosenIndex;
        // When storage permission is missing, shows an explanation dialog first if the system says
        // a rationale is due, else requests it at once; the request code is the sound kind.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast5470.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = NO_TRACK_INDEX;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = NO_TRACK_INDEX;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, forRequest);
            }
        } else {
            // Permission already held: sets the sound right away and clears the pending request,
            // since no callback will arrive.
            switch (forRequest) {
                case 1: // Ringtone
                    setSystemSound(chosenIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setSystemSound(chosenIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setSystemSound(chosenIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = NO_TRACK_INDEX;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
            Intent loadIntent = new Intent("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.action.LOAD",
                    null, this, Podcast5470_PlaylistManager.class);
            loadIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            loadIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
            startService(loadIntent);
    }

    /**
     * Called from a fetch task's callback with the fetched PlaybackState; fills the dialog fields
     * and swaps the progress dialog for the info dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final PlaybackState info) {
        // Clearing these first means a later save will not record a fetch as still pending, and
        // cancelling the progress dialog no longer cancels a finished task.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // PlaybackState.empty() is compared by identity. That instance, like null, means
                    // no station data, and only the item title is shown.
                    if (info != null && info != PlaybackState.empty()) {
                        // Title and station status are joined with the platform line separator; a
                        // song title adds a blank line before it.
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline, any other value as online; the listener
                        // counts and bitrate follow on separate lines.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Album, artist and year are always blank from this path, so those rows are
                    // hidden when the dialog is prepared.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives "podcast_event".
     */
    static private String getAnalyticsEventName() {
        return ACTIVITY_NAME_BASE.toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Repeat mode applied to every loaded playlist; the stored REPEAT_MODE preference is not read
     * here.
     */
    private static RepeatMode getRepeatModeDefault() {
        return RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays.
     */
    private void refreshPlaylistFromFiles() {
        // Hands the manager an empty playlist with this screen's path, order and database, then
        // asks it to fill it from the four resource arrays and save the result; completion arrives
        // as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast5470_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.type = PlaylistType.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.database = DATABASE;
        Podcast5470_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILES_RES_ID",
                FILES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.TITLES_RES_ID",
                TITLES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                DESCRIPTIONS_RES_ID);
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner now, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Brings the freshly loaded playlist in line with the playlist held by the audio service,
     * then hands it to the service.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded playlist exist. When the service has
        // no playlist, the loaded one is handed over as is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.getDefault();
                // Compared against the activity's previous playlist, not the loaded one. If the
                // service holds some other list that is also not the same as the loaded one, the
                // method returns and the service keeps its own list.
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the item is looked up, first as an item and
                    // then by URI. E.g. index 3 holding another episode after a refresh, with the
                    // playing episode now at 5, gives 5.
                    int currentIndex = playlistFromService.getCurrentIndex();
                    if (currentIndex == NO_TRACK_INDEX || !AudioItem.isSame(playlistFromService.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // The service's index does not match its current item, so look the item up.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == NO_TRACK_INDEX) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = NO_TRACK_INDEX;
                        }
                    }
                    // An unresolved index, -1 or out of range, leaves the loaded playlist's own
                    // current index untouched.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state so the list shows the right play or pause
                // state for the current row.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Creates the list adapter if needed and gives it the current playlist and cache data,
     * then starts any pending playback.
     */
    private void updateAdapter() {
        // Nothing to do before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and for both listener roles of the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheData(audioCacheService);
                }
            }
        }
        // Runs after the adapter has the data, so the saved position can be reached.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A pending track starts only when the service is preparing, or paused on another
            // playlist, so playback already running on this list is not restarted; the request is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean wasPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !wasPlayingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_TRACK_INDEX;
            } else if (playFirstTrack) {
                boolean wasPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !wasPlayingThis)) {
                    playTrack(0);
                }
            } else {
                // Returning here leaves playFirstTrack untouched; it is cleared only after a
                // pending auto-play or first-track request has been checked.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Order comes from the PLAYLIST_MODE preference, else the current playlist, else the service,
     * else SEQUENTIAL. A stored name that is not a PlayOrder constant makes valueOf throw.
     */
    private PlayOrder getPlayOrder() {
        String storedOrder = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        PlayOrder order = storedOrder != null ? PlayOrder.valueOf(storedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else {
                if (audioService != null) {
                    order = audioService.getPlayOrder();
                } else {
                    order = PlayOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Scrolls the list to the saved position, or to the top if none was saved.
     */
    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity, separate from PREFS_NAME; a missing
        // listIndex scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Records the first fully visible row, and with a playlist its player state and current index,
     * in this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible; 0 is stored instead so restoring scrolls
            // to the top.
            if (index == NO_TRACK_INDEX) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds a playlist isSameAs this one; the receivers
     * and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the cache file on disk for a cache path; called from CacheStatusTask's background
     * thread. A null or empty path counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Shows an alert dialog to allow the user to select how to dismiss it.
     * 
     * @param message the message to show in the dialog.
     * @param onClick the handler for button clicks on either the Yes or No button.
     * @param onCancel the handler for cancellation of the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves Yes and No; it tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, onClick)
                .setNegativeButton(android.R.string.no, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Marks the index current, hands the playlist to the service and sends it a play intent
     * carrying any saved progress as SEEK_TO. Nothing is sent when the adapter has no item at that
     * index or the service is not bound yet.
     */
    private void playTrack(int chosenIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(chosenIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(chosenIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(KEY_TRACK_INDEX, chosenIndex);
            if (audioCacheService != null) {
                // A saved progress of 0 or more resumes from there; a negative value means no
                // saved position and sends no seek.
                int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app270580.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            // Forces showStatusText to look the title view up again.
            statusTextView = null;
            // Binds with the same play intent when the connection is not up, so playback and
            // binding share one request.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Saves the chosen track to a file on the device, then sets it as the
     * specified sound type.
     *  
     * @param chosenIndex the index of the selected track to be set as a sound
     * @param soundType one of {@link RingtoneManager#TYPE_NOTIFICATION}, etc.
     */
    private void setSystemSound(final int chosenIndex, int soundType) {
            // Checks in order: storage mounted, playlist present, index valid, not a live stream,
            // and for ringtones a phone radio; each failure shows its own toast and stops.
            if (!isExternalStorageMounted()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist != null) {
                AudioItem chosenItem = null;
                if (playlist.isValidIndex(chosenIndex)) {
                    chosenItem = playlist.getItem(chosenIndex);
                }
                if (chosenItem != null) {
                    if (chosenItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the copying and registration, using the item and the
                    // playlist folder.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.AUDIO_ITEM", chosenItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
    }

    /**
     * Applies the order to the local list and the service's list, then stores its enum name under
     * PLAYLIST_MODE in the PREFS_NAME file.
     */
    private void setPlayOrder(PlayOrder order, String toastMessage) {
        // Updates the local playlist and the service's playlist, which may be distinct objects, so
        // both use the new order at once.
        if (playlist != null) {
            playlist.playOrder = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
        }
        // Stored by enum name; getPlayOrder reads it back first on later starts.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", order.name()).commit();
        // Menu callers pass null, which shows no toast; the shuffle button passes a message.
        showToast(toastMessage);
    }

    /**
     * The service applies the mode to its own playlist through setRepeatMode, the local playlist
     * is set directly, and the mode is stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        /* Preserve mode as preference */

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        showToast(toastMessage);
    }

    /**
     * Reuses one Toast so each new message replaces the text of the previous one instead of
     * queueing another toast; empty or null messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtmlUrl, which makes onPrepareDialog skip the
     * stream fetch for that URL.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache so a later
     * call finds the current view.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.track_title);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Asks the user to allow writing system settings before setting a sound.
     * 
     * @param forRequest The kind of system sound to set.  Uses values defined in {@link #onRequestPermissionsResult(int, String[], int[])}.
     * @param chosenIndex the index of the selected track to be set as a sound
     */
    private void requestSettingsPermission(final int forRequest, final int chosenIndex) {
        // Stores the request, then asks the user whether to open the system write-settings screen;
        // the answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
        pendingPermissionRequest = forRequest;
        pendingTrackIndex = chosenIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI points the settings screen at this app's own package.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app270580"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = NO_TRACK_INDEX;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = NO_TRACK_INDEX;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, swaps in the progress layout; otherwise remembers to do it when
     * onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenActionReady = false;
    }
    
    /**
     * The manager saves whatever playlist it holds as current, so it is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.action.SAVE",
                null, this, Podcast5470_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast5470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*
     * =======================================================
     *  Overrides
     * =======================================================
     */

    @Override
    public final void onItemSelected(int position) {
        // Opens the episode screen for the tapped row; the playlist reaches it through the
        // manager's static current playlist rather than the intent.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast5470_Episode.class);
        intent.addFlags(INTENT_FLAGS);
        intent.putExtra("TRACK_INDEX", position);
        Podcast5470_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityTracker.startTracked(this,
                new ActivityIntentRunner(this, intent));
    }

    /**
     * Creates the context menu.
     * 
     * @param menu the new context menu being built.
     * @param index the index of the audio item that was clicked to trigger the context menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds entries only for a valid index. Items that are remote, not local and not
        // downloaded get download, cancel, stream and playback entries; other items get play,
        // pause, stop, rewind and delete.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    if (allowDownloads) {
                        CacheItem.CacheState state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; Download and Play is also withheld while streaming. E.g.
                        // state NONE gives both entries, STREAMING gives only Download.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the download is running.
                    boolean canCancel = audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing, so a stopped or queued item can still be streamed.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind act on the service, so they need this row to be the
                    // service's current track of this playlist.
                    boolean isCurTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (isCurTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop needs the track playing or paused; rewind also needs a position past
                    // the start.
                    if (isCurTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        /*
                         * Not playing this track; offer rewind if it has saved progress.
                         */
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playlist's stored playerState, which
                    // syncPlaylistWithService copies from the service, instead of asking the
                    // service directly.
                    boolean playingThis = isPlayingThisPlaylist();
                    boolean playing = playingThis && playlist.isCurrent(index);

                    PlayerState state = playlist.playerState;
                    // Play is shown unless this exact row is current and Playing, so a paused
                    // current track offers both Play and Stop.
                    if (!playing || state != PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if (state == PlayerState.Playing
                                || state == PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        /*
                         * Not playing this track; offer rewind if it has saved progress.
                         */
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            menu.add(MENU_GROUP_DELETE, index, Menu.NONE,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (shareOnContextMenu) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Returns the activity name for analytics.
     * @return title of this activity for Analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
      // Title and type reported to analytics by the base activity.
      return getString(R.string.Podcast5470_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
      return ACTIVITY_NAME_BASE;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
      // Class names of possible parent screens, read from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
      return false;
    }
    
    @Override
    protected boolean isParentReachable() {
      // Delegates to the shared helper with the "material" key.
      return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Returning from the write-settings screen: if the grant now holds and a request is
        // pending, continues to the storage permission step; otherwise drops the request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != NO_TRACK_INDEX) {
                    requestStorageThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = NO_TRACK_INDEX;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the player control buttons and the shuffle and repeat indicators.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands over this playlist before play, so pressing play switches the service
                    // to this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist the default index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : DEFAULT_TRACK_INDEX;
                    intent.putExtra(KEY_TRACK_INDEX, index);
                    intent.putExtra(KEY_PLAYER_TYPE, PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                    // When the service is on this list, prev and next go through it; otherwise
                    // only the local cursor moves and the list is redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                }
            } else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceCause.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL is treated as shuffled, so a press always
                // toggles between the two.
                if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
                    setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles clicks for items in the context menu.
     * 
     * @see #onCreateContextMenu(ContextMenu, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID is the track index set in onCreateContextMenu; -1 goes to the base
        // class.
        int chosenIndex = item.getItemId();
        if (chosenIndex != NO_TRACK_INDEX) {
            switch (item.getGroupId()) {
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(chosenIndex);
                        // Only remote, non-live items are downloaded. With the cache service bound
                        // the call is direct; otherwise a DOWNLOAD intent starts the service with
                        // autoplay off.
                        if (chosenItem != null && chosenItem.isRemote() && !chosenItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAutoplay(chosenItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", chosenItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(chosenIndex);
                        if (chosenItem != null) {
                            boolean isLegalFormat = !chosenItem.type.isLiveStream();
                            if (chosenItem.isRemote() && isLegalFormat) {
                                // Builds a PendingIntent that starts playback of this index; the
                                // cache service fires it after the download, so the track plays
                                // once it is on disk.
                                int requestCode = RequestCodes.nextCode();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, chosenIndex, chosenItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(chosenItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", chosenItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem chosenItem = playlist.getItem(chosenIndex);
                        if (chosenItem != null) {
                            audioCacheService.cancelDownload(chosenItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    // Play and Stream share one path; whether the service streams is decided by
                    // the service and cache, not here.
                    playTrack(chosenIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop reach the service only when the chosen row is the service's
                    // current track of this playlist; otherwise the selection is consumed
                    // silently.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(chosenIndex)) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setActive(true);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(chosenIndex)) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setActive(true);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the service's current track, seeks the player to 0 and clears saved
                        // progress; for any other track only the saved progress is cleared. The
                        // list is redrawn if either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(chosenIndex)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(chosenIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(chosenIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(chosenIndex);
                        if (chosenItem != null) {
                            // Deletion goes through the bound service, or through a DELETE intent
                            // that starts it; the DELETED broadcast later raises the toast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(chosenItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", chosenItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareOnContextMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem chosenItem = playlist.getItem(chosenIndex);
                            if (chosenItem != null) {
                                // describeTrack always returns the formatted resource string, so
                                // the fallback applies only if that string comes out empty.
                                String shareString = describeTrack(chosenItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppInfo.getLabel(this, labelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    // Each sound type first checks the write-settings grant: with it the storage
                    // step runs, without it the settings dialog is shown and onActivityResult
                    // resumes the chain.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, chosenIndex);
                        } else {
                            requestSettingsPermission(1, chosenIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, chosenIndex);
                        } else {
                            requestSettingsPermission(2, chosenIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, chosenIndex);
                        } else {
                            requestSettingsPermission(3, chosenIndex);
                        }
                    }
                    break;

                case MENU_GROUP_TAGS:   // Long-press on title
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(chosenIndex);
                        if (chosenItem != null) {
                            // Stores the item, then shows the progress dialog; onPrepareDialog for
                            // that dialog starts the matching fetch task.
                            trackInfoItem = chosenItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true even
                    // when nothing was done.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and controls, restores saved fields, reads the auto-play extra, then
        // either requests a playlist load or builds the playlist directly.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5470_activity_title);
        // The player controls (their buttons call onClick) go into the list layout's stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.podcast_controls);
            stub.inflate();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Allows for optimizations if all item views of the adapter are the same size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }

        // Restore the saved values of member variables
        boolean trackInfoPending = false;
        // A restored dialog or pending fetch marks track info as pending, which changes the
        // maximum age sent with the load request below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            trackInfoPending = showingTrackInfo;
            lastBadHtmlUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_SHOW_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(
                    STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(
                    STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra leaves NO_TRACK_INDEX, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, NO_TRACK_INDEX);
            intent.getBooleanExtra("fromNotification", false);
        }        

        // Reset member variables without keeping any values
        playFirstTrack = false;

        // While the manager is already loading, no new request is sent; its broadcast will deliver
        // the playlist.
        if (!Podcast5470_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    TRACK_TYPES_RES_ID, FILES_RES_ID);
            
            // A fresh start asks for a playlist at most one day old; when a track info dialog is
            // being restored, 0 is sent as the maximum age instead.
            final boolean needToLoad = (!showingTrackInfo && !trackInfoPending);
            
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(needToLoad ? DEFAULT_PLAYLIST_STALE_TIME_MILLISECS : 0L);
            } else {
                // Create the playlist now, but do not expand it yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                builder = builder.withResources(this, FILES_RES_ID,
                        TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                builder.type = PlaylistType.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.database = DATABASE;
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start during a load, the expandable flag is computed here; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        TRACK_TYPES_RES_ID, FILES_RES_ID);
                needRefreshAction = playlistIsExpandable;
            }
            // Resumes the spinner for an expansion already in progress.
            if (Podcast5470_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    
    /**
     * Creates the two managed dialogs: the info dialog, whose OK and cancel both clear
     * showingTrackInfo, and an indeterminate progress dialog shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and discards the dialog only when a task is
                        // running; otherwise the cancel just closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      
        // Shares from the toolbar only when shareOnToolbar is set; otherwise the share item is
        // removed from the menu.
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) { 
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item when the playlist can be refreshed and starts a deferred spinner;
        // otherwise removes the item and clears refreshItem so showRefreshAction defers.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not post dialog work for a finished
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Dropped so later callbacks find no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        // Items handled here set result to true; repeat items need a playlist and otherwise fall
        // through to the base class.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off: {
                setPlayOrder(PlayOrder.SEQUENTIAL, null);
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlayOrder(PlayOrder.SHUFFLE, null);
                result = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen on the current track only when the service holds this
                // playlist and it has a current index; otherwise shows a toast, still consuming
                // the click.
                if (playlist != null && audioService != null) {
                    boolean wasPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (wasPlayingThis && currentTrackIndex != NO_TRACK_INDEX) {
                        intent = new Intent(this, Podcast5470_Episode.class);
                        intent.addFlags(INTENT_FLAGS);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast5470_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;

            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylistFromFiles();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share: {
                String shareString = "";
                // With a current track in the service, shares its now-playing text, unless it
                // equals the no_track string, followed by the item's URI. Otherwise the playlist's
                // current item is described, and the app label is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != NO_TRACK_INDEX) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  shareString = describeTrack(currentItem);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getLabel(this, labelId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                result = true;
                break;
            }

            default:
                break;
        }
        // Unhandled items go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground, for
        // restoreScrollPosition after the next adapter update.
        saveScrollPosition();
        
        canRetainInstance = false;
    }

    /**
     * Prepares the dialog created in {@link #onCreateDialog(int)}.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing of a managed dialog. For the info dialog it fills each row
        // and hides heading, separator and value together when the value is empty.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
            	if (showingTrackInfo && trackInfoView != null) {
            		TextView value;
            		View heading;
            		View separator;
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would be clamped to the height before
                                // layout.
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks a fetcher by source: live streams use StreamUrlTask, assets use AssetInfoTask,
            // and anything else uses RemoteInfoTask. Each is stored in infoTask so the cancel
            // listener and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks a fetcher by source: live streams use StreamUrlTask, assets use
                // AssetInfoTask, and anything else uses RemoteInfoTask. Each is stored in infoTask
                // so the cancel listener and onDestroy can stop it.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtmlUrl skips the fetch and shows
                        // the dialog with empty station data.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            ProgressRunner.ProgressListener callback = new ProgressRunner.ProgressListener() {
                                @Override
                                public void onResult(PlaybackState info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamUrlTask streamTask = new StreamUrlTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, PlaybackState.empty());
                        return;
                    }
                    trackInfoItem = item;
                    ProgressRunner.ProgressListener callback = new ProgressRunner.ProgressListener() {
                        @Override
                        public void onResult(PlaybackState info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the URI. E.g. folder
                            // "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; an empty or null
                            // folder opens the URI as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // With no item to fetch, the progress dialog is removed straight away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean result = false;
            if (playlist != null && audioService != null) {
                boolean wasPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (wasPlayingThis && currentTrackIndex != NO_TRACK_INDEX) {
                    result = true;
                }
            }
            item.setVisible(result);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Sets the chosen track as a system sound once storage permission has been granted.
     * 
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm
     * @param permissions the requested permissions
     * @param grantResults the grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind from requestStorageThenSet. Empty results, which come
        // back when the request is interrupted, count as denied.
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = NO_TRACK_INDEX;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, checks the manager's status on return: an EXPANDED list is
        // rebuilt from the resource arrays, a SAVED one is reloaded with the one-day limit, and
        // other statuses leave it alone.
        super.onRestart();
        if (playlistIsExpandable) {
            ActivityTracker.refresh();
            PlaylistStatus playlistStatus = Podcast5470_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromFiles();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_STALE_TIME_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        canRetainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records the dialog state, and the live scroll offset of the info dialog's description
        // when it is showing, so onCreate and onPrepareDialog can reopen it where it was.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtmlUrl);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
          View sv = trackInfoView.findViewById(R.id.scrollview);
          if (sv != null) {
              trackInfoScrollY = sv.getScrollY();
              outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
          }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION_SHOW_PROGRESS, startProgressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds the services and registers receivers for this visible period; onStop undoes each
        // step.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra(KEY_PLAYER_TYPE, PLAYER_TYPE);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5470_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly one instance.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270580.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270580.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270580.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app270580.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app270580.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, then stops the cache
        // task, unbinds the audio service, detaches the cache from the adapter, requests a cache
        // save and unbinds the cache service.
        super.onStop();

        if (playlistIsExpandable
                && !Podcast5470_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheData(null);
        }
        // Runs before audioCacheService is nulled so the save request can still use the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so views are looked up again after the next start.
        statusTextView = null;
        seekBar = null;

        // Removes the spinner; a running expansion is shown again by onCreate or the manager's
        // broadcast.
        hideRefreshAction();
    }

    /**
     * Remembers the toolbar's primary color when one is available.
     * 
     * @param primaryColor the primary color of the toolbar swatch, or -1 if missing.
     * @param titleColor the text color of the toolbar swatch, or -1 if missing.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means the swatch had no primary color, so the previous value is kept.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {      
      // Layout holding the recycler, the controls stub and the ad container that onCreate looks
      // up.
      this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries for every item of the playlist on a background thread and reports
     * whether any entry changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }
        @Override
        protected void onCancelled () {
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // onStop and onDestroy clear these fields on the main thread, so each is read once.
            AudioCacheService audioCacheService = Podcast5470.this.audioCacheService;
            AudioService audioService = Podcast5470.this.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && audioCacheService != null) {
                // canCache gates keeping downloaded files, canQueue gates starting queued
                // downloads.
                boolean canCache = NetworkPolicy.isAvailable();
                boolean canQueue = NetworkPolicy.isQueueAllowed();
                if (audioService != null) {
                    boolean wasPlayingThis = playlist.isSameAs(audioService.getPlaylist()); 
                    // When the service holds another playlist, wasPlayingThis is false, so every
                    // PLAYING or STREAMING entry here becomes STOPPED and none is marked as
                    // playing.
                    AudioItem playing = wasPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked for each item so cancel(true) from onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playing);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A kept entry loses keep when caching is unavailable or its file
                                // is gone; a downloaded entry without keep gains keep when its
                                // file exists, else drops to NONE. E.g. DOWNLOADED with its file
                                // deleted becomes NONE.
                                if (cacheItem.keep) {
                                    if (!(canCache && cachedFileExists(cacheItem.path))) {
                                        audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are started when the network
                                // policy allows queueing; autoplay is off.
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAutoplay(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item of this playlist is reset to STOPPED.
                                    if (!wasPlayingThis || !isPlaying) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is set to STREAMING or PLAYING while
                            // playing and PAUSED while paused; other player states leave its entry
                            // as it was.
                            if (wasPlayingThis && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the keep and downloaded checks run; playing
                    // states are left as they are.
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(canCache && cachedFileExists(cacheItem.path))) {
                                        audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw even though onPostExecute is not normally called
            // after cancel.
            if (isCancelled()) {
                return;
            }
            // The Boolean from doInBackground is unboxed here; a true result with a live list
            // triggers a full redraw.
            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();  
                }
            }
        }
    }
}
