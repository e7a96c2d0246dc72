/*
 * Runs playlist loading, expanding and saving as queued background jobs, driven by action intents
 * and reporting each outcome by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents
 * one at a time on the worker thread, while onStartCommand catches CANCEL on the main thread and
 * flags the running loader or builder through volatile fields. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static status helpers can answer
 * without a service instance. A successful load or expand replaces the static current playlist,
 * which SAVE and the next EXPAND then read.
 */
package com.altarex.allbirdsoundsready;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio251262_PlaylistManager extends IntentService {
    
    public static final String ACTION_LOAD = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.CANCEL";

    
    /**
     * The four resource id extras are read with a default of 0 when absent, so an EXPAND caller
     * must supply every one of them.
     */
    public static final String EXTRA_FILENAME = "com.altarex.allbirdsoundsready.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.altarex.allbirdsoundsready.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.altarex.allbirdsoundsready.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.altarex.allbirdsoundsready.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.altarex.allbirdsoundsready.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.altarex.allbirdsoundsready.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.altarex.allbirdsoundsready.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.altarex.allbirdsoundsready.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.altarex.allbirdsoundsready.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast sent here also carries CATEGORY_DEFAULT, and the error broadcast always
     * includes EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.ERROR";
    
    
    /**
     * These three fields are written on one thread and read on the other (onStartCommand and
     * onDestroy on the main thread, onHandleIntent on the worker), hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and by each save, so it refers to whichever of the two ran last;
     * onDestroy checks its state for both cases.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value setStatus last persisted; the NOT_LOADED and error broadcasts copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across the app and replaced only after a successful load or expand, just before the
     * matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}	


	/**
	 * Reads the persisted status rather than the instance field, so callers get the last state
	 * written even when no service instance exists; UNKNOWN is returned while the key has never
	 * been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences preferences = context.getSharedPreferences("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }            

        return status;
	}

	/**
	 * Indicates whether the PlaylistManager is currently expanding a playlist
	 */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Indicates whether the PlaylistManager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the PlaylistManager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    public Audio251262_PlaylistManager() {
        // The name labels the IntentService worker thread that runs onHandleIntent.
        super("Audio251262_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    
    /**
     * Runs on the main thread before the intent is queued, which is the only way a CANCEL can
     * reach a job already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio251262_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is checked by LOAD after loading finishes and by EXPAND before building
                // starts; the loader state and builder cancel stop work that is in progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
        
    @Override
    public void onDestroy() { 

        // Cancel a running loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || 
                        (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            // Only a builder that has not finished (READY or RUNNING) is cancelled.
            if ((expander.state == Playlist.PlaylistBuilder.ExpanderState.READY) ||
                    (expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
      
	/**
	 * Intents arrive here one at a time in the order they were started, so a SAVE queued after a
	 * LOAD sees the playlist that load published.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio251262_PlaylistManager.ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(Audio251262_PlaylistManager.EXTRA_FILENAME);
			    // Without the extra, a saved playlist older than one day counts as stale.
			    final long maxAgeMillis = intent.getLongExtra(Audio251262_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			    // A null or empty filename skips loading and reports ERROR_LOADING.
			    if (filename != null && filename.equals("") == false) {
                    
			        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                                
	                // Any cancel source wins over the load result, so a playlist loaded just
	                // before the cancel is dropped and not published.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else {
	                    if (playlist != null) {
	                        if (playlist != null) {
    	                        // Broadcast an intent to indicate that the playlist has been loaded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                Audio251262_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
	                        }
	                    } else {
                            // Broadcast an intent to indicate that the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);	                            
	                    }
	                }
			    } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
			    }
			} else if (Audio251262_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
	            Playlist playlist = null;
	            // A snapshot, so the id used in error broadcasts stays that of the playlist being
	            // expanded.
	            final Playlist oldPlaylist = Audio251262_PlaylistManager.currentPlaylist;
	            
	            if (oldPlaylist != null) {
    	            final String oldPlaylistId = oldPlaylist.id;
    	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	            final String filename = intent.getStringExtra(Audio251262_PlaylistManager.EXTRA_FILENAME);
    	            // With EXTRA_SAVE_AFTER_EXPANDING true and no filename, "".equals(null) is
    	            // false and saving is still attempted, then ends in ERROR_SAVING inside
    	            // savePlaylist.
    	            final boolean saveAfterExpanding = (("".equals(filename) == false) &&
    	                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
	                } else {
    	                if (oldPlaylist != null) {
    	                    Resources resources = this.getResources();
    	                    if (resources != null) {
    	                        // The new builder keeps the old id and name, and the next lines
    	                        // copy over title, description, author and artwork.
    	                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
        	                    if (expander != null) {
        	                        // getStringArray throws Resources.NotFoundException for an id
        	                        // that does not exist, including the default 0.
        	                        String[] files = resources.getStringArray(filesResId);
        	                        String[] titles = resources.getStringArray(titlesResId);
        	                        String[] descriptions = resources.getStringArray(descriptionsResId);
        	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
        	                        expander.title = oldPlaylist.title;
        	                        expander.description = oldPlaylist.description;
        	                        expander.author = oldPlaylist.author;
        	                        expander.artwork = oldPlaylist.artwork;
            	                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            	                }
    	                    }
    	                }
	                }
                              
	                // The expansion may have been cancelled while it was running.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylistId);
	                } else {
    	                // A null playlist here means building did not run or produced nothing.
    	                if (playlist != null) {
    	                    setStatus(PlaylistStatus.EXPANDED);
    	                    if (playlist != null) {
    	                        // Broadcast an intent to indicate that the playlist has been expanded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio251262_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio251262_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(Audio251262_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);	                            
    	                    }
    	                    // The EXPANDED broadcast always goes out before the save begins, so
    	                    // receivers get it ahead of any SAVED or error broadcast.
    	                    if (saveAfterExpanding) {
    	                        savePlaylist(playlist, filename);
    	                    }
    	                } else if (!cancelled) {
    	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                    broadcastError(null, oldPlaylistId);
    	                }
                    }
	            } else {
	                // Expanding needs an existing current playlist; without one only the status is
	                // reported, with no filename or id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
			} else if (Audio251262_PlaylistManager.ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(Audio251262_PlaylistManager.EXTRA_FILENAME);
			    // A null current playlist or an empty filename makes savePlaylist report
			    // ERROR_SAVING.
			    savePlaylist(Audio251262_PlaylistManager.currentPlaylist, filename);
			} else if (Audio251262_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The cancellation is actually handled in onStartCommand()
            }
		}
	}


    /**
     * Returns the loaded playlist only when it is fresh; in every other case it returns null and
     * leaves the reason in the status (ERROR_LOADING, STALE, NOT_FOUND), or leaves LOADING when
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist playlist = null;
                
        // Stored in the field before loading so a CANCEL or onDestroy on the main thread can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
    
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long loadStartMillis = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if (loader.isCancelled() || 
                        (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    // The playlist was not loaded. A cancel is reported by the caller.
                    if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a start of 10,000 ms and a timestamp of 4,000 ms give an age of
                    // 6,000 ms, which is stale when the maximum is 5,000 ms.
                    long playlistAge = loadStartMillis - loader.timestamp;
                    // A maximum of zero or less turns off the age check, so any successful load is
                    // accepted.
                    if (maxAgeMillis > 0 && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        // The playlist's timestamp is invalid, or the playlist is
                        // older than the maximum allowed age.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
            
        return playlist;
    }

    
    /**
     * Writes the playlist to an app-private file, then reports SAVED or ERROR_SAVING by broadcast;
     * a null playlist, null filename or empty filename goes straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {          

        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing and replaces any loader left by an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (loader != null) {
                    DataOutputStream dataOutputStream = null;

                    // Marking the loader SAVING lets onDestroy see a save in progress.
                    loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                    try {
                        dataOutputStream = new DataOutputStream(
                                                   new BufferedOutputStream(
                                                        openFileOutput(filename, MODE_PRIVATE)));
                        loader.write(dataOutputStream);
                        loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                    } catch (IOException e) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        // The exception is rethrown after the finally block closes the stream, so
                        // the outer catch reports the failure.
                        throw e;
                    } finally {
                        // Flushing here pushes the buffered bytes to the file. The file is closed
                        // even when the flush fails. An IOException from flush or close reaches the
                        // outer catch and ends as ERROR_SAVING.
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    
                    // Reached only after the write, flush and close have all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast an intent to indicate that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio251262_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio251262_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or any IOException while opening, writing, flushing or
        // closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * commit writes synchronously, so a getStatus call from another thread sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences preferences = getSharedPreferences("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager", Context.MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent to indicate that there has been an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call tells receivers which kind of failure or cancel
        // happened.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are attached only when known, so receivers must allow
        // either to be missing.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);                           
    }
}
