package com.renverix.india.romantic.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * keeping the last loaded or expanded playlist in a static field shared across instances.
 */
public class Audio572955_PlaylistManager extends IntentService
{
	public static String getActionPrefix() {
		return "com.renverix.india.romantic.songs.Audio572955.PlaylistManager.";
	}

	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private volatile boolean cancelled;

	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcaster;

	public Audio572955_PlaylistManager() {
		super("Audio572955_PlaylistManager");
		this.expander = null;
		this.loader = null;
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check; an
	 * intent lacking that extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String s) {
		final Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.LOAD", null, context, Audio572955_PlaylistManager.class);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds no file, hits an I/O error or finds the
	 * file too old; each case except cancel or failure records its own status.
	 */
	private Playlist loadPlaylist(final String s, final long n) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add its own duration
				// to the file's measured age.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, s);
				// No status is set here; the caller reports cancellation, and a failed load leaves
				// the status at LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist;
				}
				// A positive maximum age rejects files that are older than it (or dated in the future)
				final long n2 = currentTimeMillis - this.loader.timestamp;
				if (n > 0L && (n2 < 0L || n2 > n)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// The service is notified before this method returns, so before the loaded
				// broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException ex2) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio572955_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String s) {
		// A null playlist or a null or empty file name drops through to the error path below.
		if (playlist != null && s != null && !"".equals(s)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, s);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", s);
				this.broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Also reached after an I/O error during save, so SAVED is never left in place after a
		// failed write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(s, null);
	}

	// The status is also stored in the preferences so that other components can query it
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renverix.india.romantic.songs.Audio572955.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so a status read right after this call sees the
				// new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String s, final String s2) {
		final Intent intent = new Intent();
		intent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null) {
			intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", s);
		}
		if (s2 != null) {
			intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", s2);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the stored status rather than the field, so it works from any component without a
		// service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, since an expansion may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renverix.india.romantic.songs.Audio572955.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a constant of PlaylistStatus.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a save in progress is not cut off on
		// teardown.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String stringExtra = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
				final long longExtra = intent.getLongExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name fails at once, without attempting a load.
				if (stringExtra == null || "".equals(stringExtra)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
				// Cancellation is checked after the load, so a cancel that arrives mid-load wins
				// over any result.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				if (loadPlaylist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					Audio572955_PlaylistManager.currentPlaylist = loadPlaylist;
					intent2.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", stringExtra);
					// The playlist becomes current before the broadcast, so receivers reading it
					// see the new one.
					intent2.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
					this.broadcaster.sendBroadcast(intent2);
					return;
				}
				final Intent intent2 = new Intent();
				intent2.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory("android.intent.category.DEFAULT");
				// The status tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND.
				intent2.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS", this.status.name());
				intent2.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", stringExtra);
				this.broadcaster.sendBroadcast(intent2);
			}
			else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio572955_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// The resource ids default to 0, which getStringArray rejects with an
					// exception.
					final int n = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int n2 = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int n3 = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int n4 = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String stringExtra2 = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
					boolean booleanExtra = false;
					// Saving afterwards needs the flag; an empty file name prevents it, while a
					// null name gets through and then fails inside savePlaylist.
					if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						booleanExtra = true;
					}
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(n);
								final String[] titles = resources.getStringArray(n2);
								final String[] descriptions = resources.getStringArray(n3);
								final String[] trackTypes = resources.getStringArray(n4);
								final Playlist.PlaylistExpander builder = this.expander;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.description = currentPlaylist.description;
								builder.link = currentPlaylist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						expandedPlaylist.ownerClassName = currentPlaylist.ownerClassName;
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent intent3 = new Intent();
							intent3.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent3.addCategory("android.intent.category.DEFAULT");
							// The current playlist is replaced before both the broadcast and any
							// save that follows.
							Audio572955_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent3.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(intent3);
						}
						if (booleanExtra) {
							this.savePlaylist(expandedPlaylist, stringExtra2);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio572955_PlaylistManager.currentPlaylist, intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME"));
			}
			else {
				"com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2) {
		// Cancelling is handled here, before the intent is queued behind the running work
		if (intent != null && "com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, n, n2);
	}
}
