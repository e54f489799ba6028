/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. When the track arrays are
 * expandable, the list comes from Audio572939_PlaylistManager, which is started with LOAD, EXPAND
 * or SAVE intents and answers through local broadcasts to PlaylistManagerReceiver; otherwise
 * onCreate builds it straight from resource arrays. AudioServiceReceiver updates the controls from
 * service broadcasts, but only while the service plays the same list as this screen. Each row's
 * context menu leads to track-info dialogs, ringtone setting behind write-settings and storage
 * permissions, sharing and cache downloads. Binding and receiver registration happen in onStart
 * and are undone in onStop, and shuffle and repeat modes persist in shared preferences.
 */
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

public class Audio572939 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnRowSelectListener,
		PlaylistAdapter.OnRowContextListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; checkGate delegates to it with this activity and
	 * the key "none".
	 */
	private static AndromoActivity.PermissionChecker gate = new AndromoActivity.PermissionChecker();

	/**
	 * -1 marks the app name resource as not yet looked up; onCreate resolves it once, and the
	 * share actions use it for the "listening to" fallback text when a track yields no text.
	 */
	int appNameResId = -1;

	/**
	 * Placeholder tints until applyThemeColors replaces them: primary tints play, pause, previous,
	 * next and the time and title texts, secondary tints the shuffle and repeat indicators when
	 * their mode is off.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested keeps onStart and playTrack from binding a second time while a bind is
	 * pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false, bindRequested = false;
	private AudioService audioService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady remembers a refresh-spinner request made before the refresh menu item
	 * existed, so onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh
	 * item stays in the menu. Both survive recreation through the saved instance state.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.renverix.india.romantic.songs.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Request code and row index carried across the permission dialogs, the system write-settings
	 * screen and the permission result; -1 in both means nothing is pending, and each path that
	 * finishes or abandons the request resets them.
	 */
	private int pendingPermissionType = -1, pendingPermissionTrack = -1;

	/**
	 * Each value is both the requestPermissions code and the switch key in
	 * requestStoragePermission and onRequestPermissionsResult, so the type comes back with the
	 * grant result: for example 3 leads to RingtoneManager.TYPE_ALARM.
	 */
	private static final int REQUEST_SET_RINGTONE = 1, REQUEST_SET_NOTIFICATION_SOUND = 2,
			REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Kept apart from the ringtone codes 1 to 3 so onActivityResult can tell a return from the
	 * write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The list the rows show; onServiceConnected may replace it with the service's own instance
	 * when both hold the same list, after which local and service changes act on one object.
	 */
	private Playlist playlist;
	boolean showingTrackInfo;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;

	private boolean cacheBound;
	private AudioCacheApi connectionHandle;
	/**
	 * Cancelled and dropped in onStop so a running cache reconciliation does not outlive the
	 * visible screen.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Reused by showToast, so a quick series of mode changes updates one toast's text instead of
	 * queueing several.
	 */
	private Toast toast = null;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retained;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String TAG_AUDIO = "com.renverix.india.romantic.songs.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Yields "audio_event": the lower-cased activity type followed by "_event".
	 */
	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Views found lazily by their setters; onStop clears trackTitleView and seekBar so the next
	 * start looks them up again.
	 */
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView;
	/**
	 * Last background color that setControlColors applied to the music controls bar.
	 */
	private int backgroundColor;

	/**
	 * Keys for the track-info dialog state; onCreate restores these fields so onPrepareDialog can
	 * redraw the dialog after recreation.
	 */
	private static final String STATE_INFO_TASK = "GettingTrackInfo";
	private static final String STATE_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_INFO_ALREADY_SHOWN = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Built in onCreateDialog; each trackInfo string fills one dialog section, and a null or empty
	 * value hides that section. trackInfoScrollY holds the scroll offset restored after
	 * recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched and is saved as a parcelable so the
	 * lookup restarts after recreation; infoTask is the running fetch, cancelled when the wait
	 * dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose status lookup failed; isNewHtml then returns false for it,
	 * so asking again shows empty info at once instead of fetching. Volatile because the fetch
	 * callback writes it and the main thread reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * autoPlayTrack holds a row index from the launching intent, -1 meaning none; autoPlayPending
	 * asks for row 0. Both are consumed by refreshAdapter or onServiceConnected, whichever first
	 * has both a list and a service.
	 */
	private boolean playlistExpandable, autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * One file name shared by the SAVE, LOAD and EXPAND intents and by the reload PendingIntent
	 * built for quick-start downloads.
	 */
	private static final String PLAYLIST_FILENAME = "Audio572939_playlist.json";

	/**
	 * Created while the activity is constructed, so it posts to the main thread; fetch callbacks
	 * use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * The intent carries only the file name, so the list itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts; the manager answers with
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.renverix.india.romantic.songs.Audio572939.PlaylistManager.action.SAVE", null, this,
				Audio572939_PlaylistManager.class);

		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio572939_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, 0 when there is none such as with an empty list, plus
	 * the player state name and current index, in this activity's private preferences.
	 * refreshAdapter reads listIndex back to restore the scroll position; commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Keeps the service's playlist in step with a freshly loaded one.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Both callers set playlist to the loaded list first. If the service's list is identical
		// to it, only the player state is copied. If the service holds a different list, nothing
		// changes. Otherwise the service's index is kept only if it still points at the service's
		// current item; else that item is found in the loaded list by item, then by uri. Example:
		// the service plays uri U, which the loaded list has at index 3, so the loaded index
		// becomes 3. An index of -1 fails isValidIndex and leaves the loaded list's own index.
		// With no service list the loaded one is simply handed over.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.getCurrent();
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSameList(loadedPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1)
							|| (!AudioItem.areSame(
							currentPlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist
									.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist
										.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			// A newly handed list starts with a fresh retry count on the service.
			audioService.retryCount = 0;
		}
	}

	/**
	 * Handles the manager's local broadcasts: a loaded or expanded list replaces the shown one, a
	 * missing saved list triggers expansion from resources, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares against the list shown
				// until now: true when the service has no list or plays that same list, in which
				// case the service takes the new list too.
				boolean playlistIsActive = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameList(playlist)));
				// The saved shuffle and repeat preferences override whatever modes the loaded file
				// carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio572939_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					// A paused service playing this list makes the elapsed time blink again, since
					// updateControls only fills the controls.
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be read, so the list is rebuilt from the resource arrays;
				// the manager answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistIsActive = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameList(playlist)));
				Playlist.RepeatMode playlistRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio572939_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a list arrived, so the spinner stops after any expansion
				// answer.
				stopRefreshAnimation();
			} else if ("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache record of every playlist item with the files on disk and with the
	 * player, in the background, and returns whether any record changed; onPostExecute then
	 * redraws the rows. The owner field must be set before execute, since doInBackground reads the
	 * playlist and both services through it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio572939 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist != null)
					&& (owner.cacheService != null)) {
				// A saved file counts as valid only when the network is allowed and the file
				// exists; showProgress gates resuming queued downloads.
				boolean allowNetwork = ConnectivityChecker.isNetworkAllowed();
				boolean showProgress = ConnectivityChecker.isConnected();

				if (owner.audioService != null) {
					// When the service plays another list a placeholder stands in for its current
					// item; every later use of isCurrentItem is also gated by isPlayingActive.
					boolean isPlayingActive = owner.playlist.isSameList(owner.audioService
							.getPlaylist());
					AudioItem currentItem = null;
					if (isPlayingActive) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentItem = audioItem
									.matches(currentItem);
							if (owner.cacheService.hasItem(fromUri)) {
								CacheItem item = owner.cacheService
										.getItem(fromUri);
								// Saved records whose file is no longer valid become unsaved;
								// unsaved DOWNLOADED records are marked saved when their file is
								// valid and reset to NONE otherwise. Every such update sets
								// changed.
								if (item.saved) {
									boolean mediaFileValid = allowNetwork
											&& owner.cacheFileExists(item.fileName);
									if (!mediaFileValid) {
										owner.cacheService.setItemSaved(
												fromUri, false);
										changed = true;
									}
								} else {
									if (item.status == CacheItem.Status.DOWNLOADED) {
										boolean mediaFileValid = allowNetwork
												&& owner.cacheFileExists(item.fileName);
										if (mediaFileValid) {
											owner.cacheService.setItemSaved(
													fromUri, true);
										} else {
											owner.cacheService
													.setItemStatus(
															fromUri,
															CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
								CacheItem.Status status = item.status;
								// Queued items restart downloading only while connected, and only
								// when cacheable and not a live stream.
								if ((showProgress)
										&& (status == CacheItem.Status.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.cacheService
												.downloadItem(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING)
										|| (status == CacheItem.Status.STREAMING)) {
									if ((!isPlayingActive)
											|| (!isCurrentItem)) {
										owner.cacheService
												.setItemStatus(
														fromUri,
														CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current item of the active list gets STREAMING or PLAYING while
							// the service plays, or PAUSED; a stopped service leaves its record as
							// it is.
							if (isPlayingActive) {
								if (isCurrentItem) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService
												.isStreaming()) {
											owner.cacheService
													.setItemStatus(
															fromUri,
															CacheItem.Status.STREAMING);
										} else {
											owner.cacheService
													.setItemStatus(
															fromUri,
															CacheItem.Status.PLAYING);
										}
										changed = true;
									} else if (owner.audioService
											.isPaused()) {
										owner.cacheService.setItemStatus(
												fromUri,
												CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; the continue statements skip
					// records that are already consistent, so changed is set only for an actual
					// update.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (owner.cacheService.hasItem(fromUri)) {
								CacheItem item = owner.cacheService
										.getItem(fromUri);
								if (item.saved) {
									boolean mediaFileValid = allowNetwork
											&& owner.cacheFileExists(item.fileName);
									if (mediaFileValid) {
										continue;
									}
									owner.cacheService.setItemSaved(
											fromUri, false);
								} else {
									if (item.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									boolean mediaFileValid = allowNetwork
											&& owner.cacheFileExists(item.fileName);
									if (mediaFileValid) {
										owner.cacheService.setItemSaved(
												fromUri, true);
									} else {
										owner.cacheService
												.setItemStatus(
														fromUri,
														CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return (changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean, so the cast holds; a cancelled task skips
			// the redraw.
			Boolean boolResult = (Boolean) result;
			if (!isCancelled()) {
				if (boolResult) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * False for a missing cache service and a null or empty name; otherwise true only if the path
	 * the service gives for that name exists.
	 */
	private boolean cacheFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Runs on the seek bar's thread through postDelayed and reposts itself every 1000 ms only
	 * while the service is playing, so the loop ends once playback pauses or stops. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
			} else if (seekBar == null) {
			} else {
				int position = audioService.getPosition();
				String timeString;
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
					setTimeCurrent(timeString);
				} else {
					seekBar.setProgress(position);
					timeString = "0:00";
					setTimeCurrent(timeString);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Adopts the service once bound and reconciles lists: if the service holds the same list, this
	 * screen switches to the service's instance so both share the current index; if the service
	 * holds nothing, it receives this list. A service playing a different list is left alone. A
	 * pending autoplay runs last, a specific row before the "play first" request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder iBinder) {
			// The binder carries a reference to the service; get() can give null, so the later
			// steps check audioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0)) {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// Example: an autoPlayTrack of 2 plays row 2 and clears both requests, while
				// autoPlayPending alone plays row 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadCacheFile("Audio572939_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			connectionHandle = null;
		}
	};

	/**
	 * Redraws the controls from the service. When the service plays this list, the seek bar is
	 * enabled with the track duration as maximum, the time labels and title are filled and the
	 * progress loop starts if playing; otherwise everything returns to the idle look with the "no
	 * track" title. The seek bar is looked up on every call because onStop clears it.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing meaningful is shown yet, so an
					// error text set by the receiver stays in place.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeString = null;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setTimeCurrent(timeString);
					// A duration of -1 is shown as "0:00".
					int total = audioService.getDuration();
					if (total != -1) {
						timeString = TimeFormatter.format(total);
					} else {
						timeString = "0:00";
					}
					setTimeTotal(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on each call. A user drag seeks the service only when it plays this
				// list, but the current-time label follows the thumb whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// recyclerView is set in onCreate before onStart first calls this method.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. A playing flag is downgraded to false when the service
	 * plays a different list, so this screen offers play for its own list. Both buttons are looked
	 * up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			if (!isPlayingCurrentPlaylist()) {
				isPlaying = false;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; the paused state
	 * starts it, and the preparing, playing and stopped states end it.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public void run() {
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

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stops only once the time label has been found, and then forces it visible so a stop between
	 * ticks does not leave it hidden.
	 */
	void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	void doTrackInfoFormatting() { trackInfoScrollY = 0; }
	void removeTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

	private boolean blinkVisible = false;

	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Screen rotation read in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	public final String[] getActivityClasses() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityType() {
		return ("Audio");
	}

	@Override
	protected final String getActivityTitle() {
		return (getString(R.string.Audio572939_activity_title));
	}

	@Override
	protected final boolean checkGate() {
		return (gate.check(this, "none"));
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
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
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
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getString(R.string.Audio572939_activity_title);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				boolean remote;
				// isPlayingCurrentPlaylist is true only with a non-null service, so the remote
				// branch can call audioService directly.
				remote = isPlayingCurrentPlaylist() ? true : false;
				if (remote) {
					Intent intent = new Intent(audioService.getActionPrevious(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.next) {
				boolean remote;
				remote = isPlayingCurrentPlaylist() ? true : false;
				if (remote) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playlistMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playlistMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming each new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected final void setControlColors(int backgroundColor, int controlsColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(controlsColor);
	}

	/**
	 * With -1 the primary color becomes the contrast color of the toolbar theme color, and stays
	 * as it was if the theme has no toolbar_theme attribute. The secondary color is derived from
	 * the toolbar color and the primary, or equals the primary without that theme. Both then tint
	 * the control views with SRC_IN.
	 */
	private void applyThemeColors(int controlsColor) {
		if (controlsColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int toolbarColor = ThemeUtils.getThemeColor(this, theme);
				controlsColor = ThemeUtils.getContrastColor(toolbarColor);
				primaryColor = controlsColor;
			}
		} else {
			primaryColor = controlsColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int toolbarColor = ThemeUtils.getThemeColor(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == RecyclerView.NO_POSITION) {
			return (super.onContextItemSelected(item));
		}
		switch (item.getGroupId()) {
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						// TRACK_INFO parks the item and opens DIALOG_GET_TRACK_INFO, whose
						// onPrepareDialog starts the lookup.
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return (true);
			case CONTEXT_GROUP_RINGTONE:
				// Ringtone, notification and alarm requests first need write-settings access on
				// API 23 and later, then storage permission, and only then reach setAsRingtone;
				// the request code and row travel with them through pendingPermissionType and
				// pendingPermissionTrack.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermission(
								REQUEST_SET_RINGTONE,
								trackIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_RINGTONE,
								trackIndex);
					}
				}
				return (true);
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(
								REQUEST_SET_NOTIFICATION_SOUND,
								trackIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_NOTIFICATION_SOUND,
								trackIndex);
					}
				}
				return (true);
			case CONTEXT_GROUP_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM_SOUND,
								trackIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_ALARM_SOUND,
								trackIndex);
					}
				}
				return (true);
			case CONTEXT_GROUP_SHARE:
				if (showShareOption) {
					Intent intent = null;
					if (playlist == null) {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist
								.getItem(trackIndex);
						if (audioItem == null) {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						} else {
							// Empty when the item has neither title nor uri, in which case the
							// share text names the app instead.
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(
										R.string.listening_to,
										AppInfo.getName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return (true);
			case CONTEXT_GROUP_QUICK_START_DOWNLOAD_FROM_URI:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// The play intent carries the row, the playlist id, the manager's action
						// prefix, the title and a PendingIntent that sends the manager's load
						// intent for PLAYLIST_FILENAME; it is then wrapped in a PendingIntent
						// handed to the download with autoplay on. Two separate
						// NotificationIds.next() request codes keep the two PendingIntents
						// distinct.
						int notifyId = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.renverix.india.romantic.songs.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.renverix.india.romantic.songs.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent
								.putExtra(
										"com.renverix.india.romantic.songs.extra.PLAYLIST_MANAGER_PREFIX",
										Audio572939_PlaylistManager
												.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra(
									"com.renverix.india.romantic.songs.extra.TITLE",
									title);
						}
						Intent playlistIntent = Audio572939_PlaylistManager
								.createLoadIntent(
										this,
										PLAYLIST_FILENAME);
						playIntent
								.putExtra(
										"com.renverix.india.romantic.songs.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												NotificationIds.next(),
												playlistIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent
								.getService(this, notifyId,
										playIntent, 0);
						// A null PendingIntent ends the action with a toast and no download.
						if (pendingPlayIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return (true);
						}
						// A bound cache service downloads directly; without one, a DOWNLOAD intent
						// starts it with the uri, AUTOPLAY true and the same pending play intent.
						if (cacheService != null) {
							cacheService.download(
									audioItem.uri,
									false,
									true,
									pendingPlayIntent);
						} else {
							Intent startCacheIntent = new Intent(
									"com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.FROM_URI",
											audioItem.uri);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.AUTOPLAY",
											true);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT",
											pendingPlayIntent);
							startService(startCacheIntent);
						}
						break;
					}
				}
				return (true);
			// Same routing as quick start but with AUTOPLAY false and no play intent, so the track
			// is only cached.
			case CONTEXT_GROUP_QUICK_DOWNLOAD_FROM_URI:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService
									.downloadItem(audioItem.uri);
						} else {
							Intent startCacheIntent = new Intent(
									"com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.FROM_URI",
											audioItem.uri);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.AUTOPLAY",
											false);
							startService(startCacheIntent);
						}
					}
				}
				return (true);
			case CONTEXT_GROUP_CANCEL_DOWNLOAD_FROM_URI:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return (true);
			case CONTEXT_GROUP_START:
			case CONTEXT_GROUP_PLAY:
				playTrack(trackIndex);
				break;
			// Pause and stop act only when the row is the current track of the list the service
			// plays; other rows are ignored.
			case CONTEXT_GROUP_PAUSE:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return (true);
			case CONTEXT_GROUP_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return (true);
			// For the track the service is on, it seeks to 0 and clears the stored progress; for
			// any other row only the stored progress in the cache is cleared. Rows redraw only
			// when something changed, and nothing happens without both a service and a list.
			case CONTEXT_GROUP_RESET_POSITION:
				boolean cacheChanged = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist currentPlaylist = audioService
							.getPlaylist();
					boolean playingCurrentItem = playlist.isSameList(currentPlaylist)
							&& playlist.isCurrentIndex(trackIndex);
					if (playingCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						cacheChanged = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						cacheChanged = true;
					}
					if (cacheChanged) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return (true);
			// Deletes through a bound cache service, or starts the service with a DELETE intent
			// for the uri.
			case CONTEXT_GROUP_DELETE_FROM_CACHE_FROM_URI:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent startCacheIntent = new Intent(
									"com.renverix.india.romantic.songs.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							startCacheIntent
									.putExtra(
											"com.renverix.india.romantic.songs.extra.FROM_URI",
											audioItem.uri);
							startService(startCacheIntent);
						}
					}
				}
				return (true);
			default:
				return (super.onContextItemSelected(item));
		}
		analyticsEventName();
		getString(R.string.Audio572939_activity_title);
		return (true);
	}

	@Override
	public final void onRowContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, CONTEXT_ORDER,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption) {
					if (hasPhoneService()) {
						menu.add(CONTEXT_GROUP_RINGTONE, trackIndex, CONTEXT_ORDER,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationOption) {
					menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, trackIndex, CONTEXT_ORDER,
							R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(CONTEXT_GROUP_ALARM_SOUND, trackIndex, CONTEXT_ORDER,
							R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(CONTEXT_GROUP_SHARE, trackIndex, CONTEXT_ORDER,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Group ids that select the action in onContextItemSelected; every entry uses order 0.
	 */
	static final int CONTEXT_ORDER = 0;
	static final int CONTEXT_GROUP_RINGTONE = 1;
	static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	static final int CONTEXT_GROUP_SHARE = 4;
	static final int CONTEXT_GROUP_TRACK_INFO = 6;
	static final int CONTEXT_GROUP_QUICK_START_DOWNLOAD_FROM_URI = 11;
	static final int CONTEXT_GROUP_QUICK_DOWNLOAD_FROM_URI = 12;
	static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_FROM_URI = 13;
	static final int CONTEXT_GROUP_START = 14;
	static final int CONTEXT_GROUP_PLAY = 15;
	static final int CONTEXT_GROUP_PAUSE = 16;
	static final int CONTEXT_GROUP_STOP = 17;
	static final int CONTEXT_GROUP_RESET_POSITION = 18;
	static final int CONTEXT_GROUP_DELETE_FROM_CACHE_FROM_URI = 19;

	/**
	 * Flags checked both when the menu is built and when an entry is chosen; showShareAction
	 * decides whether the share options item is kept.
	 */
	private boolean showRingtoneOption = true,
			showNotificationOption = true,
			showAlarmOption = true,
			showShareOption = true,
			showShareAction = true;

	@Override
	public final void onRowSelected(int trackIndex) {
		if (trackIndex < 0) {
		} else {
			playTrack(trackIndex);
			analyticsEventName();
			getString(R.string.Audio572939_activity_title);
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as row and context listener, and swaps
	 * in the current list afterwards. It then scrolls to the saved listIndex, default 0. A pending
	 * autoplay runs only when a service exists and is stopped, or paused on another list, so a
	 * track playing here is not restarted; the request is cleared either way. Without a service
	 * the request stays for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
		} else {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this,
								this, playlist,
								R.layout.audio_list_row_audio572939));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			boolean sameQueue;
			if ((playlist == null) || (audioService == null)) {
			} else if (autoPlayTrack >= 0) {
				sameQueue = playlist.isSameList(audioService.getPlaylist()) ? true : false;
				if (audioService.isStopped() ||
						(audioService.isPaused()
								&& (!sameQueue))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				sameQueue = playlist.isSameList(audioService.getPlaylist()) ? true : false;
				if (audioService.isStopped() ||
						(audioService.isPaused()
								&& (!sameQueue))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, so saved state and the no_track checks see
	 * the latest text.
	 */
	private void setTrackTitle(String statusMessage) {
		statusText = statusMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusMessage);
		}
	}

	/**
	 * Builds "title (album, artist, year)" and drops missing parts. Remote items get their uri
	 * appended. Example: title "A", artist "B", year "1999", no album gives "A (B, 1999)". An item
	 * without a title falls back to its uri. The result is wrapped in the listening_to string; an
	 * item with neither gives an empty text, for the callers' fallback.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String metadataText = null;
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumExists = (album != null) && (album.length() > 0) ? true
						: false;
				boolean artistExists = (artist != null) && (artist.length() > 0) ? true
						: false;
				boolean yearExists = (year != null) && (year.length() > 0) ? true
						: false;
				if (albumExists || artistExists || yearExists) {
					metadataText = title + " (";
					if (albumExists) {
						metadataText += album;
						if (artistExists) {
							metadataText += ", " + artist;
						}
						if (yearExists) {
							metadataText += ", " + year;
						}
					} else {
						if (artistExists) {
							metadataText += artist;
							if (yearExists) {
								metadataText += ", " + year;
							}
						} else {
							if (yearExists) {
								metadataText += year;
							}
						}
					}
					metadataText += ")";
				} else {
					metadataText = title;
				}
				boolean remote = item.isRemote();
				if (remote) {
					if (metadataText.length() > 0) {
						metadataText += " ";
					}
					metadataText += item.uri;
				}
				itemText = metadataText;
			} else {
				String streamUri = item.uri;
				if ((streamUri != null) && (streamUri.length() > 0)) {
					itemText = item.uri;
				}
			}
		}
		return itemText.length() == 0 ? "" : (getString(R.string.listening_to, itemText));
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A named preferences file under TAG_AUDIO holds the modes, separate from the activity-private
	 * file that savePlaybackState writes.
	 */
	private SharedPreferences getPrefs() {
		return (getSharedPreferences(
				TAG_AUDIO,
				Context.MODE_PRIVATE));
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf either returns a constant or throws for an
	 * unknown stored name, so the fallback to the list, the service and OFF runs only when prefs
	 * is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	/**
	 * Same rules as the repeat mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs
					.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the repeat icon in the primary color; the colorPrimary filter
	 * set for ALL_TRACKS is replaced by the SRC_IN filter at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode option) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;
			switch (option) {
				case OFF:
					color = secondaryColor;
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = primaryColor;
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the indicator and stores it; a
	 * toast appears only with text, so the options menu, which passes null, changes it silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Empty or null messages are dropped.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; dismissing
	 * with back goes to cancelListener.
	 */
	private void showConfirmDialog(
			String message,
			final android.content.DialogInterface.OnClickListener clickListener,
			final android.content.DialogInterface.OnCancelListener cancelListener) {
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Records the pending action first, since the answer may arrive later. Without
	 * WRITE_EXTERNAL_STORAGE it shows the rationale dialog or asks directly, using type as request
	 * code so onRequestPermissionsResult can finish it. With the permission the action runs now: 1
	 * sets a ringtone, 2 a notification sound, 3 an alarm sound, and the pending fields are
	 * cleared.
	 */
	private void requestStoragePermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType still equals type here unless
										// another request replaced it while the dialog was open.
										ActivityCompat
												.requestPermissions(
														Audio572939.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(track,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(
							track,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(track,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Below API 23 no such permission exists, so true; from 23 on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return (canWrite);
	}

	/**
	 * OK opens the system write-settings screen for this package with code 50, and
	 * onActivityResult continues from there; the other button or a dismissal drops the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(final int type,
												final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.renverix.india.romantic.songs"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Moves the local index first, then takes the item from the adapter; without an adapter or
	 * item nothing is sent. With a service, the list and index go to it, and trackTitleView is
	 * cleared so updateControls fills the title anew. If not yet bound, the same play intent is
	 * used to bind, and onServiceConnected redraws later.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, list present, valid row with an item, not a
	 * live stream, and a phone for the ringtone type; each failure shows its own toast. The
	 * remaining case starts SetRingtoneService with the item, the list folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		boolean externalStorageIsMounted = android.os.Environment.MEDIA_MOUNTED
				.equals(storageState);
		if (!externalStorageIsMounted) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else {
		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (audioItem.type.isLiveStream()) {
				Toast.makeText(
						this,
						getString(
								R.string.unable_to_set_live_stream,
								getTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
			} else if (!hasPhoneService()
					&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			} else {
				Intent setRingtoneIntent = new Intent(this,
						SetRingtoneService.class);
				setRingtoneIntent.putExtra(
						"com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra(
						"com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra(
						"com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(setRingtoneIntent);
			}
		}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return ((telMgr == null)
				|| (telMgr.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return (getString(typeNameId));
	}

	/**
	 * The gate for most control updates: true only with a bound service whose list is the same
	 * list as the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if ((audioService != null) && (playlist != null)) {
			isPlaying = playlist.isSameList(audioService
					.getPlaylist());
		}
		return (isPlaying);
	}

	/**
	 * Managed dialog ids: the info dialog, and the wait dialog shown while info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Can be called from a fetch callback, so all dialog work is posted to the main thread. It
	 * ends the fetch state, closes the wait dialog and opens the info dialog with the item title,
	 * the song title after a blank line when known, and for non-empty info a stream status block
	 * of online state, listeners and bitrate; artist, album and year are cleared.
	 */
	void showTrackInfo(final AudioItem audioItem,
							   final TrackInfo trackInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String streamStatus = null;
					String metadata = "";
					if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
						String lineSeparator = System
								.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator
									+ lineSeparator
									+ trackInfo.getSongTitle();
						}
						streamStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_bitrate,
								trackInfo.bitrate);
						metadata = streamStatus;
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than the last failed one: with lastBadHtml "x", the uri "x"
	 * gives false and "y" gives true.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null)
				&& (!url.equals(lastBadHtml)));
	}

	/**
	 * Managed dialogs: each is built once until removeDialog forgets it, and onPrepareDialog fills
	 * it on every show. Closing the info dialog clears showingTrackInfo; cancelling the wait
	 * dialog cancels the running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		android.app.Dialog dialog = null;
		android.app.AlertDialog alertDialog = null;
		android.content.DialogInterface.OnClickListener clickListener = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				android.content.DialogInterface.OnCancelListener cancelListener = null;
				clickListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				cancelListener = new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				alertDialog = new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
				dialog = alertDialog;
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = waitDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo) {
				} else if (trackInfoView == null) {
				} else {
					titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = "";
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null)
							|| (0 == trackInfoArtist.length())) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					View heading2 = trackInfoView
							.findViewById(R.id.album_heading);
					View line2 = trackInfoView.findViewById(R.id.album_line);
					TextView infoText2 = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null)
							|| (0 == trackInfoAlbum.length())) {
						if (heading2 != null) {
							heading2.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (infoText2 != null) {
							infoText2.setVisibility(View.GONE);
						}
					} else {
						if (heading2 != null) {
							heading2.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (infoText2 != null) {
							infoText2.setText(trackInfoAlbum);
							infoText2.setVisibility(View.VISIBLE);
						}
					}
					View heading3 = trackInfoView
							.findViewById(R.id.year_heading);
					View line3 = trackInfoView.findViewById(R.id.year_line);
					TextView infoText3 = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear == null)
							|| (0 == trackInfoYear.length())) {
						if (heading3 != null) {
							heading3.setVisibility(View.GONE);
						}
						if (line3 != null) {
							line3.setVisibility(View.GONE);
						}
						if (infoText3 != null) {
							infoText3.setVisibility(View.GONE);
						}
					} else {
						if (heading3 != null) {
							heading3.setVisibility(View.VISIBLE);
						}
						if (line3 != null) {
							line3.setVisibility(View.VISIBLE);
						}
						if (infoText3 != null) {
							infoText3.setText(trackInfoYear);
							infoText3.setVisibility(View.VISIBLE);
						}
					}
					View heading4 = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View line4 = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView infoText4 = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null)
							|| (0 == trackInfoShoutcast.length())) {
						if (heading4 != null) {
							heading4.setVisibility(View.GONE);
						}
						if (line4 != null) {
							line4.setVisibility(View.GONE);
						}
						if (infoText4 != null) {
							infoText4.setVisibility(View.GONE);
						}
					} else {
						if (heading4 != null) {
							heading4.setVisibility(View.VISIBLE);
						}
						if (line4 != null) {
							line4.setVisibility(View.VISIBLE);
						}
						if (infoText4 != null) {
							infoText4.setText(trackInfoShoutcast);
							infoText4.setVisibility(View.VISIBLE);
						}
					}
					View heading5 = trackInfoView
							.findViewById(R.id.description_heading);
					View line5 = trackInfoView
							.findViewById(R.id.description_line);
					TextView infoText5 = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription == null)
							|| (0 == trackInfoDescription.length())) {
						if (heading5 != null) {
							heading5.setVisibility(View.GONE);
						}
						if (line5 != null) {
							line5.setVisibility(View.GONE);
						}
						if (infoText5 != null) {
							infoText5.setVisibility(View.GONE);
						}
					} else {
						if (heading5 != null) {
							heading5.setVisibility(View.VISIBLE);
						}
						if (line5 != null) {
							line5.setVisibility(View.VISIBLE);
						}
						if (infoText5 != null) {
							infoText5.setText(trackInfoDescription);
							infoText5.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			// Starts the lookup for pendingItem. With no item the wait dialog is removed. A live
			// stream fetches its status unless it is the last failed uri, which shows empty info
			// at once; a failure records the uri and a success clears it, and onError counts as no
			// info. Other items read their tags from an asset descriptor or from the stream uri.
			case DIALOG_GET_TRACK_INFO:
				final AudioItem audioItem = pendingItem;
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				} else if (audioItem.type.isLiveStream()) {
					final String streamUri = audioItem.uri;
					if (!isNewHtml(streamUri)) {
						showTrackInfo(audioItem, TrackInfo.empty());
					} else {
						pendingItem = audioItem;
						StatusFetchTask.LoadListener callback = new StatusFetchTask.LoadListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								if (info == null) {
									lastBadHtml = streamUri;
									showTrackInfo(audioItem,
											TrackInfo.empty());
								} else {
									lastBadHtml = null;
									showTrackInfo(audioItem, info);
								}
							}
							@Override public void onError(String url, int code) { onTrackInfo(null); }
						};
						StatusFetchTask task = new StatusFetchTask(callback);
						infoTask = task;
						task.execute(new String[]{streamUri});
					}
				} else {
					pendingItem = audioItem;
					InfoListener callback = new InfoListener() {
						@Override
						public void onInfoLoaded(final TrackInfo info) {
							// A null result leaves all four values null, so the title falls back
							// to the item title and the other sections hide.
							final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
							infoTask = null;
							pendingItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoTitle = ((title != null) && (title.length() > 0))
											? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String fileName = audioItem.uri;
							// The list may not be back yet when the dialog is restored after a turn
							String assetFolder = playlist == null ? null : playlist.folder;
							if ((assetFolder != null) && (!"".equals(assetFolder))) {
								fileName = assetFolder + "/"
										+ fileName;
							}
							AssetFileDescriptor assetFd = getAssets()
									.openFd(fileName);
							task.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(
												Audio572939.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateCommonOptionsMenu(menuInflater, menu));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledItem = true;
		Playlist.ShuffleMode playlistMode = null;
		Playlist.RepeatMode repeatOption = null;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatOption = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatOption, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatOption = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatOption, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatOption = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatOption, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent
							(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				String message = "";
				// Example: now-playing text "Song" on a remote item with uri u gives the
				// listening_to text for "Song", a space, then u; the no_track placeholder counts
				// as no text.
				if ((audioService != null) && (audioService.hasTrack())) {
					String itemText = audioService.getNowPlayingText();
					if ((itemText != null)
							&& (itemText.length() > 0)
							&& (!itemText.equals(getString(R.string.no_track)))) {
						message = getString(
								R.string.listening_to,
								itemText);
					}
					AudioItem currentItem = audioService
							.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if ((playlist == null)
						|| (playlist.getCurrentIndex() == RecyclerView.NO_POSITION)) {
				} else {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(
							R.string.listening_to,
							AppInfo.getName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getString(R.string.Audio572939_activity_title);
				break;
			case R.id.shuffle_mode_off:
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(playlistMode, null);
				handledItem = false;
				break;
			case R.id.shuffle_mode_on:
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(playlistMode, null);
				handledItem = false;
				break;
			default:
				handledItem = false;
				break;
		}
		if (!handledItem) {
			handledItem = super.onOptionsItemSelected(item);
		}
		return (handledItem);
	}

	/**
	 * Seeds the manager with a list built from the path, source, saved modes and owner class, then
	 * sends the four resource array ids; the manager expands them, saves to PLAYLIST_FILENAME and
	 * answers with PLAYLIST_EXPANDED or ERROR. The spinner starts here and stops on that answer.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.renverix.india.romantic.songs.Audio572939.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio572939_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio572939/playlist_1012891_800077_572939";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio572939_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio572939_track_files);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio572939_track_titles);
		intent.putExtra(
				"com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio572939_track_descriptions);
		intent.putExtra(
				"com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio572939_track_types);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				int optionId = R.id.shuffle_mode_on;
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					optionId = R.id.shuffle_mode_off;
				} else {
					optionId = R.id.shuffle_mode_on;
				}
				MenuItem playlistOptionItem = shuffleSubmenu.findItem(optionId);
				if (playlistOptionItem != null) {
					playlistOptionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatOption = getSavedRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatOption) {
					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						optionId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatOptionItem = repeatSubmenu
						.findItem(optionId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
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
		retained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_INFO_TASK, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_INFO_ALREADY_SHOWN, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView == null) {
			} else {
				View view = trackInfoView
						.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt(STATE_INFO_SCROLL_Y,
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(STATE_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY,
				startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio572939_activity_title);
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView
					.setLayoutResource(R.layout.music_controls);
			// With NO_ID the stub does not give the inflated root a new id, so it keeps the id
			// from the music_controls layout.
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();
			if (inflatedView == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showInfoOnResume = false;
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		if (savedInstanceState != null) {
			showInfoOnResume = savedInstanceState
					.getBoolean(STATE_INFO_ALREADY_SHOWN);
			showingTrackInfo = showInfoOnResume;
			lastBadHtml = savedInstanceState
					.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(STATE_INFO_TASK);
			// An unfinished lookup also counts as a dialog to show again.
			if (pendingItem != null) {
				showInfoOnResume = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(STATE_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					STATE_INFO_SCROLL_Y,
					0);
			statusText = savedInstanceState
					.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (null != intent) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(
					EXTRA_FROM_NOTIFICATION,
					false);
		}
		// Only the intent's row index can trigger autoplay here; the "play first row" request
		// starts cleared.
		autoPlayPending = false;
		if (!Audio572939_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio572939_track_types,
					R.array.Audio572939_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before widening
				// to long. A dialog that must come back passes 0 instead.
				long maxAgeMillisecs = 1000 * 60 * 60 * 24;
				if (showingTrackInfo) {
					maxAgeMillisecs = 0;
				} else if (showInfoOnResume) {
					maxAgeMillisecs = 0;
				}
				Intent playlistIntent = new Intent(
						"com.renverix.india.romantic.songs.Audio572939.PlaylistManager.action.LOAD", null,
						Audio572939.this, Audio572939_PlaylistManager.class);
				playlistIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
				playlistIntent.putExtra(
						"com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecs);
				startService(playlistIntent);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio572939/playlist_1012891_800077_572939";
				Playlist.Builder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio572939_track_files,
						R.array.Audio572939_track_titles,
						R.array.Audio572939_track_descriptions,
						R.array.Audio572939_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio572939_track_types,
								R.array.Audio572939_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio572939_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.load();
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startLater = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startLater = false;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.renverix.india.romantic.songs.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.renverix.india.romantic.songs.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter
					.addAction("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED");
			audioIntentFilter
					.addAction("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.renverix.india.romantic.songs.broadcast.ERROR");
			audioIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.renverix.india.romantic.songs.SetRingtoneService.ERROR");
			ringtoneIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter
					.addAction("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter
					.addAction("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter
					.addAction("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.renverix.india.romantic.songs.Audio572939.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager
						.registerReceiver(playlistReceiver,
								playlistIntentFilter);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio572939_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL resets the shuffle icon and
	 * tints it secondary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode option) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (option) {
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
					color = secondaryColor;
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local list when switching on. The service's list is reshuffled only when its
	 * order differs from the local one or there is no local list, so when both are one object
	 * after onServiceConnected it is not shuffled twice. Then the rows redraw, the mode is stored
	 * and a toast shows when given text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode option, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = option;
			if (option == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService == null) ? null
				: audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = option;
			if (option == Playlist.ShuffleMode.SHUFFLE) {
				boolean needToShuffle = playlist == null
						|| !servicePlaylist.hasSameOrder(playlist);

				if (needToShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(option);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, option.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void setTimeCurrent(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTimeTotal(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Used on a stop broadcast to zero the seek bar and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Ignores every broadcast unless the service plays this list. States change the buttons and
	 * blinking: preparing and playing show pause, paused shows play and blinks the time, stopped
	 * resets progress and clears a shown title. Position updates move the seek bar, text updates
	 * replace the title, and errors show their message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
			} else {
				if ("com.renverix.india.romantic.songs.broadcast.STATE_CHANGED"
						.equals(action)) {
					RecyclerView.Adapter adapter = null;
					String stateString = intent
							.getStringExtra("com.renverix.india.romantic.songs.extra.STATE");
					intent.getIntExtra(
							"com.renverix.india.romantic.songs.extra.PLAYER_TYPE",
							0);
					// The state extra must name an AudioService.PlayerState constant, because valueOf
					// throws otherwise.
					AudioService.PlayerState playerState = AudioService.PlayerState
							.valueOf(stateString);
					switch (playerState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar == null) {
					} else {
						// A missing extra moves the bar to 0.
						int position = intent
								.getIntExtra(
										"com.renverix.india.romantic.songs.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// A null or empty text shows no_track. Non-empty text while the service is
					// stopped clears the title instead when it already shows something other than
					// no_track, matching the Stopped state.
					String statusMessage = intent
							.getStringExtra("com.renverix.india.romantic.songs.extra.NOW_PLAYING_TEXT");
					if (null == statusMessage) {
						statusMessage = getString(R.string.no_track);
					} else if (statusMessage.length() == 0) {
						statusMessage = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlayerState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										statusMessage = "";
									}
								}
							}
						}
					}
					setTrackTitle(statusMessage);
				} else if ("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.renverix.india.romantic.songs.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.renverix.india.romantic.songs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Intent extra keys read in onCreate.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

}
