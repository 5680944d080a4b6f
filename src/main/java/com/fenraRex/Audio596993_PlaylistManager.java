/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts carrying the filename, playlist id or status name.
 * A static currentPlaylist links the steps: a successful load or expand sets it, while expand and
 * save read it, so those need a prior load or a call to setCurrentPlaylist. Each status change is
 * stored both in a volatile field and in private SharedPreferences, which the static helpers read
 * from other components. Cancellation arrives on the main thread in onStartCommand and works by
 * flagging the loader and expander the worker is using.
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

public class Audio596993_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.fenraRex.Audio596993.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.fenraRex.PlaylistManager.extra.";
	private static final String PREFERENCES_FILE = "com.fenraRex.Audio596993.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	
	private static final String ERROR_MESSAGE_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Shared by every instance and by callers of the static accessors; being static, it survives
	 * the service instance, so the next expand or save sees the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag the loader and
	 * expander while the worker thread runs them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio596993_PlaylistManager() {
		super("Audio596993_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so shutting down does not mark a save in
		// progress as cancelled. Otherwise an active load or save, and any pending or running
		// expansion, are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (null != intent && CANCEL_ACTION.equals(intent.getAction())) {
			// CANCEL_ACTION is handled here instead of in onHandleIntent, which would
			// only run after the current load or expand has finished.
			cancelled = true;
			
			if (loader != null) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}				

		// The cancel intent is still queued through super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, the age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// The expander check also covers an expansion cancelled earlier in this same
				// instance, since the field keeps its last expander.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {						
						// On success, loadPlaylist has already set FRESH and notified
						// AudioService; this broadcast follows and carries the filename and the
						// new playlist id.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// keep a local copy of the playlist.
						currentPlaylist = playlist;
						
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {					
					// STATUS_EXTRA tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set
					// by loadPlaylist.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once; every later step uses this reference even if setCurrentPlaylist
				// changes the static field meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistToExpandId = playlistToExpand.id;
				Playlist playlist = null;
				
				Resources resources = null;
				
				// Callers must supply all four string-array ids; a missing extra defaults to 0,
				// which is not a valid resource id for getStringArray.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				
				int saveAfterExpand = 0;
				String filename = intent.getStringExtra(FILENAME_EXTRA);	
				
				// A null filename still reads the save flag; savePlaylist later rejects it and
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					saveAfterExpand = saveAfterExpanding ? 1 : 0;
				}
				
				// the user may have cancelled before we got started.
				if (cancelled) {
					playlist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {					
					// The new expander is stored in the field before expand() runs, so
					// onStartCommand and onDestroy can cancel it mid-expansion.
					if ((resources = getResources()) != null && 
							 (expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name)) != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// carry the playlist's properties over to the expanded playlist.
						expander.title = playlistToExpand.title;
						expander.author = playlistToExpand.author;
						expander.description = playlistToExpand.description;
						expander.coverImage = playlistToExpand.coverImage;
						expander.folder = playlistToExpand.folder;
						
						// call the expander
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
				
				// A cancelled expansion is reported as CANCELLED_EXPANDING even if expand()
				// returned a playlist; the captured id names the playlist that was being expanded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);	
					
					// AudioService receives the expanded playlist before currentPlaylist is replaced
					// by it.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// keep a local copy of the playlist.
						currentPlaylist = playlist;
						
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The expanded playlist is saved to the intent's filename, moving status on
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand == 1) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}	
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load or expand left in currentPlaylist; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 
		Playlist playlist = null;		
		// Stored in the field before load() so a cancel can reach it while loading.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading is not counted in the playlist's
				// age.
				long searchStart = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load that has not failed leaves status at LOADING and returns null;
				// onHandleIntent then reports the cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return; a failed load is reported as ERROR_LOADING
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// if maxAgeMillisecs==0, don't check.
					long ageMillisecs = searchStart - loader.timestampMillis;
					
					// A timestamp in the future, giving a negative age, also counts as stale.
					// Example: with the one-day limit of 86,400,000 ms, a playlist stamped 25
					// hours before the start has an age of 90,000,000 ms, is marked STALE and no
					// playlist is returned.
					if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) { 
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field with one wrapping this playlist lets onDestroy see the
			// save; the SAVING status set just above keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
				
			if (loader != null) {
				try {						
					loader.save(this, filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		// Any IOException, a null playlist, or a null or empty filename ends in ERROR_SAVING and
		// an error broadcast naming the filename.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);			
			broadcastSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every transition is written through immediately; commit() writes synchronously, so a
		// readStatus call made after it returns sees the new value.
		persistStatus(PREFERENCES_STATUS_KEY, status);
	}
	
	private void persistStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();		
		        
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; a missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * These checks read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = (PlaylistStatus.EXPANDING == readStatus(context));
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, ctx, Audio596993_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 disables the age check
		
		return i;
	}
			
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_MESSAGE_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// STATUS_EXTRA carries the current status, so callers must call setStatus before this
		// method; filename and id are added only when non-null.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) { broadcastIntent.putExtra(FILENAME_EXTRA, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
}
