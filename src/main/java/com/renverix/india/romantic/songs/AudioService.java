package com.renverix.india.romantic.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with one MediaPlayer, driven by intents and reporting
 * through local broadcasts. It runs in the foreground with a notification while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.renverix.india.romantic.songs.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio";
	// A player error prepares the track again this many times per playlist before ERROR is sent.
	private static final int MAX_RETRIES = 1;

	/**
	 * Set while a service exists, so the playlist managers' static hooks can reach it.
	 */
	private static volatile AudioService instance;

	// The retries spent since the playlist was handed over.
	public int retryCount;
	// Where the next prepared track starts, in ms.
	public int startPosition;
	// The track a PLAY without a valid TRACK_INDEX starts.
	public int queueIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText;
	private boolean autoResume;
	// A quick-start PLAY that waits for its playlist to load.
	private Intent pendingPlay;
	private MediaPlayer player;
	private int notificationId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionTick = new Runnable() {
		@Override
		public void run() {
			if (state == PlayerState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		notificationId = NotificationIds.next();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				handler.removeCallbacks(positionTick);
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A quick start names a playlist and carries the intent that loads it. When the service holds
	 * another list, it sends that intent and plays once onPlaylistLoaded brings the list.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			autoResume = true;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlay = null;
			}
			return;
		}
		pendingPlay = null;
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (!playlist.isValidIndex(index)) {
			index = queueIndex;
		}
		// PLAY for the paused track resumes it.
		if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlayerState.Playing);
			handler.post(positionTick);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		handler.removeCallbacks(positionTick);
		player.reset();
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		nowPlayingText = item.title;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlayerState.Preparing);
		startForeground(notificationId, buildNotification());
	}

	private void stop() {
		handler.removeCallbacks(positionTick);
		player.reset();
		setState(PlayerState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Stops, then tells the screens which track could not be played.
	 */
	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_error, currentItem.title)));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
		handler.post(positionTick);
	}

	/**
	 * The playlist moves its cursor under the repeat mode; at the end of the list it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
		} else {
			fail();
		}
		return true;
	}

	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if (playlist.ownerClassName != null) {
			// -1 asks for no track, so opening the screen leaves playback as it is.
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("AutoPlayTrack", -1)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called on a playlist manager's worker thread. A quick start waiting for this list plays it,
	 * unless a screen has taken over since (setAutoResume(false)).
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = service.pendingPlay;
					if (intent != null && service.autoResume
							&& loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
						service.setPlaylist(loaded);
						service.play(intent);
					}
				}
			});
		}
	}

	/**
	 * Gets the expanded list, on the manager's worker thread; a quick start waiting for it plays it,
	 * as after a load.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		retryCount = 0;
		startPosition = 0;
		queueIndex = 0;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public void setAutoResume(boolean on) {
		autoResume = on;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isStreaming() {
		return isPlaying() && currentItem.isRemote();
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Before the track is prepared the position is kept as its start.
	 */
	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
		} else {
			startPosition = ms;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getActionPrevious() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}
}
