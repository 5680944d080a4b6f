/*
 * Shows a list of audio tracks with a playback bar and binds to AudioService for playback and to
 * AudioCacheService for downloads and cached files. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by Audio596993_PlaylistManager, which reports back
 * through local broadcasts. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so these calls stay paired. The playlist,
 * audioService and cacheService fields are shared by every callback, and whichever callback first
 * sees both a playlist and a service consumes a requested auto-play.
 */
package com.fenraRex;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the playback bar's buttons and, through the TrackAdapter interfaces, row
 * taps and row context menus; each of these handlers reads the shared playlist and service fields,
 * which may still be null while binding or loading.
 */
public class Audio596993 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {
    private static boolean sFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound.
     * cacheBound first holds bindService's return value, so a bind that failed is never unbound in
     * onStop. autoPlayPending asks for track 0 to be played once the playlist and the service are
     * both present.
     */
    private boolean serviceBinding = false, serviceBound = false, cacheBound, autoPlayPending;
    /**
     * True when Playlist.isExpandable accepts the resource arrays; the playlist then goes through
     * the manager service for loading, expansion and saving. When false the playlist is built
     * directly in onCreate and never saved.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheListener cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting a new
     * one, and onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    /**
     * Null until built or loaded. onServiceConnected can replace it with the service's own
     * instance, so the adapter, the service and this field may all point at the same object.
     */
    private Playlist playlist;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and kept across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created and whenever the refresh item was removed;
     * startRefreshAnimation uses startProgressPending to defer the spinner until this is set.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app name resource; the value is later used for the fallback
     * share text.
     */
    int appNameRes = -1;

    /**
     * Carry the context menu group (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the permission dialogs, the system settings page and the permission callback; -1 in
     * both means nothing is waiting.
     */
    private int storageRequestCode = -1, storageRequestArg = -1;

    /**
     * Name of the preference file holding the shuffle and repeat modes; the list position goes to
     * the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.fenraRex.AudioActivity";

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    // context menu entries
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, the share action is removed from the options menu.
     */
    private boolean shareItemVisible = true;

    // track info dialog
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Inflated again each time the info dialog is created; null until that first happens.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it; saved
     * so that a recreated screen refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied when the
     * dialog's views are filled.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text, kept in fields and in the saved state so a recreated dialog can be
     * filled without fetching again; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null means a fetch is under way, and it is
     * saved so a recreated screen restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Task of the fetch in progress, cancelled when the progress dialog is cancelled or the screen
     * is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewTrackInfo with a stream's uri; a match skips the network fetch. It is
     * written to the saved state under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUrl;

    // track colors
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Created while the activity is constructed, so the runnables posted to it run on the main
     * thread, which dialog calls require.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // playlist auto-play
    private int autoPlayTrackIndex = -1;

    // ui
    private boolean showTimeOnBlink = false;
    /**
     * Last text handed to setTrackTitle; saved with the state. Comparing it with the no_track
     * string tells whether the title shows a real track.
     */
    private String statusText;
    // blinks the current time while playback is paused
    private DelayedRunnable blinkHelper = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so a blink can run before any
            // lookup has happened.
            if (currentTimeView != null) {
                if (showTimeOnBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run flips the time's visibility, so the first run after showTimeOnBlink is
                // false hides it.
                showTimeOnBlink = !showTimeOnBlink;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once per second by reposting itself on the seek bar while
     * the service reports playing. The chain ends when playback stops or when onStop has set
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Passes the shared checker this activity and the "material" key.
        return Audio596993.sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596993_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters here: the controls are inflated and wired, then the saved state is
        // restored, and only then is the playlist built or requested, because that step reads
        // restoringTrackInfo and playlistExpandable.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio596993_activity_title);
        // The stub is present only on the first inflation; when it is missing, the buttons below
        // are found directly in the content view.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set by updatePlayPauseButtons, so they are looked up
        // only when still null.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton button2 = (ImageButton) this.findViewById(R.id.next);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton button3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button3 != null) {
            button3.setOnClickListener(this);
        }
        ImageButton button4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button4 != null) {
            button4.setOnClickListener(this);
        }
        // No null check, so the layout must contain the recycler view; a missing view would throw
        // on the next call.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((android.content.Context)this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId((android.content.Context)this);
        }
        // restoringTrackInfo becomes true when the track info dialog was open, or its fetch was pending, at the
        // moment the state was saved.
        boolean restoringTrackInfo = false;
        // Each key read here is written by onSaveInstanceState, so a rename must be made in both
        // places.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedStreamUrl = bundle.getString("LastBad7Html");
            // A saved pending item means the info fetch was still running; the framework restores
            // the managed progress dialog and onPrepareDialog starts the fetch again from this
            // item.
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Shows the saved title at once instead of waiting for the service to connect.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not auto-play a second
        // time.
        if (intent != null && bundle == null) {
            // -1 means no auto-play was requested. A value of 0 or more is played once, when both
            // the playlist and the service are available; a recreated screen does not read it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, for example after a rotation during a
        // load, no new request is sent and its broadcast delivers the playlist.
        if (!Audio596993_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((android.content.Context)this, com.fenraRex.R.array.Audio596993_track_types, com.fenraRex.R.array.Audio596993_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a stored playlist of any age is accepted while track info is being shown
                long maxAge = restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // If the stored playlist is not loaded, the manager broadcasts PLAYLIST_NOT_LOADED
                // and the receiver calls expandPlaylist.
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once; onStop does not save them because playlistExpandable is
                // false.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((android.content.Context)this);
                expander.folder = "Audio596993/playlist_0";
                expander = expander.addTracks((android.content.Context)this, com.fenraRex.R.array.Audio596993_track_files, com.fenraRex.R.array.Audio596993_track_titles, com.fenraRex.R.array.Audio596993_track_descriptions, com.fenraRex.R.array.Audio596993_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updatePlaylistView();
            }
        } else {
            // A restored screen already has playlistExpandable from the saved state; a fresh one
            // computes it here.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable((android.content.Context)this, com.fenraRex.R.array.Audio596993_track_types, com.fenraRex.R.array.Audio596993_track_files);
            }
            // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Audio596993_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display's rotation at creation time.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady later applies them
        // again with real values.
        this.applyThemeColors(-1);
    }

    /**
     * textColor -1 takes the primary color from the toolbar theme; any other value is used as the
     * primary color. The secondary color is derived from the primary one when the theme attribute
     * exists and equals it otherwise. Play, pause, prev, next, title and times get the primary
     * color, and the shuffle and repeat indicators get the secondary one until their update
     * methods tint an active mode with the primary color. With -1 and no toolbar theme,
     * primaryColor keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId((android.content.Context)this, com.fenraRex.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext((android.content.Context)this, toolbarTheme));
            }
        } else {
            this.primaryColor = textColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId((android.content.Context)this, com.fenraRex.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext((android.content.Context)this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) this.findViewById(com.fenraRex.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.fenraRex.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(com.fenraRex.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((textView = (TextView) this.findViewById(com.fenraRex.R.id.time_current)) != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) this.findViewById(com.fenraRex.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.fenraRex.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.fenraRex.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.fenraRex.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(com.fenraRex.R.id.time_total)) != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the bar's background unchanged; the text color is passed on,
     * with -1 again meaning theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(com.fenraRex.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding happens only when neither bound nor binding, so repeated starts do not stack
     * connections. Receivers are registered only when their field is null, and onStop nulls them.
     * The updatePlaybackUi call at the end usually runs before the service connects and shows the
     * idle state; onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType((android.content.Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.fenraRex.audio.action.START", null, (android.content.Context)this, AudioService.class);
            intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the cache states of the rows and the cache menu entries.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.fenraRex.AudioCache.action.START", null, (android.content.Context)this, AudioCacheService.class);
            // bindService returns false when the service cannot be bound, and cacheBound then
            // stays false so onStop skips the unbind.
            this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // These five actions are what AudioServiceReceiver handles, so an action added here
            // needs a branch there.
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenraRex.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenraRex.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Actions match the branches in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenraRex.Audio596993.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status from the manager triggers a fresh
     * expansion and a SAVED status reloads the stored playlist with a one-day age limit; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio596993_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause lets the next updatePlaylistView scroll back to the same row.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // No save is started while the manager reports it is already saving or expanding.
        if (this.playlistExpandable && !Audio596993_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            // The task reads activity fields from a background thread, so it is cancelled before
            // the services are released.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Also a bind not yet connected. Both flags are reset so the next onStart binds again.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these views stops progressUpdater's repost chain and makes setTrackTitle and
        // updatePlaybackUi look them up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // onSaveInstanceState runs before this, so a pending item has already been saved for
        // recreation before it is cleared here.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is captured only while the dialog is open; otherwise the key is left out and
        // onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // rebuilds the playlist from the resource arrays
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenraRex.Audio596993.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596993_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((android.content.Context)this);
        playlistExpander.folder = "Audio596993/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio596993_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILES_RES_ID", com.fenraRex.R.array.Audio596993_track_files);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.TITLES_RES_ID", com.fenraRex.R.array.Audio596993_track_titles);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenraRex.R.array.Audio596993_track_descriptions);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenraRex.R.array.Audio596993_track_types);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio596993_playlist.json");
        intent.putExtra("com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and restarts cache sync. Auto-play runs only when the service is already bound;
     * otherwise onServiceConnected handles it.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new TrackAdapter((android.content.Context)this, (TrackAdapter.TrackClickListener)this, (TrackAdapter.TrackContextListener)this, this.playlist, R.layout.audio_list_row_audio596993));
        } else {
            TrackAdapter adapter;
            adapter = (TrackAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3. If the service is
            // paused on this same playlist, nothing is played, yet the index is still reset to -1.
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !sameAsPlaying), because && binds
                // tighter than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsPlaying) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameAsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsPlaying) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int n) {
        // Negative indexes, such as a row no longer bound to a position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Audio596993.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's cursor first, so the row shows as current even when no service is
     * bound. With a service, the activity's playlist is handed over, resume is turned off so
     * playback starts at 0, and the play action carries the index. titleView is cleared so
     * updatePlaybackUi writes the new track's title.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        // The adapter is assumed to be a TrackAdapter; getItem returning null for the index stops
        // here without starting playback.
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, (android.content.Context)this, this.audioService.getClass());
            intent.putExtra("com.fenraRex.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.titleView = null;
            // The service reference can outlive the binding after onServiceDisconnected, so the
            // bind is repeated with the play intent.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Separate from getPreferences, which holds the list position and playback snapshot.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the mode by
     * enum name with a synchronous commit. A null or empty message shows no toast, which the
     * options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences activityPreferences = this.getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Shuffling is applied to the activity's playlist and, when it has one, to the service's. The
     * service's list is shuffled again only when hasSameOrder reports it differs from the
     * activity's list, or when the activity has none. The mode is then stored under PLAYLIST_MODE
     * by name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences activityPreferences = this.getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins; the playlist, the service and OFF are consulted only when
     * loadRepeatMode returns null, which happens only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences activityPreferences = this.getActivityPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name, so renaming a constant would break stored values.
        return activityPreferences != null ? Playlist.RepeatMode.valueOf(activityPreferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences activityPreferences = this.getActivityPreferences();
        return activityPreferences != null ? Playlist.ShuffleMode.valueOf(activityPreferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * With nothing stored, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        int n = sharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(n);
    }

    private void saveListPosition() {
        if (this.layoutManager == null) return;
        // -1 comes back when no row is fully visible, for example an empty list, and is stored as
        // 0.
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1) {
            n = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", n);
            if (this.playlist != null) {
                // Also stores the playback state and current index alongside the scroll position.
                editor.putString("playerState", this.playlist.playbackState.name());
                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareMenuItem;
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action stays, it is pinned to the toolbar with the share icon.
        if (shareItemVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refresh icon
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entry matching the current modes each time the menu opens; SEQUENTIAL
     * checks "off" and any other shuffle mode checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                menuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        SubMenu subMenu;
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = menuItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int menuId = R.id.repeat_mode_off;
            // OFF and any other value leave the "off" entry checked.
            switch (repeatMode) {
                case ONE_TRACK: {
                    menuId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            menuItem = subMenu.findItem(menuId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Set to 1 for items handled here, so they return true without reaching the superclass.
        int menuState = 0;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the choice is ignored.
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                menuState = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                menuState = 1;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                menuState = 1;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                menuState = 1;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuState = 1;
                break;
            }
            // With a service holding a track, the text is built from its now-playing text unless
            // that equals the no_track string, followed by the uri when the item allows sharing.
            // Otherwise buildNowPlayingText describes the playlist's current item. If both leave
            // the text empty, the app name is used.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String string2 = this.audioService.getNowPlayingText();
                    if (string2 != null && string2.length() > 0) {
                        String string3 = this.getString(R.string.no_track);
                        if (!string2.equals(string3)) {
                            string = this.getString(R.string.listening_to, string2);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (string.length() == 0) {
                    string = this.getString(R.string.listening_to, AppInfo.getName((android.content.Context)this, this.appNameRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                menuState = 1;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist is shown
                // through updatePlaylistView, which restores it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio596993.getEventKey();
                this.getActivityTitleForAnalytics();
                menuState = 1;
                break;
            }
        }
        if (menuState != 0) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Playback state from the service belongs to this screen only when the service's playlist is
     * the same as the activity's; most controls check this before acting.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back through getItemId. Invalid indexes produce no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(n);
        if (audioItem != null) {
            contextMenu.setHeaderTitle((CharSequence)audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // ringtone set
        if (this.ringtoneEnabled) {
            // Ringtones are offered only on devices with telephony, as isPhoneDevice reports.
            if (this.isPhoneDevice()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
        }

        // set notification sound
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        // set alarm sound
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        // share this track
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
        // cache entries: 11 download and play, 12 download, 13 cancel download, 19 delete the
        // cached file
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the item counts as uncached, so "download" is offered.
            CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            boolean cached = this.cacheService != null && this.cacheService.isCached(audioItem.uri);
            contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached) {
                contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
            }
        }
        // current is true only when isPlayingPlaylist confirmed a non-null service, so each
        // service call below is reached either after that check or after the short-circuit of
        // !current.
        boolean current = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(n);
        // 14 play on another row or a stopped one; 15 resume, 18 play from the beginning, 16 pause
        // and 17 stop act on the track the service is on.
        if (!current || this.audioService.isStopped()) {
            // Example: the current track while playing gets 18, 16 and 17; while paused 15, 18 and
            // 17; while stopped only 14.
            contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
        } else if (this.audioService.isPaused()) {
            contextMenu.add(15, n, 0, R.string.audio_context_menu_resume);
        }
        if (current && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            contextMenu.add(18, n, 0, R.string.audio_context_menu_play_from_beginning);
        }
        if (current && this.audioService.isPlaying()) {
            contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
        }
        if (current && !this.audioService.isStopped()) {
            contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem audioItem;
        int n = menuItem.getItemId();
        // -1 means the item did not come from the row menu, whose item ids are track indexes.
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need write-settings access and then storage access;
            // requestStoragePermissionAndSet finishes with setAsSound once both are held.
            case 1: {
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionAndSet(1, n);
                    break;
                }
                this.requestWriteSettingsPermission(1, n);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionAndSet(2, n);
                    break;
                }
                this.requestWriteSettingsPermission(2, n);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionAndSet(3, n);
                    break;
                }
                this.requestWriteSettingsPermission(3, n);
                break;
            }
            // Shares one row's description; a missing playlist or item shows an error toast
            // instead.
            case 4: {
                if (!this.shareEnabled) break;
                intent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        String string = this.buildNowPlayingText(audioItem);
                        if (string.length() == 0) {
                            string = this.getString(R.string.listening_to, AppInfo.getName((android.content.Context)this, this.appNameRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", string);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // For the service's current track this seeks to 0 and resets the stored progress; for
            // another track only the stored progress is reset, which needs the cache service. The
            // list is refreshed only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean bl = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(n), 0);
                        }
                        bl = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(n), 0);
                        bl = true;
                    }
                    if (bl) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Both play and resume go through playTrack.
            case 14: {
                this.playTrack(n);
                Audio596993.getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(n);
                Audio596993.getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // The play intent is wrapped in a PendingIntent and handed to the cache for when the
            // download finishes. Each PendingIntent gets its own request code from
            // RequestIdGenerator, because PendingIntents that differ only in extras would
            // otherwise be treated as the same one and keep the old extras.
            case 11: {
                if (this.playlist != null && (audioItem = this.playlist.getItem(n)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int playRequestCode = RequestIdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.fenraRex.audio.action.PLAY", null, (android.content.Context)this, AudioService.class);
                    playIntent.putExtra("com.fenraRex.extra.TRACK_INDEX", n);
                    playIntent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fenraRex.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX", Audio596993_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fenraRex.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio596993_PlaylistManager.createLoadIntent((android.content.Context)this, "Audio596993_playlist.json");
                    // Nested in the play intent, carrying a load request for the saved playlist
                    // file.
                    playIntent.putExtra("com.fenraRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((android.content.Context)this, RequestIdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService((android.content.Context)this, playRequestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // download, then play when finished
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.fenraRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenraRex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenraRex.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent);
                        }
                        Audio596993.getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Plain download without autoplay, done directly or by intent as in group 11.
            case 12: {
                if (this.playlist != null && (audioItem = this.playlist.getItem(n)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.queueDownload(audioItem.uri);
                        break;
                    }
                    intent = new Intent("com.fenraRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenraRex.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenraRex.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist == null || this.cacheService == null || (audioItem = this.playlist.getItem(n)) == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Delete goes to the bound service when present, otherwise through a DELETE intent.
            case 19: {
                if (this.playlist == null || (audioItem = this.playlist.getItem(n)) == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(audioItem.uri);
                    break;
                }
                intent = new Intent("com.fenraRex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenraRex.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                break;
            }
            case 16: {
                // Pause and stop act only on the track the service is playing from this playlist;
                // any other row is ignored.
                if (this.audioService == null || this.playlist == null || !(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n))) break;
                this.audioService.startPosition = 0;
                this.audioService.setResumeEnabled(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n))) break;
                this.audioService.startPosition = 0;
                this.audioService.setResumeEnabled(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                break;
            }
            case 6: {
                AudioItem audioItem2;
                // The item must be stored before showDialog, because onPrepareDialog reads
                // pendingItem to choose how to fetch.
                if (this.playlist == null || (audioItem2 = this.playlist.getItem(n)) == null) break;
                this.pendingItem = audioItem2;
                // The progress dialog's onPrepareDialog starts the metadata fetch for
                // pendingItem.
                this.showDialog(PROGRESS_DIALOG);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * requestCode is the context menu group, also used as the permission request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart and uses
     * storageRequestArg for the track. With permission already granted the sound is set at once
     * and the stored pair is cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.storageRequestCode = requestCode;
        this.storageRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's positive button triggers the system request;
            // the negative button or a cancel clears the stored pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale((android.app.Activity)this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            // BUTTON_NEGATIVE and any
                            // other button abandon the request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions((android.app.Activity)Audio596993.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio596993.this.storageRequestCode);
                                break;
                            }
                            default: 
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio596993.this.storageRequestCode = -1;
                                Audio596993.this.storageRequestArg = -1;
                            }
                        }
                    }
                }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio596993.this.storageRequestCode = -1;
                        Audio596993.this.storageRequestArg = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult with the same group as code.
            ActivityCompat.requestPermissions((android.app.Activity)this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.storageRequestCode = -1;
        this.storageRequestArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder((android.content.Context)this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the context menu groups. An empty grantResults, as when the request is
     * interrupted, sets nothing. The stored group and track are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.storageRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.storageRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.storageRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.storageRequestCode = -1;
        this.storageRequestArg = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The context menu group and the track index are kept until the settings page
        // returns.
        this.storageRequestCode = requestCode;
        this.storageRequestArg = trackIndex;
        // The positive button opens the system's write-settings page for this package with request
        // code 50, which onActivityResult continues.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name in this uri must match the app's package for the page
                        // to show this app's switch.
                        intent.setData(Uri.parse("package:com.fenraRex"));
                        Audio596993.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: 
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio596993.this.storageRequestCode = -1;
                        Audio596993.this.storageRequestArg = -1;
                    }
                }
            }
        }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio596993.this.storageRequestCode = -1;
                Audio596993.this.storageRequestArg = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite((android.content.Context)this);
        }
        return true;
    }

    /**
     * Posts to the main-thread handler so it can be called from a task callback on another thread.
     * The posted runnable removes the progress dialog, fills the fields for a stream and shows the
     * info dialog starting at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio596993.this.removeDialog(PROGRESS_DIALOG);
                    Audio596993.this.fillTrackInfo(audioItem, loadResult);
                    Audio596993.this.trackInfoScrollY = 0;
                    Audio596993.this.showingTrackInfo = true;
                    Audio596993.this.showDialog(TRACK_INFO_DIALOG);
                    Audio596993.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the pending fetch and its item.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Resets the info dialog before it is shown, so it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        this.prepareDialogViews(TRACK_INFO_DIALOG);
    }

    /**
     * Example: with lastFailedStreamUrl "a" the uri "b" gives true and "a" gives false; a null uri
     * gives false.
     */
    private boolean isNewTrackInfo(String string) {
        return string != null && !string.equals(this.lastFailedStreamUrl);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so the progress
     * dialog is removed after each fetch and created again next time.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        Dialog dialog;
        switch (n) {
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog((android.content.Context)this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels a running fetch and forgets its
                // item.
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio596993.this.pendingTask != null) {
                            Audio596993.this.pendingTask.cancel(true);
                            Audio596993.this.pendingTask = null;
                            Audio596993.this.pendingItem = null;
                            Audio596993.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                // The field points at the newest inflated view, which prepareDialogViews fills.
                this.trackInfoView = LayoutInflater.from((android.content.Context)this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder((android.content.Context)this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // OK and cancel clear the flag, so a saved state after closing does not
                        // reopen the dialog.
                        Audio596993.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio596993.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
            }
        }
        return dialog;
    }

    /**
     * Called on each showDialog and when the framework restores a managed dialog, which is how a
     * recreated progress dialog restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        this.prepareDialogViews(n);
    }

    /**
     * Dialog 2 gets its views filled from the trackInfo fields; dialog 3 starts the metadata fetch
     * for pendingItem.
     */
    private void prepareDialogViews(int n) {
        // Views are filled only while showingTrackInfo is set. Each section's heading, line and
        // text are shown only when its value is non-empty, and an empty title falls back to
        // track_has_no_title.
        if (n == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText((CharSequence)this.trackInfoTitle);
                    } else {
                        textView.setText((CharSequence)this.getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                // album
                view = this.trackInfoView.findViewById(R.id.album_heading);
                view2 = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                // year
                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                // description
                view = this.trackInfoView.findViewById(R.id.description_heading);
                view2 = this.trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio596993.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == PROGRESS_DIALOG) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // isNewTrackInfo compares the uri with lastFailedStreamUrl. When they match, the info
                    // opens at once with an empty result instead of a fetch.
                    if (this.isNewTrackInfo(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ActionHandler streamTask = new ActionHandler(new Audio596993TrackInfoLoadListener(this, audioItem));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The stream's uri matched lastFailedStreamUrl, so the dialog opens with the
                    // empty result and no fetch runs.
                    this.showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Runs when a tag fetch ends; it clears the pending state, removes the progress
                // dialog, fills the fields and shows the info dialog.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info means no tags could be read, and those sections stay hidden.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        Audio596993.this.pendingTask = null;
                        Audio596993.this.pendingItem = null;
                        Audio596993.this.removeDialog(PROGRESS_DIALOG);
                        // An empty tag title falls back to the playlist's title; the empty
                        // shoutcast value keeps that section hidden for non-stream tracks.
                        Audio596993.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        Audio596993.this.trackInfoAlbum = album;
                        Audio596993.this.trackInfoArtist = artist;
                        Audio596993.this.trackInfoYear = year;
                        Audio596993.this.trackInfoShoutcast = "";
                        Audio596993.this.trackInfoDescription = audioItem.description;
                        Audio596993.this.trackInfoScrollY = 0;
                        Audio596993.this.showingTrackInfo = true;
                        Audio596993.this.showDialog(TRACK_INFO_DIALOG);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.pendingTask = assetTask;
                    try {
                        String string2 = audioItem.uri;
                        String string3 = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "Audio596993/playlist_0" and uri "t.mp3" open
                        // "Audio596993/playlist_0/t.mp3". A null or empty folder, or no playlist
                        // yet (a recreate while it loads), uses the uri alone.
                        String string4 = string3 != null && !"".equals(string3) ? string3 + "/" + string2 : string2;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(string4)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio596993.this.removeDialog(PROGRESS_DIALOG);
                                    Audio596993.this.showTrackInfo(audioItem, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
                this.pendingTask = onlineTask;
                onlineTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, for instance a restored progress dialog with nothing to fetch, so
            // the dialog is removed on the next turn of the message loop.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio596993.this.removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Request 50 is the write-settings page opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used. canWrite is checked again, and on success the storage
        // permission step continues with the stored group and track.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Continues only when a group and track are still stored, so a screen recreated
                // without them does nothing here.
                if (this.storageRequestCode != -1 && this.storageRequestArg != -1) {
                    this.requestStoragePermissionAndSet(this.storageRequestCode, this.storageRequestArg);
                }
            } else {
                this.storageRequestCode = -1;
                this.storageRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and no ringtone on a device without telephony. Each failure shows its own toast, and a pass
     * hands the item, folder and sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        AudioItem audioItem;
        if (!Audio596993.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent((android.content.Context)this, SetRingtoneService.class);
                        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the RingtoneManager type to the name used in error toasts.
     */
    private String getSoundTypeName(int n) {
        switch (n) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        // This class only passes these three types. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + n);
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media fail this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", followed
     * by a space and the uri when the item allows sharing. Without a title only the uri is used,
     * and with neither the text is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String string2 = audioItem.album;
                String string3 = audioItem.artist;
                String string4 = audioItem.year;
                boolean bl = string2 != null && string2.length() > 0;
                boolean bl2 = string3 != null && string3.length() > 0;
                boolean bl3 = string4 != null && string4.length() > 0;
                String string5 = title;
                if (bl || bl2 || bl3) {
                    string5 = title + " (";
                    if (bl) {
                        string5 = string5 + string2;
                        if (bl2) {
                            string5 = string5 + ", " + string3;
                        }
                        if (bl3) {
                            string5 = string5 + ", " + string4;
                        }
                    } else if (bl2) {
                        string5 = string5 + string3;
                        if (bl3) {
                            string5 = string5 + ", " + string4;
                        }
                    } else if (bl3) {
                        string5 = string5 + string4;
                    }
                    string5 = string5 + ")";
                }
                string = string5;
                if (audioItem.isUrlShareable()) {
                    String string6 = string;
                    if (string.length() > 0) {
                        string6 = string + " ";
                    }
                    string = string6 + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{string});
    }

    /**
     * Play restarts the service on the playlist's current index; unlike playTrack it leaves the
     * resume setting unchanged.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, (android.content.Context)this, this.audioService.getClass());
                intent.putExtra("com.fenraRex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio596993.getEventKey();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, (android.content.Context)this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, (android.content.Context)this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn, and nothing starts
            // playing.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, (android.content.Context)this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, (android.content.Context)this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else {
            if (id != R.id.indicator_repeat) return;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Without the refresh item the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressPending = false;
            return;
        }
        // the menu is not created yet, start once it is
        this.startProgressPending = true;
    }

    /**
     * Clears the pending flag too, so a menu created afterwards does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressPending = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. Controls are enabled only
     * when the service plays this playlist; otherwise everything is reset, the title shows
     * no_track, blinking stops and rows are redrawn. The title is replaced only when titleView was
     * cleared, or statusText is null or equals no_track, so a title from the service's broadcasts
     * is not overwritten.
     */
    private void updatePlaybackUi() {
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                int pos, dur;
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The maximum is the duration, so progress and seeks use the same units as
                    // getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // total time
                    dur = this.audioService.getDuration();
                    if (dur != -1) {
                        this.setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // The position updater is started only while playing; a STATE_CHANGED Playing
                    // broadcast calls this method again when playback resumes.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on every call; it reacts only to user drags.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays only moves the time text and
                            // does not seek.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is the age limit sent
     * to the manager for the stored file.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenraRex.Audio596993.PlaylistManager.action.LOAD", null, this, Audio596993_PlaylistManager.class);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio596993_playlist.json");
        intent.putExtra("com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which is set
     * before the SAVE request starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenraRex.Audio596993.PlaylistManager.action.SAVE", null, this, Audio596993_PlaylistManager.class);
        intent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME", "Audio596993_playlist.json");
        Audio596993_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * color; OFF shows the repeat icon in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor((android.content.Context) this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default:
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void showToast(String string) {
        // Null or empty text shows nothing.
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context) this, (CharSequence) "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence) string);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String string) {
        // Looked up once and kept; onStop does not clear this field.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence) string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence) string);
        }
    }

    private void setTrackTitle(String string) {
        // The text is recorded even when no title view exists, so the saved state and later
        // comparisons still see it.
        this.statusText = string;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence) string);
        }
    }

    // stops the blinking and leaves the current time visible
    private void showCurrentTime() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. A result other than the one LoadResult.empty()
     * returns, compared by reference, adds the song title below the track title after two line
     * separators and builds five lines: online or offline from a non-zero serverStatus, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are set to empty
     * strings so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + separator + separator + loadResult.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(loadResult.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Started when playback pauses and stopped by showCurrentTime.
     */
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    // carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to this.playlist before calling, so the matches check
        // below compares the service's playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist boundPlaylist = this.audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.ensureInitialized();
                if (!boundPlaylist.matches((Object) this.playlist)) {
                    if (!boundPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackNumber = boundPlaylist.getCurrentIndex();
                    // The bound list's own index is kept only when its item is the one the service
                    // is playing; otherwise the service's current item is searched for in the new
                    // list.
                    if (trackNumber == -1 || !AudioItem.isSameItem(boundPlaylist.getItem(trackNumber), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackNumber = newPlaylist.indexOf(currentTrack);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // broadcast receivers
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
     * Handles the manager's replies: a loaded or expanded playlist replaces this.playlist, a
     * missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it tells whether the service held
                // the old playlist or none, and only then is the new one forced onto the service.
                boolean serviceTakesNewPlaylist = Audio596993.this.audioService != null && (Audio596993.this.audioService.getPlaylist() == null || Audio596993.this.audioService.getPlaylist().isSameAs(Audio596993.this.playlist));
                // The modes are read before the swap so the loaded playlist gets the stored
                // preferences instead of whatever it carried.
                Playlist.RepeatMode repeatMode = Audio596993.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596993.this.getShuffleMode();

                // Retrieve the newly loaded playlist
                Playlist newPlaylist = Audio596993_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // update playlist and repeat/shuffle mode
                    Audio596993.this.playlist = newPlaylist;
                    Audio596993.this.playlist.repeatMode = repeatMode;
                    Audio596993.this.playlist.shuffleMode = shuffleMode;
                    Audio596993.this.syncServicePlaylist(Audio596993.this.playlist);
                    Audio596993.this.updatePlaylistView();
                    Audio596993.this.updateShuffleIcon(Audio596993.this.getShuffleMode());
                    Audio596993.this.updateRepeatIcon(Audio596993.this.getRepeatMode());
                    // The loaded playlist is saved back with the modes just applied.
                    Audio596993.this.savePlaylist();
                    if (serviceTakesNewPlaylist) {
                        Audio596993.this.audioService.setPlaylist(Audio596993.this.playlist);
                        Audio596993.this.audioService.startPosition = 0;
                    }
                    Audio596993.this.updatePlaybackUi();
                    // A service that is paused on this playlist gets the blinking time again after
                    // the reload.
                    if (Audio596993.this.audioService != null && Audio596993.this.isPlayingPlaylist() && Audio596993.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio596993.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load from resource
                Audio596993.this.expandPlaylist();
                return;
            }
            // Same replacement as for a loaded playlist, without saving or refreshing the playback
            // bar; the spinner stops even when no playlist came back.
            if ("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesNewPlaylist = Audio596993.this.audioService != null && (Audio596993.this.audioService.getPlaylist() == null || Audio596993.this.audioService.getPlaylist().isSameAs(Audio596993.this.playlist));
                Playlist.RepeatMode repeatMode = Audio596993.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596993.this.getShuffleMode();

                Playlist newPlaylist = Audio596993_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // update playlist and repeat/shuffle mode
                    Audio596993.this.playlist = newPlaylist;
                    Audio596993.this.playlist.repeatMode = repeatMode;
                    Audio596993.this.playlist.shuffleMode = shuffleMode;
                    Audio596993.this.syncServicePlaylist(Audio596993.this.playlist);
                    Audio596993.this.updatePlaylistView();
                    Audio596993.this.updateShuffleIcon(Audio596993.this.getShuffleMode());
                    Audio596993.this.updateRepeatIcon(Audio596993.this.getRepeatMode());
                    if (serviceTakesNewPlaylist) {
                        Audio596993.this.audioService.setPlaylist(Audio596993.this.playlist);
                        Audio596993.this.audioService.startPosition = 0;
                    }
                }
                Audio596993.this.stopRefreshAnimation();
                return;
            }
            if ("com.fenraRex.Audio596993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                // The status text must be a PlaylistStatus constant name or valueOf throws. Only
                // ERROR_EXPANDING acts, by stopping the spinner; saving and loading errors are
                // ignored.
                if ("com.fenraRex.Audio596993.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String string2 = intent.getStringExtra("com.fenraRex.PlaylistManager.extra.STATUS");
                    if (string2 != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(string2);
                        switch (playlistStatus) {
                            case ERROR_SAVING: {
                                return;
                            }
                            case ERROR_LOADING: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                Audio596993.this.stopRefreshAnimation();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
     * of another playlist never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio596993.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenraRex.broadcast.STATE_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.fenraRex.extra.STATE");
                intent.getIntExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(string);
                // Playing refreshes the bar and stops blinking; Paused starts blinking; Stopped
                // resets the position and clears a real title to empty; Preparing shows the
                // service's text and the pause button with the time at zero. The rows are redrawn
                // after every state.
                switch (playbackState) {
                    case Playing: {
                        Audio596993.this.updatePlaybackUi();
                        Audio596993.this.updatePlayPauseButtons(true);
                        Audio596993.this.showCurrentTime();
                        break;
                    }
                    case Paused: {
                        Audio596993.this.updatePlayPauseButtons(false);
                        Audio596993.this.startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (Audio596993.this.seekBar == null) {
                            Audio596993.this.seekBar = (SeekBar) Audio596993.this.findViewById(R.id.seekbar);
                        }
                        if (Audio596993.this.seekBar != null) {
                            Audio596993.this.seekBar.setProgress(0);
                        }
                        Audio596993.this.setCurrentTimeText("0:00");
                        Audio596993.this.updatePlayPauseButtons(false);
                        Audio596993.this.showCurrentTime();
                        if (Audio596993.this.statusText == null || Audio596993.this.statusText.equals(Audio596993.this.getString(R.string.no_track))) break;
                        Audio596993.this.setTrackTitle("");
                        break;
                    }
                    case Preparing: {
                        if (Audio596993.this.audioService != null) {
                            Audio596993.this.setTrackTitle(Audio596993.this.audioService.getNowPlayingText());
                        }
                        Audio596993.this.updatePlayPauseButtons(true);
                        Audio596993.this.showCurrentTime();
                        if (Audio596993.this.seekBar != null) {
                            Audio596993.this.seekBar.setProgress(0);
                        }
                        Audio596993.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio596993.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra reads as 0; nothing happens when the seek bar was cleared
            // by onStop.
            if ("com.fenraRex.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio596993.this.seekBar != null) {
                    int n = intent.getIntExtra("com.fenraRex.extra.SEEK_POSITION", 0);
                    Audio596993.this.seekBar.setProgress(n);
                    Audio596993.this.setCurrentTimeText(TimeFormatter.format(n));
                }
                return;
            }
            // A null or empty text shows no_track. A real text arriving while the service is
            // stopped and a real title is shown is replaced by an empty title.
            if ("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.fenraRex.extra.NOW_PLAYING_TEXT");
                if (string != null && string.length() != 0) {
                    if (Audio596993.this.audioService != null && Audio596993.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio596993.this.statusText != null && !Audio596993.this.statusText.equals(Audio596993.this.getString(R.string.no_track))) {
                        string = "";
                    }
                } else {
                    string = Audio596993.this.getString(R.string.no_track);
                }
                Audio596993.this.setTrackTitle(string);
                return;
            }
            if ("com.fenraRex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message takes the title's place; a null message changes nothing.
            if ("com.fenraRex.broadcast.ERROR".equals(action)) {
                String string = intent.getStringExtra("com.fenraRex.extra.ERROR_MESSAGE");
                if (string != null) {
                    Audio596993.this.setTrackTitle(string);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * The service instance comes from the binder's reference; a null result skips the playlist
     * work below but still marks the connection bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio596993.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            Audio596993.this.serviceBound = true;
            Audio596993.this.updatePlaybackUi();
            if (Audio596993.this.audioService != null && Audio596993.this.isPlayingPlaylist() && Audio596993.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio596993.this.startBlinking();
            }

            // A non-empty service playlist that isSameAs this one is adopted, so the activity,
            // adapter and service share one object; an empty or missing one gets this playlist. A
            // different non-empty playlist is left alone.
            if (Audio596993.this.playlist != null && Audio596993.this.audioService != null) {
                Playlist boundPlaylist = Audio596993.this.audioService.getPlaylist();
                if (boundPlaylist != null && boundPlaylist.size() != 0) {
                    // the service already plays this playlist, take over its copy
                    if (Audio596993.this.playlist.isSameAs(boundPlaylist)) {
                        Audio596993.this.playlist = boundPlaylist;
                        Audio596993.this.audioService.startPosition = 0;
                        Audio596993.this.audioService.setResumeEnabled(false);
                        TrackAdapter adapter2 = (TrackAdapter) Audio596993.this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.setPlaylist(boundPlaylist);
                        }
                    }
                } else {
                    // no playlist yet on the audio service, so hand over the loaded one
                    Audio596993.this.audioService.setPlaylist(Audio596993.this.playlist);
                    Audio596993.this.audioService.startPosition = 0;
                    Audio596993.this.audioService.setResumeEnabled(false);
                }
                // Whichever of this callback and updatePlaylistView first sees both a playlist and
                // the service consumes the auto-play request, and both reset it so it runs once.
                if (Audio596993.this.autoPlayTrackIndex >= 0) {
                    Audio596993.this.playTrack(Audio596993.this.autoPlayTrackIndex);
                    Audio596993.this.autoPlayTrackIndex = -1;
                    Audio596993.this.autoPlayPending = false;
                } else if (Audio596993.this.autoPlayPending) {
                    Audio596993.this.playTrack(0);
                    Audio596993.this.autoPlayPending = false;
                }
            }
            Audio596993.this.updateShuffleIcon(Audio596993.this.getShuffleMode());
            Audio596993.this.updateRepeatIcon(Audio596993.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference stays, which is why playTrack checks
            // serviceBound before binding again.
            Audio596993.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){

        // selectCache runs before loadAndMerge, and the sync starts once both are done.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio596993.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

            Audio596993.this.cacheBound = true;
            Audio596993.this.cacheService.selectCache("audio_cache.dat");
            Audio596993.this.cacheService.loadAndMerge("Audio596993_cache.dat");
            Audio596993.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio596993.this.cacheBound = false;
            Audio596993.this.cacheListener = null;
        }
    };

    /**
     * Runs a new CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        // cancel(true) also sets isCancelled, which the background loop checks at each item.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    // brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        Audio596993 activity;

        @Override
        protected final void onPostExecute(Object object) {
            Boolean bl = (Boolean)object;
            if (!this.isCancelled() && bl && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean bl2 = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                int n;
                // When caching is disabled, every pinned item is unpinned and every downloaded one
                // falls back to NONE, whether its file exists or not.
                boolean bl3 = CacheSettings.isEnabled();
                boolean bl4 = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, the loop also marks the playing track and moves stale
                // PLAYING or STREAMING states to STOPPED.
                if (this.activity.audioService != null) {
                    boolean bl = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // and bl keeps the current-track branch from running.
                    AudioItem currentItem = bl ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n2 = this.activity.playlist.size();
                    bl2 = false;
                    for (n = 0; n < n2 && !this.isCancelled(); ++n) {
                        AudioItem audioItem = this.activity.playlist.getItem(n);
                        if (audioItem == null) continue;
                        String string = audioItem.uri;
                        boolean bl5 = audioItem.isSameTrack(currentItem);
                        if (this.activity.cacheService.isTracked(string)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(string);
                            // A pinned item stays pinned only while caching is on and its file
                            // exists; a downloaded unpinned item becomes pinned under the same
                            // condition or drops to NONE.
                            if (cacheItem.pinned) {
                                if (!(bl3 && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.cacheService.setPinned(string, false);
                                    bl2 = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (bl3 && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.cacheService.setPinned(string, true);
                                } else {
                                    // No cached file exists, so downgrade status
                                    this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.NONE);
                                }
                                bl2 = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // With auto-download on, queued items are queued again on the cache
                            // service; this does not count as a change.
                            if (bl4 && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!bl || !bl5)) {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.STOPPED);
                                bl2 = true;
                            }
                        }
                        // update for currently playing
                        if (bl && bl5) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.PAUSED);
                            }
                            bl2 = true;
                        }
                    }
                } else {
                    int n2 = this.activity.playlist.size();
                    bl2 = false;
                    for (n = 0; n < n2 && !this.isCancelled(); ++n) {
                        AudioItem audioItem = this.activity.playlist.getItem(n);
                        if (audioItem == null) continue;
                        String string = audioItem.uri;
                        if (!this.activity.cacheService.isTracked(string)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(string);
                        if (cacheItem.pinned) {
                            if (bl3 && this.activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                            this.activity.cacheService.setPinned(string, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                            if (bl3 && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.cacheService.setPinned(string, true);
                            } else {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheStatus.NONE);
                            }
                        }
                        bl2 = true;
                    }
                }
            }
            // Returned as a Boolean, which onPostExecute casts back.
            return bl2;
        }
    }
}
