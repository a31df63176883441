/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService; the
 * list's context menu and the options menu start the audio, cache and ringtone services. The
 * playlist is either built at once from four resource arrays or loaded and expanded by the
 * Radio71045_PlaylistManager service, which hands it back through its static current playlist and
 * local broadcasts. Receivers registered in onStart and removed in onStop turn service and manager
 * broadcasts into title, time, seek bar and button updates. Track info is fetched by a background
 * task behind dialog 3. Its fields, the refresh state and the list position outlive restarts
 * through the bundle and preferences.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the view click listener for the control buttons and as the item click and context menu
 * listener for the list adapter that refreshList installs.
 */
public class Radio71045 extends MivorioActivity implements View.OnClickListener, ListListeners.ItemClickListener, ListListeners.ContextMenuListener, RadioListAdapter.RadioClickListener, RadioListAdapter.RadioMenuListener{

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string array resource, so changing the parent list
		// means editing that resource, not this method.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text for one item and wraps it in the listening_to format string. The
	 * result is that formatted string even when the item is null or has neither title nor uri.
	 */
	private String buildTrackText(AudioItem audioItem) {
		String text = "";
		// A null item leaves text empty, so the result is the listening_to string with an empty
		// argument.
		if(audioItem != null) {
			String title = audioItem.title;
			// With a title, the text is the title plus optional details and a shareable uri;
			// without one it falls back to the bare uri.
			if(title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.dateText;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				// Details go in one pair of parentheses in the order album, artist, year, joined
				// by ", ". For example, album empty, artist "A" and year "1999" give "Song (A,
				// 1999)".
				if(hasAlbum || hasArtist || hasYear) {
					text += " (";
					if(hasAlbum) {
						text += album;
						if(hasArtist) {
							text += ", " + artist;
						}
						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasArtist) {
						text += artist;
						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasYear) {
						text += year;
					}
					text += ")";
				}
				// The uri is appended only on the titled path; the untitled path below already
				// uses the uri as the whole text.
				if(audioItem.hasShareableUrl()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Type 1, 2 or 3 picks ringtone, notification or alarm, and the same number is the permission
	 * request code. The type and index are stored first, because onRequestPermissionsResult and
	 * the rationale dialog read them after this method returns.
	 */
	private void handleStoragePermission(int type, int index) {
		boolean canAccess = true;
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			canAccess = false;
		}
		if(!canAccess) {
			// When the platform asks for a rationale, a yes/no dialog comes first; yes requests
			// the permission with pendingType as request code, while no or cancel clears the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch(id) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from the field, not the parameter, so it
							// holds whatever is pending when the user taps yes.
							ActivityCompat.requestPermissions(Radio71045.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				// Request permission from the user
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Go on to set the track as requested
			switch(type) {
			// Permission is already held, so the track is set at once and the pending pair is
			// cleared. A type outside 1 to 3 sets nothing but is still cleared.
			case 1:
				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	// ********* PLAYLIST EXPANSION AND LOADING/SAVING *********

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to read the saved JSON file, passing maxAge as the
		// MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. onCreate passes one
		// day, or 0 while restoring a track info dialog.
		Intent intent = new Intent("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.LOAD", null, this, Radio71045_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", "Radio71045_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	// ********* SHOWING TRACK INFO FROM URL *********

	private void showTrackInfo(final AudioItem audioItem, final PlaybackState playbackState) {
		// Can be reached from the lookup listeners, so only the two field resets run in the
		// caller's thread. All dialog work is posted to the handler, which belongs to the thread
		// that built the activity.
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll offset is reset so a new result opens at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, playbackState);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Holds the value the stream task last passed to onError. isNewHtml compares an item's uri
	 * against it, and a live stream whose uri matches skips the network lookup. It is volatile
	 * because lookup callbacks and the UI thread both write it, and it is saved under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The running info lookup, if any. Cancelling the progress dialog or destroying the activity
	 * cancels it and clears this field.
	 */
	ProgressRunner infoTask;

	/**
	 * The next six fields are the text onPrepareDialog puts into dialog 2. A null or empty field
	 * hides that section's heading, line and text. They are filled by fillTrackInfo or
	 * updateNowPlaying and kept across restarts in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. It is read from the view in onSaveInstanceState
	 * and applied again after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be open; cleared by its OK button or by cancelling it.
	 */
	boolean trackInfoShowing;
	/**
	 * The inflated content of dialog 2, created in onCreateDialog and searched for its child views
	 * in onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. When a restored bundle holds one, onCreate loads the
	 * playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfo;

	// ********* NOW-PLAYING INFO FROM THE HELPER CLASSES *********

	String streamErrorMessage;
	/**
	 * Source values that updateNowPlaying copies into the dialog 2 fields; nothing in this class
	 * assigns them.
	 */
	String nowPlayingItemTitle;
	String nowPlayingArtist;
	String nowPlayingTrack;
	String nowPlayingAlbum;
	String nowPlayingDetails;
	String nowPlayingItemDescription;
	boolean hasNowPlayingInfo;

	/**
	 * A stream info result from RadioEntryListener, taken as the inline lookup takes its result.
	 */
	void handleStreamInfo(AudioItem audioItem, PlaybackState playbackState) {
		// Clearing the failure marker lets a later lookup of the same uri run again instead of
		// being skipped.
		lastBadHtml = null;
		showTrackInfo(audioItem, playbackState);
	}

	/**
	 * Ends the pending track info request, as showTrackInfo does.
	 */
	void finishTrackInfoRequest() {
		// Leaves both dialogs as they are; only the lookup bookkeeping is dropped.
		infoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Dialog 2 is shown from the top with the trackInfo fields that updateNowPlaying fills.
	 */
	void prepareNowPlayingDialog() {
		// Only resets the scroll offset and the showing flag; the caller still has to show dialog
		// 2 itself.
		trackInfoScrollY = 0;
		trackInfoShowing = true;
	}

	/**
	 * Copies the now-playing fields into those that dialog 2 shows. The track name follows the
	 * title as the song title does in fillTrackInfo.
	 */
	void updateNowPlaying() {
		// With an item title "Station" and a track "Song", the title becomes "Station", two line
		// separators, then "Song". The year is emptied so its section stays hidden.
		String br = System.getProperty("line.separator");
		trackInfoTitle = nowPlayingItemTitle;
		if(nowPlayingTrack != null && nowPlayingTrack.length() > 0) {
			trackInfoTitle += br + br + nowPlayingTrack;
		}
		trackInfoArtist = nowPlayingArtist;
		trackInfoAlbum = nowPlayingAlbum;
		trackInfoYear = "";
		trackInfoShoutcast = nowPlayingDetails;
		trackInfoDescription = nowPlayingItemDescription;
	}

	/**
	 * Writes the order to the activity's playlist and to the service's playlist, which can be a
	 * different object, then stores its enum name under PLAYLIST_MODE, where getPlayOrder reads
	 * it. Passing null or empty text skips the toast, as the options menu does.
	 */
	private void setPlayOrder(Playlist.PlayOrder newOrder, String playOrderText) {
		if(playlist != null) {
			// Both copies are set so the list and the player agree even before the service adopts
			// this activity's playlist.
			playlist.playOrder = newOrder;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if(p != null) {
			p.playOrder = newOrder;
		}
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
		}
		if(playOrderText != null && playOrderText.length() > 0) {
			showToast(playOrderText);
		}
	}
	
	/**
	 * Sets the mode in the service, in the local playlist and under the REPEAT_MODE preference
	 * key. The playlists built in this class start with RepeatMode.OFF rather than reading that
	 * key back.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String repeatModeText) {
		if(audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if(playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if(repeatModeText != null && repeatModeText.length() > 0) {
			showToast(repeatModeText);
		}
	}
	
	/**
	 * Fills the dialog 2 fields from a lookup result. The song title goes below the item title
	 * after two line separators, and the five-line shoutcast block gives online status, current
	 * and unique listeners, peak, maximum and bitrate.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final PlaybackState playbackState) {
		String title = audioItem.title;
		String shoutcast = "";
		// The test is by reference against PlaybackState.empty(), so the shortcut path in
		// onPrepareDialog leaves the shoutcast block empty and its section hidden.
		if(playbackState != null && playbackState != PlaybackState.empty()) {
			String br = System.getProperty("line.separator");
			if(playbackState.getSongTitle().length() > 0) {
				title += br + br + playbackState.getSongTitle();
			}
			// Any nonzero status counts as online.
			shoutcast += getString(playbackState.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
			shoutcast += getString(R.string.metadata_current_listeners, playbackState.currentListeners, playbackState.uniqueListeners) + br;
			shoutcast += getString(R.string.metadata_peak_listeners, playbackState.peakListeners) + br;
			shoutcast += getString(R.string.metadata_max_listeners, playbackState.maxListeners) + br;
			shoutcast += getString(R.string.metadata_bitrate, playbackState.bitrate);
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		// A lookup result carries no artist, album or year here, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	// ********* SERVICE BINDING AND RECEIVING BROADCASTS *********

	private AudioService audioService;
	/**
	 * serviceBound becomes true only once the connection arrives, while bindRequested is set as
	 * soon as bindService is called. onStart tests both so it doesn't bind twice while a
	 * connection is pending, and onStop unbinds only when bindRequested is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be an AudioServiceBinder whose serviceRef refers to an
			// AudioService; any other binder fails this cast.
			AudioServiceBinder sb = (AudioServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			// Shows the service's title, time and buttons straight away; the time view blinks if
			// this playlist is paused.
			updateFromService();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// If the service has no playlist or an empty one, it takes this one. If it already
			// plays an equal playlist, the activity adopts the service's instance so the list
			// shows the service's current index. With any other playlist the service is neither
			// changed nor activated.
			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setActive(true);
				} else if(playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setActive(true);
					ListListeners adapter = (ListListeners)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// The launch intent's AutoPlayTrack extra takes precedence; autoPlayPending plays
				// the first track. Both are reset so a later reconnect doesn't start playback
				// again.
				if(autoPlayTrack >= 0) {
					// Play the track requested by the launching intent
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * If the refresh menu item exists, its action view is swapped for the progress layout.
	 * Otherwise refreshInProgress records the request, and onCreateOptionsMenu shows it once the
	 * item exists.
	 */
	private void showRefreshAction() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Clears the action view and any pending spinner request; onStop also calls it, so the spinner
	 * doesn't outlive the visible activity.
	 */
	private void hideRefreshAction() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		refreshInProgress = false;
	}
	
	private MenuItem refreshItem;
	/**
	 * Saved as StartProgressWhenActionReady, so a refresh begun before a restart can show its
	 * spinner in the new menu.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
	 * when the activity starts fresh.
	 */
	private boolean needRefresh;

	/**
	 * Reacts to the playlist manager's results; the manager returns the playlist through its
	 * static getCurrentPlaylist, not in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the playlist field is replaced: true when the service has no
				// playlist or one equal to the current list, meaning the service should take the
				// new one too.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist p = Radio71045_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					// A loaded playlist starts with repeat off and with the play order from
					// preferences, whatever the saved file held.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// setAudioPlaylist runs before the list refresh, so the service's current
					// track index is moved to the new list first.
					setAudioPlaylist(playlist);
					refreshList();
					// A loaded playlist is sent back to the manager for saving. The expanded
					// branch below doesn't do this, because expandPlaylist already asks the
					// service to save after expanding.
					savePlaylistToService();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateFromService();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist p = Radio71045_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					setAudioPlaylist(playlist);
					refreshList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error message
				String result = intent.getStringExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.STATUS");
				if(result != null) {
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistStatus constant. Only ERROR_EXPANDING gets a response: the spinner
					// is hidden.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch(status) {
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
	
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Turns AudioService broadcasts into control updates; each broadcast is dropped unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if(!isPlayingThisPlaylist()) {
				return;	// Not playing this playlist, so ignore this broadcast
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				final String state = i.getStringExtra(EXTRA_STATE);
				i.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra has to be a PlayerState constant name; valueOf throws for null
				// or any other string.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
				switch (newState) {
				// On stop, the seek bar and time reset to zero and the blinking ends. The title is
				// emptied unless it already reads no_track.
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// While preparing, the title shows the service's now-playing text and the pause
				// button shows, before any position arrives.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateFromService();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each row's playing or paused marker
				// follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if(BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position extra feeds the seek bar and the time label in the same units;
				// without a seek bar only the label changes.
				if(seekBar != null) {
					int seekPosition = i.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatPosition(seekPosition));
				} else {
					int seekPosition = i.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTime(TimeFormatter.formatPosition(seekPosition));
				}
			} else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = i.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes no_track. Non-empty text is blanked when the player is
				// stopped and the title shows something other than no_track.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				
			} else if (BROADCAST_ERROR.equals(action)) {
				String message = i.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}

	}
	
	private AudioServiceReceiver serviceReceiver;
	
	/**
	 * Registered in onStart for the two ringtone service results; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if("com.mivorio.dev137436.app270580.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	

	// ********* SHOWING AND UPDATING PLAYLIST *********

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate from the resource arrays and kept in the bundle. It makes onStop save the
	 * playlist and onRestart reload or expand it.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;

	/**
	 * Puts an empty playlist descriptor into the manager's static slot, then asks the manager
	 * service to fill it from the four resource arrays and save it under the JSON file name. The
	 * spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71045_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.database = "Radio71045/radio_playlist_2";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.managerQualifier = getClass().getName();
		// The descriptor is set before startService so the service finds it when it handles the
		// EXPAND action.
		Radio71045_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71045_track_files);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71045_track_titles);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71045_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71045_track_types);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", "Radio71045_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		showRefreshAction();
	}

	/**
	 * Installs the adapter on first use or gives the existing one the new playlist, then scrolls
	 * to the saved position. After that it starts any pending autoplay, but only once both
	 * playlist and service exist.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new ListListeners(this, this, this, playlist));
		} else {
			ListListeners adapter = (ListListeners)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// If a track is waiting to be auto-played, start it unless the player is busy with this playlist
		if(playlist != null && audioService != null) {
			boolean playing = false;
			// A waiting track plays when the player is stopped, or paused on another playlist. For
			// example, if the service is paused on this same playlist, nothing starts, yet
			// autoPlayTrack is cleared so it isn't retried.
			if(autoPlayTrack >= 0) {
				boolean isInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()) {
					playing = true;
				} else if(audioService.isPaused() && !isInThisPlaylist) {
					playing = true;
				}
				if(playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				boolean isInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()) {
					playing = true;
				} else if(audioService.isPaused() && !isInThisPlaylist) {
					playing = true;
				}
				if(playing) {
					playTrack(0);
				}
			} else {
				// Nothing is waiting, so the flag reset below is skipped.
				return;
			}
			// Reached after either autoplay branch, whether or not a track started; when the
			// playlist or service is missing, both requests are kept for onServiceConnected.
			autoPlayPending = false;
		}
	}
	
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	private SharedPreferences getPrefs() {
		// A named preferences file for play order and repeat mode; the list position uses
		// getPreferences, a separate file private to this activity.
		return getSharedPreferences("com.mivorio.dev137436.app270580.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored value wins. Otherwise the order comes from the current playlist, then from the
	 * service, and last of all it is SEQUENTIAL. A stored string that isn't a PlayOrder name makes
	 * valueOf throw.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayOrder playOrder = storedOrder != null ? Playlist.PlayOrder.valueOf(storedOrder) : null;
		if(playOrder == null) {
			if(playlist != null) {	// Get the play order from an existing playlist if there is one
				playOrder = playlist.playOrder;
			} else if(audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Scrolls to the saved first row, or to row 0 if none was saved; it does nothing before the
	 * layout manager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		if(myPrefs != null) {
			int listIndex = myPrefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				// Restore the list position
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state name and current index. When
	 * no row is fully visible, the position returned is -1 and 0 is stored instead. commit writes
	 * synchronously before onPause or a refresh continues.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
			if(myPrefs != null) {
				SharedPreferences.Editor myPrefsEdit = myPrefs.edit();
				if(myPrefsEdit != null) {
					// Save the list position
					myPrefsEdit.putInt("listIndex", firstVisible);
					if(playlist != null) {
						myPrefsEdit.putString("playerState", playlist.playerState.name());
						myPrefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					myPrefsEdit.commit();
				}
			}
		}
	}

	/**
	 * The blinker can stop while the time view is hidden, so the view is made visible again.
	 */
	private void stopBlinking() {
		if(blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with isSameAs, so an equal playlist held by the service counts even when it is
		// a different object.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From Marshmallow on, changing system sound settings needs the user to grant
		// write-settings access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;		// Pre-Marshmallow can do this directly without permission
		}
	}

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	// ********* HELPER METHODS *********

	private static boolean ready = true;

	/**
	 * One helper shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// ********** RINGTONE DIALOG **********

	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean allowShareAction = true;

	/**
	 * A device with no TelephonyManager is treated as a phone; one whose phone type is NONE is
	 * not, and then can't set a ringtone.
	 */
	private boolean isCellular() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ids for the legacy showDialog API: 3 is the progress dialog shown during a lookup, 2 is the
	 * info dialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;

	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app270580.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app270580.extra.TRACK_INDEX";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app270580.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TITLE = "com.mivorio.dev137436.app270580.extra.TITLE";

	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app270580.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app270580.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app270580.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app270580.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app270580.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.mivorio.dev137436.app270580.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app270580.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app270580.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE";

	/**
	 * Resolved once in onCreate; AppInfo.getLabel uses it to build the fallback share text.
	 */
	int labelId = -1;

	/**
	 * The ringtone type (1 to 3) and track index awaiting permission, or -1 when nothing waits.
	 * They carry a request across the rationale dialog, the settings screen and the permission
	 * callback.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Applied to the controls box in onToolbarSwatchReady when the swatch gives a color other than
	 * -1.
	 */
	private int toolbarColor;	// Background color from the toolbar swatch
	/**
	 * Replaced by applyThemeColors, which onCreate calls before the controls are first drawn.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; lookup callbacks post dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;

	/**
	 * The last text given to setTrackTitle. The receivers compare it with no_track, and
	 * onSaveInstanceState saves it.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * autoPlayTrack is the launch intent's track index, or -1 for none; autoPlayPending asks for
	 * the first track. Each is cleared after use.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private AudioCacheData audioCacheData;
	private boolean cacheBound;
	/**
	 * On connection the cache service is pointed at audio_cache.dat and merges in
	 * Radio71045_cache.dat; on disconnection the bound flag and the cache data are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			AudioServiceBinder sb = (AudioServiceBinder)binder;
			cacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio71045_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheData = null;
		}
	};
	
	private LocalBroadcastManager localBroadcastManager;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every tick flips the time label between visible and invisible; blinkVisible tracks which
	 * state comes next.
	 */
	private BlinkToggler blinker = new BlinkToggler(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static String getEventPrefix() {
		// Lower-casing "Radio" yields the event prefix "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * The group id chooses the action and the item id carries the track index, as
	 * onCreateItemContextMenu sets them. An item id of -1 and any unknown group go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
			case 1:
				// Setting a sound takes two grants: write-settings access first, through the
				// system screen, then storage permission in handleStoragePermission.
				if(allowRingtone) {
					if(canWriteSettings()) {
						// Get storage permission from Android, if we haven't already got it, then write the ringtone
						handleStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if(allowNotification) {
					if(canWriteSettings()) {
						// Get storage permission from Android, if we haven't already got it, then write the notification
						handleStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if(allowAlarm) {
					if(canWriteSettings()) {
						// Get storage permission from Android, if we haven't already got it, then write the alarm
						handleStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				// Share the selected track as text
				if(allowShare) {
					// Shares the selected item's text as plain text; a null item or missing
					// playlist shows an error toast and no share is started.
					Intent intent = null;
					String track = "";
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							track = buildTrackText(audioItem);
							if(track.length() == 0) {
								track = getString(R.string.listening_to, AppInfo.getLabel(this, labelId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
						} else {
							Toast.makeText(Radio71045.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio71045.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Get the track info from the track URL
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads the track with no autoplay, through the bound cache service if present and
			// otherwise through a DOWNLOAD intent. Live streams and items that aren't downloadable
			// are skipped.
			case 12: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadAutoplay(audioItem.uri, false);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Downloads the track and then plays it. A PendingIntent for AudioService's PLAY
			// action carries the track index, player type 3, playlist id, manager prefix and
			// title. A nested PendingIntent with the manager's load intent goes with it, so the
			// service can reload this playlist when the download ends.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from
						// RequestCodes. PendingIntents with equal intents and the same
						// code would otherwise match and replace each other.
						int requestCode = RequestCodes.nextCode();
						PendingIntent intent = null;
						Playlist p = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev137436.app270580.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if(p != null) {
							playIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYLIST_ID", p.database);
						}
						playIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYLIST_MANAGER_PREFIX", Radio71045_PlaylistManager.getPrefix());
						if(trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra(EXTRA_TITLE, trackTitle);
						}
						Intent loadIntent = Radio71045_PlaylistManager.createLoadIntent(this, "Radio71045_playlist.json");
						// The nested load intent gets its own fresh request code, so it doesn't
						// replace the play intent.
						playIntent.putExtra("com.mivorio.dev137436.app270580.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
						intent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(intent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, intent);
							} else {
								// Start a service to download and cache the track, then trigger the autoplay
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
								cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
								startService(cacheIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it this case does nothing.
			case 13: {
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or else through a DELETE intent.
			case 19: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Pause only acts when this playlist is in the service and the chosen row is its
			// current track; otherwise the tap is ignored.
			case 16:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setActive(true);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setActive(true);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			// For the current track of this playlist, playback seeks to 0 and the stored cache
			// progress is reset. For any other row only the stored progress is reset, and only
			// when the cache service is bound. Rows are redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						// Same playlist, so restart
						audioService.playerType = 3;
						audioService.setActive(true);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.uriAt(index), 0);
						}
						changed = true;
					} else {
						if(cacheService != null) {
							cacheService.setProgress(playlist.uriAt(index), 0);
							changed = true;
						}						
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True when the string is non-null and differs from the last lookup failure. For example, with
	 * lastBadHtml "x" and uri "x" the result is false, and a live stream skips the lookup.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Reached only when canWriteSettings is false, which happens only from Marshmallow on, where
	 * the write-settings screen exists. Yes opens that screen with request code 50, and
	 * onActivityResult continues with the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch(id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app270580"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isCachedFile(String path) {
		// True only when the cache service is bound, the path is non-empty and the file the
		// service maps it to exists on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands newPlaylist to the service, keeping its current track and player state. If the
	 * service's old playlist doesn't match the activity's playlist field and isn't the same as
	 * newPlaylist, the method returns and the service keeps its old playlist. Otherwise the old
	 * current item is found again in the new list, first by item, then by uri.
	 */
	private void setAudioPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.getDefault();
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSameAs(newPlaylist)) {
						return;	// Only save the current track/position if this is the same playlist
					}
					int index = oldPlaylist.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item;
					// otherwise the item is searched for. If it isn't found, the index stays -1
					// and isValidIndex keeps the new list's own index.
					if(index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem oldAudioItem = audioService.getCurrentItem();
						// The old item is not in the same position in the new list, so find its new position
						if(oldAudioItem != null) {
							index = newPlaylist.indexOf(oldAudioItem);
							if(index == -1) {
								// Try to find it using the URL instead
								index = newPlaylist.indexOf(oldAudioItem.uri);
							}
						} else {
							index = -1;	// Not found
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when no index search ran.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Replace the audio service playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
	 */
	private void showToast(String toastText) {
		if(toastText != null && toastText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int newColor) {
		// -1 means use the toolbar theme's primary color; a theme attribute of 0 keeps the current
		// primaryColor.
		if(newColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = newColor;
		}
		// The secondary color is derived and stored; the controls below are tinted only with
		// primaryColor.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if(timeText != null) {
			timeText.setTextColor(primaryColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if(stopIcon != null) {
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, and a phone for ringtones. The first failure shows its toast. If all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setTrackAs(int index, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if(audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio71045.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio71045.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio71045.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio71045.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio71045.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeStr) {
		if(timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if(timeView != null) {
			timeView.setText(timeStr);
		}
	}

	/**
	 * The item is looked up through the adapter, so the adapter must hold the same playlist as the
	 * field. Without a service nothing plays, yet the playlist's current index has already moved.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		ListListeners adapter = (ListListeners)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if(audioItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				// Dropping titleView makes updateFromService set the title again, since it writes
				// the title only when that view is null.
				titleView = null;
				// If the service isn't bound yet, the play intent is also used to bind;
				// onServiceConnected then refreshes the controls.
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateFromService();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view can't be found, so the text survives into the
	 * bundle.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		String name = "";
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		default:
			// Only the three RingtoneManager types have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Each menu item uses the track index as item id and an action number as group id, which
	 * onContextItemSelected switches on. The ringtone item also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(allowRingtone && isCellular()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(allowNotification) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(allowAlarm) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(allowShare) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index comes from a click that doesn't map to a row and is ignored.
		if(index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71045_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If access was granted and a request
		// waits, the storage step continues; otherwise the pending pair is dropped.
		switch(requestCode) {
		case 50:
			// Check if we have write settings permission and if so and if we have a permission queue entry, process it
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingIndex != -1) {
					handleStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}
		boolean showToast = false;
		int id = view.getId();
		// Play starts the playlist's current index, or 0 without a playlist, and first gives the
		// service this activity's playlist.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// While this playlist plays, the service moves the track. Otherwise only the local
			// selection moves and the rows are redrawn; with no playlist an error toast shows.
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				// Retreating in the playlist but not playing
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				showToast = true;
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				// Advancing in the playlist but not playing
				playlist.advance(Playlist.AdvanceCause.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				showToast = true;
			}
		} else if(id == R.id.indicator_shuffle) {
			// The toggle reads the stored order, so it follows preferences rather than the
			// service's own setting.
			if(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
				setPlayOrder(Playlist.PlayOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
			// next mode is ONE_TRACK.
			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
		if(showToast) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Order matters here. The controls are inflated before their buttons are looked up, and the
	 * layout manager is set before refreshList runs. Saved state is read before the playlist
	 * source is chosen, because the dialog flags decide the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71045_activity_title);
		// Set music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean repeatTrackInfoDialog = false;
		if(labelId == -1) {
			labelId = AppInfo.getLabelId(this);
		}

		// Dialog fields, title, refresh flags and expandability come back from the bundle; the
		// title view is updated at once.
		if(savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfo != null) {
				repeatTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			if(null != (statusText = savedInstanceState.getString("StatusText"))) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			// -1 means the launch intent asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Unless the manager is already loading or expanding, an expandable playlist is read from its
		// saved file by the manager service, and any other is built directly from the resource arrays.
		if(!Radio71045_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expand and build the playlist in the playlist manager object
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71045_track_types, R.array.Radio71045_track_files);
			// An expandable playlist goes through the manager service asynchronously and shows the
			// refresh item. Any other playlist is built at once from the four resource arrays and
			// shown.
			if(playlistExpandable) {
				// Need to expand the playlist, so show the refresh action
				needRefresh = true;
				// 0 is passed when a track info dialog is being restored.
				loadPlaylist(!trackInfoShowing && !repeatTrackInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.database = "Radio71045/radio_playlist_2";
				Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Radio71045_track_files, R.array.Radio71045_track_titles, R.array.Radio71045_track_descriptions, R.array.Radio71045_track_types);
				loaded.type = Playlist.PlaylistType.AUTOMATIC;
				loaded.playOrder = getPlayOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.managerQualifier = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its current playlist is shown as it stands. Expandability is
			// worked out again only on a fresh start, since a restart restored it from the bundle.
			if(savedInstanceState == null) {
				// Not restarting, so find out if there is an expandable playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71045_track_types, R.array.Radio71045_track_files);
				needRefresh = playlistExpandable;
			}
			// The playlist is available
			playlist = Radio71045_PlaylistManager.getCurrentPlaylist();
			refreshList();
			if(Radio71045_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		// Fall back to the default theme color if needed
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// The info view is kept in a field because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset. OK and cancel both clear trackInfoShowing.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackInfoShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup only if one is still running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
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
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon when sharing is allowed, and
		// removed otherwise.
		if(allowShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled so its callbacks don't post dialogs for a destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode = null;
		boolean handled = false;
		boolean showToast = false;
		int id = item.getItemId();
		// The list position is saved before expanding, so refreshList can return to it when the
		// new playlist arrives.
		if(id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if(playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			repeatMode = Playlist.RepeatMode.OFF;
			if(playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if(playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
		} else if(id == R.id.share) {
			// Start an activity to share the current track
			handled = true;	// Share can be handled even if no track is playing or paused
			// The text comes from the playing track's now-playing text plus a shareable uri.
			// Without a current track it is built from the selected item, and if still empty it
			// becomes the listening_to string with the app label.
			String message = "";
			boolean isPlaying = audioService != null && audioService.hasCurrentTrack();
			if(isPlaying) {
				// Something is playing, so share that
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioTrack = audioService.getCurrentItem();
				if(audioTrack != null && audioTrack.hasShareableUrl()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += audioTrack.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				message = buildTrackText(audioItem);	// Selected track with no player
			}
			if(message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getLabel(this, labelId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(intent);
		} else if(id == R.id.stop) {
			handled = true;
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.goto_current_track) {
			showToast = true;
		}
		if(showToast) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared here and set again in onRetainCustomNonConfigurationInstance, which the platform
		// calls on a configuration change.
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while it should show and its view exists. Each of the five
			// sections is shown with its text or hidden with its heading and line.
			if(!trackInfoShowing || trackInfoView == null) {
				// Do nothing
			} else {
				// Show the previously loaded track info
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(infoText != null) {
					infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.album_heading);
				lineView = (View)trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.year_heading);
				lineView = (View)trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.description_heading);
				lineView = (View)trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroller != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once would be limited by the old content height.
							scroller.post(new Runnable() {

								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup for the recorded item. Live streams use StreamUrlTask, asset files
			// AssetInfoTask, and other items RemoteInfoTask; every result goes through
			// showTrackInfo, every error through a posted toast.
			final AudioItem audioItem = gettingTrackInfo;
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					// A live stream: skip the lookup if it last failed on this URL
					if(!isNewHtml(audioItem.uri)) {
						showTrackInfo(audioItem, PlaybackState.empty());
					} else {
						gettingTrackInfo = audioItem;
						ProgressRunner.ProgressListener listener = new ProgressRunner.ProgressListener() {
							@Override
							public void onResult(PlaybackState playbackState) {
								lastBadHtml = null;
								showTrackInfo(audioItem, playbackState);
							}

							@Override
							public void onError(final String html) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											infoTask = null;
											gettingTrackInfo = null;
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// Recording the failure makes the next request for the
											// same uri take the shortcut above.
											lastBadHtml = html;
											Toast.makeText(Radio71045.this, getString(R.string.unable_to_read_stream_info), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamUrlTask streamTask = new StreamUrlTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				} else {
					gettingTrackInfo = audioItem;
					ProgressRunner.ProgressListener listener = new ProgressRunner.ProgressListener() {
						@Override
						public void onResult(PlaybackState playbackState) {
							showTrackInfo(audioItem, playbackState);
						}

						@Override
						public void onError(final String message) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										infoTask = null;
										gettingTrackInfo = null;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio71045.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						// An asset file
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							AssetFileDescriptor afd = null;
							String audioTrack = audioItem.uri;
							final AssetManager assetManager = getAssets();
							// Asset files may live in a subfolder
							String folder = playlist.folder;
							if(folder != null && !"".equals(folder)) {
								audioTrack = folder + "/" + audioTrack;
							}
							afd = assetManager.openFd(audioTrack);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (final IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio71045.this, getString(R.string.unable_to_read_stream_info), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no recorded item, a toast reports that no info was found.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Radio71045.this, R.string.unable_to_find_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type from handleStoragePermission, and the index comes
		// from pendingIndex, which survived the system dialog. The pending pair is cleared
		// afterwards for every code.
		switch (requestCode) {
		case 1: // Ringtone set
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted so we can set as ringtone and open media storage
				setTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Notification sound set
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted so we can set to the notification sound and open media storage
				setTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm sound set
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted so we can set to the alarm sound and open media storage
				setTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist reads the manager's saved status: EXPANDED expands
		// again, SAVED reloads the file with a one-day max age, and any other status does nothing.
		if(playlistExpandable) {
			ActivityTracker.refresh();
			PlaylistStatus status = Radio71045_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is more than one day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	private boolean retainedInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The scroll offset is read from the view only while the dialog is open; otherwise the
		// last stored value is not written.
		if(gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if(trackInfoShowing && trackInfoView != null) {
			View scroller = (View)trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get the play mode setting, which can be changed in Settings
		this.playMode = PodcastPreferences.getPlayMode(this);
		// Binding is requested once per start; onServiceConnected finishes the setup when the
		// connection arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app270580.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so repeated starts don't register twice.
		if(serviceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app270580.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app270580.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is already bound, the controls are brought up to date now, since no
		// connection callback will come.
		updateFromService();
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is written only while
	 * titleView is null, and a playing track starts the one-second progress loop.
	 */
	private void updateFromService() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setCurrentTime(currentTime != -1 ? TimeFormatter.formatPosition(currentTime) : "0:00");
				if(audioService.isPlaying() && timeView != null) {
					// Position -1 means no position is known and shows as 0:00.
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reads the position once a second and posts itself again while the service is playing, so the
	 * loop ends by itself on pause or stop. It posts on the seek bar when there is one, otherwise
	 * on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if(currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatPosition(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentTime = audioService.getPosition();
					if(currentTime != -1) {
						setCurrentTime(TimeFormatter.formatPosition(currentTime));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean controllingPlayer = false;
		// Pause shows instead of play only when the service is playing this playlist; playing
		// another playlist still shows play.
		controllingPlayer = isPlaying && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(controllingPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(controllingPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Radio71045_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToService();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding follows bindRequested rather than serviceBound, so a bind still waiting for
		// its connection is also released.
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The view references are dropped so the next start looks them up afresh.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private void savePlaylistToService() {
		Intent intent = new Intent("com.mivorio.dev137436.app270580.Radio71045.PlaylistManager.action.SAVE", null, this, Radio71045_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app270580.PlaylistManager.extra.FILENAME", "Radio71045_playlist.json");
		// The manager takes the playlist from its static slot, so it is set before the SAVE intent
		// is sent.
		Radio71045_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means the swatch gave no color and the controls keep their background; titleColor -1
		// makes applyThemeColors fall back to the theme.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout boxView = (LinearLayout)findViewById(R.id.music_controls);
			if(boxView != null) {
				boxView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with files on disk and with the player, off the main thread,
	 * reading everything through the activity field, which must be set before execute. The loops
	 * check isCancelled between items. The result says whether anything changed, and onPostExecute
	 * then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio71045 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCacheEnabled = NetworkPolicy.isAvailable();
				boolean isAutoCacheEnabled = NetworkPolicy.isQueueAllowed();
				if(activity.audioService != null) {
					// Have an active audio player, so use it to determine some states
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if(isPlayingThisPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int i = 0;
					int n = activity.playlist.size();
					while (i < n && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean thisTrackActive = audioItem.isSameAs(currentTrack);
							if(activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A kept entry whose file is gone, or whose cache is disabled,
								// loses the keep flag.
								if(cacheItem.keep) {
									boolean playAvailable = (isCacheEnabled && activity.isCachedFile(cacheItem.path));
									if(!playAvailable) {
										activity.cacheService.setKeep(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Set local file if it's present
									boolean playAvailable = (isCacheEnabled && activity.isCachedFile(cacheItem.path));
									if(playAvailable) {
										activity.cacheService.setKeep(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto-caching allowed, queued downloadable items that aren't
								// live streams are passed to the download queue again.
								if(isAutoCacheEnabled && itemState == CacheItem.CacheState.QUEUED) {
									// If auto-caching, check any queued files and ensure they get enqueued
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadAutoplay(audioItem.uri, false);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// Handle unexpected item state
									if(!isPlayingThisPlaylist || !thisTrackActive) {
										// If it's playing in the wrong list or not the current index, set it as stopped
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The active track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused, unchanged when stopped.
							if(isPlayingThisPlaylist && thisTrackActive) {
								// Set the state of the track according to what is playing
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						++i;
					}
				} else {
					// No service, so only reconcile the cache entries with the files present
					int i = 0;
					int n = activity.playlist.size();
					while (i < n && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if(activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.keep) {
									boolean playAvailable = (isCacheEnabled && activity.isCachedFile(cacheItem.path));
									if(!playAvailable) {
										activity.cacheService.setKeep(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Set local file if it's present
									boolean playAvailable = (isCacheEnabled && activity.isCachedFile(cacheItem.path));
									if(playAvailable) {
										activity.cacheService.setKeep(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						++i;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(Object object) {
			// doInBackground returns a Boolean, so this cast holds for every completed run.
			boolean changed = (Boolean)object;
			if(!isCancelled() && changed) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private AudioCacheService cacheService;

	private Radio71045.CacheSyncTask cacheSyncTask;

}
