package com.renverix.india.romantic.songs;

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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

public class Audio572955 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnRowSelectListener,
		PlaylistAdapter.OnRowContextListener	{

	/* Fields */
	
	private static boolean initialized = true;

	private LocalBroadcastManager broadcastManager;

	private int primaryColor;					// The activity's main color for decoration
	int appNameResId = -1;						// The app name's string resource, used for the share text

	/**
	 * -1 means no request is pending. Otherwise it holds 1, 2 or 3, the same codes
	 * handleRingtonePermission uses.
	 */
	private int pendingPermissionType = -1;		// Pending permission request code
	private int pendingTrackIndex = -1;			// Track position

	private PlayerType sourceType = PlayerType.STREAM;
	

	private View trackInfoView;					// The dialog view for track info
	private String statusText;					// Shows current track or loading status

	private Toast toast = null;					// Pop up transient messages
	/**
	 * An ARGB colour with alpha 0xDF, that is 223 of 255, over white.
	 */
	private int primaryTint = 0xDFFFFFFF;		// Tint for the main controls
	private int secondaryTint = 0xDFFFFFFF;		// Tint for the shuffle and repeat indicators
	
	private boolean serviceBound = false;		// Service connection is current
	private boolean serviceBinding = false;		// Service binding is in progress

	private ImageButton playButton;				// Media control play button
	private ImageButton pauseButton;			// Media control pause button
	private TextView currentTimeView;			// Shows current position in track
	private TextView totalTimeView;				// Shows total track length
	private TextView trackTitleView;			// Shows current track
	private SeekBar seekBar;					// Displays and controls track progress

	private boolean showRingtoneOption = true;	// Display the option to set track as ringtone
	private boolean showNotificationOption = true; // Display the option to set track as notification sound
	private boolean showAlarmOption = true;		// Display the option to set track as alarm
	private boolean showShareOption = true;		// Display the option to share a track
	private boolean showShareMenuItem = true;	// Show the share item in the options menu
	boolean showingTrackInfo;					// Show the track info dialog
	
	private boolean refreshPending;				// Play the first track once the playlist and service are ready
	private boolean playlistExpandable;			// This playlist can be expanded using the PlaylistManager
	private boolean needRefreshAction;			// This activity has the option to refresh
	private boolean startProgressWhenReady;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean blinkVisible = false;		// Track time blinking toggle
	private final Handler handler = new Handler();
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			
			// alternate between visible and invisible for each time message
			if (currentTimeView != null) {
				// Each run flips the visibility, so the current time shows on every second run.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Playlist playlist;					// Tracks to display and play
	/**
	 * A playlist index, with -1 meaning none. It is cleared once the track has been started or
	 * skipped.
	 */
	private int autoPlayTrack = -1;				// Play this track first when playlist is (re)loaded.
	private int rotation = -1;					// Rotation from natural
	private MenuItem refreshMenuItem;			// The menu item the user can click to update the playlist
	
	int trackScrollY;							// For saving and restoring the track info display's scroll position
	String trackTitle;							// For saving and restoring the track info display's title
	String trackAlbum;							// For saving and restoring the track info display's album
	String trackArtist;							// For saving and restoring the track info display's artist
	String trackYear;							// For saving and restoring the track info display's year
	String trackShoutcast;						// For saving and restoring the track info display's shoutcast data
	String trackDescription;					// For saving and restoring the track info display's description
	String trackSource;							// Title of the item the track info display is for
	AudioItem pendingItem;						// Track that we are getting info for
	TrackInfoTask trackInfoTask;				// Retrieves the info for the pending track
	volatile String lastBadHtml;				// Last HTML that gave us trouble

	private boolean retainingInstance;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlaylistCacheTask cacheTask;

	/* Types */
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives and processes broadcasts from the audio service.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts if we aren't playing this playlist
			if (!isPlayingPlaylist()) {
				// Events for another playlist leave this activity's controls as they are.
				return;
			}
			
			if ("com.renverix.india.romantic.songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.renverix.india.romantic.songs.extra.STATE");
				intent.getIntExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name, so the service must send one
				// of the PlayerState constant names.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						// Blinking the time marks the paused state. startBlinking, in contrast,
						// stops it.
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startBlinking();
						// A title reading the no-track text is kept. Any other title is blanked
						// when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED".equals(action)) {
				int progress;
				String text;
				if (seekBar != null) {
					progress = intent.getIntExtra("com.renverix.india.romantic.songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					text = TimeFormatter.format(progress);
					setCurrentTime(text);
				}
				
			} else if ("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.renverix.india.romantic.songs.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// While stopped, a new now-playing text blanks the title unless it currently
					// reads the no-track text.
					status = "";
				}
				setTrackTitle(status);
				
			} else if ("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED".equals(action)) {
					
			} else if ("com.renverix.india.romantic.songs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.renverix.india.romantic.songs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * A receiver for broadcasts from the AudioCacheService.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * A receiver which receives and processes broadcasts from its SetRingtoneService.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.renverix.india.romantic.songs.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * A receiver which receives and processes broadcasts from its PlaylistManager.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Inside both load branches, playlistChanged is true only when the service exists and
			// either has no playlist or is already on this one. It is false when the service is
			// null or is playing some other playlist. It is worked out before the playlist field
			// is replaced, so the comparison is against the playlist this activity showed until
			// now.
			boolean playlistChanged = false;
			String action = intent.getAction();
			
			if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// destination of current audio playback is this playlist
				playlistChanged = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameList(playlist));
				
				// get my object from the PlaylistManager
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio572955_PlaylistManager.getCurrentPlaylist();
				
				// switch to the loaded playlist if it is not null
				if (currentPlaylist != null) {
					// The modes were read above while the previous playlist was still the field's
					// value. Since getRepeatMode and getShuffleMode can fall back on that field,
					// reading them after this assignment could pick up the new object's own modes.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// point the audio service at the playlist now in memory
					syncAudioServicePlaylist(playlist);
					
					// refresh the display and the shuffle and repeat icons
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();
					
					// send me the audio that I'm interested in
					if (playlistChanged) {
						// playlistChanged can only be true when audioService is non-null, so this
						// dereference is covered by that flag.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					
					// if the audio player is paused, set the blinking as necessary
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				
			} else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// the PlaylistManager could not load this playlist, so command it to expand now
				expandPlaylist();

			} else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// destination of current audio playback is this playlist
				playlistChanged = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameList(playlist));
				
				// get my new object from the PlaylistManager
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio572955_PlaylistManager.getCurrentPlaylist();
				
				// switch to the loaded playlist if it is not null
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// point the audio service at the playlist now in memory
					syncAudioServicePlaylist(playlist);
					
					// refresh the view with the new playlist
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// send the new playlist to the audio service
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
				
			} else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Background check of cache entries for this playlist's tracks. The caller must set audio
	 * before execute, because doInBackground reads it without a null check. The result is a
	 * Boolean that is true when at least one entry was changed, and onPostExecute uses it to
	 * decide whether to redraw the list.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Verifies and updates the state of cached items of the playlist,
		 * and reports whether any item changed.
		 */

		Audio572955 audio;
		
		@Override
		protected Object doInBackground(Object[] params) {
			int itemsChanged = 0;
			String url;
			CacheItem cacheItem;
			
			// Without a playlist or a bound cache service the task does nothing and reports no
			// change.
			if (audio.playlist == null || audio.cacheService == null) {
				
				// nothing to verify without a playlist and a cache service
				
			} else {
				boolean isCurrentTrack;
				boolean isQueuedItem;
				boolean isCurrentItem;
				// allowDownload gates whether saved or downloaded files count as present. When it
				// is false, every saved or downloaded entry is reset below, even if the file
				// exists.
				boolean allowDownload = ConnectivityChecker.isNetworkAllowed();
				boolean playlistIsPlaying;
				AudioItem currentTrack;
				AudioItem item;
				boolean cachePing = ConnectivityChecker.isConnected();
				
				if (audio.audioService != null) {
					// When the service is on another playlist, currentTrack is AudioItem.empty()
					// and playlistIsPlaying is false, so the status update for the current track
					// further down never runs.
					playlistIsPlaying = audio.playlist.isSameList(audio.audioService.getPlaylist());
					if (playlistIsPlaying) {
						currentTrack = audio.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = audio.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isCurrentTrack = item.matches(currentTrack);
							if (audio.cacheService.hasItem(url)) {
								cacheItem = audio.cacheService.getItem(url);
								
								// verify that the file is present
								if (cacheItem.saved) {	// saved file
									// A saved entry whose file name is empty or whose file is gone
									// from the cache directory is marked unsaved.
									if (!allowDownload
										|| audio.cacheService == null
										|| cacheItem.fileName == null
										|| cacheItem.fileName.length() <= 0
										|| !new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists()) {
										audio.cacheService.setItemSaved(url, false);
										itemsChanged++;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED entry is always counted as changed. It becomes
									// saved when its file is there and NONE when it isn't.
									if (!allowDownload
											|| audio.cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists()) {
										audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
									} else {
										audio.cacheService.setItemSaved(url, true);
									}
									itemsChanged++;
								}
								
								// make sure we get anything that's been queued
								isQueuedItem = (cacheItem.status == CacheItem.Status.QUEUED);
								// Queued items are handed back to the cache service only while
								// connected, and never for live streams or items that can't be
								// downloaded.
								if (cachePing && isQueuedItem) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audio.cacheService.downloadItem(item.uri);
									}

								} else {
									isCurrentItem = false;
									// PLAYING or STREAMING left on a track that the service isn't
									// playing from this playlist is reset to STOPPED.
									if (cacheItem.status == CacheItem.Status.PLAYING) {
										isCurrentItem = playlistIsPlaying && isCurrentTrack;
										if (!isCurrentItem) {
											audio.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
											itemsChanged++;
										}
									} else if (cacheItem.status == CacheItem.Status.STREAMING) {
										isCurrentItem = playlistIsPlaying && isCurrentTrack;
										if (!isCurrentItem) {
											audio.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
											itemsChanged++;
										}
									}
								}
							}
							// The service's live state wins over whatever the cache recorded for
							// the current track. A service that is neither playing nor paused
							// leaves the entry as it is and is not counted.
							if (playlistIsPlaying && isCurrentTrack) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
									} else {
										audio.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
								} else {
									continue;
								}
								itemsChanged++;
							}
						}
					}
					
				} else {
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = audio.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (audio.cacheService.hasItem(url)) {
								cacheItem = audio.cacheService.getItem(url);
								
								// verify that the file is present
								if (cacheItem.saved) {	// saved file
									// Without the audio service only file presence is checked. A
									// saved entry whose file is still there is skipped and not
									// counted.
									if (allowDownload
										&& audio.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists()) {
										continue;
									}
									audio.cacheService.setItemSaved(url, false);
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (allowDownload
											&& audio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists()) {
										audio.cacheService.setItemSaved(url, true);
									} else {
										audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}
								itemsChanged++;
							}
						}
					}
				}
				
			} 
			
			// For example, two entries reset and one marked PAUSED gives itemsChanged 3 and a
			// result of true.
			return itemsChanged > 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			
			// A cancelled task never touches the adapter, even if it found changes.
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		
		/**
		 * Called when a connection to the AudioService has been established.
		 */
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// announce connection
			serviceBound = true;
			
			// get the audio binder
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through a reference, so audioService may still be null
			// here, and every use below checks it.
			audioService = (AudioService) binder.serviceReference.get();

			// initialize playback controls
			updateSeekBar();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// get the current playlist from the service to possibly update my playlist
			Playlist newPlaylist = null;
			if (playlist != null && audioService != null) {
				newPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this activity's playlist
				// without resuming.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameList(newPlaylist)) {
					// When both name the same playlist, the service's object is adopted so that
					// the list, the current index and the shuffled order are shared with the
					// player. setShuffleMode relies on this to avoid shuffling twice.
					playlist = newPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					// tell the adapter about the new playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// autoPlayTrack of -1 means no track was requested. A requested track is played
				// once and then cleared, so a later reconnect does not start it again.
				if (autoPlayTrack < 0) {
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				} else {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;						
					refreshPending = false;
				}
			}

			// update the shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		/**
		 * Called when the connection to the AudioService has been lost.
		 */
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		/**
		 * Called when a connection to the AudioCacheService has been established.
		 */
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// get the cache binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			
			// announce connection
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadCacheFile("Audio572955_cache.dat");
		}

		/**
		 * Called when the connection to the AudioCacheService has been lost.
		 */
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheCallback = null;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private AudioCacheApi cacheCallback;

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			int progress;
			String text;

			if (audioService != null) {
				if (seekBar != null) {
					progress = audioService.getPosition();
					// A position of -1 means the player has none. The bar is given -1, which
					// SeekBar clamps to 0, and the label shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The runnable reschedules itself once a second only while playing, so
						// pausing or stopping ends the updates by themselves.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The result is wrapped in the listening_to string. For example, title "T", artist "A" and
	 * album "B" give "T (A, B)", followed by a space and the URI when it can be shared.
	 */
	private String describeItem(AudioItem item) {
		String shareText = "";
		
		// get the now playing title and album for sharing
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				shareText = title;
				// The parentheses appear only when artist, album or year is present. A title alone
				// is used unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					shareText = title + " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear){
						shareText += year;
					}
					shareText += ")";
				}
				// Without a title the text is just the URI, and an item with neither gives an
				// empty text, for the callers' fallback.
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// The handler was created on the main thread with the activity, so this work runs on
			// the UI thread whichever thread delivered the info.
			handler.post(new Runnable() {

				@Override
				public void run() {
					
					// remove dialog that was telling user we are grabbing track info
					removeDialog(3);
					
					// prepare info to display
					String shoutcast;
					// Identity comparison: only the shared empty instance or null counts as having
					// no stream info.
					if (info == null || info == TrackInfo.empty()) {
						trackTitle = item.title;
						shoutcast = "";
					} else {
						// The title and the stream's song title are separated by a blank line. For
						// example, "Station" and "Song" give "Station", an empty line, then
						// "Song".
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						shoutcast = "";
						shoutcast += getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackShoutcast = shoutcast;
					// Cleared so that onPrepareDialog hides the artist, album and year rows for
					// this dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackScrollY = 0;
					showingTrackInfo = true;

					// show the track info
					showDialog(2);
					
					isNewHtml(item.uri);
				}
				
			});
		}
	}
	void cancelExistingDialogs() { removeDialog(2); }
	void formatTrackDetails() { if (trackTitle == null || trackTitle.length() == 0) trackTitle = trackSource; trackScrollY = 0; }

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		int tint;
		if (shuffleIcon != null) {
			switch (mode) {
			case SEQUENTIAL:
				tint = secondaryTint;

				// make sure we have the right icon
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		
				break;
			case SHUFFLE:
				tint = primaryTint;
				break;
			default:
				tint = secondaryTint;
				
				// make sure we have the right icon
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// set the new mode in the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling reorders the activity's playlist in place before the service copy is
			// compared with it.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// set the same shuffle mode in the audio service playlist
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// When the service holds the very same object, hasSameOrder is already true after the
		// shuffle above, so it is not shuffled a second time.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			
			// shuffle the audio service playlist unless it already has the same order as mine
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? (!audioPlaylist.hasSameOrder(playlist)) : true)) {
				audioPlaylist.shuffle();
			}
		}
		
		// redraw the icon in the new state
		updateShuffleIcon(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		// save the new mode in data
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum constant name. getShuffleMode reads it back with valueOf, so
				// renaming a ShuffleMode constant makes a stored value throw
				// IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// pop up an optional message about the new shuffle mode
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		int tint;
		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				tint = secondaryTint;
				
				// make sure we have the right icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		
				break;
			case ALL_TRACKS:
				tint = primaryTint;
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				tint = primaryTint;
				
				// make sure we have the right icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		
				break;
			default:
				tint = secondaryTint;
				
				// make sure we have the right icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		// set repeat mode in player
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// set repeat mode in UI
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// switch the indicator icon
		updateRepeatIcon(mode);
		
		// save the new mode in data
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum constant name and read back with valueOf in getRepeatMode, so
				// constant names must stay stable.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// display an optional message about the new repeat mode
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		// create a dialog with a single text message 
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		
		// the text to display
		builder.setMessage(text);

		// both buttons call back the same handler
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		
		// register a listener for when the dialog is cancelled
		builder.setOnCancelListener(cancelListener);
		
		// show the dialog
		builder.create().show();
	}
	
	private void updatePlayButtons(boolean playing) {
		boolean viewThePlayer = (playing && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (viewThePlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (viewThePlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns true for any non-null URL other than the last one that failed, and false for null.
	 */
	private boolean isNewHtml(String url) {
		boolean downloadAgain = false;
		
		// if the URL is not the same as the last page to give us a problem, prepare to download it
		if (url != null && !url.equals(lastBadHtml)) {
			downloadAgain = true;
		}
		
		return downloadAgain;
	}
	
	private void handleRingtonePermission(int type, int position) {

		// remember the details of the request for later
		pendingPermissionType = type;
		// Types 1, 2 and 3 mean ringtone, notification and alarm. The same numbers are the context
		// menu group ids, the permission request codes and the cases in
		// onRequestPermissionsResult, so they must stay in step.
		pendingTrackIndex = position;

		// setting a ringtone requires the WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request code passed later is read from
			// pendingPermissionType, which holds the same value as type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								
								// the Android handler will store the response for us
								ActivityCompat.requestPermissions(
										Audio572955.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								
								// cancel the pending permission request
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							
							// cancel the pending permission request
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});

				// wait for the user to click a button before proceeding
				return;
			}

			// the Android handler will pop up a dialog and store the response for us
			ActivityCompat.requestPermissions(
					Audio572955.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			
			// wait for onRequestPermissionsResult
			return;
		}

		// execute the request
		switch (type) {
		// Reached only when storage write permission is already granted, so the request is carried
		// out at once and the pending state is cleared.
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		
		// cancel the pending permission request
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	private void requestSettingsPermission(int type, int position) {

		// remember the details of the request for later
		pendingPermissionType = type;
		pendingTrackIndex = position;

		// ask the user to grant the WRITE_SETTINGS permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							
							// have the user manually grant the Write Settings permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renverix.india.romantic.songs"));
							// Request code 50 is matched in onActivityResult, which resumes the
							// stored request only if the user actually granted the setting.
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// cancel the pending permission request
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					
					// cancel the pending permission request
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	private void showToast(String message) {
		
		// avoid displaying empty toasts
		if (message != null && message.length() > 0) {
			
			// create a simple toast if we have not done so already
			if (toast == null) {
				// One toast is reused, so a new message replaces the text on screen instead of
				// queueing behind the previous one.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			// set its text to what the caller wants to display
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * -1 is the same int as opaque white 0xFFFFFFFF, so that colour can't be passed as an explicit
	 * tint. It always means "use the toolbar theme".
	 */
	private void applyTheme(int theme) {
		
		/*
		 * Applies tints to the music controls.
		 * -1 takes the primary tint from the toolbar theme.
		 */
		
		// set the new primary tint for primary icons
		if (theme == -1) {
			// A resource id of 0 means no toolbar theme, and the current primary tint is kept.
			theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
			}
		} else {
			primaryTint = theme;
		}
		
		// set the new secondary tint for secondary icons
		secondaryTint = primaryTint;		// default secondary = primary
		theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, theme), primaryTint);
		}
		
		// set tints for the buttons
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		// set the colors for the title and time displays
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		// set the colors for the prev and next buttons
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		// set the colors for the shuffle and repeat indicators
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		// set the total time color
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}
	
	private void setAsRingtone(final int position, int type) {
		
		// make sure we can set the ringtone
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams can't be set as a sound and are refused before the service is
					// started.
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio572955.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio572955.this, SetRingtoneService.class);
					intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					
				} else {
					Toast.makeText(Audio572955.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio572955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio572955.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTrackTitle(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}
	
	private void playTrack(final int position) {
		AudioItem item = null;
		
		// get the playlist track
		if (playlist != null) {
			// The current index is set before the adapter is read, so the service receives a
			// playlist already pointing at the chosen track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			
			// ask the audioService to play the track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
			
				// actually start playing this track
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio572955.this, audioService.getClass());
				intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", position);
				startService(intent);
	
				// the title view is looked up again on the next update
				trackTitleView = null;
				
				// bind to the service if not connected yet, otherwise update the controls now
				if (!serviceBound) {
					// Binding with the play intent also lets onServiceConnected bring the controls
					// up to date. When already bound, they are refreshed right away.
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private String ringtoneTypeName(int type) {
		int nameResId;
		
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;

		default:
			// Only the three RingtoneManager types are accepted. Any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameResId);
	}
	
	private static String analyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void expandPlaylist() {

		// ask the PlaylistManager to expand the default playlist
		Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572955_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		// Uses the same name as the playlist built in onCreate for the non-expandable case.
		builder.path = "Audio572955/playlist_1012891_800077_572955";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist emptyPlaylist = builder.build();
		// An empty playlist carrying the current modes is given to the manager before the EXPAND
		// intent is sent.
		Audio572955_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572955_track_files);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572955_track_titles);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572955_track_descriptions);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572955_track_types);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572955_playlist.json");
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// tell the user we're looking for stuff
		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once. Later calls only swap the playlist so that the scroll
		// position and the view holders survive.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572955));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// This is the activity's own preferences file written by saveListPosition. It is not the
		// shared file from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		
		// start any pending playback
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameList(audioPlaylist);
				// Playback starts only when the service is stopped or paused on another playlist,
				// so a paused track of this same playlist is not restarted from the beginning.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback did not start.
				autoPlayTrack = -1;
			} else {
				// Without a pending request or refresh there is nothing to start, and
				// refreshPending stays as it is.
				if (!refreshPending) {
					return;
				}

				// play track 0 only if there isn't a track loaded already
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameList(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				
				// indexes might refer to data from another session, so start a new one before comparing
				Playlist.getCurrent();
				// Callers assign the field before calling, so playlist and newPlaylist are the
				// same object here. The current-index repair below runs only when the service's
				// playlist doesn't match it.
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.isSameList(newPlaylist)) {
						// A service playing a different playlist is left alone, and its player
						// state is not copied into newPlaylist.
						return;
					}
					// An index of -1, or one that points at a track other than the one the service
					// is on, is looked up again in the new playlist. It is looked up first by item
					// and then by URI, so a reloaded playlist whose item objects differ still
					// finds the playing track.
					int i = audioPlaylist.getCurrentIndex();	// index of playing track in audio's playlist
					if (i == -1 || !AudioItem.areSame(audioPlaylist.getItem(i), audioService.getCurrentItem())) {
						
						// find the track that is playing in the new playlist
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							i = newPlaylist.indexOf(playingItem);
							
							// try again and find by URI
							if (i == -1) {
								i = newPlaylist.indexOf(playingItem.uri);
							}
						} else {
							i = -1;	// nothing playing
						}
					}
					// Stays -1 when nothing is playing or the track is gone from the new list, and
					// the new playlist's own index is then kept.
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				
				// match the audio player state
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whether or not the service had a playlist before, so after this call the
			// service always holds newPlaylist with a start position of 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.renverix.india.romantic.songs.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		
		/*
		 * In order of priority the repeat mode can be taken from:
		 * 		Preferences
		 * 		Current playlist
		 * 		Audio service playlist
		 */
		
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default is a valid name, so mode is non-null whenever prefs is. The playlist and
			// service fallbacks below apply only when no preferences object is available. An
			// unknown stored name throws rather than falling back.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			
			// if no saved mode is found, default to repeat mode OFF
			mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		/*
		 * In order of priority shuffle mode can be taken from:
		 * 		Preferences
		 * 		Current playlist
		 * 		Audio service playlist
		 */
		
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as the repeat mode: the SEQUENTIAL default makes mode non-null whenever
			// prefs exists, and an unknown stored name throws.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			
			// if no saved mode is found, default to shuffle mode SEQUENTIAL
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, the top of the list is saved instead.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		
		/*
		 * If both the audio service and this playlist are non-null, return the result of comparing the playlist I am
		 * viewing with the playlist that the AudioService is playing.  But if either of these is null, return false.
		 */
		
		boolean playing = false;
		
		if (audioService != null && playlist != null) {
			playing = playlist.isSameList(audioService.getPlaylist());	// service's destination is my playlist
		}
		
		return playing;
	}

	private boolean canWriteSettings() {
		boolean writeSettings;
		// Below API 23, writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT < 23) {
			writeSettings = true;
		} else {
			
			// from API 23 the permission has to be granted by the user
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	private boolean hasPhoneService() {
		boolean phoneService = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// A device with no telephony service is treated as having a phone. Only
			// PHONE_TYPE_NONE turns it off.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneService = false;
			}
		}
		
		return phoneService;
	}

	private void startRefreshSpinner() {
		boolean notYet = true;
		// Before the options menu exists, the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner once the item is found.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			notYet = false;
		}
		startProgressWhenReady = notYet;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	void updateSeekBar() {
		int progress;
		int max;
		String text;

		// Looked up again every time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					max = audioService.getDuration();
					seekBar.setMax(max);
					
					// make sure the track title is indicating the current track
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					
					max = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					if (max != -1) {
						text = TimeFormatter.format(max);
					} else {
						text = "0:00";
					}
					setTotalTime(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
				
					// make sure the displays tell the user there is nothing playing
					seekBar.setProgress(0);
				}
	
				// register a listener to process seek messages from the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean byUser) {
						// Only drags by the user seek, and only when the service is on this
						// playlist. Otherwise just the label follows the thumb.
						if (byUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(value);
								}
								setCurrentTime(TimeFormatter.format(value));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
						// do nothing - the user has touched the seekbar
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
						// do nothing - the user has stopped touching the seekbar
					}
				});

				updatePlayButtons(audioService.isPlaying());

			} else {
				// Any other playlist, or no service, disables the bar and resets every display to
				// the no-track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		
		// ask the PlaylistManager to save this playlist to a JSON file
		Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.SAVE", null, Audio572955.this, Audio572955_PlaylistManager.class);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572955_playlist.json");
		// The manager is given this activity's playlist before the SAVE intent goes out.
		Audio572955_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			
			// stop the blinking and leave the current time visible
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected final void setControlColors(int primaryColor, int secondaryColor) {
		LinearLayout linearLayout;
		// As in applyTheme, -1 (opaque white) means keep the current primary colour and
		// background.
		if (primaryColor != -1) {
			this.primaryColor = primaryColor;

			// set the audio controls bar background to the primary color on this activity
			linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.primaryColor);
			}
		}
		applyTheme(secondaryColor);
	}

	@Override
	public final void onRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track position is carried as the menu item id and read back as the track
				// index in onContextItemSelected. Group ids 1 to 4 and 6 choose the action.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasPhoneService()) {
				// Hidden on devices with no phone radio, and setAsRingtone refuses the ringtone
				// type there as well.
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onRowSelected(int position) {
		// Negative positions come from rows without a track and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getString(R.string.Audio572955_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio572955_activity_title);
	}

	private static AndromoActivity.PermissionChecker permissionChecker = new AndromoActivity.PermissionChecker();

	@Override
	protected final boolean checkGate() {
		return permissionChecker.check(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void setupAds() {
		super.setupAds();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean hasPermission;
		if (requestCode == 50) {
			hasPermission = canWriteSettings();
			if (hasPermission) {
				// -1 in either field means nothing is pending. This happens when the dialog was
				// cancelled or the permission flow already finished.
				if (pendingPermissionType != -1
						&& pendingTrackIndex != -1) {
					handleRingtonePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
			
				// cancel the pending permission request
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
					
				if (audioService != null) {
					
					// let the player know our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				
					// actually start playing this track
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio572955.this, audioService.getClass());
					// Without a playlist the service is asked for index 0.
					intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getString(R.string.Audio572955_activity_title);
				}
		
			} else if (id == R.id.pause) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio572955.this, audioService.getClass()));
				}
		
			} else if (id == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio572955.this, audioService.getClass()));
				}
		
			} else if (id == R.id.prev) {
				
				if (isPlayingPlaylist()) {
				
					// ask the AudioService to play the previous track
					startService(new Intent(audioService.getActionPrevious(), null, Audio572955.this, audioService.getClass()));
				
				} else {
					
					// move to the previous track locally
					if (playlist != null) {
						// Without the service on this playlist, only the local cursor moves and
						// nothing plays.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio572955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		
			} else if (id == R.id.next) {
				
				if (isPlayingPlaylist()) {
				
					// ask the AudioService to play the next track
					startService(new Intent(audioService.getNextAction(), null, Audio572955.this, audioService.getClass()));
				
				} else {
					
					// move to the next track locally
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio572955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		
				}
				
			} else if (id == R.id.indicator_shuffle) {

				// decide whether to turn shuffle on or off
				Playlist.ShuffleMode mode;
				String message;
			
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, message);
				
			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode mode;
				String message;

				Playlist.RepeatMode currentMode = getRepeatMode();
				// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentMode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
					
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
					
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
					
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;

		int id = menuItem.getItemId();
		// An id of -1 carries no track position and goes straight to the superclass.
		if (id != -1) {
			int group = menuItem.getGroupId();
			switch (group) {
				
			// set as ringtone
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						handleRingtonePermission(1, id);
					} else {
						requestSettingsPermission(1, id);
					}
				}
				break;

			// set as notification sound
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						handleRingtonePermission(2, id);
					} else {
						requestSettingsPermission(2, id);
					}
				}
				break;

			// set as alarm sound
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						handleRingtonePermission(3, id);
					} else {
						requestSettingsPermission(3, id);
					}
				}
				break;

			// share
			case 4:
				if (showShareOption) {
					Intent intent = null;
					
					// get the title and album for sharing
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							String shareText = describeItem(item);
							
							// if no valid share text, share a generic message
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
							}
							
							// create the share intent
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio572955.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio572955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// track info
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						track.type.isLiveStream();
						pendingItem = track;

						// show a cancellable dialog while the track info is fetched in onPrepareDialog()
						showDialog(3);
					}
				}
				break;

			// download and play track
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.renverix.india.romantic.songs.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio572955_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renverix.india.romantic.songs.extra.TITLE", title);
						}
						Intent loadIntent = Audio572955_PlaylistManager.createLoadIntent(this, "Audio572955_playlist.json");
						// Each PendingIntent takes a fresh request code from NotificationIds.
						// Two service PendingIntents with equal intents and the same code would be
						// merged by the system, and the load intent would replace the play intent.
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent the download is not queued at all.
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, service);
						} else {
							
							// service not running, start it and tell it what to download and play
							Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", item.uri);
							intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", true);
							intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						analyticsEventName();
						getString(R.string.Audio572955_activity_title);
					}
				}
				break;
				
			// download track
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(item.uri);
						} else {
							
							// service not running, start it and tell it what to download
							Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", item.uri);
							intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// cancel download
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// play track
			case 14:
			case 15:

				// set the playlist to start playing at the selected track index
				playTrack(id);
				analyticsEventName();
				getString(R.string.Audio572955_activity_title);
				break;

			// pause the current track
			case 16:
				// Pausing or stopping applies only to the track the service is currently on in
				// this playlist. Other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			// stop the current track
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// start over
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateDisplay = false;
					// The current track is restarted by seeking. For any other track, only its
					// stored cache progress is reset, and that happens only when the cache service
					// is bound.
					if (playlist.isSameList(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						
						// restart the current track
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
						}
						updateDisplay = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
						updateDisplay = true;
					}

					if (updateDisplay) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// delete
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						if (cacheService != null) {
							
							// service running, ask service to delete this cache URL
							cacheService.deleteItem(item.uri);
						} else {
							
							// start the service to perform this one task
							Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
				
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display display;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set the activity title
		setActivityTitle(R.string.Audio572955_activity_title);
		
		// inflate the audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout instead of giving the view the stub's
			// id.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// assign listeners to the audio control buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		// get the recycler view with a fixed size
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use the linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		
		// restore the state of activity
		boolean showingTrackDetails = false;
		if (savedInstanceState != null) {
			showingTrackDetails = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackDetails;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackDetails = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// get the track to play immediately if one was specified
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A refresh is never pending right after creation. It can only be set later.
		refreshPending = false;
		
		// While the manager is already loading, no second LOAD is sent. The result arrives through
		// the PLAYLIST_LOADED broadcast once the receivers are registered in onStart.
		if (!Audio572955_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio572955_track_types, R.array.Audio572955_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			
				// a saved playlist expires after one day unless track info is being shown
				long expirationTime;
				if (!showingTrackInfo && !showingTrackDetails) {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms. 0 is sent instead while track info is
					// being restored.
					expirationTime = 24L * 60L * 60L * 1000L;
				} else {
					expirationTime = 0;
				}
				
				// ask the PlaylistManager to load the saved playlist
				Intent loadIntent = new Intent("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.LOAD", null, this, Audio572955_PlaylistManager.class);
				loadIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572955_playlist.json");
				loadIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
				startService(loadIntent);
				
			} else {

				// this playlist is not expandable; build it from the track resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio572955/playlist_1012891_800077_572955";
				Playlist.Builder tracks = builder.fromResources(this, R.array.Audio572955_track_files, R.array.Audio572955_track_titles, R.array.Audio572955_track_descriptions, R.array.Audio572955_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// The service is not bound yet at this point, so any auto-play waits for
				// onServiceConnected.
				refreshPlaylistView();
				
			}
		} else {
	
			// if this is the first time through, set my initial expandable flag from the playlist resources
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio572955_track_types, R.array.Audio572955_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// if playlist is being expanded, show the refresh spinner
			if (Audio572955_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// make volume buttons control our stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();
		
		// remember the display rotation
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyTheme(-1);
	}
  
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			// create the track info dialog
			dialog = new android.app.AlertDialog.Builder(this)
				.setCancelable(true)

				// set the content view
				.setView(trackInfoView)

				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})

				// register a listener for when the user cancels the dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case 3:

			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog is removed only while a task is still running. Once the task has
					// finished, the callback has already dealt with it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio572955.this.removeDialog(3);
					}
				}
			});
			dialog = progress;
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
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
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
		
		// refreshMenuItem stays null when there is no refresh action, so the spinner calls do
		// nothing.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels an ongoing fetch so its callback doesn't show dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles the user selecting a menu item.
	 */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;

		handled = true;
		int id = menuItem.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(Audio572955.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getString(R.string.Audio572955_activity_title);
			break;
		
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.share:
		{
			String shareText = "";
			
			// get the title of what is playing
			if (audioService != null && audioService.hasTrack()) {
				String listeningTo = audioService.getNowPlayingText();
				if (listeningTo != null && listeningTo.length() > 0) {
					if (!listeningTo.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, listeningTo);
					}
				}

				// tack on the link to the stream if it can be shared
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}
		
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled is set back to false so the superclass also gets the item, and its answer
			// decides the return value.
			handled = false;
			break;
		
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		
		default:
			handled = false;
			break;
		}

		// let the default processing determine if it can handle the user's click
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				handled = true;
			}
		}

		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View view;
		TextView textView;
		ScrollView scrollView;
		super.onPrepareDialog(id, dialog);
		
		// The track info dialog is filled only while it is meant to be shown. A re-prepare after
		// it was dismissed leaves it untouched.
		if (id == 2) {
			if (!showingTrackInfo
					|| trackInfoView == null) {
				return;
			}
				
			// set the title
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title;
				
				title = trackTitle;
				if (title == null || title.length() <= 0) {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			
			// set the artists
			view = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist == null || trackArtist.length() <= 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			// set the album
			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() <= 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			// set the year
			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() <= 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			// set the shoutcast info
			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() <= 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			// set the description
			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() <= 0) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);

					// restore the scroll position
					scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView finalScrollView = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								finalScrollView.scrollTo(0, trackScrollY);
							}
						});
					}
				}
			}
			
		} else if (id == 3) {
			
			// start retrieving the info of the pending track
			final AudioItem item = pendingItem;
			if (item != null) {
				
				// A live stream whose URL failed last time is shown at once with empty stream info
				// instead of being fetched again.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						
						// remember the current track
						pendingItem = item;
						StatusFetchTask.LoadListener callback = new StatusFetchTask.LoadListener() {

							@Override
							public void onTrackInfo(TrackInfo info) {
								if (info != null) {
									showTrackInfo(item, info);
								} else {
									// The failing URL is remembered, and saved with the instance
									// state, so the next request for it skips the network fetch.
									lastBadHtml = item.uri;
									trackInfoTask = null;
									pendingItem = null;
									new Audio572955TrackInfoErrorRunnable(Audio572955.this).run();
								}
							}
							@Override public void onError(String url, int code) { onTrackInfo(null); }
						};
						
						StatusFetchTask statusTask = new StatusFetchTask(callback);
						trackInfoTask = statusTask;
						statusTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				
				// remember the current track
				pendingItem = item;
				InfoListener callback = new InfoListener() {

					@Override
					public void onInfoLoaded(TrackInfo info) {
						trackInfoTask = null;
						pendingItem = null;
						if (info != null) {
							new Audio572955TrackInfoFetchListener(Audio572955.this, item).onInfoLoaded(info);
						} else {
							handler.post(new Audio572955ClearTrackInfoRunnable(Audio572955.this, item));
						}
					}
				};
		
				// read the track info now
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String file = item.uri;
						// The list may not be back yet when the dialog is restored after a turn
						String folder = playlist == null ? null : playlist.folder;
						// A non-empty folder is joined with a slash. For example, folder "tracks"
						// and file "a.mp3" open "tracks/a.mp3", and a null or empty folder opens
						// "a.mp3" as given.
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();

						// forget the current track
						trackInfoTask = null;
						pendingItem = null;
						// This runs inside onPrepareDialog for dialog 3, so removing it is posted
						// and happens after the current showDialog call returns.
						if (handler != null) {
							handler.post(new Runnable() {
		
								@Override
								public void run() {
									
									// remove dialog that was telling user we are grabbing track info
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item means nothing to fetch, so the progress dialog is dismissed right
			// after it appears.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						
						// remove dialog that was telling the user we are grabbing track info
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean mode;
		
		// indicate the current shuffle mode by checking it
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				mode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
				MenuItem itemToCheck = subMenu.findItem(mode
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		
		// indicate the current repeat mode by checking it
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
					
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem itemToCheck = subMenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code maps to the ringtone type of the same number. The track comes from
		// pendingTrackIndex, which must still hold the position chosen in the context menu.
		switch (requestCode) {
			case 1:
				
				//request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				
				//request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	
			case 3:
				
				//request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// cancel the pending permission request
		pendingPermissionType = -1;
		// Cleared for every request code, including ones handled by the superclass.
		pendingTrackIndex = -1;

	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
  
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		View v;
		
		// save the track to retrieve info about
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// save the last html source to give us a problem
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		// save whether we are displaying the track info and its contents
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				// The scroll position is read only while the dialog is showing. Otherwise the last
				// stored value is saved.
				trackScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
  
	@Override
	protected void onStart() {
		super.onStart();
		
		sourceType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			
			// bind to the audio service
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.renverix.india.romantic.songs.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

		}

		// set up the local receivers
		if (audioReceiver == null) {
			IntentFilter audioFilter;
			
			// be notified how the AudioService is performing
			audioFilter = new IntentFilter("com.renverix.india.romantic.songs.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.renverix.india.romantic.songs.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter;
			
			// be notified how the SetRingtoneService is performing
			ringtoneFilter = new IntentFilter("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renverix.india.romantic.songs.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter;
			
			// be notified how the PlaylistManager is performing
			playlistFilter = new IntentFilter("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// A save already running is not started again.
			if (!Audio572955_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		// stop background processes
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// stop listening for broadcasts
		if (audioReceiver != null) {
			// Each receiver is set to null after unregistering, so the next onStart registers a
			// fresh one.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// forget the views
		trackTitleView = null;
		// Views are looked up lazily again after the activity restarts.
		seekBar = null;
		stopRefreshSpinner();	// hides the progress spinner in case it is still visible
	}
  
	@Override
	protected void onUserLeaveHint() {}

}
