/*
 * Runs load, expand and save requests for a single shared playlist, one at a time on the
 * IntentService worker thread, and keeps the result in the static currentPlaylist that package
 * code reads and replaces through the accessors. Cancel intents are caught in onStartCommand on
 * the main thread, so they can reach the loader or expander already working on the worker thread.
 * Each step goes through setStatus, which updates the volatile field and commits its name to
 * shared preferences, so the static helpers can report progress from any ContextWrapper. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name. Expanding needs a
 * playlist that is already loaded, or it reports ERROR_EXPANDING.
 */
package com.fenraRex;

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
 * Background service that loads, expands and saves the current playlist.
 * Progress is reported through local broadcasts and the last status is persisted
 * to shared preferences.
 */
public class Audio597609_PlaylistManager extends IntentService {

	//-------------------------------------------------------------------------------------
	// Action strings
	//-------------------------------------------------------------------------------------
	private static final String ACTION_PLAYLIST_MANAGER_LOAD = Audio597609_PlaylistManager.getActionPrefix()+"action.LOAD";
	/**
	 * Every action and broadcast string is the constant from getActionPrefix() plus a suffix,
	 * built during class initialisation.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = Audio597609_PlaylistManager.getActionPrefix()+"action.EXPAND";
	private static final String ACTION_PLAYLIST_MANAGER_SAVE = Audio597609_PlaylistManager.getActionPrefix()+"action.SAVE";
	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = Audio597609_PlaylistManager.getActionPrefix()+"action.CANCEL";

	//-------------------------------------------------------------------------------------
	// Broadcast strings
	//-------------------------------------------------------------------------------------
	private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED = Audio597609_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED= Audio597609_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = Audio597609_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED = Audio597609_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = Audio597609_PlaylistManager.getActionPrefix()+"broadcast.ERROR";

	//-------------------------------------------------------------------------------------
	// Intent data Bundle extras
	//-------------------------------------------------------------------------------------
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME = "com.fenraRex.PlaylistManager.extra.FILENAME";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.fenraRex.PlaylistManager.extra.FILES_RES_ID";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.fenraRex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.fenraRex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BUNDLE_EXTRA_PLAYLIST_MANAGER_STATUS = "com.fenraRex.PlaylistManager.extra.STATUS";

	//-------------------------------------------------------------------------------------
	// Shared preferences strings
	//-------------------------------------------------------------------------------------
	private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.fenraRex.Audio597609.PlaylistManager";
	/**
	 * Key, inside the PREFS_NAME_PLAYLIST_MANAGER file, that holds the name() of the last status
	 * passed to setStatus; readStatus parses it back with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	//-------------------------------------------------------------------------------------
	// Fields
	//-------------------------------------------------------------------------------------

    private static Playlist currentPlaylist;

    // volatile since could be accessed from other threads
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The worker thread creates a new loader or expander for each request, while onStartCommand
     * and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so for the rest of this
     * instance's life each load ends as CANCELLED_LOADING and each expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast send its name(), so it must
     * be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio597609_PlaylistManager() {
    	// IntentService uses this name for its worker thread.
    	super(Audio597609_PlaylistManager.class.getSimpleName());
    }

    //-------------------------------------------------------------------------------------
    // Getters/setters
    //-------------------------------------------------------------------------------------
    static void setCurrentPlaylist(final Playlist currentPlaylist) { Audio597609_PlaylistManager.currentPlaylist = currentPlaylist; }
    static Playlist getCurrentPlaylist() { return Audio597609_PlaylistManager.currentPlaylist; }

    @Override
	public void onCreate() {
    	super.onCreate();

    	// Set up local broadcast manager
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// do not cancel load if saving
    	if ((status != PlaylistStatus.SAVING) && (loader != null)
    			&& (loader.isLoading() || loader.isSaving())) {
    		// A loader that is loading, or saving for a request other than SAVE, is stopped by
    		// writing its state field directly; while status is SAVING it is left to finish
    		// writing the file.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// The expander is cancelled only while it is pending or running; one that has finished is
    	// left alone.
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * After marking the loader and expander cancelled and calling stopSelf(), the cancel intent
	 * still goes to super, so it is queued like any other and reaches onHandleIntent, whose CANCEL
	 * branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel commands here, before they are queued for onHandleIntent()
		if ((intent != null)
			&& Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
	    		expander.cancel();
			}
	    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 * Cancel requests are handled in onStartCommand().
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME);
				// default maximum age is one day
            	final long maxAgeMillisecs = intent.getLongExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
            	// A missing or empty filename skips loading and ends as ERROR_LOADING, with an
            	// error broadcast that leaves out a null filename.
            	if ((filename != null) && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// Checked after loadPlaylist returns: the service flag, a cancelled loader, or
    				// an expander from an earlier request that was cancelled all count, and
    				// CANCELLED_LOADING replaces whatever status loadPlaylist set.
    				if (cancelled
    						|| ((loader != null) && loader.isCancelled())
    						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
            			return;
            		}
            		// loadPlaylist returns non-null only for a fresh file, so this is the success
            		// path.
            		if (playlist != null) {
            			if (playlist != null) {
            				// Broadcast local message
		        	    	Intent localIntent = new Intent();
	    		            // action (required)
            				localIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);
            				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// currentPlaylist is replaced before the broadcast is sent, so
            				// receivers that call getCurrentPlaylist see the new playlist.
            				Audio597609_PlaylistManager.currentPlaylist = playlist;
            	    		localIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
            	    		localIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
            				localBroadcastManager.sendBroadcast(localIntent);
	            		}
             		} else {
            			// status was already set within loadPlaylist()
    	    			Intent localIntent = new Intent();
    		            // action (required)
    	    			localIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
    					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            // extra data
    					localIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
    		    		localIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
			    		localBroadcastManager.sendBroadcast(localIntent);
            		}
            	} else {
       				setStatus(PlaylistStatus.ERROR_LOADING);
       				broadcastError(filename, null);
            	}
            } else if (Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
    	    	// A local copy of the static field, so a setCurrentPlaylist call from another
    	    	// thread cannot change the playlist being expanded.
    	    	Playlist current = Audio597609_PlaylistManager.currentPlaylist;
    	    	if (current == null) {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, null);
    	    		return;
    	    	}
    	    	// Kept so the error and cancel broadcasts after expansion can still name the
    	    	// source playlist.
    	    	String playlistId = current.id;
    	    	// All four ids must name string-array resources; when an extra is missing the
    	    	// value is 0, which is not a valid resource id.
    	    	int filesResId = intent.getIntExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
    	    	int titlesResId = intent.getIntExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
    	    	int descriptionsResId = intent.getIntExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
    	    	int trackTypesResId = intent.getIntExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
    	    	String filename = intent.getStringExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME);
    	    	// An empty filename turns off saving; a missing (null) filename passes this test,
    	    	// and savePlaylist then ends as ERROR_SAVING.
    	    	boolean saveAfterExpanding = (!"".equals(filename)
    	    			&& intent.getBooleanExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false));
    	    	Playlist playlist = null;
    	    	Resources res = null;
            	// A cancel that arrived before this request started stops it before any resources
            	// are read.
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, current.id);
            		playlist = null;
            		return;
            	} else if (current != null) {
            		res = getResources();
            		if (res != null) {
            			// The expander is stored in the field before expand() runs, so a cancel on
            			// the main thread can reach it during the expansion.
            			this.expander = new Playlist.PlaylistExpander(current.id, current.name);
		            	if (expander != null) {
		            		String[] files = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descriptions = res.getStringArray(descriptionsResId);
		            		String[] trackTypes = res.getStringArray(trackTypesResId);
		                	// copy settings from the current playlist
	    	            	expander.firstSetting =
	    	            		current.firstSetting;
	    	            	expander.thirdSetting =
	    	            		current.thirdSetting;
	    	            	expander.secondSetting =
	    	            		current.secondSetting;
	    	            	expander.fourthSetting = current.fourthSetting;
	    	            	expander.folder = current.folder;
		            		// Runs the whole expansion on the worker thread, and only then reads
		            		// the resulting playlist.
		            		playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
    	    			} else {
    	    				playlist = null;
    	    			}
            		} else {
        				playlist = null;
            		}
            	}
				// Checked after expand() returns, so a cancel that arrives during expansion throws
				// away the result and currentPlaylist stays as it was.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
					return;
				}
            	if (playlist != null) {
    				// EXPANDED is set before the save; with saveAfterExpanding the status then
    				// moves on to SAVING and then SAVED or ERROR_SAVING.
    				setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before currentPlaylist is replaced with it
					// below.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast local message
					if (playlist != null) {
				    	Intent localIntent = new Intent();
			            // action (required)
	   					localIntent.setAction(Audio597609_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		Audio597609_PlaylistManager.currentPlaylist = playlist;
						localIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
					    localBroadcastManager.sendBroadcast(localIntent);
					}
					// now save if applicable
					if (saveAfterExpanding) {
						// Saves the playlist just expanded, which is passed in directly.
						savePlaylist(playlist, filename);
					}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
           			broadcastError(null, playlistId);
            	}
            } else if (Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
				// With no loaded playlist or no filename, savePlaylist turns this SAVING status
				// into ERROR_SAVING; while SAVING holds, onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio597609_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh, otherwise null. Status becomes
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays unchanged when the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
    	// Replacing the field points the cancel paths in onStartCommand and onDestroy at this
    	// load.
    	this.loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
		    	// A playlist file older than maxAgeMillisecs is treated as stale;
		    	// a maxAgeMillisecs of zero or less disables the age check.
	        	long currentTimeMillisecs = System.currentTimeMillis();
		    	// The clock was read before loading, so time spent in load() does not count
		    	// toward the file's age.
		    	loader.load(this, filename);
		    	// Check for cancellation after load call
				if (!loader.isCancelled() && !loader.hasFailed()) {
			    	// Get the file age in mSecs
			    	long fileAgeMillisecs = currentTimeMillisecs - loader.timestampMillis;
			    	// createLoadIntent passes 0, so any file that loads without failing or being
			    	// cancelled counts as FRESH.
			    	if ((maxAgeMillisecs <= 0)
			    		|| ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
			            // Now load from the file
			    		playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent stores the playlist, so during this call
						// currentPlaylist still holds the previous one.
						AudioService.onPlaylistLoaded(playlist);
			    	} else {
						setStatus(PlaylistStatus.STALE);
			    	}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// the playlist file may not have been created yet,
				// so not printing the stack trace here
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in the field, which is what onDestroy spares while
     * status is SAVING. Success gives SAVED and a saved broadcast; a missing playlist or filename,
     * or an IOException, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// first check file has been specified and playlist has been loaded
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error handling below.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// reached only if exception or file/playlist not specified
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so readStatus in other components sees the current
     * step; all callers run on the worker thread, so the disk write does not block the main
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
    	// Set status
		this.status = status;
		// And persist to shared preferences
		persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String field, PlaylistStatus status) {
    	// save status
    	SharedPreferences prefs = getSharedPreferences(Audio597609_PlaylistManager.PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
        		// You get the base name of the enum by .name()
        		editor.putString(field, status.name());
        		// commit() writes synchronously and returns only after the write, so the value is
        		// stored before the method returns.
        		editor.commit();
    		}
    	}
    }

    /**
     * Read the last processing status from shared preferences.
     * @param contextWrapper
     * @return
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	// If no status has ever been written, the result is UNKNOWN.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio597609_PlaylistManager.PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
        	if (prefs.contains(PREFS_STATUS)) {
            	// In the shown code only persistStatus writes this key, always with an enum
            	// name(), so valueOf can parse it.
            	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
    	}
		return status;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last stored
     * step whether or not the service is still running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit intent for this service; a maximum age of 0 turns off the staleness check
     * in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent loadIntent = new Intent(
    			Audio597609_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD,
    			null, context, Audio597609_PlaylistManager.class);
	    loadIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
	    // Set maxAgeMillisecs to 0
	    loadIntent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
	    return loadIntent;
    }

	//-------------------------------------------------------------------------------------
    // Broadcaster methods
	//-------------------------------------------------------------------------------------
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
        // action (required)
    	intent.setAction(Audio597609_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // extra data
		intent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each caller sets the failure status first, so the status extra names it; filename and
     * playlist id are added only when they are non-null, so receivers must allow them to be
     * missing.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        // action (required)
		intent.setAction(Audio597609_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // extra data
		intent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null) {
    		intent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		}
		if (playlistId != null) {
    		intent.putExtra(Audio597609_PlaylistManager.BUNDLE_EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		}
    	localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called while the static action and broadcast constants are initialised; it returns a
     * literal, so field order does not matter.
     */
    public static String getActionPrefix() {
    	return "com.fenraRex.Audio597609.PlaylistManager.";
    }
}
