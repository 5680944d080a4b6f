/*
 * Shows a list of audio tracks and drives playback through a bound AudioService. It also uses
 * AudioCacheService for downloads and progress, and Audio597611_PlaylistManager to load, save and
 * expand the playlist. onCreate either builds the playlist at once from resource arrays or asks
 * the manager for it, whose answer arrives as a local broadcast. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, cancels the cache sync, unbinds
 * and unregisters, so every callback that touches views runs only between those two calls. The
 * playlist, audioService and audioCacheService fields are the shared state that the service
 * connections, receivers, menus and click handlers read and replace. Shuffle and repeat modes
 * persist in shared preferences, and each row's context menu sends its choice by group id to a
 * ringtone, share, info, cache or playback action.
 */
package com.fenraRex;

import android.Manifest;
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
 * List of audio tracks, with options to play them in a continuous playlist. Tracks can be set
 * as ringtone, notification sound or alarm sound.
 * Playlist controls allow sequential or random playback, and repeat.
 */
public class Audio597611 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {
    static private boolean retainFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the key "material" as it stands.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Playlist and service for playback of audio tracks
    private AudioService audioService;
    /**
     * The playlist shown by the RecyclerView's adapter. It can be replaced by the service's own
     * Playlist object when the service connects, or by the manager's playlist when one is loaded
     * or expanded, so code should read this field each time rather than keep a reference to it.
     */
    private Playlist playlist;
    /**
     * This receiver and the two below are null while unregistered: onStart creates and registers
     * them, and onStop unregisters and nulls them, so the null checks stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until cacheConnection connects; until then the context menu actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so a bind that fails stays false and is
     * tried again on the next start.
     */
    private boolean cacheBound;
    private AudioCacheListener pendingTask;

    // For updating the cache while playing audio tracks
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it in with
     * AppInfo.getNameResId.
     */
    int appNameRes = -1;
    /**
     * The cached views on this and the next lines are looked up lazily with findViewById by the
     * methods that use them; titleView and seekBar are cleared in onStop so they are found again
     * later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the "No Track" string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * ARGB white at alpha 0xDF; used until applyToolbarColors takes a color from the toolbar theme
     * or from the caller.
     */
    private int accentTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * Background color for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Kept so that showToast reuses one Toast and replaces its text instead of queueing a new one
     * for each tap.
     */
    private Toast toast = null;
    
    // App state which can be restored
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The context menu group id, used as the permission request code, of a ringtone, notification
     * or alarm request in progress; -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The row that the pending sound request applies to; it is -1 together with
     * pendingRequestCode, and every path that ends the request resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, bindPlaylistAdapter or onServiceConnected plays track 0 once the playlist and the
     * service are both present, and then clears the flag.
     */
    private boolean pendingAutoPlay;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once it has captured the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu only for playlists that can be expanded; it is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item captured from the inflated menu; it stays null when the menu has not been
     * created or the refresh item was removed.
     */
    private MenuItem refreshItem;

    // Service state that is not saved in Playlist
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so that onStart and playTrack do not bind again
     * before onServiceConnected sets serviceBound.
     */
    private boolean bindRequested = false;

    // Lists
    protected LinearLayoutManager layoutManager;
    /**
     * Must exist in R.layout.audio_main, because onCreate dereferences it without a null check.
     */
    protected RecyclerView recyclerView;

    // Menu item flags
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is forced into the action bar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    // Player type retrieved from settings
    private PlayerType playerType = PlayerType.STREAM;

    // Status
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler attaches to the looper of the thread that constructs the activity, so
     * runnables posted by task callbacks run on that thread and can touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate; -1 until then, or if no default display is found.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether this screen's parent can be reached under the
        // given key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string array resource rather than
        // from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597611_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does not call super, so this hint runs nothing in this class or in the base class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Hook called by the base class to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the layout must already be set by the time findViewById is
        // called below.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597611_activity_title);

        // Controls for playback management
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The stub may be missing from the layout; if it is, no controls are inflated and the
        // lookups below return null.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the new root view; a null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // On a fresh instance this field is null; updatePlayControls uses the same lookup so
        // either one may find the button first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all share onClick, which tells them apart by view id.
        ImageButton bt = findViewById(R.id.prev);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = findViewById(R.id.next);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = findViewById(R.id.indicator_shuffle);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = findViewById(R.id.indicator_repeat);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row size changes do not resize the list itself, so the RecyclerView can skip relayout of
        // its own bounds when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set; the app name's string resource is looked up.
        if (appNameRes == -1) {
            // Filled only once, as the field starts at -1.
            appNameRes = AppInfo.getNameResId(this);
        }

        // True when the saved state holds an item whose track info was still loading; that forces
        // the playlist reload below to use a maximum age of 0.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore the track info state and the status text
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The stream URL whose metadata fetch last failed; canFetchMetadata refuses that URL,
            // so a failing stream is not queried again.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the loading dialog was up; when the managed dialog is shown
            // again, onPrepareDialog starts a new fetch for this item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The track info dialog's scroll offset, restored once the description is laid out; 0
            // when the key is absent.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The spinner request, the refresh flag and the expandability flag are restored here
            // so the menu and the manager branch below behave as before the recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent extras, if any; a recreated screen does not play the requested track again
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to play automatically; otherwise the index is played once both the
            // playlist and the service are available.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only a later assignment can request autoplay of track 0.
        pendingAutoPlay = false;
        // While the manager is loading or expanding, this screen waits for its broadcast rather
        // than starting another run.
        if (!Audio597611_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is not managed by the playlist manager service
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597611_track_types, R.array.Audio597611_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh item so the user can expand again.
                needRefreshAction = true;

                // Passed to the manager as the maximum age; 86,400,000 ms is 24 hours. It drops to
                // 0 while track info is showing or was being fetched. The result arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays and
                // bound to the list immediately, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The folder also serves as the asset path prefix in onPrepareDialog and is handed
                // to SetRingtoneService.
                builder.folder = "Audio597611/playlist_3";
                // addTracks takes four parallel arrays, read by the same index: files, titles,
                // descriptions, types.
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio597611_track_files
                        ,R.array.Audio597611_track_titles
                        ,R.array.Audio597611_track_descriptions
                        ,R.array.Audio597611_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences first, so the user's last
                // choice applies to a freshly built playlist.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id and the activity class name are both this class's fully qualified name.
                expander.id = getClass().getName();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                bindPlaylistAdapter();
            }
        } else {
            // On a fresh start expandability is computed here; on a recreation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio597611_track_types, R.array.Audio597611_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while the manager expands; if the menu is not built yet,
            // showRefreshItem only records the request.
            if (Audio597611_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Surface.ROTATION_* value of the default display at creation time.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme rather than from an
        // explicit color.
        applyToolbarColors(-1);
    }
    
    /**
     * Computes accentTint and secondaryTint and applies them to the controls. With
     * toolbarTextColor -1 the accent comes from the toolbar theme's primary color if a theme is
     * set, and otherwise keeps its current value; any other value is used as the accent directly.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Colors for header button icons, to match text
        if (toolbarTextColor == -1) {
            // Not specified by inheriting class
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // There is a texture applied
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                accentTint = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentTint = toolbarTextColor;
        }

        // Shuffle and repeat indicators use secondaryTint. It equals accentTint unless a toolbar
        // theme is set, which gives accentTint with the theme's disabled alpha.
        secondaryTint = accentTint;
        // The theme is looked up again because an explicit color also skips the first lookup,
        // while secondaryTint still depends on the theme.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            secondaryTint = ThemeUtils.getSecondaryColor(themedContext, accentTint);
        }

        // Play, pause, previous, next and both time labels get the accent tint; shuffle and repeat
        // get the secondary tint, and updateShuffleIcon and updateRepeatIcon later switch them by
        // mode.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb500, int toolbarTextColor) {
        // -1 means no swatch color is available, so the controls keep their layout background.
        if (swatchRgb500 != -1) {
            swatchColor = swatchRgb500;
            // Set custom swatch color
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        // Tints are reapplied on every swatch callback, with the toolbar text color this time.
        applyToolbarColors(toolbarTextColor);
    }
    
    private static String eventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made in the settings applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind here to catch any notifications while activity is in background.
        // Unbind in onStop
        if (!this.serviceBound && !this.bindRequested) {
            // Set before bindService so that a second onStart or playTrack does not bind again
            // while the connection is pending.
            bindRequested = true;
            Intent intent = new Intent("com.fenraRex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service for the download entries and the cache sync. Unbind in onStop
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.fenraRex.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache binding starts on each start; when it connects, cacheConnection selects
            // the cache files and starts the sync.
            this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach these receivers.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenraRex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenraRex.Audio597611.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Initialize the seek bar and display buttons based on the service state.
        // If there is no service yet, this will just initialize the UI.
        updateSeekState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is managed by the manager, so only it checks the status the
        // manager left while this screen was stopped.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // See whether the list has been expanded by the playlist manager
            PlaylistStatus status = Audio597611_PlaylistManager.readStatus(this);
            // EXPANDED leads to another expand request and SAVED to a reload with the 24-hour
            // maximum age; any other status changes nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback state before leaving, so
        // restoreScrollPosition can return to that row.
        saveScrollState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again, after this
        // call, when the instance is being retained.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; the expansion started by
        // expandPlaylist already asks the manager to save afterwards.
        if (this.playlistExpandable && !Audio597611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The background loop checks isCancelled before each track, so cancelling stops the
            // sync at the next track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Continue to play in the background; a bind not yet connected is ended too
        if (serviceBound || bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release cached views
        titleView = null;
        // After this, setTitleText and updateSeekState look the views up again; a progressUpdater
        // already posted finds seekBar null and stops reposting.
        seekBar = null;
        
        // Drops the spinner and the pending spinner request, so a stopped screen does not show
        // progress when it returns.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // Cancelled so the track info fetch does not open a dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped; onStop has already unbound the service.
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change between onStop and onDestroy, after onPause has
        // cleared the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog, so trackInfoScrollY is updated only
        // when the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    
    /**
     * Starts a manager expansion of this screen's resource arrays. The base playlist carries the
     * current shuffle and repeat modes and goes into the manager's static slot before the service
     * is started. The result arrives as PLAYLIST_EXPANDED, which installs the new playlist and
     * hides the spinner, and the manager saves it to the playlist file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenraRex.Audio597611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597611_PlaylistManager.class);

        // Hand a Playlist with the current shuffle and repeat mode to the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio597611/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        expander.activityClassName = getClass().getName();
        Audio597611_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array ids are read by the manager by index, in the same order as addTracks in
        // onCreate.
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597611_track_files);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597611_track_titles);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597611_track_descriptions);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597611_track_types);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597611_playlist.json");
        intent.putExtra("com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown now, or deferred until the menu exists; it is hidden on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshItem();
    }
    
    /**
     * Installs the playlist in the list, restores the scroll position and starts the cache sync.
     * If the service is already connected it also handles autoplay; otherwise onServiceConnected
     * does. A requested track plays only when the service is stopped, or paused on a different
     * playlist. For example, with autoPlayTrack 3 and the service paused on this same playlist,
     * nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void bindPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The activity fills three of the constructor's arguments, as it is a Context and
            // implements both TrackAdapter listener interfaces.
            TrackAdapter adapter = new TrackAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio597611);
            this.recyclerView.setAdapter(adapter);
        } else {
            // Update playlist in existing adapter
            TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                // Reuses the existing adapter so the RecyclerView keeps its state when a loaded or
                // expanded playlist replaces the old one.
                adapter.setPlaylist(this.playlist);
            }
        }

        // Runs after the adapter is set, so the stored row index refers to the new list.
        this.restoreScrollPosition();

        // Needs the cache service too; if it has not connected yet, cacheConnection starts the
        // sync later.
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Not playing yet, or paused on a different playlist; play the requested track
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * -1 means no track to autoplay. It is set from the "AutoPlayTrack" extra only on a fresh
     * create, and is consumed by whichever of bindPlaylistAdapter or onServiceConnected first
     * finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Handle click on list item.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row and asks the service to play it. The current index changes even if the
     * adapter returns no item, but nothing is sent until the service is connected. startService
     * keeps playback running after onStop unbinds, and clearing titleView makes updateSeekState
     * take the new now-playing text.
     */
    private void playTrack(int position) {
        // Update which item in the playlist is selected
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so a row that does not exist in the list
        // stops the request.
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition and auto-resume are reset before every explicit play request.
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            // The action name comes from the service, and the intent targets the service's runtime
            // class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenraRex.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;
            // A bind with the same intent lets onServiceConnected update the controls; when
            // already bound, the seek bar is refreshed directly.
            if (!this.serviceBound) {
                // Bind so we can follow the playback
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekState();
            }
        }
    }

    /**
     * A named file shared by every screen that uses PREF_NAME holds the shuffle and repeat modes;
     * the scroll position uses getPreferences, this activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist, the icon and the stored preference,
     * then shows the toast if one is given. commit writes synchronously, so the mode is on disk
     * before this returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, updates the icon
     * and stores the choice. When the service has adopted this same Playlist object, the first
     * shuffle already reorders it and hasSameOrder then holds, so it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Reshuffle the service's playlist unless it has the same order as this one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * loadRepeatMode returns a value whenever preferences are available, OFF if none is stored, so
     * the playlist and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then playlist, then service, with
     * SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException unless the stored string is the name of a
            // RepeatMode constant; setRepeatMode writes it with name().
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name, as written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveScrollState, or to row 0 if none was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, as with an empty list or a row taller
            // than the screen; row 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX_NAME, listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Menu overrides
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Items are removed or reconfigured after inflation, depending on the flags.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so showRefreshItem can replace it with a spinner; a spinner
        // requested earlier is shown now.
        if (needRefreshAction) {
            // Capture this, so later its progress can be shown
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored mode each time the menu opens: SEQUENTIAL
        // checks "off", any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to "off" for a mode outside the three handled cases.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays false for both shuffle items, so super.onOptionsItemSelected also runs
        // for them; the repeat items count as processed only when a playlist exists.
        boolean processed = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list.
                saveScrollState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                // The message comes from the service's now-playing text plus the item's uri if
                // shareable, else from the playlist's current item, else from the app name.
                String sharedMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem audioItem;
                    String trackTitle = audioService.getNowPlayingText();
                    // The "No Track" text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // Show the track's title
                        sharedMessage = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        // Append the url
                        if (sharedMessage.length() > 0) {
                            sharedMessage += " ";
                        }
                        sharedMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedMessage = buildListeningText(playlist.getCurrentItem());
                }
                if (sharedMessage.length() == 0) {
                    sharedMessage = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                startActivity(intent);
                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one; transport, seek and broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Build the context menu for a long press on a list item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Add the title of the selected recording
                menu.setHeaderTitle(item.title);
                
                // The info entry is offered only when the row has an item.
                menu.add(AUDIO_INFO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu subitems
            if (ringtoneMenuEnabled && this.isPhone()) {
                menu.add(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, offered where onContextItemSelected acts on them
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no cache service an empty CacheItem is used and cached is false.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                menu.add(PLAY_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                // Only one cache entry is added: cancel while queued or downloading, delete when
                // cached, otherwise download.
                if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CACHE_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(DELETE_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(DOWNLOAD_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                }
            }
            // For the current row, isPlayingPlaylist guarantees audioService is non-null in the
            // checks below. For example, the current row while paused and not stopped gets Resume,
            // Play from beginning and Stop, while any other row gets only Play.
            boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
            // Play on another row or a stopped one; resume, play from the beginning, pause and stop
            // act on the track the service is on
            if (!current || audioService.isStopped()) {
                menu.add(PLAY_TRACK_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_play);
            } else if (audioService.isPaused()) {
                menu.add(RESUME_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(RESET_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_play_from_beginning);
            }
            if (current && audioService.isPlaying()) {
                menu.add(PAUSE_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(STOP_AUDIO_CONTEXT_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row, as set in onCreateTrackContextMenu.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs permission to write system settings; without it,
                    // the user is sent to the system screen and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, position);
                    }
                }
                break;
            case SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, position);
                    }
                }
                break;
            case SET_ALARM_CONTEXT_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_ALARM_CONTEXT_MENU_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_CONTEXT_MENU_GROUP_ID, position);
                    }
                }
                break;
            case SHARE_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (shareMenuEnabled) {
                    // The same message is built as for the share menu item, but for the
                    // long-pressed row.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem clickedItem = this.playlist.getItem(position);
                        if (clickedItem != null) {

                            String sharedMessage = buildListeningText(clickedItem);
                            if (sharedMessage.length() == 0) {
                                sharedMessage = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case AUDIO_INFO_CONTEXT_MENU_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        // onPrepareDialog for the loading dialog reads this item to start the
                        // fetch.
                        this.trackInfoItem = clickedItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            case PLAY_AUDIO_CONTEXT_ITEM_GROUP_ID:
                // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and given to the cache, which fires it once the track is cached.
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        // Set a callback for after the track is cached, to start playing
                        int rid = RequestIdGenerator.next();

                        // Always this.playlist, which was checked non-null above.
                        final Playlist servicePlaylist = this.playlist;
                        final String title = clickedItem.title;
                        Intent intent = new Intent("com.fenraRex.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenraRex.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

                        if (servicePlaylist != null) {
                            intent.putExtra("com.fenraRex.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        intent.putExtra("com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX", Audio597611_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenraRex.extra.TITLE", title);
                        }

                        // Include an intent to load the playlist when needed
                        Intent loadPlaylistIntent = Audio597611_PlaylistManager.createLoadIntent(this, "Audio597611_playlist.json");
                        intent.putExtra("com.fenraRex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0));

                        // A request code from RequestIdGenerator, distinct from the one used for
                        // the load intent just above.
                        PendingIntent cacheIntent = PendingIntent.getService(this, rid, intent, 0);
                        if (cacheIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(clickedItem.uri, false, true, cacheIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.fenraRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.fenraRex.extra.FROM_URI", clickedItem.uri);
                                cacheServiceIntent.putExtra("com.fenraRex.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(cacheServiceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without autoplay, by the same bound or unbound route.
            case DOWNLOAD_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(clickedItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.fenraRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.fenraRex.extra.FROM_URI", clickedItem.uri);
                            cacheServiceIntent.putExtra("com.fenraRex.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case CACHE_AUDIO_CONTEXT_ITEM_GROUP_ID:
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case PLAY_TRACK_CONTEXT_ITEM_GROUP_ID:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case RESUME_AUDIO_CONTEXT_ITEM_GROUP_ID:
                // Resuming goes through playTrack too, so it sends the play action for the row.
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    // Checked again because playback may have changed since the menu was built;
                    // only the row still current in this playlist is paused.
                    boolean playingTheClickedItem = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                    if (playingTheClickedItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingTheClickedItem = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                    if (playingTheClickedItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case RESET_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    // For the current row the service seeks to 0 and the stored progress is reset;
                    // for another row only the stored progress is reset. The list is redrawn so
                    // the row shows its new progress.
                    boolean refreshList = false;
                    boolean playingTheClickedItem = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                    if (playingTheClickedItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_AUDIO_CONTEXT_ITEM_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.fenraRex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.fenraRex.extra.FROM_URI", clickedItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request first, as the dialog and permission callbacks read these fields. If
     * storage writing is not granted, it shows a rationale or asks directly, using the group id as
     * the request code so onRequestPermissionsResult knows the sound type. If granted, it sets the
     * sound now and clears the pending request.
     */
    private void requestRingtonePermission(int id, int position) {
        this.pendingRequestCode = id;
        this.pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group id, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio597611.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , listener
                        , cancelListener
                        );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
            // The sound is set later, in onRequestPermissionsResult, if the user grants it.
            return;
        }

        switch (id) {
            case SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_CONTEXT_MENU_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message
            , DialogInterface.OnClickListener clickListener
            , DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the context menu group id, so each case maps to its RingtoneManager
        // type and uses the row stored in pendingTrackIndex.
        switch (requestCode) {
            case SET_RINGTONE_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_CONTEXT_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including request codes handled by the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows a prompt; on OK the system write-settings screen opens for this package, and its
     * result comes back in onActivityResult with REQUEST_CODE_FOR_WRITE_SETTINGS. Cancel or
     * dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int id, int position) {
        this.pendingRequestCode = id;
        this.pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenraRex"));
                        startActivityForResult(intent, REQUEST_CODE_FOR_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , listener
                , cancelListener
                );
    }

    /**
     * From Marshmallow (API level 23). Returns true if apps can write to system settings.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before API 23 there is no runtime check, so writing settings counts as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = android.provider.Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Show the track information dialog once the information has been retrieved.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    // Each new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    canFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL whose stream metadata fetch last failed.
     */
    private boolean canFetchMetadata(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Fills the trackInfo* fields that updateTrackInfoViews shows. With metadata, the song title
     * is appended after a blank line: title "Radio" and song "Tune" give "Radio", line separator
     * twice, then "Tune". Artist, album and year are always emptied, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult metadata) {
        // LoadResult.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The server block lists online or offline status (online when serverStatus is
            // non-zero), current and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs are created once per id and cached by the activity until removeDialog. The
     * info dialog inflates trackInfoView and clears showingTrackInfo on OK or cancel. Cancelling
     * the loading dialog cancels the fetch and removes the dialog, so the next request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including after a recreation. The info dialog
     * refills its views. The loading dialog starts a fetch chosen by item type: live streams
     * through ActionHandler, assets through AssetMetadataTask, anything else through
     * OnlineMetadataTask. With no item, the loading dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are queried with ActionHandler. A URL that cannot be fetched shows
                // the playlist's own data with empty metadata.
                if (item.type.isLiveStream()) {
                    // A stream URL that may not be fetched goes straight to the info dialog with
                    // empty metadata.
                    if (canFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        ActionHandler.ActionListener streamListener = new Audio597611TrackInfoLoadListener(this, item);
                        ActionHandler streamTask = new ActionHandler(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Audio597611TrackInfoReadyCallback(this, item);
                // Assets are opened from the APK by path; other non-stream items are fetched by
                // URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3". A null or
                        // empty folder, or no playlist yet (a recreate while it loads), leaves
                        // just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException if the asset cannot be opened as a file
                        // descriptor, for example when the path does not exist.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The fetch state is cleared before the fallback dialog is posted, so
                        // nothing treats the failed attempt as still running.
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Show what the playlist knows about the track
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                OnlineMetadataTask urlTask = new OnlineMetadataTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Posted, so the removal runs after this showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo* fields and hides the empty
     * sections.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the info dialog is flagged as showing and its view has been
        // inflated.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, server and description each follow one rule: heading, divider
            // and text are visible only when the field is non-empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the layout is done
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * Forgets the pending track info fetch and its item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the track info dialog before it is shown: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the system write-settings screen, the permission is checked
        // again. If it is granted and a request is pending, the flow continues with the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Pinned
     * records lose their pin when their file is gone or caching is disabled, and downloaded
     * records are pinned or reset to NONE. With the service connected, the playing track's status
     * also follows the service. The task returns true when any record changed, and the list is
     * then redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * The activity whose playlist and services are read; the task is cancelled in onStop and
         * replaced by startCacheSync.
         */
        Audio597611 activity;

        CacheSyncTask(Audio597611 thisActivity) {
            this.activity = thisActivity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean result = false;
            // Both the playlist and the cache service are needed; without them nothing changes and
            // false is returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Tracks are matched against the service's current item only when the service
                    // is playing this same playlist.
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // track here counts as the playing one.
                    AudioItem playingTrack = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !this.isCancelled(); trackIndex++) {
                        AudioItem track = this.activity.playlist.getItem(trackIndex);
                        if (track == null) {
                            continue;
                        }
                        String trackUrl = track.uri;
                        boolean isPlayingTrack = track.isSameTrack(playingTrack);
                        if (this.activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                            if (cacheItem.pinned) {
                                // isCacheFileReady checks that the service's file path for the
                                // record's file name exists on disk.
                                boolean cacheFileReady = cachingEnabled && isCacheFileReady(this.activity, cacheItem.fileName);
                                if (!cacheFileReady) {
                                    this.activity.audioCacheService.setPinned(trackUrl, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cacheFileReady = cachingEnabled && isCacheFileReady(this.activity, cacheItem.fileName);
                                if (cacheFileReady) {
                                    this.activity.audioCacheService.setPinned(trackUrl, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            // The status comes from the CacheItem fetched above, before this pass
                            // changed it. For example, track B marked PLAYING while the service
                            // has moved on to track C of this playlist becomes STOPPED, and C is
                            // then set to PLAYING or STREAMING below.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, a track still QUEUED is handed to the
                            // download queue again if it can be downloaded and is not a live
                            // stream.
                            if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(track.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isSamePlaylist || !isPlayingTrack)) {
                                this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }

                        // The playing track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves it as it is.
                        if (isSamePlaylist && isPlayingTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PLAYING);
                                }
                                result = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and file checks run; no playing status is
                    // changed.
                    int playlistSize = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !this.isCancelled(); trackIndex++) {
                        AudioItem track = this.activity.playlist.getItem(trackIndex);
                        if (track == null) {
                            continue;
                        }
                        String trackUrl = track.uri;
                        if (this.activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                            if (cacheItem.pinned) {
                                boolean cacheFileReady = cachingEnabled && isCacheFileReady(this.activity, cacheItem.fileName);
                                if (!cacheFileReady) {
                                    this.activity.audioCacheService.setPinned(trackUrl, false);
                                    result = true;
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cacheFileReady = cachingEnabled && isCacheFileReady(this.activity, cacheItem.fileName);
                                if (cacheFileReady) {
                                    this.activity.audioCacheService.setPinned(trackUrl, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean mustSave) {
            // The list is redrawn only when the sync changed a record and was not cancelled.
            if (!this.isCancelled() && mustSave.booleanValue()) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts the cache sync anew once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask(this);
            cacheSyncTask.execute();
        }
    }

    /**
     * Returns true if the file cached for the given uri exists.
     */
    private static boolean isCacheFileReady(Audio597611 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenraRex.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws unless the STATE extra is the name of a PlaybackState constant.
                String stateName = intent.getStringExtra("com.fenraRex.extra.STATE");
                intent.getIntExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Hide the play button so the pause button can take its place
                        updatePlayControls(true);

                        stopBlink();

                        // Clear previous progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Show the audio's position
                        updateSeekState();

                        updatePlayControls(true);

                        stopBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);

                        // Blink the position while paused
                        startBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // Looked up again in case the cached reference was cleared.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        // Clear the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Show the play button and hide the pause button
                        updatePlayControls(false);

                        stopBlink();

                        // Clear the status text unless it is "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so each row shows its current playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.fenraRex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0; updateSeekState sets the bar's maximum to
                    // the track's duration.
                    int position = intent.getIntExtra("com.fenraRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenraRex.extra.NOW_PLAYING_TEXT");
                // An empty text shows "No Track". While the service is stopped, a new text is
                // blanked unless the title already reads "No Track": stopped with "Song A" shown
                // and "Song B" received, the title becomes empty.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // While stopped, keep the status text empty
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTitleText(trackTitle);
            } else if ("com.fenraRex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenraRex.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.fenraRex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.fenraRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenraRex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces this
     * screen's playlist, keeps the stored shuffle and repeat modes and is synced to the service. A
     * failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it was playing this activity's playlist
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot rather than in the
                // broadcast itself.
                Playlist newPlaylist = Audio597611_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new playlist before
                    // the adapter shows it.
                    syncWithService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekState();
                    // Restores the blinking time when this playlist was paused at the moment it
                    // was reloaded.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the position while paused
                        startBlink();
                    }
                }
            } else if ("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it was playing this activity's playlist
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio597611_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no playlist was delivered, so the spinner never stays on after
                // an expansion ends.
                hideRefreshItem();
            } else if ("com.fenraRex.Audio597611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenraRex.Audio597611.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; any other value must be a PlaylistStatus constant
                // name, or valueOf throws.
                String statusMessage = intent.getStringExtra("com.fenraRex.PlaylistManager.extra.STATUS");
                if (statusMessage == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

                switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only a failed expansion changes the screen, by removing the spinner.
                        hideRefreshItem();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Carry the service's current track and playback state over to a newly loaded playlist,
     * and hand that playlist to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Service is playing another playlist, which should not be replaced
                        return;
                    }
                    // Use the position selected by the audio service, but check whether the
                    // same item is at the same index
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            position = newPlaylist.indexOf(serviceCurrentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state so the list shows playing or
                // paused rows correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist too, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * telephony, counts as no phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * a phone for ringtones. The first failure shows a toast and stops. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem clickedItem = playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
        if (clickedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (clickedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!this.isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM", clickedItem);
        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }
    
    /**
     * Gives the label used in the failure toasts; only the three RingtoneManager types that
     * setAsSound receives are accepted, and any other value throws.
     */
    private String soundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }
    
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Builds the "listening to" text for sharing. Artist, album and year are added in parentheses
     * when present: title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)".
     * The uri follows after a space when the item is shareable. With no title the uri alone is
     * used, and a null item gives an empty name inside the formatted string.
     */
    private String buildListeningText(AudioItem item) {
        String displayName = "";
        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String albumArtist = item.artist;
                String albumTitle = item.album;
                String trackYear = item.year;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbumArtist || hasAlbumTitle || hasTrackYear) {
                    String details = trackTitle + " (";
                    if (hasAlbumArtist) {
                        details += albumArtist;
                        if (hasAlbumTitle) {
                            details += ", " + albumTitle;
                        }

                        if (hasTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasAlbumTitle) {
                        details += albumTitle;
                        if (hasTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else {
                        if (hasTrackYear) {
                            details += trackYear;
                        }
                    }
                    trackTitle = details + ")";
                }

                displayName = trackTitle;
                if (item.isUrlShareable()) {
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    displayName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayName);
    }
     
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int viewId = v.getId();
        
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio597611.this, audioService.getClass());
                intent.putExtra("com.fenraRex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio597611.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio597611.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist it moves the track itself; otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio597611.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio597611.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio597611.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio597611.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Change to the next state
            Playlist.ShuffleMode curMode = getShuffleMode();
            String toast;
            if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                curMode = Playlist.ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            } else {
                curMode = Playlist.ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(curMode, toast);
        } else if (viewId == R.id.indicator_repeat) {
            // Change to the next state
            Playlist.RepeatMode curMode = getRepeatMode();
            switch (curMode) {
                case OFF:
                    curMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(curMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    curMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(curMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    curMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(curMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; if the item does not exist
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's icon and drops any remembered spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, the service reference is taken from the binder and the controls are refreshed. A
     * service with no or an empty playlist receives this one; a service playing a matching
     * playlist has its Playlist object adopted here, so index and state are shared. Autoplay then
     * runs without the stopped or paused check that bindPlaylistAdapter applies.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in a reference whose get may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio597611.this.serviceBound = true;

            updateSeekState();
            
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the position while paused
                startBlink();
            }

            // If the service has no playlist, give it this one. If it plays a matching
            // playlist, use the service's playlist here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If requested to autoplay, and the service is ready, play the track now
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Show stored playlist mode and repeat mode
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On connect the shared cache file is selected, this screen's cache file is merged into it,
     * and the cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Initialize download cache
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597611_cache.dat");

            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible; stopBlink leaves it
     * visible.
     */
    private DelayedRunnable blinkHelper = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Moves the seek bar to the service's position and reposts itself every 1000 ms while the
     * service is playing. A paused or stopped service, or a cleared seek bar, ends the chain. A
     * position of -1 is passed to setProgress, and SeekBar clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the seek bar again and syncs it with the service. With no service, or a service
     * playing another playlist, the controls are reset to "No Track". Otherwise the bar is
     * enabled, its maximum set to the duration, position and times filled in, the progress updater
     * started while playing, and the drag listener attached.
     */
    private void updateSeekState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was
                    // cleared, no title has been set, or the title reads "No Track", so an error
                    // message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int audioDuration = audioService.getDuration();
                    if (audioDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(audioDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No audio so set to 0
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging seeks only while this playlist is playing, but the time label
                        // always follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Keep the current position updated as seek happens
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the playlist file with the given maximum age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenraRex.Audio597611.PlaylistManager.action.LOAD", null, this, Audio597611_PlaylistManager.class);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597611_playlist.json");
        intent.putExtra("com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * The playlist goes into the manager's static slot before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenraRex.Audio597611.PlaylistManager.action.SAVE", null, this, Audio597611_PlaylistManager.class);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio597611_playlist.json");
        Audio597611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when update is true and the service is playing this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayControls(boolean update) {
        boolean showPause = false;
        if (update) {
            if (isPlayingPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the button with the accent tint and keeps its current drawable; the
     * other modes reset the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton bt = findViewById(R.id.indicator_shuffle);
        if (bt == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                bt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                bt.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                bt.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                bt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                bt.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the repeat icon, with the
     * secondary and accent tint respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    
    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio597611.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String title) {
        // Recorded even when the view cannot be found, as the receivers and updateSeekState
        // compare it with "No Track".
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlink() {
        // Only runs once the time label is known, as stopping must also make the label visible
        // again.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shuffle and repeat keys live in the file named here; the list index, player state and
     * current track keys use the activity's own getPreferences file.
     */
    private static final String PREF_NAME = "com.fenraRex.AudioActivity";
    private static final String PREF_LIST_INDEX_NAME = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Result code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    /**
     * Group ids 1, 2, 3, 4 and 6 (info is 1 + 5). The first three also serve as permission request
     * codes, and the cache and playback groups use 11 to 19.
     */
    private static final int SET_RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_GROUP_ID + 1;
    private static final int SET_ALARM_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_GROUP_ID + 2;
    private static final int SHARE_AUDIO_CONTEXT_ITEM_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_GROUP_ID + 3;
    private static final int AUDIO_INFO_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_GROUP_ID + 5;

    private static final int PLAY_AUDIO_CONTEXT_ITEM_GROUP_ID = 11;
    private static final int DOWNLOAD_AUDIO_CONTEXT_ITEM_GROUP_ID = 12;
    private static final int CACHE_AUDIO_CONTEXT_ITEM_GROUP_ID = 13;
    private static final int PLAY_TRACK_CONTEXT_ITEM_GROUP_ID = 14;
    private static final int RESUME_AUDIO_CONTEXT_ITEM_GROUP_ID = 15;
    private static final int PAUSE_AUDIO_CONTEXT_ITEM_GROUP_ID = 16;
    private static final int STOP_AUDIO_CONTEXT_ITEM_GROUP_ID = 17;
    private static final int RESET_AUDIO_CONTEXT_ITEM_GROUP_ID = 18;
    private static final int DELETE_AUDIO_CONTEXT_ITEM_GROUP_ID = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and prepared in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * The info dialog's contents, filled by setTrackInfo and saved across recreation so the dialog
     * can be shown again with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Task retrieving track information.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by the next read on another; it is read
     * by canFetchMetadata.
     */
    volatile String lastFailedStreamUrl;
    /**
     * Non-null while a track info fetch is pending; it is saved so the fetch can start again after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is up; set when it is shown and cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; read by updateTrackInfoViews and by onSaveInstanceState for the
     * scroll offset.
     */
    private View trackInfoView;
}
