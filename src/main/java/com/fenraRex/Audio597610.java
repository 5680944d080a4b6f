/*
 * Runs one audio playlist screen: it shows the tracks in a list, binds to a player service and an
 * audio cache service, and drives the play, pause, seek, shuffle and repeat controls, the context
 * menus, the track info dialogs, ringtone setting, sharing and downloads. The playlist is either
 * built here from resource arrays or loaded and expanded by the playlist manager service, which
 * replies by local broadcast to PlaylistManagerReceiver; that receiver installs the playlist,
 * hands it to the player, refreshes the adapter and starts CacheSyncTask. Player state reaches the
 * screen through AudioServiceReceiver broadcasts and the progressUpdater poll. onStart binds both
 * services and registers the receivers, and onStop undoes both, so the fields playlist,
 * audioService and audioCacheService are only live between those calls.
 */
package com.fenraRex;

import android.Manifest;
import android.app.Activity;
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

/**
 * The activity is its own click listener and the row listener for TrackAdapter, so taps on the
 * control buttons arrive in onClick, and row taps and long presses arrive in onTrackClicked and
 * onCreateTrackContextMenu with a flat index into the playlist.
 */
public class Audio597610 extends AndromoActivity implements android.view.View.OnClickListener,
    TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener
{

	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance of the screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	@Override protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource rather than from code, so the
		// navigation parents can change without touching this class.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio597610_activity_title);
	}



	/**
	 * The audio_main layout must hold the music_controls stub, the recycler, the seek bar, the
	 * time and title views and contentAdLayout, because onCreate and updateControls look all of
	 * them up by id.
	 */
	@Override protected void setContentView()
	{
			setContentView(R.layout.audio_main);

	}


	/**
	 * The order of steps matters here: the broadcast manager must exist before onStart registers
	 * receivers, and the list view must exist before any playlist is put into an adapter by
	 * refreshPlaylistAdapter.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
				super.onCreate(savedInstanceState);

		// onStart and onStop register and unregister all three receivers through this manager, so
		// it must be set before the first onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio597610_activity_title);

		// Inflate the music controls.
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is swapped for the music_controls layout, whose views (play, pause, prev,
			// next, shuffle, repeat, seek bar, times) are wired up just below.
			stub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
			// later finds the panel by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// inflate returns the new view; if none comes back, the stub is hidden so it takes no
			// space.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up event listeners on player buttons.
		if (playButton == null)
		{
			// The play and pause buttons are kept in fields because setPlayButtonsVisible switches
			// between them on every state change; it also looks them up itself when they are still
			// null.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		// The prev, next, shuffle and repeat buttons are not kept; each only needs a listener, and
		// onClick tells them apart by view id.
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}


		// Set up the playlist view.
		playlistView = this.findViewById(R.id.recycler);

		// Rows never change the list's own size, so the RecyclerView can skip re-measuring itself
		// when the adapter changes.
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// -1 marks the name resource as not yet looked up; it is fetched once and used for the
		// fallback share text.
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getNameResId(this);
		}
		boolean gettingTrackinfo = false;

		// Restores the fields written by onSaveInstanceState; every key here must match the key
		// written there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a track info fetch was running when the screen was destroyed;
			// the flag it sets below makes loadPlaylist ask for a playlist with a maximum age of
			// 0.
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				gettingTrackinfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll offset is only saved while the info dialog is showing; otherwise the
			// default 0 is used.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle both shows the text and stores it back in statusText.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// These flags drive the refresh menu item: whether it exists and whether its spinner
			// must start as soon as the menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent to see if we've been told to play a particular track. A recreated screen
		// does not play it again.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was asked for; a value here is used and reset either by
			// refreshPlaylistAdapter or by the player connection, whichever finds both playlist
			// and service first.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		playbackRequested = false;

		// While the playlist manager is not loading or expanding, an expandable playlist is loaded
		// through it, and the reply arrives as a broadcast; a fixed one is built here straight from
		// the resource arrays.
		if (!Audio597610_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The playlist counts as expandable according to the track types and files in the
			// resource arrays.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio597610_track_types,
					R.array.Audio597610_track_files);

			if (playlistIsExpandable)
			{
				// An expandable playlist gets the refresh menu item, which calls expandPlaylist
				// again.
				needRefreshAction = true;

				// The maximum age is 0 while track info is shown or being fetched; otherwise it is
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || gettingTrackinfo
						? 0 : 1000 * 60 * 60 * 24);
			}
			else
			{
				// The folder is the same one expandPlaylist uses, so asset paths and ringtone
				// copies resolve the same way for both kinds of playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio597610/playlist_2";

				// Build the playlist.
				builder = builder.addTracks(this, R.array.Audio597610_track_files,
						R.array.Audio597610_track_titles, R.array.Audio597610_track_descriptions,
						R.array.Audio597610_track_types);

				// Shuffle and repeat modes come from the saved preferences first, so a rebuilt
				// playlist keeps the user's last choice.
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleModeOrDefault();
				builder.repeatMode = this.getRepeatModeOrDefault();
				// The id is the class name, the same value expandPlaylist sets, so a playlist
				// built here and one built by the manager carry one id.
				builder.id = this.getClass().getName();
				playlist = builder.build();

				// Load the playlist into an adapter for the list view.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy, so no playlist is built now; its broadcast will deliver one
			// later.
			if (savedInstanceState == null)
			{
				// Default to being able to expand the playlist when new instance created.
				// Otherwise rely on value restored from saved instance state at this point.

				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio597610_track_types,
						R.array.Audio597610_track_files);

				needRefreshAction = playlistIsExpandable;
			}

			// While the manager is expanding, the refresh spinner runs; if the menu does not exist
			// yet, startRefreshSpinner only sets a flag that onCreateOptionsMenu acts on.
			boolean saving = Audio597610_PlaylistManager.isExpanding(this);
			if (saving)
			{
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create banner view.
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Get current display rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The rotation is stored in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colors from the toolbar theme rather than from a
		// swatch.
		applyThemeColors(-1);
	}

	/**
	 * Sets selectedColor and unselectedColor and tints the controls: play, pause, prev, next and
	 * the time and title texts get the selected color, shuffle and repeat start with the
	 * unselected color until updateShuffleIcon and updateRepeatIcon tint them by mode.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// -1 means no color was given; the primary color of the toolbar theme is used, and when
		// there is no toolbar theme selectedColor keeps its earlier value.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			selectedColor = toolbarColor;
		}

		// The unselected color falls back to the selected one, so both are equal when no toolbar
		// theme is set.
		unselectedColor = selectedColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// With a toolbar theme, the unselected color is a secondary color derived from the
			// theme and the selected color.
			unselectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedColor);
		}

		// Recolor controls.

		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}
		textView = this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}
		imageView = this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(selectedColor);
		}

	}

	/**
	 * Called with colors taken from the toolbar swatch; -1 for the background color leaves the
	 * controls panel as it is.
	 */
	@Override protected void onToolbarSwatchReady(int color, int toolbarColor)
	{
		// Recolor music controls bar.

		if (color != -1)
		{
			// The panel background is kept in toolbarBgColor.
			toolbarBgColor = color;

			LinearLayout controlsPanel = this.findViewById(R.id.music_controls);
			if (controlsPanel != null)
			{
				controlsPanel.setBackgroundColor(toolbarBgColor);
			}
		}

		// A toolbarColor of -1 makes applyThemeColors fall back to the theme colors.
		applyThemeColors(toolbarColor);
	}

	/**
	 * "Audio".toLowerCase() + "_event" gives "audio_event".
	 */
	static private String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded so a second
	 * onStart without an onStop in between does not bind or register twice.
	 */
	@Override public void onStart()
	{
		super.onStart();

		// Overwrites the STREAM default of playerMode with the stored player type.
		playerMode = PodcastPreferences.getPlayerType(Audio597610.this);


		// Bind to the player service.
		if (!serviceBound && !bindPending)
		{
			// bindPending marks a bind that has not connected yet; it stops a second bind here or
			// in playTrack and lets onStop unbind it.
			bindPending = true;

			Intent playerIntent = new Intent(
					"com.fenraRex.audio.action.START", null, Audio597610.this, AudioService.class);
			// The player type extra is sent as 0.
			playerIntent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; its connection selects the cache files.
		if (!audioCacheBound)
		{
			Intent cacheIntent = new Intent(
					"com.fenraRex.AudioCache.action.START", null, Audio597610.this, AudioCacheService.class);

			// audioCacheBound takes the result of bindService, so it is true as soon as the bind
			// is accepted, before the connection calls back.
			audioCacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so register and unregister stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenraRex.broadcast.STATE_CHANGED");
			filter.addAction("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenraRex.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenraRex.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenraRex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenraRex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenraRex.Audio597610.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If audioService is still null here, the controls are reset to the no-track state; the
		// player connection calls updateControls again once bound.
		updateControls();
	}

	/**
	 * Only an expandable playlist is checked on restart; a fixed one stays as it was built in
	 * onCreate.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdManager.refresh();

			// The status written by the manager decides the step: EXPANDED expands again from the
			// resources, SAVED reloads the file with a one-day maximum age, any other status does
			// nothing.
			PlaylistStatus status = Audio597610_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override public void onResume()
	{
		super.onResume();

	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override public void onPause()
	{
		super.onPause();

		// The first fully visible row and the playback state are written here, so
		// restoreListScroll can scroll back to the same row.
		saveListState();

		configChanging = false;
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Initialize ad banner or recreate if pending layout change.
		AdManager.loadBanner(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));

	}

	@Override public void onStop()
	{
		super.onStop();

		// The playlist is saved through the manager on each stop, but not while the manager is
		// already saving or expanding.
		if (playlistIsExpandable &&
				!Audio597610_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task reads the activity's fields from a background thread, so it is cancelled
		// before the services it uses are unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service, also while the bind has not connected yet.
		if (serviceBound || bindPending)
		{
			// Unbinding while the bind is still pending is allowed and drops the connection
			// request as well.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unbind from the audio cache service.
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		// All three receivers are unregistered and their fields set to null, so the next onStart
		// registers fresh instances.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Invalidate objects to avoid memory leaks.
		trackTitleView = null;
		// seekBar is set to null so progressUpdater ends its repost chain at its null check;
		// trackTitleView and seekBar are looked up again by updateControls and setTrackTitle.
		seekBar = null;

		// The spinner is stopped and its pending flag cleared.
		stopRefreshSpinner();
	}

	/**
	 * Any running track info fetch is cancelled and its item dropped before the activity goes
	 * away.
	 */
	@Override public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		// audioService is only cleared here; onStop unbinds but leaves the reference in place.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called between onStop and onDestroy when the activity is recreated for a configuration
	 * change.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back; an unset gettingTrackInfoItem writes no
	 * "GettingTrackInfo" key, which onCreate reads as no fetch in progress.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while it is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Asks the playlist manager to build the playlist from the resource arrays; the reply arrives
	 * as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which installs it and stops the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenraRex.Audio597610.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio597610_PlaylistManager.class);

		// The expander gets folder, modes and id but no tracks; the manager fills in the tracks
		// from the resource ids in the intent.
		Playlist.PlaylistExpander b2 = new Playlist.PlaylistExpander(this);
		b2.folder = "Audio597610/playlist_2";

		b2.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b2.shuffleMode = this.getShuffleModeOrDefault();
		b2.repeatMode = this.getRepeatModeOrDefault();
		b2.id = this.getClass().getName();
		// This local playlist shadows the field; the activity's playlist is not changed until the
		// manager's broadcast arrives.
		Playlist playlist = b2.build();

		// The manager reads this shell through a static setter, not through the intent.
		Audio597610_PlaylistManager.setCurrentPlaylist(playlist);

		// Resource array ids rather than contents are passed, so the manager reads the arrays
		// itself.
		intent.putExtra("com.fenraRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597610_track_files);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597610_track_titles);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597610_track_descriptions);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597610_track_types);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597610_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to also write the expanded playlist to the same
		// JSON file that loadPlaylist reads.
		intent.putExtra("com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Puts the current playlist into the list view and, once the player service is also there,
	 * starts any playback requested by the intent or by playbackRequested.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is made once and afterwards only given the new playlist, so the list keeps
		// its adapter across reloads.
		if (playlistView.getAdapter() == null)
		{
			final TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597610);

			playlistView.setAdapter(adapter);
		}
		else
		{
			TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved first row is restored each time a playlist is set.
		restoreListScroll();

		// Without a playlist or a bound service nothing is played here; onServiceConnected handles
		// the same requests when the service arrives.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				boolean playerIsCurrent = playlist.isSameAs(playerPlaylist);

				// The requested track starts only if the player is stopped, or paused on another
				// playlist. Example: the player paused on this same playlist is left paused, and
				// the request is still cleared below.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playerIsCurrent))
				{
					playTrack(autoPlayTrackIndex);
				}
				// The auto-play index is used at most once, whether or not it started playback.
				autoPlayTrackIndex = -1;

			}
			else if (playbackRequested)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				boolean playerIsCurrent = playlist.isSameAs(playerPlaylist);

				// Same rule as above, but for a request to play from the first track.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playerIsCurrent))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing requested, the method returns before clearing playbackRequested.
				return;
			}

			playbackRequested = false;
		}
	}

	/**
	 * Negative indexes come from rows with no position and are ignored.
	 */
	@Override public final void onTrackClicked(final int flatIndex)
	{
		if (flatIndex < 0)
		{
			return;
		}

		this.playTrack(flatIndex);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Points both the local playlist and the player at the given row and starts playback there
	 * through the service.
	 */
	private void playTrack(final int flatIndex)
	{
		if (playlist != null)
		{
			// The local current index moves even when the service is missing, so prev and next
			// work from the tapped row afterwards.
			playlist.setCurrentIndex(flatIndex);
		}

		TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
		final AudioItem track = adapter != null ? adapter.getItem(flatIndex) : null;

		// The adapter resolves the flat index; without a track or a bound service, nothing is
		// started.
		if (track == null
				|| audioService == null)
		{
			return;
		}

		// The player is given this screen's playlist before the play intent, so the TRACK_INDEX
		// extra refers to it.
		audioService.setPlaylist(playlist);

		audioService.startPosition = 0;

		// startPosition 0 and resume disabled make the track play from its start rather than a
		// stored position.
		audioService.setResumeEnabled(false);

		Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio597610.this, audioService.getClass());
		playIntent.putExtra("com.fenraRex.extra.TRACK_INDEX", flatIndex);

		startService(playIntent);

		trackTitleView = null;

		// When not bound, the play intent is also used to bind; onServiceConnected then calls
		// updateControls.
		if (!serviceBound)
		{
			bindPending = true;

			// bindPending is set before binding so onStart and onStop see the pending bind.
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateControls();
		}
	}

	/**
	 * Routes the control buttons by view id; every branch that needs the service checks it first.
	 */
	@Override public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio597610.this, audioService.getClass());
				// Playback starts at the playlist's current index, or 0 without a playlist.
				playIntent.putExtra("com.fenraRex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio597610.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio597610.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the player holds this playlist, previous and next are handled by the service;
			// otherwise only the local current index moves and the rows are redrawn, without
			// starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio597610.this, audioService.getClass());
				startService(prevIntent);
				return;
			}

			if (playlist == null)
			{
				Toast.makeText(Audio597610.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio597610.this, audioService.getClass());
				startService(nextIntent);
				return;
			}

			if (playlist == null)
			{
				Toast.makeText(Audio597610.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			// MANUAL tells the playlist the move comes from the user rather than from a track
			// ending.
			playlist.next(Playlist.AdvanceType.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
			Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (repeatMode)
			{
				case OFF:

					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:

					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:

					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the player and the local playlist, updates the icon and stores
	 * the mode name under "REPEAT_MODE"; the options menu passes a null message so no toast
	 * appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored so loadSavedRepeatMode can parse it back with valueOf;
				// commit writes it before returning.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Only a non-empty message shows a toast; showToast checks the same again.
		if (message != null
				&& message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the player's playlist, updates the
	 * icon and stores the mode name under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Choosing SHUFFLE reshuffles the local playlist every time, even if it was already
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;

			// The player's playlist is reshuffled only when hasSameOrder reports a different order
			// from the local playlist, or when there is no local playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true))
			{
				playerPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The key "PLAYLIST_MODE" is the one loadSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Mode 0 opens a private preferences file shared by the mode methods; restoreListScroll and
	 * saveListState use the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenraRex.AudioActivity", 0);
	}

	/**
	 * The saved preference wins over the playlist's or the player's own mode.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		// loadSavedRepeatMode returns non-null whenever getPrefs returns a file, because its
		// default is OFF; the fallbacks below only run when there is no preferences file.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Enum.valueOf throws if the stored text is not a constant name; setRepeatMode is the
			// writer of this key shown here, and it writes name().
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls the list to the row stored under "listIndex" in the activity's own preferences, 0
	 * when nothing was stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
			{
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (playlistLayoutManager != null)
		{
			// The first fully visible row is stored, not the first partly visible one.
			int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION comes back when no row is fully visible, for example on an empty list; 0
			// is stored instead.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playback state and current track are written alongside the scroll
						// position in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu from audio_list_options_menu and removes the share and refresh items
	 * when they are switched off.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action with the share icon.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when the refresh action is needed; startRefreshSpinner and
		// stopRefreshSpinner work through it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed starts now that the item is there.
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// With no item, later spinner calls only set or clear the startProgressWhenReady flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				Playlist.ShuffleMode shuffleMode = this.getShuffleModeOrDefault();

				int id;
				// SHUFFLE and any other value check the on entry; only SEQUENTIAL checks off.
				switch (shuffleMode)
				{
					case SEQUENTIAL:

						id = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
					default:

						id = R.id.shuffle_mode_on;
						break;
				}

				MenuItem item2 = menu2.findItem(id);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				Playlist.RepeatMode repeatMode =
						this.getRepeatModeOrDefault();

				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:

						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:

						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:

						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item2 = menu2.findItem(id);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Handles the options menu; items not marked handled are passed to the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This item shows a toast and does nothing else.
			case R.id.goto_current_track:

				Toast.makeText(Audio597610.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_single:

				// Repeat items are only handled when there is a playlist; without one they go on
				// to the superclass.
				if (playlist != null)
				{
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:

				// Set the playback to shuffle.

				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null);
				break;

			case R.id.shuffle_mode_off:

				// Set the playback to sequential.

				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;

			case R.id.stop:

				// stop the playlist

				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio597610.this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			// The scroll position is saved first, so the list returns to the same row once the
			// expanded playlist arrives.
			case R.id.refresh:

				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The share text comes from the player when it has a track, else from the local
			// playlist's current item, else from the app name.
			case R.id.share:

				// Share text.

				String shareText = "";

				// Example: now playing text "Song" and a shareable track with uri "a.mp3" give the
				// listening_to text for "Song", a space, then "a.mp3".
				if (audioService != null
						&& audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null
							&& nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					// The uri is appended only when the track allows its URL to be shared.
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (track.isUrlShareable())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += track.uri;
						}
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					// buildShareText formats title, artist, album and year, and wraps them in the
					// listening_to text.
					AudioItem track = playlist.getCurrentItem();
					shareText = buildShareText(track);
				}
				// Falls back to the listening_to text with the app name when no track text could
				// be built.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getName(Audio597610.this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			default:
				break;
		}

		if (handled)
		{
			return handled;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True whenever the player service holds a playlist that isSameAs the local one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row; every item gets the row's flat index as its item id
	 * and its action as its group id, which onContextItemSelected reads back.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, final int flatIndex)
	{
		// Rows outside the playlist get no menu entries.
		if (playlist != null && playlist.isValidIndex(flatIndex))
		{
			final AudioItem track = playlist.getItem(flatIndex);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);

				// The track info entry only appears when the row has a track.
				menu.add(MENU_GROUP_TRACK_INFO, flatIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is shown only on a device that isPhoneCapable reports as a phone.
			if (ringtoneEnabled
					&& this.isPhoneCapable())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, flatIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, flatIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_SET_ALARM_SOUND, flatIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE_TRACK, flatIndex, 0,
						R.string.audio_context_menu_share);
			}

			// Cache entries for a downloadable track, by the state of its cache entry.
			if (track != null
					&& track.isDownloadable()
					&& !track.type.isLiveStream())
			{
				// A track the cache service does not track, or no bound cache service, counts as
				// status NONE.
				CacheItem.CacheStatus cacheStatus = audioCacheService != null && audioCacheService.isTracked(track.uri)
						? audioCacheService.getCacheItem(track.uri).status : CacheItem.CacheStatus.NONE;
				// A queued or downloading track gets only a cancel entry; any other status gets
				// download-and-play plus either delete or download.
				if (cacheStatus == CacheItem.CacheStatus.QUEUED
						|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, flatIndex, 0,
							R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK, flatIndex, 0,
							R.string.audio_context_menu_download_and_play);
					// A cached track offers deletion of its file; an uncached one offers a plain
					// download.
					if (audioCacheService != null && audioCacheService.isCached(track.uri))
					{
						menu.add(MENU_GROUP_DELETE_DOWNLOADED_TRACK, flatIndex, 0,
								R.string.audio_context_menu_delete_download);
					}
					else
					{
						menu.add(MENU_GROUP_DOWNLOAD_TRACK, flatIndex, 0,
								R.string.audio_context_menu_download);
					}
				}
			}

			// Player entries for the track the player holds; play for any other row or a stopped one.
			if (isCurrentPlaylistPlaying()
					&& playlist.isCurrentIndex(flatIndex) && !audioService.isStopped())
			{
				// The resume entry uses the MENU_GROUP_PLAY_NEXT group, which calls playTrack for
				// the row.
				if (audioService.isPaused())
				{
					menu.add(MENU_GROUP_PLAY_NEXT, flatIndex, 0,
							R.string.audio_context_menu_resume);
				}
				if (audioService.isPlaying() || audioService.isPaused())
				{
					menu.add(MENU_GROUP_PLAY_FROM_BEGINNING, flatIndex, 0,
							R.string.audio_context_menu_play_from_beginning);
				}
				if (audioService.isPlaying())
				{
					menu.add(MENU_GROUP_PAUSE, flatIndex, 0,
							R.string.audio_context_menu_pause);
				}
				if (!audioService.isStopped())
				{
					menu.add(MENU_GROUP_STOP, flatIndex, 0,
							R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Any row other than the player's current one, or a stopped player, gets a plain
				// play entry.
				menu.add(MENU_GROUP_PLAY_TRACK, flatIndex, 0,
						R.string.audio_context_menu_play);
			}
		}
	}

	/**
	 * Runs the action picked from the context menu; the group id chooses the action and the item
	 * id is the flat row index.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// Check if an item was actually selected.
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Setting a sound needs two grants in order: writing system settings, then writing
			// external storage. The chain runs through requestWriteSettingsPermission,
			// onActivityResult, requestCopyPermission, onRequestPermissionsResult and finally
			// setTrackAsSound.
			case MENU_GROUP_SET_RINGTONE:

				if (ringtoneEnabled)
				{
					// Check permission(s).
					if (canWriteSettings() == true)
					{
						// Check read / write external storage permission.
						requestCopyPermission(REQUEST_PERMISSION_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:

				if (notificationEnabled)
				{
					// Check permission(s).
					if (canWriteSettings() == true)
					{
						// Check read / write external storage permission.
						requestCopyPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
					}
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND:

				if (alarmEnabled)
				{
					// Check permission(s).
					if (canWriteSettings() == true)
					{
						// Check read / write external storage permission.
						requestCopyPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
					}
				}
				break;

			case MENU_GROUP_SHARE_TRACK:

				if (shareEnabled)
				{
					Intent shareIntent = null;

					// Share text.
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							String shareText = buildShareText(track);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										AppInfo.getName(Audio597610.this, appNameRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(Audio597610.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio597610.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// When the player holds this playlist at this row, it seeks to 0 and the cached
			// progress is reset; for another row only the cached progress is reset.
			case MENU_GROUP_PLAY_FROM_BEGINNING:

				if (audioService != null
						&& this.playlist != null)
				{
					// Both conditions are needed: the same playlist and this row being its current
					// index.
					boolean playerIsCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId);

					if (playerIsCurrent)
					{
						audioService.startPosition = 0;

						audioService.setResumeEnabled(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
					}
					else
					{
						// Without a cache service there is nothing to reset for another row, so
						// the rows are not redrawn.
						break;
					}

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;

			// Only the item is stored and the progress dialog shown; onPrepareDialog starts the
			// fetch for gettingTrackInfoItem.
			case MENU_GROUP_TRACK_INFO:

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						gettingTrackInfoItem = track;
						this.showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Live streams and tracks that are not downloadable are skipped.
			case MENU_GROUP_DOWNLOAD_TRACK:

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null
							&& track.isDownloadable()
							&& !track.type.isLiveStream())
					{
						// With the cache service bound the download is queued directly; otherwise
						// a DOWNLOAD intent starts the cache service with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(track.uri);
						}
						else
						{
							Intent intent = new Intent(
									"com.fenraRex.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenraRex.extra.FROM_URI", track.uri);
							intent.putExtra("com.fenraRex.extra.AUTOPLAY", false);

							this.startService(intent);
						}
					}
				}
				break;

			// Queues a download whose completion starts playback of this row through a
			// PendingIntent.
			case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null
							&& track.isDownloadable()
							&& !track.type.isLiveStream())
					{
						// A fresh request code per PendingIntent keeps each one distinct, so a
						// later download does not replace the intent of an earlier one.
						int scheduleId = RequestIdGenerator.next();

						final Playlist thePlaylist = playlist;
						final String where = track.title;

						// Create an intent to play the track the user selected.
						Intent playIntent = new Intent("com.fenraRex.audio.action.PLAY", null,
								Audio597610.this, AudioService.class);
						playIntent.putExtra("com.fenraRex.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

						// Set extras so the service can recreate the playlist
						// if it is not already running.
						if (thePlaylist != null)
						{
							playIntent.putExtra("com.fenraRex.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio597610_PlaylistManager.getActionPrefix());

						if (where != null && !where.isEmpty())
						{
							playIntent.putExtra("com.fenraRex.extra.TITLE", where);
						}

						// Create an intent that starts the service to load the current playlist.
						Intent loadPlaylistIntent = Audio597610_PlaylistManager
								.createLoadIntent(this, "Audio597610_playlist.json");

						// The load intent reads the same JSON file this screen saves, wrapped as a
						// PendingIntent the player can fire later.
						PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(
								this, RequestIdGenerator.next(), loadPlaylistIntent, 0);

						playIntent.putExtra("com.fenraRex.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

						// This PendingIntent wraps the play intent with all its extras; the cache
						// service fires it when the download ends.
						PendingIntent notificationIntent = PendingIntent.getService(this, scheduleId, playIntent, 0);

						// A null PendingIntent shows the unable-to-start error toast instead of
						// queueing.
						if (notificationIntent != null)
						{
							if (audioCacheService != null)
							{
								// The arguments after the uri are false and true, and the
								// PendingIntent to fire.
								audioCacheService.enqueueDownload(track.uri, false, true, notificationIntent);
							}
							else
							{
								Intent intent = new Intent(
										"com.fenraRex.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenraRex.extra.FROM_URI", track.uri);
								intent.putExtra("com.fenraRex.extra.AUTOPLAY", true);
								intent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT", notificationIntent);

								this.startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio597610.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}

					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent-based path for it here.
			case MENU_GROUP_CANCEL_DOWNLOAD:

				if (playlist != null && audioCacheService != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			// Deleting uses the bound service, or a DELETE intent when the service is not bound.
			case MENU_GROUP_DELETE_DOWNLOADED_TRACK:

				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent intent = new Intent(
									"com.fenraRex.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenraRex.extra.FROM_URI", track.uri);

							this.startService(intent);
						}
					}
				}
				break;

			// PLAY_TRACK and PLAY_NEXT both start the row with playTrack from its beginning.
			case MENU_GROUP_PLAY_TRACK:

				this.playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PLAY_NEXT:

				this.playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Stop and pause only act when the player holds this playlist at this row; both reset
			// startPosition and disable resume before sending the action.
			case MENU_GROUP_STOP:

				if (audioService != null
						&& this.playlist != null)
				{
					boolean playerIsCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId);
					if (playerIsCurrent)
					{
						audioService.startPosition = 0;

						audioService.setResumeEnabled(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio597610.this, Audio597610.this.audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case MENU_GROUP_PAUSE:

				if (audioService != null
						&& this.playlist != null)
				{
					boolean playerIsCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId);
					if (playerIsCurrent)
					{
						audioService.startPosition = 0;

						audioService.setResumeEnabled(false);

						Intent stopIntent = new Intent(audioService.getPauseAction(), null, Audio597610.this, Audio597610.this.audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the item as consumed, even when its checks left
		// nothing to do.
		return true;
	}

	/**
	 * Checks the storage permission and either sets the sound right away, shows a rationale, or
	 * asks the system; the request and row are stored first because onRequestPermissionsResult
	 * only receives the request code.
	 */
	private void requestCopyPermission(int requestId, int flatIndex)
	{
		// pendingPermissionType holds the flat row index despite its name.
		pendingPermissionRequest = requestId;
		pendingPermissionType = flatIndex;

		// Check read / write external storage permission.
		final Activity activity = Audio597610.this;
		int permissionCheck = ContextCompat.checkSelfPermission(
				activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without the grant, the request goes through the system dialog and ends in
		// onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Permission not granted.

			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested
				// once the user accepts it.
				String message = getString(R.string.file_save_permission_request);

				// After the rationale, OK requests the permission with the stored request code;
				// cancel, any other button or dismissal clears both pending fields.
				showPermissionDialog(
					message,

					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:

									// Request the permission.

									ActivityCompat.requestPermissions(Audio597610.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:

									pendingPermissionRequest = -1;
									pendingPermissionType = -1;

									break;

								default:

									pendingPermissionRequest = -1;
									pendingPermissionType = -1;

									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					}
					);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(activity,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		}
		else
		{
			// Permission has already been granted.

			switch (requestId)
			{
				// The request codes map to the three RingtoneManager types.
				case REQUEST_PERMISSION_RINGTONE:

					this.setTrackAsSound(flatIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_NOTIFICATION_SOUND:

					this.setTrackAsSound(flatIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_ALARM_SOUND:

					this.setTrackAsSound(flatIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The pending fields are cleared once the sound was handled directly.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Acts on the stored row for the three sound request codes when the first result is a grant;
	 * other codes go to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestId,
			String permissions[], int[] grantResults)
	{
		switch (requestId)
		{
			case REQUEST_PERMISSION_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_PERMISSION_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSION_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestId, permissions, grantResults);
				break;
			}
		}

		// The pending fields are cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the user to open the system page that lets this app write settings; the pending fields
	 * must survive until onActivityResult reads them.
	 */
	private void requestWriteSettingsPermission(int requestId, final int flatIndex)
	{
		pendingPermissionRequest = requestId;
		pendingPermissionType = flatIndex;

		// Request the permission.
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
			message,

			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:

							// The settings page is opened for the package "com.fenraRex".
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenraRex"));
							// The answer comes back in onActivityResult under
							// REQUEST_INTENT_WRITE_SETTINGS, not as a permission result.
							startActivityForResult(intent, REQUEST_INTENT_WRITE_SETTINGS);

							break;

						case DialogInterface.BUTTON_NEGATIVE:

							pendingPermissionRequest = -1;
							pendingPermissionType = -1;

							break;

						default:

							pendingPermissionRequest = -1;
							pendingPermissionType = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			}
			);
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		// Check the permission from the dedicated Settings class (API 23 and later).
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Called when live stream metadata has loaded; it clears the fetch state and posts the dialog
	 * work to the handler so it runs on the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem track, final LoadResult loadResult)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// If the progress dialog is open, close it.
					Audio597610.this.removeDialog(DIALOG_GET_TRACK_INFO);

					// Fills the track info fields from the stream result before the dialog is
					// shown, so onPrepareDialog finds them set.
					applyStreamInfo(track, loadResult);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio597610.this.showDialog(DIALOG_TRACK_INFO);

					Audio597610.this.isNewTrackInfo(track.uri);
				}
			});
		}
	}

	/**
	 * Forgets the running track-info fetch and its item.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Resets the info dialog before it is shown: it opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True only for a non-null URL that differs from lastFailedStreamUrl.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	/**
	 * Creates the two managed dialogs: an indeterminate progress dialog while info loads, and the
	 * info dialog itself.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_GET_TRACK_INFO:

				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and drops its item, so a
				// late result finds no item.
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface arg0)
					{
						if (Audio597610.this.trackInfoTask != null)
						{
							Audio597610.this.trackInfoTask.cancel(true);

							Audio597610.this.trackInfoTask = null;
							Audio597610.this.gettingTrackInfoItem = null;

							// If the progress dialog is open, close it.
							Audio597610.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:

				// The inflated view is kept in trackInfoView, since updateTrackInfoViews fills it
				// and onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog by OK or by cancel clears showingTrackInfo, so it is
						// not shown again after a recreate.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				{
					dialog = super.onCreateDialog(id);
				}
				break;
		}

		return dialog;
	}

	/**
	 * Called before each showing of a managed dialog; for the progress dialog it starts the fetch
	 * for gettingTrackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GET_TRACK_INFO:

				final AudioItem track = gettingTrackInfoItem;
				if (track != null)
				{
					// A live stream is queried from its server unless its uri equals
					// lastFailedStreamUrl, in which case the dialog opens right away with an empty
					// result.
					if (track.type.isLiveStream())
					{
						if (isNewTrackInfo(track.uri))
						{
							// Get metadata from server.

							gettingTrackInfoItem = track;
							// The load listener receives the result and calls showTrackInfo.
							ActionHandler statsTask = new ActionHandler(new Audio597610TrackInfoLoadListener(this, track));
							trackInfoTask = statsTask;
							statsTask.execute(new String[] {track.uri});
						}
						else
						{
							showTrackInfo(track, LoadResult.empty());
						}
						return;
					}

					// Non-stream tracks get a callback that fills the fields and opens the info
					// dialog.
					gettingTrackInfoItem = track;

					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							// If the progress dialog is open, close it.
							Audio597610.this.removeDialog(DIALOG_GET_TRACK_INFO);

							// An empty or missing metadata title falls back to the track's own
							// title.
							if (metadata != null
									&& metadata.title != null
									&& metadata.title.length() > 0)
							{
								trackInfoTitle = metadata.title;
							}
							else
							{
								trackInfoTitle = track.title;
							}
							trackInfoShoutcast = "";
							// Null metadata leaves artist, album and year empty, which hides their
							// sections in updateTrackInfoViews.
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoDescription = track.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							Audio597610.this.showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Asset tracks are read from the app's assets; all other tracks are fetched
					// online by uri.
					if (track.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;

						// The asset may be stored in the playlist's subfolder.
						try
						{
							String where = track.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
							// or empty folder, or no playlist yet (a recreate while it loads),
							// gives "a.mp3".
							String filename = playlistFolder != null
								&& !"".equals(playlistFolder) ? playlistFolder + "/" + where : where;

							// openFd throws IOException when no asset has that name, which takes
							// the catch branch below.
							assetTask.execute(
									new AssetFileDescriptor[] {this.getAssets().openFd(filename)});
							return;
						}
						catch (IOException e)
						{
							// On a failed open, the dialog still opens with the track title alone
							// and every other field empty.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										// If the progress dialog is open, close it.
										Audio597610.this.removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoTitle = track.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";

										trackInfoDescription = "";
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										Audio597610.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					// Online tracks are fetched by uri; the callback opens the dialog when done.
					OnlineMetadataTask remoteTask = new OnlineMetadataTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] {track.uri});
					return;
				}
				// With no track to fetch, the progress dialog is closed and the user is told that
				// no track info could be got.
				if (handler != null)
				{
					// The error runnable is posted to the handler, so it runs after this method
					// returns.
					handler.post(new Audio597610TrackInfoErrorRunnable(this));
				}
				break;

			case DIALOG_TRACK_INFO:

				updateTrackInfoViews();
				break;

			default:
				break;
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields, hiding empty sections.
	 */
	void updateTrackInfoViews()
	{
				// Only a showing dialog with its view is filled; each section's heading, line and
				// text are shown only for a non-empty value and hidden otherwise.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							if (trackInfoTitle != null
									&& trackInfoTitle.length() > 0)
							{
								titleText.setText(trackInfoTitle);
							}
							else
							{
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						// Hide empty fields.

						// Artist

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Album

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Year

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null
								&& trackInfoYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Shoutcast info

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						// Description

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// The scroll is posted so it runs after the new text is laid
									// out; trackInfoScrollY is 0 for fresh info and the saved
									// offset after a recreate.
									scrollView.post(new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
	}

	/**
	 * Handles the return from the system write-settings page and continues the sound-setting
	 * chain.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			case REQUEST_INTENT_WRITE_SETTINGS:
			{
				// Handle result from the Settings intent
				if (canWriteSettings())
				{
					// Settings write permission was granted.

					if (pendingPermissionRequest != -1
							&& pendingPermissionType != -1)
					{
						// With both fields still set, the chain moves on to the storage permission
						// for the same request and row.
						requestCopyPermission(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else
				{
					// Without the grant, the pending request is dropped.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
			}

			default:
				break;
		}

		// The superclass is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null manager
	 * also counts as a phone. Example: a tablet reporting PHONE_TYPE_NONE returns false and gets
	 * no ringtone entry.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, storage, playlist, row, stream type and phone support, showing a toast and
	 * stopping at the first failure; otherwise SetRingtoneService gets the item, the folder and
	 * the type.
	 */
	private void setTrackAsSound(int flatIndex, int whichRingtone)
	{
		// The toast names the sound type through getRingtoneTypeName.
		if (!Audio597610.isExternalStorageMounted())
		{
			// The save directory is currently not available.

			Toast.makeText(Audio597610.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(whichRingtone)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			// No playlist is shown.

			Toast.makeText(Audio597610.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index gives a null track and the could-not-get-item toast.
		AudioItem track = playlist.isValidIndex(flatIndex) ? playlist.getItem(flatIndex) : null;
		if (track == null)
		{
			Toast.makeText(Audio597610.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream())
		{
			// Live streams cannot be used as ringtones etc.

			Toast.makeText(Audio597610.this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(whichRingtone)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone; notification and alarm sounds are set on any
		// device.
		if (!this.isPhoneCapable()
				&& whichRingtone == RingtoneManager.TYPE_RINGTONE)
		{
				// There is no phone capable of playing ringtones.

				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			return;
		}

		// The folder is passed so the service can find asset tracks under the playlist's
		// subfolder; the result comes back as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(Audio597610.this, SetRingtoneService.class);
		intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE", whichRingtone);

		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				// Any type other than the three shown throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the uri when
	 * shareable, and wraps the result in the listening_to text.
	 */
	private String buildShareText(AudioItem track)
	{
		String shareText = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if (trackTitle != null
					&& trackTitle.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Examples with title "Song", artist "A", album "B", year "Y": all three give
				// "Song (A, B, Y)"; no artist gives "Song (B, Y)"; year alone gives "Song (Y)";
				// none of them adds no brackets.
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// A shareable uri is appended after a space, since the title is non-empty here.
				if (track.isUrlShareable())
				{
					// Append the track URI.

					// Add space if not at beginning.
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
				shareText = trackTitle;
			}
			else
			{
				// Empty track title, substitute URI.
				String uri = track.uri;
				// An empty title with a non-empty uri uses the uri alone; with neither, the
				// wrapped text is built from an empty string.
				if (uri != null
						&& uri.length() > 0)
				{
					shareText = track.uri;
				}
			}
		}

		// Every path, a null track included, goes through the listening_to format.
		shareText = this.getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Shows the progress view in place of the refresh item, or marks it to start once the menu is
	 * built.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// The action view is swapped for the indeterminate progress layout; stopRefreshSpinner
			// sets it back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and the pending start flag, so a menu built later does not show it.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets the seek bar, times, title and buttons from the player when it holds this playlist;
	 * otherwise shows the no-track state and redraws the rows.
	 */
	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// isCurrentPlaylistPlaying already requires a non-null service.
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the player when there is no title view yet or when no
				// real title is shown.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 shows "0:00" and an empty bar.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// While playing, progressUpdater runs after 1000 ms and then reposts itself
					// for as long as the player plays.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Only drags by the user seek, and only while the player holds this playlist; the time
			// text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			// The pause button shows while playing, the play button otherwise.
			setPlayButtonsVisible(audioService.isPlaying());
			return;
		}

		// The no-track state: disabled bar, play button, "0:00" times, the no_track title and no
		// blinking.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		setPlayButtonsVisible(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlink();

		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the playlist manager to read the JSON file; the reply is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenraRex.Audio597610.PlaylistManager.action.LOAD", null, this,
				Audio597610_PlaylistManager.class);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597610_playlist.json");
		// The maximum age is handed to the manager as MAX_AGE_MILLISECS, for example 86,400,000
		// for one day or 0.
		intent.putExtra("com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to write the current playlist to the JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenraRex.Audio597610.PlaylistManager.action.SAVE", null, this,
				Audio597610_PlaylistManager.class);
		intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597610_playlist.json");
		// The manager takes the playlist through this static setter, so it must be set before the
		// service starts.
		Audio597610_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Shows the pause button while playing, otherwise the play button.
	private void setPlayButtonsVisible(boolean playing)
	{
		// Pause shows only when playing and the player holds this playlist; exactly one of the two
		// buttons is visible whenever both are found.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SHUFFLE tints the shuffle button with selectedColor; any other mode sets the shuffle
	 * drawable and tints it with unselectedColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in
	 * selectedColor; OFF shows the repeat drawable in unselectedColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is created on first use and reused, with its text replaced on each call.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText always holds the title last shown; it is saved in the instance state and compared
	 * with the no_track text elsewhere.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the blink and makes the time visible again, since the blink may have left it hidden;
	 * nothing is done before the time view has been looked up.
	 */
	private void stopBlink()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there. A sync still
	 * running is cancelled first.
	 */
	private void startCacheSync()
	{
		if (playlist == null || audioCacheService == null)
		{
			return;
		}
		// A sync still running is cancelled before a new one starts; the cache connection and the
		// playlist receiver both call this, so the sync runs once both playlist and cache service
		// are there.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * A file counts as available only for a non-empty name whose path from the cache service
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Fills the track info fields from the stream status of a live track.
	private void applyStreamInfo(AudioItem track, LoadResult loadResult)
	{
		// The empty result is compared by reference, so only the LoadResult.empty() object counts
		// as empty.
		if (loadResult != null && loadResult != LoadResult.empty())
		{
			// The platform line separator splits the title and each status line.
			String crlf = System.getProperty("line.separator");

			if (loadResult.getSongTitle().length() > 0)
			{
				// Example: track "Station" with song "Song" gives "Station", two line breaks, then
				// "Song".
				trackInfoTitle = track.title + crlf + crlf + loadResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.title;
			}

			// The status text lists online or offline, current and unique listeners, peak, maximum
			// and bitrate, one per line; any serverStatus other than 0 counts as online.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(loadResult.serverStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(crlf)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)))
					.append(crlf)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Stream results carry no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Zeroes the seek bar and time text, looking the bar up first if onStop had cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands the given playlist to the player service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands the playlist to the player service, keeping the track the service is playing at
		// its new index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist does not match the local one, its current track is
				// located in the new playlist; when it does match, the index is left alone.
				if (!servicePlaylist.matches(playlist))
				{
					// A service holding an unrelated playlist keeps it; the new playlist is not
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is used when it points at the item being played;
					// otherwise the item is searched in the new playlist, first as an item and
					// then by uri. Example: the playing item sits at index 3 in the old list and 5
					// in the new one, so 5 is set.
					if (currentTrack == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							currentTrack = newPlaylist.indexOf(track);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Updates both mode icons from the saved or current modes.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleModeOrDefault());
		updateRepeatIcon(getRepeatModeOrDefault());
	}

	private static boolean showsProgress()
	{
		return true;
	}

	private static boolean logsProgress()
	{
		return false;
	}

	private static boolean showsNowPlaying()
	{
		return true;
	}

	/**
	 * Returns false, so the player connection passes false to setResumeEnabled.
	 */
	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * The activity type reported for analytics is "Audio".
	 */
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Ids of the two managed dialogs used with showDialog, removeDialog and onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * Context menu group ids; each action has its own value, and onContextItemSelected switches on
	 * them.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 18;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DELETE_DOWNLOADED_TRACK = 19;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY_NEXT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;

	/**
	 * Request codes shared by the permission requests and the pending fields; they select the
	 * RingtoneManager type in the permission result.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings page, read back in onActivityResult.
	 */
	private static final int REQUEST_INTENT_WRITE_SETTINGS = 50;

	/**
	 * -1 in both fields means no sound request is waiting for a permission.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Overwritten with the stored player type in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;



	// Toast used for mode change messages.
	private Toast toast = null;

	// Color used to show selected controls.
	private int selectedColor = -536870913;

	// Color used to show unselected controls.
	private int unselectedColor = -536870913;

	/**
	 * volatile makes a write from another thread visible to isNewTrackInfo; it is saved under the
	 * key "LastBad7Html".
	 */
	volatile String lastFailedStreamUrl;

	// Is the player service bound?
	private boolean serviceBound = false;

	// Is service binding pending?
	private boolean bindPending = false;

	// Enable ringtone.
	private boolean ringtoneEnabled = true;

	// Enable notification sound.
	private boolean notificationEnabled = true;

	// Enable alarm sound.
	private boolean alarmEnabled = true;

	// Enable sharing.
	private boolean shareEnabled = true;

	// Share menu.
	private boolean shareMenuVisible = true;

	// Toggled on each blink of the current time text.
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();

	// Cache screen rotation of current activity.
	private int lastRotation = -1;

	// Track to play as requested by the starting intent.
	private int autoPlayTrackIndex = -1;

	// Configuration change flag.
	private boolean configChanging;

	// Player service.
	private AudioService audioService;

	// Player service connection.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, then either adopts the service's playlist
		// or hands it ours, and finally starts any pending auto-play.
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get a reference to the service.

			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// Remember that we're bound to the service.
			serviceBound = true;

			// The controls are refreshed now that the service is there.
			updateControls();
			logsProgress();

			// A player already paused on this playlist makes the time text blink.
			if (audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null
					&& audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0)
				{
					// When the service holds the same playlist, the screen adopts the service's
					// object, so both share one order and current index and the adapter shows the
					// service's copy.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;

						audioService.setResumeEnabled(isCacheEnabled());
						isCacheEnabled();

						TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Hand our playlist to the service.

					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;

					audioService.setResumeEnabled(isCacheEnabled());
				}
				isCacheEnabled();

				// A pending auto-play index or playback request is served here when the service
				// arrives after the playlist.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					playbackRequested = false;
				}
				else if (playbackRequested)
				{
					playTrack(0);

					playbackRequested = false;
				}
			}

			updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its reference.
		@Override public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};

	// Audio cache service connection.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Takes the cache service, selects the shared cache file, merges this screen's cache file
		// into it and starts a cache sync.
		@Override public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			// Remember that we're bound to the service.
			audioCacheBound = true;

			// "audio_cache.dat" is selected before "Audio597610_cache.dat" is merged into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio597610_cache.dat");
			isCacheEnabled();
			startCacheSync();
		}

		// audioCacheService is not cleared on disconnect; only the bound flag and trackInfoLoader
		// are.
		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;

			trackInfoLoader = null;
			isCacheEnabled();
		}
	};

	// Blinks the current time text while paused.
	private DelayedRunnable blinkHelper = new DelayedRunnable(
		new Runnable()
		{
			// Each run flips the time text between visible and invisible.
			@Override public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	// Used to update the current time display.
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the player position and reposts itself every 1000 ms while the player plays.
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			// A null seek bar ends the chain, which is how onStop stops the polling.
			if (seekBar == null)
			{
				logsProgress();
				return;
			}

			// Get current playing position from player.
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				// Update seek bar.
				seekBar.setProgress(currentPosition);

				// Update elapsed time text view.
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);

				// Update elapsed time text view.
				setCurrentTimeText("0:00");
			}

			// The chain ends when the player stops playing; updateControls starts a new one.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(Audio597610.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Background color from the toolbar swatch, applied to the controls panel.
	 */
	private int toolbarBgColor;

	/**
	 * The running sync task, cancelled by onStop and by each new startCacheSync.
	 */
	private CacheSyncTask cacheSyncTask;

	// Player UI views.
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Name resource of the app, -1 until onCreate looks it up.
	 */
	int appNameRes = -1;

	// "Refresh" options menu item.
	private MenuItem refreshMenuItem;

	// Start refresh spinner as soon as "Refresh" option menu item is created.
	private boolean startProgressWhenReady;

	// Whether the "Refresh" options menu item is shown.
	private boolean needRefreshAction;

	// Currently displayed text for now playing.
	private String statusText;

	// Current track title.
	String trackInfoTitle;
	// Current track album info.
	String trackInfoAlbum;
	// Current track artist info.
	String trackInfoArtist;
	// Current track year info.
	String trackInfoYear;
	// Current track Shoutcast info.
	String trackInfoShoutcast;
	// Current track description.
	String trackInfoDescription;
	// Scrolling offset in the track info dialog.
	int trackInfoScrollY;


	/**
	 * True when the playlist is loaded and expanded through the manager rather than built in
	 * onCreate; it is saved and restored with the instance state.
	 */
	private boolean playlistIsExpandable;
	// Whether playback of the first track was requested.
	private boolean playbackRequested;

	// Current playlist.
	private Playlist playlist;

	/**
	 * Only cleared when the cache service disconnects.
	 */
	private AudioCacheListener trackInfoLoader;

	// Cache info.
	private AudioCacheService audioCacheService;
	/**
	 * True from an accepted bind until onStop unbinds.
	 */
	private boolean audioCacheBound;
	/**
	 * The track whose info is being fetched; non-null marks a fetch in progress and is saved as a
	 * parcelable.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True while the info dialog is open; saved so it can be shown again after a recreate.
	 */
	boolean showingTrackInfo;

	// Track info dialog view.
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in onCreate and used for every receiver registration.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenraRex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenraRex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist is installed and
	 * synced, a missing file triggers an expand, and errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// serviceIsCurrent is computed from the old playlist before it is replaced; it is true
			// when the service exists and holds either no playlist or one that isSameAs the local
			// one.
			if ("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Loaded the playlist from JSON file.

				boolean serviceIsCurrent = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));

				// The saved modes override the ones stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist playlist2 = Audio597610_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null)
				{
					// The manager's playlist replaces the local one.
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced first, so the adapter and the player agree on the
					// current track.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded playlist is written straight back through the manager.
					savePlaylist();

					// A service that held the old playlist, or none, is given the new one.
					if (serviceIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					showsProgress();
					updateControls();
					logsProgress();

					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
					isCacheEnabled();
					startCacheSync();
				}
			}
			else if ("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Grab expanded playlist from playlist manager.

				boolean serviceIsCurrent = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist playlist2 = Audio597610_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null)
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (serviceIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheEnabled();
					// A sync starts for the new playlist, since cache states refer to its tracks.
					startCacheSync();
				}

				// Stop refresh action spinner.
				stopRefreshSpinner();

			}
			else if ("com.fenraRex.Audio597610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenraRex.Audio597610.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored; otherwise PlaylistStatus.valueOf parses it and
				// throws on an unknown name.
				String stringStatus = intent.getStringExtra("com.fenraRex.PlaylistManager.extra.STATUS");
				if (stringStatus == null)
				{
					return;
				}
				// Only ERROR_EXPANDING stops the spinner; load and save errors change nothing on
				// screen.
				PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
				switch (status)
				{
					case ERROR_EXPANDING:
					{
						stopRefreshSpinner();

						break;
					}
					case ERROR_LOADING:
					{
						break;
					}
					case ERROR_SAVING:
					{
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	// Listeners for actions relayed by the player service.

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies player broadcasts to the controls, but only while the player holds this
		 * playlist.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.fenraRex.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.fenraRex.extra.STATE");

				intent.getIntExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

				// The state name is parsed with PlaybackState.valueOf, which throws for a missing
				// or unknown name.
				switch (AudioService.PlaybackState.valueOf(value))
				{
					// Preparing shows the pause button and resets the time, with the title from
					// the player.
					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayButtonsVisible(true);

						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and shows play; a real title is blanked, the no_track
					// text is kept.
					case Stopped:

						resetSeekBar();

						setPlayButtonsVisible(false);

						stopBlink();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing runs a full updateControls, which also restarts the progress poll.
					case Playing:

						showsProgress();
						updateControls();
						setPlayButtonsVisible(true);

						// Stop any blinking.
						stopBlink();
						break;

					// Paused shows the play button and blinks the time text.
					case Paused:

						setPlayButtonsVisible(false);
						startBlink();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so they show the new state.
				RecyclerView.Adapter adapter = Audio597610.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenraRex.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, the position update is dropped.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenraRex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				logsProgress();
			}
			else if ("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlaying();
				String nowPlayingText = intent.getStringExtra("com.fenraRex.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null
						|| nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					// While stopped, a new title is blanked instead of shown, unless the no_track
					// text is showing.
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenraRex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenraRex.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it.
				String theMessage = intent.getStringExtra("com.fenraRex.extra.ERROR_MESSAGE");
				if (theMessage != null)
				{
					setTrackTitle(theMessage);
				}
			}
		}
	}

	// Brings the cache status of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the task reads the activity's fields directly.
		 */
		Audio597610 activity;

		/**
		 * Runs after the background work; rows are redrawn only when the sync changed something
		 * and was not cancelled.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist and updates each track's cache entry in the cache service; returns
		 * whether any entry changed.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run and used for every track.
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playerIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the player holds another playlist, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so a cancel stops it between
					// tracks.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = activity.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose cache setting is
								// off, is unpinned.
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A downloaded, unpinned entry is pinned when its file exists,
									// else reset to NONE.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With auto download allowed, queued entries are queued again, but
								// only for downloadable tracks that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(track.uri);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playerIsCurrent || !isCurrentTrack))
								{
									// A PLAYING or STREAMING status on any track but the player's
									// current one becomes STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The player's current track gets STREAMING, PLAYING or PAUSED; a
							// stopped player skips it.
							if (playerIsCurrent && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the pin and downloaded checks run; an entry that needs
					// no change is skipped and the rest mark the run as changed.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = activity.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is returned boxed, and onPostExecute casts it back to Boolean.
			return changed;
		}

		@Override protected final void onCancelled()
		{
		}
	}
}
