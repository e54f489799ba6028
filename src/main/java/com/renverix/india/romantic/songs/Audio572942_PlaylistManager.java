package com.renverix.india.romantic.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist one intent at a time on its worker
 * thread, persisting its status to shared preferences and reporting results by local broadcast.
 */
public class Audio572942_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.renverix.india.romantic.songs.Audio572942.PlaylistManager.";
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist loadedPlaylist;

	private volatile Playlist.PlaylistExpander expander;
	
	public Audio572942_PlaylistManager()
	{
		super(
				"Audio572942_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which disables the staleness check, so an existing
	 * file is always used however old it is.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename)
	{		
		//Create the load playlist intent ...
		Intent
		result =
				new Intent(
						"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.LOAD",
						null,
						context,
						Audio572942_PlaylistManager.class);
		
		//Add filename to intent ...
		result.putExtra(
				"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
				filename);
		
		//Add max age of 0 to intent ...
		result.putExtra(
				"com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return result;		
	}
	
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisecs)
	{
		//Create loader ...
		loader =
				new Playlist.PlaylistLoader();

		if (loader == null)
		{
			//CANNOT PROCEED ...
			return null;
		}

		//Initialise result ...
		Playlist
		result =
				null;

		//Start load ...
		try
		{
			//Attempt to load the playlist from file ...			
			//Remember load start time (milliseconds since 1970) ...
			final long startMillis = System.currentTimeMillis();
			
			loader.load(
					this,
					filename);
			
			// A cancelled or failed load returns null without changing status, leaving it at
			// LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				return result;
			}

			// Elapsed time since the file changed, e.g. start 1,000,000 and modified 400,000 gives
			// 600,000 ms.
			final long fileLastModified = loader.timestamp;

			// A negative value means the file's timestamp lies in the future, which also counts as
			// stale below.
			final long elapsedMillisSinceModified = startMillis - fileLastModified;

			//Determine whether playlist is stale ...
			final
			boolean
			stale =
					maxAgeMillisecs > 0
					&&
					(
							elapsedMillisSinceModified < 0
							||
							elapsedMillisSinceModified > maxAgeMillisecs
					);

			// A stale playlist returns null with status STALE, so the caller sends
			// PLAYLIST_NOT_LOADED rather than ERROR.
			if (stale)
			{
				setStatus(
						PlaylistStatus.STALE);
				
				return null;
			}

			//Create playlist from loaded lists ...
			result =
					loader.toPlaylist(
							this);

			setStatus(
					PlaylistStatus.FRESH);
			
			// The audio service is told before the caller stores the result in loadedPlaylist and
			// broadcasts it.
			AudioService.onPlaylistLoaded(result);
		}
		catch (final FileNotFoundException fnfx)
		{
			setStatus(
					PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException iox)
		{
			iox.printStackTrace();
			
			setStatus(
					PlaylistStatus.ERROR_LOADING);
		}
				
		return result;		
	}
	
	/**
	 * The loaded playlist is static, so it is shared across service instances and outlives each
	 * stopped service.
	 */
	static void setLoadedPlaylist(
			final Playlist loadedPlaylist)
	{
		Audio572942_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(
			final Playlist playlistToSave,
			final String filename)
	{
		//If okay to proceed ...
		final
		boolean ok =
				playlistToSave != null
				&&
				filename != null && !"".equals(filename);
		
		if (ok)
		{
			//Attempt to save ...
			setStatus(
					PlaylistStatus.SAVING);
			
	        //Create loader for save operation ...
			loader =
					new Playlist.PlaylistLoader(
							playlistToSave);
			
			if (loader != null)
			{
				try
				{
					loader.save(
							this,
							filename);
					
					setStatus(
							PlaylistStatus.SAVED);

					//Broadcast that playlist has been saved ...
				// Create intent ...
						final
						Intent
						intent =
								new
								Intent();

				// Set its action code ...
						intent.setAction(
								"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.broadcast.PLAYLIST_SAVED");

				// Set its category (internal broadcast only) ...
						intent.addCategory(
								"android.intent.category.DEFAULT");

				// Add filename extra ...
						intent.putExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
								filename);

				// Send the broadcast, so it can be handled ...
						broadcastManager
						.sendBroadcast(intent);
						
						// Returning here stops the success path from falling through to the error
						// status and broadcast below.
						return;
				}
				catch (final IOException iox)
				{
					iox.printStackTrace();
					
					//FALL THROUGH TO RETURN ERROR RESULT ...
				}
			}
		}

		setStatus(
				PlaylistStatus.ERROR_SAVING);
		
		//Broadcast that playlist has NOT been saved ...
			broadcastError(
					filename,
					null);
	}

	/**
	 * Status is kept both in memory and in shared preferences, so the static getters can read it
	 * without a running service.
	 */
	private void setStatus(
			final PlaylistStatus newStatus)
	{
		status =
				newStatus;

	    SharedPreferences
	    sharedPrefs =
				getSharedPreferences(
						"com.renverix.india.romantic.songs.Audio572942.PlaylistManager",
						Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
		    final
		    android.content.SharedPreferences.Editor
		    sp_editor =
		    		sharedPrefs
		    		.edit();

			if (sp_editor != null)
			{
		    //Persist status ...
		    	sp_editor
		    	.putString(
		    			"STATUS",
		    			newStatus.name());

		    	// commit writes synchronously, so a status read right after this call sees the new
		    	// value.
		    	sp_editor
		    	.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId)
	{
	//Create intent ...
		final
		Intent
		intent =
				new
				Intent();

	//Set its action code ...
		intent.setAction(
				"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.broadcast.ERROR");

	//Set its category (internal broadcast only) ...
		intent.addCategory(
				"android.intent.category.DEFAULT");

	//Add extra indicating status of error ...
		intent.putExtra(
				"com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null)
		{
	//Optionally add filename extra ...
			intent.putExtra(
					"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null)
		{
	//Optionally add playlist ID extra ...
			intent.putExtra(
					"com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

	//Send the broadcast, so it can be handled ...
		broadcastManager
		.sendBroadcast(intent);		
	}

	static boolean isExpanding(
			final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(
			final ContextWrapper wrapper)
	{
		final
		PlaylistStatus status =
				getStatus(wrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper wrapper)
	{
		final
		PlaylistStatus
		status =
				getStatus(wrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status; it falls back to UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(
			final ContextWrapper wrapper)
	{
	//Default to unknown status ...
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

	//Retrieve shared preferences ...
		final
		SharedPreferences
		sharedPrefs =
				wrapper.getSharedPreferences(
						"com.renverix.india.romantic.songs.Audio572942.PlaylistManager",
						Context.MODE_PRIVATE);

	//If found ...
		if (sharedPrefs != null)
		{
	//And if status exists ...
			final
			boolean statusExists =
					sharedPrefs.contains("STATUS");

			// valueOf throws on a stored name that no longer matches a PlaylistStatus constant.
			if (statusExists)
			{
		    //Get the status ...
				result =
						PlaylistStatus
						.valueOf(
						sharedPrefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//Instantiate the broadcast manager ...
		broadcastManager =
				android.support.v4.content.LocalBroadcastManager.getInstance(
						this);
	}
	
	/**
	 * A save in progress is left to run so the file is not cut off half written.
	 */
	@Override
	public void onDestroy()
	{
		//Cancel any ongoing load / save unless currently saving ...
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				 if (loader.isLoading() || loader.isSaving())
				 {
					 loader.state
					 =
					 Playlist
					 .PlaylistLoader
					 .LoadState
					 .CANCELLED;
				 }
			}
		}
		
		//Cancel any ongoing expansion ...
		if (expander != null && (expander.isRunning() || expander.isFinished()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(
			final Intent intent)
	{
		if (intent != null)
		{
			final
			String action =
					intent.getAction();

			// Status is set to LOADING before the filename is checked, so an invalid filename
			// moves it straight to ERROR_LOADING.
			if ("com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(
						PlaylistStatus.LOADING);
				
				//Retrieve filename from intent extra ...
				final
				String filename =
						intent.getStringExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
				
				//Retrieve max age (milliseconds) from intent extra ...
				final
				long maxAgeMillisecs =
						intent.getLongExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				//If filename invalid ...
				final
				boolean ok =
						filename != null && !"".equals(filename);
				
				if (!ok)
				{
					setStatus(
							PlaylistStatus.ERROR_LOADING);
					
					//Broadcast that playlist has NOT been loaded ...
					broadcastError(
							filename,
							null);
					
					return;
				}
				
				//Load playlist ...
				final
				Playlist
				result =
						loadPlaylist(
								filename,
								maxAgeMillisecs);
				
				//If cancelled ...
				final boolean cancelled =
						Audio572942_PlaylistManager.this.cancelled
						||
						loader != null && loader.isCancelled()
						||
						expander != null && expander.isCancelled();
				// Cancellation is checked before the result, so even a successful load is reported
				// as CANCELLED_LOADING.
				if (cancelled)
				{
					setStatus(
							PlaylistStatus.CANCELLED_LOADING);
					
					//Broadcast that playlist load cancelled ...
					broadcastError(
							filename,
							null);
					
					return;
				}
					
				if (result != null)
				{
					if (result != null)
					{
						//Broadcast that playlist was loaded ...
					// Create intent ...
							final
							Intent
							broadcast =
									new
									Intent();
	
					// Set its action code ...
							broadcast.setAction(
									"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.broadcast.PLAYLIST_LOADED");
	
					// Set its category (internal broadcast only) ...
							broadcast.addCategory(
									"android.intent.category.DEFAULT");

							// The playlist is stored statically before the broadcast, so receivers
							// can read it through getLoadedPlaylist.
							loadedPlaylist =
									result;
							
							//Add filename extra ...
							broadcast.putExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
									filename);
							
							//Add playlist ID extra ...
							broadcast.putExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID",
									result.id);

					// Send the broadcast, so it can be handled ...
							broadcastManager
							.sendBroadcast(broadcast);
						
						
						//OK SO FAR ...
					}
					
					return;
				}
				
				//Broadcast that playlist has NOT been loaded ...
					final
					Intent
					broadcast =
							new
							Intent();
	
					// Set its action code ...
							broadcast.setAction(
									"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	
					// Set its category (internal broadcast only) ...
							broadcast.addCategory(
									"android.intent.category.DEFAULT");
	
							//Add status extra ...
							broadcast.putExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS",
									status
									.name());
								
							//Add filename extra ...
							broadcast.putExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME",
									filename);
								
					// Send the broadcast, so it can be handled ...
						broadcastManager
						.sendBroadcast(broadcast);
			}
			else if ("com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(
						PlaylistStatus.EXPANDING);
				
				//If there is a currently loaded playlist ...
				final
				Playlist
				loadedPlaylist =
						Audio572942_PlaylistManager.loadedPlaylist;
				
				// Expansion needs a loaded playlist; otherwise the ERROR_EXPANDING branch at the
				// end runs.
				if (loadedPlaylist != null)
				{
					final
					String parentPlaylistId =
							loadedPlaylist.id;
					
					//Retrieve resource IDs for the string arrays to be used ...
					final
					int
					filesResId =
							intent.getIntExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID",
									0),
					titlesResId =
							intent.getIntExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID",
									0),
					descriptionsResId =
							intent.getIntExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0),
					trackTypesResId =
							intent.getIntExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					//Retrieve filename from intent extra ...
				final
				String filename =
						intent
						.getStringExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");

					//Determine whether to save playlist after expanding ...
				final
				boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent
						.getBooleanExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

					//Perform the expansion ...
				Playlist
				newPlaylist =
						null;

					if (cancelled)
					{
						setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						
						//Broadcast that expansion cancelled ...
						broadcastError(
								null,
								loadedPlaylist.id);

						return;
					}
				else if (loadedPlaylist != null)
				{
					Resources
					resources =
							getResources();

				if (resources != null)
				{
					expander =
							new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.title);

				if (expander != null)
					{
				// A resource ID of 0 from a missing extra makes getStringArray throw.
				String[]
				files =
						resources
						.getStringArray(
								filesResId),
				titles =
						resources.
						getStringArray(
								titlesResId),
				descriptions =
						resources.
						getStringArray(
								descriptionsResId),
				trackTypes =
						resources
						.getStringArray(
								trackTypesResId);

						// The expander starts from the parent playlist's existing description,
						// titles, files and track types before addTracks adds the resource arrays.
						expander.description = loadedPlaylist.description;
						expander.titles = loadedPlaylist.titles;
						expander.files = loadedPlaylist.files;
						expander.trackTypes = loadedPlaylist.trackTypes;

				newPlaylist =
						expander

						.addTracks(
								files,
								titles,
								descriptions,
								trackTypes)

						.build();
					}
				}
				}

				//If cancelled ...
				if (expander != null && expander.isCancelled())
				{
					setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
					
					//Broadcast that expansion cancelled ...
					broadcastError(
							null,
							parentPlaylistId);
							
					return;
				}
				
					// The audio service is given the new expanded playlist.
					if (newPlaylist != null)
					{
						setStatus(
								PlaylistStatus.EXPANDED);
						newPlaylist.ownerClassName = loadedPlaylist.ownerClassName;

						//Notify audio service ...
							AudioService
							.onPlaylistExpanded(newPlaylist);

					// Broadcast that playlist was expanded ...
							if (newPlaylist != null)
							{
						//Create intent ...
							final
							Intent
							broadcast =
									new
									Intent();
	
					// Set its action code ...
							broadcast.setAction(
									"com.renverix.india.romantic.songs.Audio572942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	
					// Set its category (internal broadcast only) ...
							broadcast.addCategory(
									"android.intent.category.DEFAULT");

						//Store new playlist and add its ID to extras ...
							Audio572942_PlaylistManager
							.loadedPlaylist =
									newPlaylist;

							broadcast.putExtra(
									"com.renverix.india.romantic.songs.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);

					// Send the broadcast, so it can be handled ...
							broadcastManager
							.sendBroadcast(broadcast);
							}

							//If desired ...
							if (saveAfterExpanding)
							{
							//Also save new (expanded) playlist to file ...
								savePlaylist(
										newPlaylist,
										filename);
							}
					}
					else
					{
						setStatus(
								PlaylistStatus.ERROR_EXPANDING);
						
						//Broadcast that playlist has NOT been expanded ...
						broadcastError(
								null,
								parentPlaylistId);
					}
				}
				else
				{
					setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					
					//Broadcast that playlist has NOT been expanded ...
					broadcastError(
							null,
							null);
				}
			}
			else if ("com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the statically held loaded playlist, which may be null, and then
				// savePlaylist reports the error.
				setStatus(
						PlaylistStatus.SAVING);
				
				//Retrieve playlist to save ...
				final Playlist
				playlistToSave =
						loadedPlaylist;
				
				//Retrieve filename from intent extra ...
				final
				String filename =
						intent
						.getStringExtra(
								"com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME");
				
				savePlaylist(
						playlistToSave,
						filename);
			}
			else if ("com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.CANCEL".equals(action))
			{
				//Handled in onStartCommand(..) ...
			}
		}
	}
	
	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final
			String action =
					intent.getAction();

			if ("com.renverix.india.romantic.songs.Audio572942.PlaylistManager.action.CANCEL".equals(
					action))
			{
				// The flag and loader state are set on the calling thread, while onHandleIntent
				// checks them after its work returns.
				cancelled =
						true;
				
				if (loader != null)
				{
					loader.state
					=
					Playlist
					.PlaylistLoader
					.LoadState
					.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any load that is not a save.
				stopSelf();
			}
		}

		return super.onStartCommand(
				intent,
				flags,
				startId);
	}
}
