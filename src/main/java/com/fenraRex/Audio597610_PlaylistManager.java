/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. The working
 * playlist lives in the static currentPlaylist. A load fills it from a file. An expand reads it,
 * builds a longer playlist from four resource string arrays and stores the result back. A save
 * writes it out. Each outcome is reported by a local broadcast carrying filename, playlist id or
 * status. The status is also persisted in shared preferences so the static helpers can read it
 * from other components.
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

public class Audio597610_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; load and save each replace it with a fresh loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; load and expand check it after their work returns and then
	 * report a cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	private static final String sharedPrefsName = "com.fenraRex.Audio597610.PlaylistManager";
	private static final String actionPrefix = "com.fenraRex.Audio597610.PlaylistManager.";
	// extras use a prefix without the class number
	private static final String extraPrefix = "com.fenraRex.PlaylistManager.";
	public static String getActionPrefix() {
		return actionPrefix;
	}
	private static final String loadAction = actionPrefix + "action.LOAD";
	static final String expandAction = actionPrefix + "action.EXPAND";
	private static final String saveAction = actionPrefix + "action.SAVE";
	static final String cancelAction = actionPrefix + "action.CANCEL";
	private LocalBroadcastManager broadcastManager;
	private static final String broadcastPrefix = actionPrefix + "broadcast.";
	static final String playlistLoadedAction = broadcastPrefix + "PLAYLIST_LOADED";
	private static final String playlistNotLoadedAction = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	static final String playlistExpandedAction = broadcastPrefix + "PLAYLIST_EXPANDED";
	private static final String playlistSavedAction = broadcastPrefix + "PLAYLIST_SAVED";
	private static final String errorAction = broadcastPrefix + "ERROR";
	static final String filenameExtra = extraPrefix + "extra.FILENAME";
	private static final String maxAgeExtra = extraPrefix + "extra.MAX_AGE_MILLISECS";
	static final String filesResIdExtra = extraPrefix + "extra.FILES_RES_ID";
	static final String titlesResIdExtra = extraPrefix + "extra.TITLES_RES_ID";
	static final String descriptionsResIdExtra = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static final String trackTypesResIdExtra = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	static final String saveAfterExpandingExtra = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String statusExtra = extraPrefix + "extra.STATUS";
	static final String playlistIdExtra = extraPrefix + "extra.PLAYLIST_ID";
	/**
	 * Expand and save read this, so a load or a setCurrentPlaylist call must come before them.
	 */
	static private Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	public Audio597610_PlaylistManager() {
		super(Audio597610_PlaylistManager.class.getSimpleName());
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not marked cancelled when the service stops; only
		// loading or non-save work is flagged.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isLoading() ||
				playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() ||
				expander.isPending())
				) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a cancel reaching
		// onHandleIntent would only run after the long job it meant to stop. Here it flags the
		// running loader and expander right away. The intent is still passed to super, so it is
		// also queued and later reaches the empty cancel branch.
		if (intent != null && cancelAction.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		Intent broadcastIntent;
		if (loadAction.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(filenameExtra);
			// This default applies only when the extra is absent; createLoadIntent always puts 0,
			// which turns off the age check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(maxAgeExtra, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns because the flags are set from the main thread
			// while loading runs; a successfully read playlist is discarded if any flag is set.
			if (cancelled || (playlistStore != null &&
					playlistStore.isCancelled()) ||
					(expander != null &&
					expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result means stale, not found or a load error; the status set inside
			// loadPlaylist travels in the broadcast so receivers can tell these apart.
			if (playlist == null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(playlistNotLoadedAction);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(statusExtra, status.name());
				broadcastIntent.putExtra(filenameExtra, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				// Now broadcast an intent with the playlist so activities can use it
				broadcastIntent = new Intent();
				broadcastIntent.setAction(playlistLoadedAction);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist see this
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(filenameExtra, filename);
				broadcastIntent.putExtra(playlistIdExtra, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (expandAction.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept separately because playlist may be replaced or set to null below, and the error
			// broadcasts still need the original id.
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra(filesResIdExtra, 0);
			int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
			int descriptionsResId = intent.getIntExtra(descriptionsResIdExtra, 0);
			int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra, 0);
			String filename = intent.getStringExtra(filenameExtra);
			// An empty filename turns saving off. A null filename passes this test, but
			// savePlaylist then rejects it and broadcasts ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
					intent.getBooleanExtra(saveAfterExpandingExtra, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources == null) { playlist = null; }
				else {
					// The constructor takes only id and title, so the remaining metadata is copied
					// over before expand builds the new Playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						expander.author = playlist.author;
						expander.coverImage = playlist.coverImage;
						expander.folder = playlist.folder;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
					else playlist = null;
				}
			}
			// expander.cancel() may have been called from the main thread during expand; that
			// outranks any playlist it produced.
			if (expander != null &&
					expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					currentPlaylist = playlist;

					// Now broadcast an intent with the playlist so activities can use it
					broadcastIntent = new Intent();
					broadcastIntent.setAction(playlistExpandedAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(playlistIdExtra, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs on the same worker thread after the expanded broadcast, so receivers get
				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		} else if (saveAction.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(filenameExtra);
			// Saves whatever the latest load or expansion left in currentPlaylist.
			savePlaylist(currentPlaylist, filename);
		} else if (cancelAction.equals(action)) {
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
        try {
        	if (playlistStore == null) return playlist;
        	// The time is taken before load, so the time spent reading does not count toward the
        	// age.
        	long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() ||
					playlistStore.hasFailed()) {
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// then sees isCancelled and sets CANCELLED_LOADING.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// With a max age of 86400000 and a timestamp 90000000 ms before now, age exceeds the
			// limit and the result is STALE with a null playlist. A timestamp in the future gives
			// a negative age and is also STALE. A max age of 0 or less skips the check.
			long age = now - playlistStore.timestampMillis;
			if (maxAgeMilliseconds > 0 &&
					(age < 0 ||//age is highly suspect!
					age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = playlistStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException err) {
			// Caught before IOException, so a missing file reports NOT_FOUND rather than
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException err) {
			err.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to the
		// ERROR_SAVING broadcast; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Writes both the in-memory field used in broadcasts and the persisted copy read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call from another component right
		// afterwards sees the new value.
		editor.commit();
	}
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			// valueOf throws if the stored string is not a constant name; this class only stores
			// status.name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * These helpers read the persisted status rather than the volatile field, so callers need only
	 * a ContextWrapper and no instance of the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Builds an explicit intent for this service; the max age of 0 means the loaded file is never
	 * treated as stale.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(loadAction, null, packageContext, Audio597610_PlaylistManager.class);
		intent.putExtra(filenameExtra, filename);
		intent.putExtra(maxAgeExtra, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(playlistSavedAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(filenameExtra, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(errorAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed or was cancelled; filename and
		// playlist id are added only when non-null.
		broadcastIntent.putExtra(statusExtra, status.name());
		if (filename != null) broadcastIntent.putExtra(filenameExtra, filename);
		if (playlistId != null) broadcastIntent.putExtra(playlistIdExtra, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
