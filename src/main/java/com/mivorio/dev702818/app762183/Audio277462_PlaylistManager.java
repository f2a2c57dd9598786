/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast with filename, playlist id or
 * status extras. Every step records a PlaylistStatus both in the instance and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read progress without
 * a service reference. A loaded or expanded playlist becomes the static current playlist, which
 * SAVE and EXPAND then read. CANCEL is acted on in onStartCommand on the main thread, marking the
 * live file store and expander cancelled so the worker sees it once its call returns.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277462_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success,
	 * while SAVE and EXPAND read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Read by broadcastError and the not-loaded broadcast, so it must be set through setStatus
	 * before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while the worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio277462_PlaylistManager() 
	{
		super("Audio277462_PlaylistManager");
	}
	
	// Get current playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	// Load playlist. Must not be run on UI thread
	private Playlist loadPlaylist(String filename, long maxage)
	{
		fileStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (fileStore != null)
		{
			try
			{
				// The clock is read before the load, so time spent reading the file does not count
				// towards the playlist's age.
				long currentTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled open leaves the status unchanged (LOADING when called from
				// onHandleIntent) and returns null.
				if (!(fileStore.isCancelled() || fileStore.isFailed())) 
				{
					long age = currentTime - fileStore.timestamp;
					// A maxage of 0 or less disables the age check. With the default of 86400000
					// ms, a file stamped 90000000 ms ago is STALE and null is returned; a
					// timestamp ahead of the clock gives a negative age and is also STALE.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) 
					{
						playlist = fileStore.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Playlist file is too old
						setStatus(PlaylistStatus.STALE);					
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A failed open that throws nothing falls through with the status unchanged, just
				// as a cancelled one does.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	
	// Get status of the playlist manager
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and key that setStatus writes, so any component with a
		// ContextWrapper sees the worker's latest step.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Save playlist. Must not be run on UI thread
	// Tell listener when saved
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Report an error if there is nothing to save
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, in which case the error broadcast carries no FILENAME
			// extra.
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);

		// Replacing fileStore means onDestroy and onStartCommand now act on this save; onDestroy
		// skips cancelling it while the status is SAVING.
		fileStore = new Playlist.PlaylistFile(playlist);
		if (fileStore == null) return;
		
		try 
		{
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Notify completion
			Intent broadcast = new Intent();
	        broadcast.setAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
	        sendBroadcast(broadcast);
			return;
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
		
		// The save didn't complete
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	// Set status of the playlist manager
	private void setStatus(PlaylistStatus newValue)
	{
		// Save the new value in the instance
		status = newValue;
		
		// Set shared preference
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newValue.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
		
	}

	
	// Broadcast an error message
	private void broadcastError(String filename, String playlistId)
	{
		// Notify error
		Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the error status first.
        broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) 
			   || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) 
			   || (status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	
	@Override
	public void onDestroy() 
	{
		// Cancel the playlist file unless a save is in progress
		if (status != PlaylistStatus.SAVING)
			if (fileStore != null)
				if ((fileStore.isPending()) || (fileStore.isRunning()))
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		
		// Stop expander
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}


	
	// Handle load, expand, save and cancel requests
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.LOAD".equals(action)) 
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
	        	// A missing MAX_AGE extra defaults to 86400000 ms, that is 24 hours.
	        	long maxage = intent.getLongExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	
	        	if ((filename == null) || ("".equals(filename)))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		// Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. On a cancelled open it
	        		// leaves LOADING.
	        		Playlist playlist = loadPlaylist(filename, maxage);
	            	
	            	// Has this thread been cancelled
	            	boolean cancelled_now = this.cancelled
	            		|| 
	            		((fileStore != null) && fileStore.isCancelled())
	            		||
	            		((expander != null) && expander.isCancelled());
	            	
	            	// If the load hasn't been cancelled then broadcast the result
	            	if (!cancelled_now)
	            	{
	        			if (playlist != null)
	                	{
	                		// Send broadcast that the playlist has finished loading
	                		Intent broadcast = new Intent();
	                        broadcast.setAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Set before sending, so a receiver calling getCurrentPlaylist gets
	                        // the new playlist.
	                        currentPlaylist = playlist;
	                        broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);                                                
                            sendBroadcast(broadcast);
	                	}
	                	else
	                	{
	                		// The playlist couldn't be loaded
	                		Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the file store failed without throwing.
                            broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);                            
                            sendBroadcast(broadcast);
	                	}
	        		}
	            	else
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	            	}
	            }
	        }
	        
	        else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.EXPAND".equals(action)) 
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;
	        	// Snapshot of the shared playlist, so a concurrent change to currentPlaylist does
	        	// not affect this expansion.
	        	Playlist sourcePlaylist = currentPlaylist;
	        	
	        	if (sourcePlaylist != null)
	        	{
	        		// Taken before expanding so every error broadcast below carries the source
	        		// playlist's id.
	        		String sourceId = sourcePlaylist.id;
	        		// Missing resource-id extras default to 0, which getStringArray rejects by
	        		// throwing Resources.NotFoundException.
	        		int filesResourceId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResourceId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int typeResourceId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
	        		// A null filename passes this check, so saving after expansion then fails in
	        		// savePlaylist with ERROR_SAVING.
	        		boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	        		// Expander may already have been cancelled
	        		if (cancelled)
	        		{
	        			// No need to create expander and expand. Just announce it is cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, sourcePlaylist.id);
	    				return;
	        		}
	        		else
	        		{
		        		if (sourcePlaylist != null)
		        		{
		                	Resources resources = getResources();
		                	if (resources != null)
		                	{
        						String[] files = null;
		                    	String[] titles = null;
		                    	String[] descriptions = null;
		                    	String[] types = null;

		                		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		                		if (expander != null)
		                		{
		                			// Get arrays of files, titles etc
		            				files = resources.getStringArray(filesResourceId);
		            				titles = resources.getStringArray(titlesResourceId);
		            				descriptions = resources.getStringArray(descriptionsResourceId);
		            				types = resources.getStringArray(typeResourceId);

		            				// Metadata from the source playlist is copied onto the
		            				// expander before expand and build are called.
		            				expander.author = sourcePlaylist.author;
		            				expander.category = sourcePlaylist.category;
		            				expander.imageUrl = sourcePlaylist.imageUrl;
		            				expander.language = sourcePlaylist.language;

									// Expand this playlist
									playlist = expander.expand(files, titles, descriptions, types).build();
		                		}
		                	}  
		        		}
		        	}
		        		
	        		// Was the playlist expanded?
	        		if ((expander != null) && (expander.isCancelled()))
	        		{
	        			// It was cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				// This branch also catches a CANCEL that arrived while expand was running
	    				// on the worker thread.
	    				broadcastError(null, sourceId);
	    				
	        		}
	        		else if (playlist == null)
	        		{
	        			// There was an error expanding the playlist
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, sourceId);
	            	}
	        		else
	        		{
	        			// Expand succeeded
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	        			// Send broadcast that the playlist has finished expanding
                        if (playlist != null)
                        {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as the current one
                                // before receivers are told.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcast);
                        }
	        			
                        // Should it be saved?
	        			if (saveAfterExpanding)
	        			{
	        				// savePlaylist moves the status from EXPANDED to SAVING and then SAVED
	        				// or ERROR_SAVING.
	        				savePlaylist(playlist, filename);
	        			}
	        			
	            	}

	        	}
	        	else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}

	        }
	        
	        else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.SAVE".equals(action)) 
	        {
	        	setStatus(PlaylistStatus.SAVING);

	        	// Save the specified playlist
	        	final String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
	        	
	        	// A null current playlist makes savePlaylist report ERROR_SAVING, replacing the
	        	// SAVING set just above.
	        	savePlaylist(currentPlaylist, filename);
	        }
	        
	        else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.CANCEL".equals(action)) 
	        {
	        	// Cancelling is handled in onStartCommand
	        }
	        
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If this is a cancel flagged intent then cancel the loading thread
		if (intent != null)
		{
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy with an earlier request.
			if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				
				if (expander != null)
				{
					// Cancel the expander
					expander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		
		// The superclass queues the intent, CANCEL included, for onHandleIntent, where the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
