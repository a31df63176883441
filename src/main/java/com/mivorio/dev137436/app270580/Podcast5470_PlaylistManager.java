/*
 * Runs playlist work on an IntentService worker thread: each LOAD, EXPAND or SAVE intent reads a
 * file or resources, records progress through setStatus, and reports the outcome as a local
 * broadcast whose action starts with ACTION_PREFIX. The loaded or expanded playlist is kept in a
 * static field so other components can read it through getCurrentPlaylist. The status is also
 * written to private shared preferences, so the static is* queries work without a service
 * instance. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or builder, which is why those handles and the status are volatile.
 */
package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages asynchronous loading, expanding and saving of playlists.
 */

public class Podcast5470_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app270580.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the persisted status under the STATUS key;
	 * getStatus and writeStatus must both use it for the static queries to see what the service
	 * wrote.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app270580.Podcast5470.PlaylistManager";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	// 24 hours
	private static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS =
			DateUtils.DAY_IN_MILLIS;

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so receivers can read the status from error and not-loaded broadcasts; the value is a
	 * PlaylistStatus name, suitable for valueOf.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String STATUS = "STATUS";

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Shared across all instances and threads without synchronisation; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it just before broadcasting, so a receiver sees the new
	 * playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Returns true if the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
		// with a save.
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Returns true if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Returns the status of the most recent playlist operation.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the service has never stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in the shared preferences
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(STATUS)) {
			final String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Broadcast local intent
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Handle used to cancel the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Handle used to cancel the builder.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Current status
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true when cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast5470_PlaylistManager() {
		super("Podcast5470_PlaylistManager");
	}

	private void broadcastError(final String playlistFile, final String playlistId) {
		// Broadcast intent
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the status set just before the call, so receivers can tell, for example,
		// CANCELLED_LOADING from ERROR_SAVING; the file and id extras are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFile) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Broadcast intent
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Create the intent that can be started to load a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast5470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the staleness check in loadPlaylist; an intent without this extra
		// gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load a playlist from a file.
	 * @param filename file from which to load the playlist
	 * @param maxAgeMillis if positive, a playlist older than this value
	 * is treated as stale and not loaded
	 * @return loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while this load
		// runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before reading the header. With maxAgeMillis at the one-day default of
				// 86,400,000, a header 25 hours old gives a difference of 90,000,000 and STALE; a
				// header timestamp later than now gives a negative difference and is also STALE.
				final long now = System.currentTimeMillis();

				// Loads the playlist header
				loader.readHeader(this, filename);

				// Nothing more to load if loading was cancelled or failed; a failure ends the load
				// with ERROR_LOADING, and onHandleIntent reports a cancel as CANCELLED_LOADING
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if ((maxAgeMillis > 0) && ((now - loader.timestamp > maxAgeMillis) || (now - loader.timestamp < 0))) {
					// Too old
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only this path returns a playlist; the other paths set a status and return
					// null, which onHandleIntent turns into a not-loaded or cancelled broadcast.
					playlist = loader.load(this);

					setStatus(PlaylistStatus.FRESH);

					// The audio service learns of the new playlist before onHandleIntent
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);

				}
			}
			catch (final FileNotFoundException ex) {
				// No playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so the status check keeps a save in progress from
		// being cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Written before the filename is checked, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit; createLoadIntent passes 0 for no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);

				if ((playlistPath != null) && (!"".equals(playlistPath))) {
					final Playlist playlist = loadPlaylist(playlistPath, maxAge);
					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistPath, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistPath);
					}
					else {
						// Broadcast intent
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistPath);

						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast intent
					broadcastError(playlistPath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; without one there is nothing to
				// expand, and ERROR_EXPANDING is broadcast with no id.
				final Playlist playlist = getCurrentPlaylist();
				String expandedPlaylistId = null;
				if (playlist != null) {
					expandedPlaylistId = playlist.database;
					// Each extra names a string-array resource and defaults to 0 when absent; the
					// four arrays are passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else {
						if (null != playlist) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder takes the source playlist's database id and title,
								// and the logo, author, description and link are copied from it
								// below, before the tracks from the resource arrays are added.
								expander = new Playlist.PlaylistBuilder(playlist.database, playlist.title);
								if (null != expander) {

									final String[] audioFiles = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.logo = playlist.logo;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.link = playlist.link;

									expandedPlaylist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrived during the build takes precedence, so a playlist built
					// in that time is not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// The audio service is notified first, then broadcastPlaylistExpanded
							// makes the result current, and only then is the save attempted, so a
							// save error can follow a successful expansion broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							broadcastPlaylistExpanded(expandedPlaylist);

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}

						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);

			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			// Broadcast intent
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so receivers calling getCurrentPlaylist get this playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.database);

			broadcaster.sendBroadcast(intent);
		}

	}

	/**
	 * Save a playlist to a file.
	 * @param playlist playlist to save
	 * @param filename file into which the playlist will be saved
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;

		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader handle; together with the SAVING status this tells onDestroy not
			// to cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				{
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or an IOException from save; SAVED is set only after a
		// successful write.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast intent
			broadcastError(filename, null);
		}

	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// Each change is written through, so getStatus in another component sees it.
		writeStatus(STATUS, status);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (null != playlist) {
			// Broadcast intent
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.database);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		// Persist the status in the shared preferences
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			// Cancel whatever is currently being run
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already running in onHandleIntent; the flag stays set for this
				// service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service; onDestroy then also cancels any loader or builder still
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
