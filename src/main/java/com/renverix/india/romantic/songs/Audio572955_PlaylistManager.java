/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a
 * file through a loader, EXPAND rebuilds the static current playlist with tracks taken from
 * resource string arrays and can chain a save, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, and the static
 * helpers read it back so other components can query progress. The static current playlist is
 * shared between requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it. A CANCEL
 * intent is intercepted in onStartCommand, which sets a flag, cancels the loader and expander and
 * stops the service.
 */
package com.renverix.india.romantic.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572955_PlaylistManager extends IntentService
{
	/**
	 * Common prefix of the action names; the intent actions below write out the full strings
	 * rather than building them from this value.
	 */
	public static String getActionPrefix() {
		return "com.renverix.india.romantic.songs.Audio572955.PlaylistManager.";
	}

	/**
	 * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
	 * between requests.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it to report a cancelled outcome instead
	 * of their result.
	 */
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
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
	 * this extra gets one day as its limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.LOAD", null, context, Audio572955_PlaylistManager.class);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on a missing file, I/O error, stale file, cancelled load or failed load; the
	 * last two leave the status the caller set (LOADING) untouched, and every other outcome
	 * records its own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load and the time spent reading does not count.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist;
				}
				// A positive maximum age rejects files that are older than it (or dated in the future)
				final long age = currentTimeMillis - this.loader.timestamp;
				// Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000
				// ms before the start, the age exceeds the limit and the result is STALE.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException ex) {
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

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; a successful save broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached both for rejected arguments and after an I/O failure during the save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// The status is also stored in the preferences so that other components can query it
	private void setStatus(final PlaylistStatus status) {
		// The field is written first so that a following broadcastError puts this status into its
		// STATUS extra.
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renverix.india.romantic.songs.Audio572955.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Callers set the status before calling, because the broadcast carries whatever status the
	 * field holds at that moment.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; the stored status only reflects
	 * the last write, so after a job ends these return false.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string comes from name() in
	 * setStatus, which valueOf maps back to the constant.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renverix.india.romantic.songs.Audio572955.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast in this class goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone; otherwise a running or pending
		// loader or expander is cancelled as the service goes away.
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
				final String filename = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// disables the check.
				final long maxAgeMillisecs = intent.getLongExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so a cancel overrides whatever loadPlaylist recorded,
				// turning even FRESH with a loaded playlist into CANCELLED_LOADING.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					Audio572955_PlaylistManager.currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				// PLAYLIST_NOT_LOADED carries the status loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or LOADING when the loader failed without an exception.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
			}
			else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio572955_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four resource ids must name string arrays, since each one is passed to
					// getStringArray below.
					final int filesResId = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test when the flag is set, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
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
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander builder = this.expander;
								// Playlist metadata is copied onto the expander before building;
								// ownerClassName is copied onto the built playlist afterwards.
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.description = currentPlaylist.description;
								builder.link = currentPlaylist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a successfully built playlist, which is then
					// discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						expandedPlaylist.ownerClassName = currentPlaylist.ownerClassName;
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The current playlist is replaced before sending, so receivers of
							// PLAYLIST_EXPANDED read the expanded version.
							Audio572955_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid arguments, or replaces it with
				// ERROR_SAVING on invalid ones.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio572955_PlaylistManager.currentPlaylist, intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME"));
			}
			else {
				"com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancelling is handled here, before the intent is queued behind the running work
		if (intent != null && "com.renverix.india.romantic.songs.Audio572955.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the cancellation for any loader or
			// expander still running or pending.
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
