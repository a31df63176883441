/*
 * Shows a single podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * a status line and download, cancel and delete actions. In onStart it binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop undoes all of this, so
 * service references and receivers exist only between those two calls. The episode shown is picked
 * by trackIndex. getCurrentFileUri turns that index into the URI that every broadcast handler
 * compares against before touching the UI. loadTrack fills the views, then refreshes the menu and
 * syncs with the player. Play, pause and stop requests go to AudioService as intents, and seek
 * positions and download states are written to the cache so they can be shown again later.
 */
package com.mivorio.dev137436.app270580;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen. Most view fields are looked up on first use, and service fields are null
 * outside the bind window, so each method null-checks what it reads.
 */
public class Podcast5470_Episode extends MivorioActivity
{
	/**
	 * Stays -1 until onCreate finds Podcast5470 in a class list, and stays -1 if it is in
	 * neither list.
	 */
	int parentIndex = -1;
	/**
	 * Stays -1 until loadTrack finds an item at the requested index; it is saved under the key
	 * "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
    /**
     * Comes from Podcast5470_PlaylistManager, or is swapped for the service's own instance when
     * the service's playlist isSameAs this one, so that both then share one object.
     */
    private Playlist playlist;
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or onStop.
     */
    private AudioService audioService;
    /**
     * Non-null only while the cache service is bound; download, progress and status calls depend
     * on it and fall back to intents or no-ops without it.
     */
    private AudioCacheService audioCache;
    
    /**
     * Set in onCreateOptionsMenu and null before the menu exists; every visibility update checks
     * them first.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoTrackItem;
    /**
     * Found lazily by the downloader receiver and by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Cached by the setters on first use; statusView is cleared in onStop so the next start finds
     * it again.
     */
    private TextView timeCurrentView, timeTotalView, statusView;
    /**
     * Cached by getSeekBar, re-queried by updateSeekBar and cleared in onStop.
     */
    private SeekBar seekBar;   
    
    /**
     * The binding flags are set before bindService so a second onStart does not bind twice, and
     * onStop clears them; showShare false removes the share item; labelVisible is flipped by the
     * blink runnable.
     */
    private boolean serviceBound, serviceBinding,
    				cacheBound, cacheBinding,
    				showShare = false,
    				labelVisible;
    
    /**
     * Play, pause and the container around them are found lazily; setPlayButtons and onCreate fill
     * them in.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * STREAM until onStart reads the saved preference; used by the play button and the context
     * menu's play entry.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity and used only for the delayed status restore after a delete
     * broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Background colour taken from onToolbarSwatchReady; it stays 0 until a primary colour other
     * than -1 arrives.
     */
    private int toolbarSwatch;
    
    /**
     * Each receiver stays null while unregistered; onStart creates and registers it only when
     * null, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Handles player broadcasts: state, position, track changes and errors. State and position
     * updates are applied only when they concern the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	// Enum.valueOf throws for a null or unknown state string, so STATE_CHANGED must carry
        	// a valid PlayerState name.
        	if ("com.mivorio.dev137436.app270580.broadcast.STATE_CHANGED".equals(action)) {
        		String stateString;
        		stateString = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.STATE");
        		int player = intent.getIntExtra("com.mivorio.dev137436.app270580.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app270580.extra.CURRENT_ITEM");
        		// The state is applied only when the player type is 2, the playlist's current
        		// index is the track shown and the broadcast item matches it; for any other player
        		// or track the page falls back to the idle look.
        		if (player == 2
        				&& playlist != null
        				&& currentItem != null
        				&& playlist.getCurrentIndex() == trackIndex
        				&& currentItem.isSameAs(playlist.getCurrentItem())) {
	        		updatePlayerState(AudioService.PlayerState.valueOf(stateString));
	        		// When playback starts, the go-to-current item may need to show or hide.
	        		if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) updateGotoItem();
        		} else {
        			// Another player or track is active: the bar goes back to 0:00, the play
        			// button returns and the blinking label stops.
        			resetProgress();
	        		setPlayButtons(false);
	        		stopBlinking();
        		}
        	} else if ("com.mivorio.dev137436.app270580.broadcast.POSITION_CHANGED".equals(action)) {
        		String fileUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILE");
        		// Positions for other files are ignored, and so is an empty or missing FILE extra.
        		if (isCurrentFile(fileUri)) {
	        		int position = intent.getIntExtra("com.mivorio.dev137436.app270580.extra.SEEK_POSITION", 0);
	        		String positionText;
	        		if (getSeekBar() != null) {
	        			// The bar and the time label follow the service, and the position is also
	        			// stored in the cache so restoreProgress can show it after a restart.
	        			seekBar.setProgress(position);
	        			positionText = TimeFormatter.formatPosition(position);
	        			setCurrentTime(positionText);
	        		}
	        		if (audioCache != null) audioCache.setProgress(fileUri, position);
        		}
        	} else if ("com.mivorio.dev137436.app270580.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	} else if ("com.mivorio.dev137436.app270580.broadcast.TRACK_CHANGED".equals(action)) {
        	    int index = intent.getIntExtra("com.mivorio.dev137436.app270580.extra.TRACK_INDEX", -1);
        	    // When the service moves to another index, the page follows; loadTrack ignores
        	    // indexes with no item.
        	    if (index != trackIndex) loadTrack(index);
            } else if ("com.mivorio.dev137436.app270580.broadcast.ERROR".equals(action)) {
                // Without a bound service the error is not shown.
                if (audioService != null) setStatusText(CacheItem.CacheState.ERROR);
        	}
        }
    }
            
    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each branch acts
     * only when FROM_URI matches the episode shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fileUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		// getCurrentFileUri returns "" when no track is loaded, so the length check stops
        		// an empty extra from counting as a match.
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			long progress = intent.getLongExtra("com.mivorio.dev137436.app270580.extra.PROGRESS_BYTES", 0);
        			long total = intent.getLongExtra("com.mivorio.dev137436.app270580.extra.TOTAL_BYTES", 0);
        			// When the total is known the status reads "x of y" and the progress bar is
        			// shown; a total of 0 shows only the bytes received so far.
        			if (total > 0) {
        				setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
        				// Both counts go through TimeFormatter.toProgressUnits before the int
        				// casts, and the bar's max and progress use the converted values.
        				progress = TimeFormatter.toProgressUnits(progress);
        				total = TimeFormatter.toProgressUnits(total);
        				if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        				if (downloadProgress != null) {
        					downloadProgress.setMax((int)total);
        					downloadProgress.setProgress((int)progress);
        					// The bar hides itself once progress reaches the total.
        					downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        				}
        			} else {
        				setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
        			}
        			// Menu visibility follows the cache state, which changes while the download
        			// runs.
        			refreshMenuItems();
        		}
        	} else if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fileUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			// A cancelled download shows the CANCELLED label and hides the bar.
        			setStatusText(CacheItem.CacheState.CANCELLED);
        			hideDownloadProgress();
        			refreshMenuItems();
        		}
        	} else if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fileUri = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			String msg = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE");
        			// A non-empty error message is shown through the error_message format;
        			// otherwise the generic ERROR label is used.
        			if (msg != null && msg.length() > 0) {
        				setStatusMessage(context.getString(R.string.error_message, msg));
        			} else {
        				setStatusText(CacheItem.CacheState.ERROR);
        			}
        			hideDownloadProgress();
        			refreshMenuItems();
        		}
        	}
        }
    }
    
    /**
     * Handles cache-service broadcasts: load, download start and finish, delete, cancel, error and
     * status changes, each limited to the episode shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction(), fileUri;
            if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                // Reacts only to loads of the two cache files that the cache connection and
                // onStart select and merge.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5470_cache.dat"))) {
                    refreshMenuItems();
                }
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			refreshMenuItems();
        		}
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app270580.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
	        		// A finished download, or a file already cached, hides the bar and shows
	        		// DOWNLOADED.
	        		hideDownloadProgress();
	        		refreshMenuItems();
	        		setStatusText(CacheItem.CacheState.DOWNLOADED);
	        		// The DOWNLOADED state is written back to the cache; with a bound player, its
	        		// position is stored too, so a service-less page writes only the state.
	        		if (fileUri != null && audioCache != null && playlist != null) {
        				int position = audioService != null ? audioService.getPosition() : -1;
	        			if (position != -1) audioCache.setProgressState(fileUri, position, CacheItem.CacheState.DOWNLOADED);
	        			else audioCache.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
	        		}
        		}
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.DELETED".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			// "Deleted" is shown first, and after 4500 ms the normal status is restored.
        			setStatusMessage(context.getString(R.string.status_deleted));
        			if (handler != null) {
        				handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								// The URI is read again when the runnable runs, so if another
								// track was loaded during the delay, the status shown is for that
								// track.
								String fileUri = getCurrentFileUri();
								if (audioService != null) {
									// Playing and paused states from the service take priority
									// over whatever the cache reports.
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCache != null) {
										setStatusText(audioCache.getState(fileUri));
									}
								} else if (audioCache != null) {
									setStatusText(audioCache.getState(fileUri));
								}
								refreshMenuItems();
							}
        				}, 4500);
        			}
        			// A long toast confirms the delete in addition to the status line.
        			Toast.makeText(Podcast5470_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        		}
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			// A cancelled cache download shows CANCELLED and refreshes the menu.
        			setStatusText(CacheItem.CacheState.CANCELLED);
        			refreshMenuItems();
        		}
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			String msg = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE");
        			// Same rule as the downloader error: a non-empty message is shown, otherwise
        			// the generic ERROR label.
        			if (msg != null && msg.length() > 0) {
        				setStatusMessage(context.getString(R.string.error_message, msg));
        			} else {
        				setStatusText(CacheItem.CacheState.ERROR);
        			}        			
        			refreshMenuItems();
        		}
        	} else if ("com.mivorio.dev137436.app270580.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		fileUri  = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILE");
        		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
        			String statusString = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.STATUS");
        			if (statusString != null) {
        				// The STATUS extra must be a CacheState name; valueOf throws for any other
        				// string.
        				CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
        				setStatusText(state);
        				refreshMenuItems();
        			}
        		}
        	}
        }
    }
        
	/**
	 * Shows the playlist item at index. Does nothing when playlist is null or getItem gives null,
	 * and trackIndex then keeps its old value.
	 */
	private void loadTrack(int index)
    {
		if (playlist == null) return;
    	AudioItem item = playlist.getItem(index);
    	if (item != null) {
    		// trackIndex is set before the views are filled, because getCurrentFileUri and the
    		// cache lookups below read it.
    		trackIndex = index;
    		String title = item.title;
    		String date = item.dateText;
    		String description = item.description;
    		// A parseable date becomes relative text, an unparseable one is shown as written, and
    		// a missing or empty one hides the date view.
    		if (item.dateText != null && item.dateText.length() > 0) {
    			Date pubDate = DateParser.parse(item.dateText);
    			Date now = new Date();
    			if (pubDate != null) {
    				long then = pubDate.getTime();
    				long nowMillis = now.getTime();
    				// Relative to now with minute resolution and abbreviated units: a date three
    				// hours ago gives an abbreviated "3 hours ago" form, and spans under a minute
    				// are reported in minutes.
    				CharSequence relTime = DateUtils.getRelativeTimeSpanString(then, nowMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
    				date = relTime.toString();
    			} else {
    				date = item.dateText;
    			}
    		} else {
    			date = "";
    		}
    		TextView titleView = (TextView) findViewById(R.id.title_text);
    		if (titleView != null) titleView.setText(title);
    		TextView trackView = (TextView) findViewById(R.id.track_text);
    		String trackText;
    		// trackIndex is zero-based, so index 0 of a five-item playlist passes 1 and 5 to the
    		// x_of_y string.
    		if (trackIndex != -1 && playlist != null) trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
    		else trackText = null;
			if (trackText != null) {
				if (trackView != null) {
					trackView.setText(trackText);
					trackView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackView != null) trackView.setVisibility(View.GONE);
			}
    		TextView dateView = (TextView) findViewById(R.id.date_text);
    		if (date != null && date.length() > 0) {
    			if (dateView != null) {
    				dateView.setText(date);
    				dateView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (dateView != null) dateView.setVisibility(View.GONE);
    		}
			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			// A null description is replaced by the no_description string.
			if (descriptionView != null) descriptionView.setText(description != null ? description : getString(R.string.no_description));
    		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    		View artistLine = findViewById(R.id.artist_line);
    		TextView artistView = (TextView) findViewById(R.id.artist_text);
    		// With artistName set to the empty string, the else branch runs and the artist
    		// heading, line and text are hidden.
    		String artistName = "";
    		if (artistName != null && artistName.length() > 0) {
    			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    			if (artistView != null) {
    				artistView.setText(artistName);
    				artistView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    			if (artistLine != null) artistLine.setVisibility(View.GONE);
    			if (artistView != null) artistView.setVisibility(View.GONE);
    		}
    		// The status comes from the cache, and the download bar stays visible only while this
    		// file is DOWNLOADING.
    		refreshCacheState(item.uri);
    		CacheItem.CacheState state = getCacheState(item.uri);
    		if (state != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
    		// The saved position for this URI, when positive, is put back on the bar and time
    		// label.
    		restoreProgress(item.uri);
    		// Duration is in seconds and the bar max is set in milliseconds: 90 seconds gives a
    		// max of 90000. A duration of 0 keeps the previous max and total text.
    		int duration = item.durationSeconds;
    		if (duration > 0) {
    			String durationString = TimeFormatter.formatDuration(duration);
    			setTotalTime(durationString);
    			if (getSeekBar() != null) {
        			int durationMillis = duration*1000;
        			seekBar.setMax(durationMillis);
    			}
    		}
    		// The go-to item, the menu and the play buttons must all be updated for the new track.
    		updateGotoItem();
    		refreshMenuItems();
    		syncWithService();
    		String analyticsTitle = getActivityTitleForAnalytics();
    		String simpleTitle =  new StringBuilder("Podcast").append(" (").append(ActivityNames.get(this, parentIndex)).append(")").toString();
    	}
    }
	
    /**
     * Static, so every instance shares it; it gates the download entries in both the options and
     * context menus.
     */
    private static boolean downloadEnabled = true;
    
	/**
	 * On connection, reconciles this page's playlist with the service's before the UI is
	 * refreshed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The cast works only for the in-process AudioServiceBinder. serviceRef.get() can return
			// null, and then nothing is marked as bound.
			AudioServiceBinder binder = (AudioServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) return;
			serviceBound = true;
			updateSeekBar();
			// Three cases: an empty service list takes ours; an equal list replaces ours, so both
			// use one object; a different list is replaced only when the service is not preparing,
			// playing or paused.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = Podcast5470.PLAYER_TYPE;
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
				} else if (serviceList.playerState != AudioService.PlayerState.Preparing
						   && serviceList.playerState != AudioService.PlayerState.Playing
						   && serviceList.playerState != AudioService.PlayerState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = Podcast5470.PLAYER_TYPE;					
				}
				// Binding changes what onPrepareOptionsMenu computes for the go-to item.
				supportInvalidateOptionsMenu();
				// A paused service on this exact item makes the time label blink.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlayerState.Paused) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null && current.isSameAs(audioService.getCurrentItem())) startBlinking();
					}
				}
			} else {
				// With no playlist yet, the service's list is taken only when its player type is
				// Podcast5470's and its qualifier matches this class's name; loadTrack then shows
				// its current index.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.playerType == Podcast5470.PLAYER_TYPE) {
					String thisClassName = getClass().getName();
					if (thisClassName.equals(serviceList.managerQualifier) || thisClassName.contains(serviceList.activitySimpleName)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex()); 
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing both fields makes every later service call fall back to its null path.
			serviceBound = false;
			audioService = null;
		}
    };
    
    /**
     * Starts playback in the mode read from preferences.
     */
    private class PlayClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
    }
    
    /**
     * Pauses through pausePlayback, which acts only when the service is on this track.
     */
    private class PauseClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
    }
    
    /**
     * One instance of each listener is kept so setPlayButtons can swap them on the button
     * container.
     */
    private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * On connection, selects the main cache file and merges the podcast cache, then refreshes
	 * status and progress for the episode shown.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			AudioServiceBinder binder = (AudioServiceBinder) rawBinder;
			audioCache = (AudioCacheService) binder.serviceRef.get();
			// cacheBound is set even when serviceRef gives null, so onStop still unbinds.
			cacheBound = true;
			if (audioCache != null) {
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast5470_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheState(item.uri);
						// Progress is already correct when the service is playing this track.
						boolean positionSet = audioService != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
						if (!positionSet) restoreProgress(item.uri);
					}
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Null and empty URIs never match, and neither does any URI while no track is loaded.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}
	
	/**
	 * True when the service uses an equal playlist and sits on this index, whether or not it is
	 * actually playing.
	 */
	private boolean isPlayingTrack()
	{
		return audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Only the DOWNLOADING state counts; without a bound cache the answer is false.
	 */
	private boolean isDownloading(String fileUri) 
	{
		if (audioCache == null) return false;
		CacheItem.CacheState state = audioCache.getState(fileUri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * QUEUED counts too; used for the cancel entries in the options and context menus.
	 */
	private boolean isQueuedOrDownloading(String fileUri) 
	{
		if (audioCache == null) return false;
		CacheItem.CacheState state = audioCache.getState(fileUri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Gives 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	/**
	 * Compares with the playlist's own current index, not with the service's.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * The cache state wins unless it is NONE: with nothing cached and PLAYING as the default the
	 * result is PLAYING, while a DOWNLOADED file stays DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState cacheState = audioCache != null ? audioCache.getState(fileUri) : CacheItem.CacheState.NONE;
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}
	
	/**
	 * Used whenever the page stops reflecting active playback.
	 */
	private void resetProgress()
	{
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Service bound and sharing an equal playlist, whatever its current track.
	 */
	private boolean isServiceOnPlaylist()
	{
		return audioService != null 
			   && playlist != null 
			   && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Starting tint until applyTint sets a colour.
	 */
	private int tintColor = -536870913;
	
	/**
	 * A primary of -1 leaves both backgrounds as they are; titleText is passed to applyTint, where
	 * -1 means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int titleText)
	{
		if (primary != -1) {
			toolbarSwatch = primary;
			LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (musicPanel != null) {
				musicPanel.setBackgroundColor(toolbarSwatch);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarSwatch);
			}
		}
		applyTint(titleText);
	}
	
	/**
	 * With -1, the primary colour of the theme named by the toolbar_theme attribute is used; if
	 * that attribute does not resolve, tintColor keeps its old value. The tint then goes on both
	 * button icons and five labels.
	 */
	private void applyTint(int color)
	{
		if (color == -1) {
			int attr;
			attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attr));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		ImageView imageView;
		TextView textView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(tintColor);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static helper, passing "material".
		return navHelper.isParentReachable(this, "material");
	}
		
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		// Called by the base class to set the layout; the controls stub inside it is inflated in
		// onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Each run flips the time label between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so
	 * the layout does not shift while paused.
	 */
	private BlinkToggler blinkToggler = new BlinkToggler(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}				
		}
	});
	
	/**
	 * Returns null when the layout has no seekbar view; callers check before using the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Always starts the service so the intent's action is delivered; binds only when not bound
	 * yet, and otherwise refreshes the bar at once, since onServiceConnected would not run again.
	 */
	private void startAndBind(Intent startIntent)
	{
		startService(startIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

    /**
     * Returns "" when there is no playlist or no item at trackIndex; the broadcast filters rely on
     * this empty value never matching.
     */
    private String getCurrentFileUri()
	{
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) return item.uri;
    	}
    	return "";
	}
	
    /**
     * Looks the bar up once and then only hides it.
     */
    private void hideDownloadProgress()
	{
	    if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
    
	/**
	 * Free text for the status line; setStatusText is the path for cache states.
	 */
	private void setStatusMessage(String msg)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
	    if (statusView != null) statusView.setText(msg);
	}
	
	/**
	 * Leaves the status unchanged when the cache is not bound.
	 */
	private void refreshCacheState(String fileUri)
    {
    	if (audioCache != null) {
    		CacheItem.CacheState state = audioCache.getState(fileUri);
    		setStatusText(state);
    	}
    }
    
    /**
     * NONE when the cache is not bound, the same value resolveCacheState treats as unknown.
     */
    private CacheItem.CacheState getCacheState(String fileUri)
    {
    	if (audioCache != null) return audioCache.getState(fileUri);
    	return CacheItem.CacheState.NONE;
    }
    
    /**
     * Only positive saved positions are applied; 0 or no entry leaves the bar as it is.
     */
    private void restoreProgress(String fileUri)
    {
    	if (audioCache != null) {
    		int progress = audioCache.getProgress(fileUri);
    		if (progress > 0) {
            	String positionText;
        		if (getSeekBar() != null) {
        			seekBar.setProgress(progress);
        			positionText = TimeFormatter.formatPosition(progress);
        			setCurrentTime(positionText);
        		}
    		}
    	}
    }
    
    /**
     * Downloading is allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
     * without a bound cache it is never allowed.
     */
    private boolean canDownload(String fileUri)
    {
    	if (audioCache == null) return false;
    	CacheItem.CacheState state = audioCache.getState(fileUri);
    	return state != CacheItem.CacheState.QUEUED 
    		   && state != CacheItem.CacheState.DOWNLOADING 
    		   && state != CacheItem.CacheState.DOWNLOADED
    		   && state != CacheItem.CacheState.PLAYING;
    }
    
	/**
	 * Visible when the service is bound, a track is loaded, the service shares this playlist and
	 * the playlist's current index is a different track; the menu is invalidated only when
	 * visibility changes.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null) {
			boolean previousVisible = gotoTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 && isServiceOnPlaylist() && !isCurrentTrack();
			if (previousVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching
	 * listener.
	 */
	private void setPlayButtons(boolean playing)
	{
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		if (playButton != null) playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setStatusText(CacheItem.CacheState state)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
	    if (statusView != null) {
			// STOPPED and READY clear the line instead of showing a label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {            	
				statusView.setText(state.getLabel(this));
			}
	    }
	}

	/**
	 * Hands the playlist to the bound service with autostart, then picks a path from the item:
	 * local or broken files play at once; downloadable, non-stream-only items play if downloaded
	 * or in STREAM mode, and otherwise a download with autoplay starts. Other items get no play
	 * intent.
	 */
	private void startPlayback(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = Podcast5470.PLAYER_TYPE;
				audioService.setAutoStart(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isBroken()) {
                    Intent startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev137436.app270580.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYER_TYPE", 2);
                    // The current seek position is saved to the cache before playback starts, so
                    // the cache holds the resume point.
                    int seekPos = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev137436.app270580.extra.SEEK_TO", seekPos);
                    if (audioCache != null) audioCache.setProgress(item.uri, seekPos);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(startIntent);
                } else if (!item.isStreamOnly() && item.isDownloadable()) {
                    if (audioCache != null) {
                        if (audioCache.isDownloaded(item.uri)) {
                            Intent startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.SEEK_TO", seekPos);
                            audioCache.setProgress(item.uri, seekPos);
                            // STREAMING is shown only if the service already has this file and is
                            // streaming it; otherwise PLAYING.
                            CacheItem.CacheState state = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            setStatusText(state);
                            startAndBind(startIntent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.SEEK_TO", seekPos);
                            audioCache.setProgress(item.uri, seekPos);
                            // The reverse default: STREAMING, unless the service already plays
                            // this file from a local copy.
                            CacheItem.CacheState state = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING; 
                            setStatusText(state);
                            startAndBind(startIntent);
                        } else if (canDownload(item.uri)) {
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                // When NetworkPolicy.isAvailable() is false, no download starts
                                // and a toast is shown.
                                if (NetworkPolicy.isAvailable()) {
                                    audioCache.setProgress(item.uri, getSeekPosition());
                                	// A fresh request code from RequestCodes keeps this
                                	// PendingIntent from matching an earlier one built with an
                                	// equal intent.
                                	if (!audioCache.download(fileUri, false, true, Podcast5470.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextCode()))) {
                                		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                	}
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Downloadable items cannot be played without the cache service, so a
                        // toast is shown instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
			}
		}
    }

	private void setCurrentTime(String time)
	{
		// Looked up on first use; the blink runnable and stopBlinking use the same field.
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
	    if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
	    if (timeTotalView != null) timeTotalView.setText(time);
	}
	
	/**
	 * Acts only when the service is on this track; the cache is marked PAUSED before the PAUSE
	 * intent is sent.
	 */
	private void pausePlayback()
	{
		if (isPlayingTrack()) {
			if (audioCache != null) audioCache.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			Intent startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(startIntent);
		}
	}

	private void startBlinking()
	{
		// Starts the toggler that alternates the time label's visibility.
		if (blinkToggler != null) {
			blinkToggler.start();
		}
	}
	
	private void stopBlinking()
	{
		// Stops the toggler and forces the label visible, so it is not left hidden partway through
		// a blink; nothing happens before the label has been looked up.
		if (blinkToggler != null && timeCurrentView != null) {
			blinkToggler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pulls the current state from the bound service, the way updatePlayerState does for
	 * broadcasts. Preparing shows "buffering" only for a downloadable item that is not downloaded
	 * yet, and Preparing and any unlisted state return before the status line is changed.
	 */
	private void syncWithService()
	{
		if (audioService != null) {
			setPlayButtons(audioService.isPlaying());
    		AudioService.PlayerState state = audioService.getPlayerState();
    		CacheItem.CacheState cacheState;
    		if (state == AudioService.PlayerState.Playing) {
    			updateSeekBar();
    			stopBlinking();
    			// The cache state is shown unless it is NONE, so a downloaded file keeps its
    			// DOWNLOADED label while playing.
    			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
    		} else if (state == AudioService.PlayerState.Paused) {
    			startBlinking();
    			cacheState = CacheItem.CacheState.PAUSED;
    		} else if (state == AudioService.PlayerState.Stopped) {
    			resetProgress();
    			stopBlinking();
    			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
    		} else if (state == AudioService.PlayerState.Preparing) {
    			stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        boolean downloaded = audioCache != null && audioCache.isDownloaded(item.uri);
                        if (!downloaded) {
				            setStatusMessage(getString(R.string.buffering));
        				}
                    }
                }
    			return;
    		} else {
    			return;
    		}
			setStatusText(cacheState);
		}
	}
	
	/**
	 * Applies a broadcast player state. Unlike syncWithService, an unbound cache counts as not
	 * downloaded here, so Preparing still shows "buffering".
	 */
	private void updatePlayerState(AudioService.PlayerState state)
	{
		setPlayButtons(state == AudioService.PlayerState.Playing);
		CacheItem.CacheState cacheState;
		if (state == AudioService.PlayerState.Playing) {
			updateSeekBar();
			stopBlinking();
			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
		} else if (state == AudioService.PlayerState.Paused) {
			startBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (state == AudioService.PlayerState.Stopped) {
			resetProgress();
			stopBlinking();
			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
		} else {
			if (state == AudioService.PlayerState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isDownloaded(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusText(cacheState);
    }

	/**
	 * Repeats every second while the service plays; it stops rescheduling on pause or stop, and
	 * returns at once when the bar or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) return;
			// Only the bar of the track the service is on is moved; a position of 0 or less shows
			// 0:00.
			if (isServiceOnPlaylist() && (audioService.trackIndex == trackIndex)) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String positionText = TimeFormatter.formatPosition(position);
					setCurrentTime(positionText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// Posted on the bar, so the next run checks the field and returns if onStop has
			// cleared it.
			if (audioService.isPlaying()) seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
		}
	};
	
	/**
	 * Looks the seek bar up again, then shows the service's position and duration when it has
	 * media for this track, or else the cached progress. Each call also sets the drag listener and
	 * the play or pause button.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		boolean isEpisode = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean isSameTrack = isEpisode && audioService.trackIndex == trackIndex; 
		// Only the service's own track may drive the bar; another track playing leaves the cached
		// progress on screen.
		if (audioService.hasMedia() && isSameTrack) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			int position = audioService.getPosition();
			String positionText;
			if (position > 0) {
				seekBar.setProgress(position);
				positionText = TimeFormatter.formatPosition(position);
			} else {
				seekBar.setProgress(0);
				positionText = "0:00";
			}
			setCurrentTime(positionText);
			// Duration is read again for the total label; 0 or less shows 0:00.
			duration = audioService.getDuration();
			String durationText;
			if (duration > 0) {
				durationText = TimeFormatter.formatPosition(duration);
			} else {
				durationText = "0:00";
			}
			setTotalTime(durationText);
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
		} else {
			// Without a bound cache or a loaded item the bar simply goes to 0 and the label is
			// left alone.
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    		if (audioCache != null && item != null) {
    			int progress = audioCache.getProgress(item.uri);
    			String progressText;
        		if (progress > 0) {
        			seekBar.setProgress(progress);
        			progressText = TimeFormatter.formatPosition(progress);
        		} else {
        			seekBar.setProgress(0);
        			progressText = "0:00";
        		}
    			setCurrentTime(progressText);
    		} else {
	    		seekBar.setProgress(0);
			}
		}
		// A user drag seeks the service only when it is on this track, but the label and the
		// cached progress always follow, so a later play starts where the thumb was left.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null) {
					boolean isEpisodeNow = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isSameTrackNow = isEpisodeNow && audioService.trackIndex == trackIndex;
					if (isEpisodeNow && isSameTrackNow) {
						audioService.seekTo(progress);
					}
					String positionText = TimeFormatter.formatPosition(progress);
					setCurrentTime(positionText);
            		if (audioCache != null) {
            			String fileUri = getCurrentFileUri();
            			audioCache.setProgress(fileUri, progress);
            		}
				}
			}
		});
		// Pause is shown only when the service is playing this exact track.
		setPlayButtons(audioService.isPlaying() && isSameTrack);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same resource onCreate uses for the toolbar title.
		return getString(R.string.Podcast5470_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The first of the two class lists that onCreate searches when computing parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// finish() runs first, then the base handling.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Computes menu visibility from scratch. Go-to needs a shared playlist with a current index
	 * other than this track; download needs a downloadable, not yet downloaded file in a state
	 * canDownload allows; cancel needs QUEUED or DOWNLOADING; delete needs a downloaded file.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null) {
			boolean enabled = audioService != null && playlist != null;
			if (enabled) {
				boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean somePlaying = currentIndex != -1; 
				gotoTrackItem.setVisible(onPlaylist && somePlaying && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// When downloads are disabled, or the cache or the playlist is missing, all three file
		// actions are hidden.
		if (downloadEnabled && audioCache != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable() && !audioCache.isDownloaded(fileUri);
			if (downloadItem != null) downloadItem.setVisible(canDownload && canDownload(fileUri));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
			if (deleteItem != null) deleteItem.setVisible(audioCache.isDownloaded(getCurrentFileUri()));
        } else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
        }        
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps references to the four items the visibility code changes; the share item is removed
	 * unless showShare is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
			menu.removeItem(R.id.share);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Builds the long-press menu from ids 11 to 19, which onContextItemSelected handles. Without
	 * the cache or a playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCache == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
		boolean canDownload = item != null && item.isDownloadable() && !audioCache.isDownloaded(getCurrentFileUri());
		// Download entries appear only for a downloadable file not yet downloaded, together with
		// stream, pause and stop when they apply.
		if (canDownload) {
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);				
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			if (canStream(getCurrentFileUri())) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService != null) {
			if (!isPlayingTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isPlayingTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// audioService is null in this branch, so isPlayingTrack() is false and the second
			// operand is never evaluated; play is always added.
			if (!isPlayingTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		// Rewind appears once the bar has moved past 0, and delete whenever the file is
		// downloaded, in every branch.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (audioCache.isDownloaded(getCurrentFileUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded, playing
	 * or paused; without a cache it is not offered.
	 */
	private boolean canStream(String fileUri)
	{
		if (audioCache == null) return false;
		CacheItem.CacheState state = audioCache.getState(fileUri);
		return state != CacheItem.CacheState.STREAMING 
			   && state != CacheItem.CacheState.DOWNLOADING 
			   && state != CacheItem.CacheState.DOWNLOADED
			   && state != CacheItem.CacheState.PLAYING
			   && state != CacheItem.CacheState.PAUSED;
	}
	
	/**
	 * Skips ids already in the menu, so an item is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	
	/**
	 * Runs the chosen context action. Download and delete fall back to explicit intents to
	 * AudioCacheService when the cache is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent startIntent;
		switch (menuItem.getItemId()) {
			// Download and play: the PendingIntent built by Podcast5470 is handed to the cache,
			// directly or as the AUTOPLAY_INTENT extra.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// With no item at trackIndex the selection is still reported as handled.
					if (item == null) return true;
					int requestCode = RequestCodes.nextCode();
					PendingIntent intent = Podcast5470.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
					if (audioCache != null) {
						audioCache.download(getCurrentFileUri(), false, true, intent);
					} else {
						startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", getCurrentFileUri());
						startIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", true);
						startIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT", intent);
						startService(startIntent);
					}
					getActivityTitleForAnalytics();
				}
				return true;
			// Download only: the fallback intent sends AUTOPLAY false.
			case 12:
				if (audioCache != null) {
					audioCache.downloadAutoplay(getCurrentFileUri(), false);
				} else {
					startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", getCurrentFileUri());
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileUri());
				}
				return true;
			// Stream forces STREAM mode; play (15) uses the mode from preferences.
			case 14:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (isPlayingTrack()) pausePlayback();
				return true;
			// Stop is sent only when the service shares this playlist.
			case 17:
				if (isServiceOnPlaylist()) {
					startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(startIntent);
				}
				return true;
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item; the bar resets only when the service is on this track.
			case 18:
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) audioCache.setProgress(item.uri, 0);
					}
					if (getSeekBar() != null && isPlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentFileUri());
				} else {
					startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", getCurrentFileUri());
					startService(startIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Handles the options menu. Preferences and share break out to the shared startActivity call
	 * at the end; every other case returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent startIntent;
		switch (menuItem.getItemId()) {
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentFileUri());
				} else {
					startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", getCurrentFileUri());
					startService(startIntent);
				}
				return true;
			case R.id.download:
				if (audioCache != null) {
					audioCache.downloadAutoplay(getCurrentFileUri(), false);
				} else {
					startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", getCurrentFileUri());
					startIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			// Go to current: loads the playlist's current index, or shows a toast when there is no
			// current track or no playlist.
			case R.id.goto_current_track: {
				int messageResId;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					}
					messageResId = R.string.no_current_track;
				} else {
					messageResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				startIntent = new Intent(this, PodcastPreferences.class);
				break;
			// Same rewind steps as context item 18.
			case R.id.rewind:
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) audioCache.setProgress(item.uri, 0);
					}
					if (getSeekBar() != null && isPlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Builds "title (artist, album, date) uri" from the fields present; with title "Ep 1",
			// artist "A", no album and a parseable date, the text is "Ep 1 (A, date) uri". With no
			// playlist the activity title is shared, and with no item an empty text is wrapped in
			// listening_to.
			case R.id.share: {
				String text = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String title = item.title;
						String artist = item.artist;
						String album = item.album;
						String dateText = item.dateText;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum) details = details + ", " + album;
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateText);
								// With only a date there is no leading comma; if that date does
								// not parse, the title ends in "()".
								if (date != null) details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = details + ")";
						}
						text = title + " " + item.uri;
					}
					shareText = text;
				}
				startIntent = new Intent(Intent.ACTION_SEND);
				startIntent.setType("text/plain");
				startIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}
			case R.id.stop:
				if (isServiceOnPlaylist()) {
					startService(new Intent("com.mivorio.dev137436.app270580.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
		startActivity(startIntent);
		return true;
	}

	/**
	 * Replaces the stored intent, takes the manager's current playlist when there is one, and
	 * loads TRACK_INDEX when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
	        Playlist plist = Podcast5470_PlaylistManager.getCurrentPlaylist();
	        if (plist != null) playlist = plist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Read back in onCreate under the same key.
		state.putInt("Track", trackIndex);
	}
	
	/**
	 * Inflates the controls, connects the buttons and their context menu, computes parentIndex and
	 * restores the track index.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast5470_activity_title);
		// The stub in the layout is replaced by the episode controls; with NO_ID as the inflated
		// id, the inflated view keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play, pause and their container each open the context menu on a long press.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		// Takes the position in the first list that contains the class name of Podcast5470. If
		// neither list contains it, the result is -1.
		if (parentIndex == -1) {
			int shownClassesId = R.array.activity_000_classes, hiddenClassesId = R.array.hidden_activity_classes;
			int parentId = -1;
			// Position of Podcast5470 within the first class list that contains it.
			search:
			for (int stringArrayResId : new int[] { shownClassesId, hiddenClassesId }) {
				String[] cList = getResources().getStringArray(stringArrayResId);
				// List entries are relative to the package, so the package name plus a dot is
				// prefixed before comparing with the full class name.
				String packagePrefix = getPackageName() + ".";
				for (int position = 0; position < cList.length; position++) {
					String listedClass = packagePrefix + cList[position];
					String podcastClass = "com.mivorio.dev137436.app270580.Podcast5470";
					if (podcastClass.equals(listedClass)) {
						parentId = position;
						break search;
					}
				}
			}
			parentIndex = parentId;
		}
		// Only trackIndex is sure to be restored here; loadTrack runs only if playlist is already
		// set, and otherwise onStart loads the restored index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
		} 
		// With a playlist but no track, the intent's TRACK_INDEX picks one, using the manager's
		// current playlist.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5470_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads load into the content layout; onDelayedAdLoad loads into it again.
		AdLoader.load(this, contentAdLayout);
		// Volume keys then control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyTint use the toolbar theme's primary colour.
		applyTint(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Loads the track, reads the play mode, binds both services, registers the three receivers and
	 * refreshes the seek bar. onStop undoes each step, so the order is start, work, stop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// A playlist kept from earlier is reused; only a null one is fetched from the manager.
		if (playlist == null) playlist = Podcast5470_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
    		int index = -1;
    		if (trackIndex != -1) {
    			index = trackIndex;
    			loadTrack(index);
    		} else {
    			Intent intent = getIntent();
    			if (intent != null) {
    				index = intent.getIntExtra("TRACK_INDEX", -1);
    				if (index != -1) {
        	    		loadTrack(index);
        			}
    			}
        	}
    	}
        playMode = PodcastPreferences.getPlayMode(this);
		// The audio service is only bound here, with its START intent; startService for it happens
		// later in startAndBind when the user plays.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYER_TYPE", 2);
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service is started and bound; an already bound cache just selects and merges
        // the two cache files again.
        if (!cacheBound && !cacheBinding) {
    		cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast5470_cache.dat");
        }
		// Each receiver is registered only while null, and onStop nulls it, so a start-stop cycle
		// never registers one twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270580.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270580.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270580.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app270580.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}
        // Returns early while the audio service is not connected; onServiceConnected calls it
        // again once the binder arrives.
        updateSeekBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Saves the cache, unbinds both services (even if a bind is still pending), unregisters the
	 * receivers and drops the cached views, so the next onStart starts over.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Runs before audioCache is cleared below, so the bound instance is passed in.
		AudioCacheService.requestSave(this, audioCache);
		if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
		}
		if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
    		cacheBound = false;
			cacheBinding = false;
    		audioCache = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusView = null;
		seekBar = null;
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
	
	/**
	 * Brings the three file actions in line with the cache and invalidates the menu only if a
	 * visibility actually changed. Cancel shows only while DOWNLOADING here, while
	 * onPrepareOptionsMenu also shows it for QUEUED.
	 */
	private void refreshMenuItems()
	{
        boolean requestMenuRefresh = false;
        if (audioCache != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null 
                                  && item.isDownloadable() 
                                  && !audioCache.isDownloaded(fileUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && canDownload(fileUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    requestMenuRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloading(fileUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    requestMenuRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCache.isDownloaded(getCurrentFileUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    requestMenuRefresh = true;
                }
            }        
        } else {      
            // Without the cache or a playlist, any visible file action is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestMenuRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestMenuRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestMenuRefresh = true;
            }
        }
        if (requestMenuRefresh) supportInvalidateOptionsMenu(); 
	}
	
    /**
     * One helper shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
}
