/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist with tracks from string-array resources, and saves it back to a file. Each
 * step records its progress in the status field and in private SharedPreferences, so the static
 * readStatus and is… helpers can report it from other components without a service instance.
 * Results go out as local broadcasts. Loads and expansions are also passed to AudioService and to
 * the static currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it sets flags that the worker checks after each load or expand step.
 */
package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71045_PlaylistManager extends IntentService {
    /**
     * Status is stored under this file name and key, so it outlives the service instance.
     * getPrefix returns the same leading text as these names and the ACTION_ constants, while the
     * EXTRA_ keys use a shorter prefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILE = "com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app270580.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app270580.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app270580.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILE_IDS = "com.mivorio.dev137436.app270580.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_IDS = "com.mivorio.dev137436.app270580.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCR_IDS = "com.mivorio.dev137436.app270580.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_IDS = "com.mivorio.dev137436.app270580.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.mivorio.dev137436.app270580.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. The LOAD and EXPAND branches replace it only on
     * success.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile. The same field also holds the loader used for saving, which is
     * why onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent and never reset in this class, so every later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which the service runs before any intent reaches onHandleIntent; every
     * broadcast method needs it to be non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Radio71045_PlaylistManager() {
        super("Radio71045_PlaylistManager");
    }
    
    /**
     * Creates an intent to load a saved playlist file, without a maximum age after which it is assumed to be stale.
     *
     * @param context      our app context
     * @param filename     the name of the saved playlist file in the app's files folder
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check; only an intent without this
        // extra gets the one-day default in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale playlist.
     * Status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING; on cancellation it is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before reading starts, so a CANCEL handled in
        // onStartCommand can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus result;
            try {
                final long beginTime = System.currentTimeMillis();
                // Only the header is read first; the full playlist is read by load only after the
                // header passes the cancel, failure and age checks.
                loader.readHeader(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // we have a playlist. Is it stale?
                        long age = beginTime - loader.timestamp;
                        if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                            // not stale (or not checking for stale playlists)
                            playlist = loader.load(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent checks the cancel
                            // flags, so it can hear of a load that onHandleIntent then reports as
                            // cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach this line; the try block returns directly.
            setStatus(result);
        }
        return playlist;
    }
    
    /**
     * Finds out what the last playlist manager operation was. If the manager is in the middle of an operation,
     * returns that. Otherwise returns the result of the last operation, or {@link PlaylistStatus#UNKNOWN UNKNOWN} if
     * the last operation is unknown.
     *
     * @param ctx this context
     * @return the stored status of the Playlist Manager, or {@link PlaylistStatus#UNKNOWN UNKNOWN} if none is set
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key leaves UNKNOWN. A stored string must exactly match a PlaylistStatus
        // constant name, or valueOf throws IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Returns the prefix of this playlist manager's names.
     *
     * @return a prefix string
     */
    public static String getPrefix() {
        return "com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that a later EXPAND or SAVE works on.
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no usable name, it fails at once. ERROR_SAVING is set before
        // broadcastError so that the broadcast carries it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field. onDestroy leaves the loader alone while status is SAVING, so a
        // save is not cancelled mid-write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so once setStatus returns, readStatus called from another
        // component sees the new value.
        putStatusPreference(PREF_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        // broadcast to the world about a playlist being saved
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILE, filename);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process.
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor writer = prefs.edit();
            if (writer != null) {
                writer.putString(key, value.name());
                writer.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistID) {
        // broadcast to the world about a playlist error
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_LOADING; every caller in this class sets status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILE, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Gets the current playlist of the app
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Reads the stored status, so the answer reflects the last operation that wrote it, for
        // example EXPANDING until that expansion records its outcome.
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is not interrupted. Only a pending or running load is marked cancelled,
        // and any unfinished expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return; // nothing to do without an action to perform!
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILE);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // do the playlist loading
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of three signals turns the outcome into CANCELLED_LOADING, even when a playlist
            // was read: the CANCEL flag, a cancelled loader, or a cancelled expander left from an
            // earlier intent. In that case currentPlaylist is not replaced.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist == null) {
                    // broadcast to the world that the playlist could not be loaded
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILE, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                if (playlist != null) {
                    // broadcast to the world about the loaded playlist
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load.
                        // The id sent is the playlist's database field.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILE, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.database);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored before anything else; with no current playlist, the final else
            // branch sets ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            Playlist result = null;
            if (playlist != null) {
                final String playlistID = playlist.database;
                // The four array resource IDs default to 0 when absent, so the caller must supply
                // real string-array IDs for getStringArray to find them.
                final int filesID = intent.getIntExtra(EXTRA_FILE_IDS, 0);
                final int titlesID = intent.getIntExtra(EXTRA_TITLE_IDS, 0);
                final int descriptionsID = intent.getIntExtra(EXTRA_DESCR_IDS, 0);
                final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPE_IDS, 0);
                String filename = intent.getStringExtra(EXTRA_FILE);
                // A missing filename gives null, which passes this check. savePlaylist then
                // rejects it with ERROR_SAVING after EXPANDED has already been broadcast.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.database);
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder receives only database and title, so the branding fields
                        // below are copied over from the current playlist.
                        expander = new Playlist.PlaylistBuilder(playlist.database, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesID);
                            final String[] titles = resources.getStringArray(titlesID);
                            final String[] descriptions = resources.getStringArray(descriptionsID);
                            final String[] trackTypes = resources.getStringArray(trackTypesID);
                            // ensure the right branding
                            expander.author = playlist.author;
                            expander.logo = playlist.logo;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            // The four arrays go to addTracks together, and build produces the new
                            // playlist. result stays null if no resources were available.
                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Builder cancellation is checked first. A null result counts as an error only
                // when the flag is clear, and success also needs the flag clear.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (result == null && !cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent, and currentPlaylist then
                    // becomes the expanded playlist.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        // broadcast to the world about the expanded playlist
                        if (result != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.database);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                    }
                    // Saving runs on the same worker thread after the broadcast, so status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if the filename or currentPlaylist
            // is missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILE);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so cancellation takes effect here instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy follows the stop and also cancels anything still pending. The intent
                // still goes to super, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
