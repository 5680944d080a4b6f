/*
 * Presents a list of audio tracks with a transport bar and drives playback through a bound
 * AudioService, keeping the list, buttons, seek bar and title in step with it. onStart binds the
 * audio and cache services and registers three local broadcast receivers, and onStop undoes each
 * of these, so bindings and receivers are held only between the two. The playlist is either built
 * from resource arrays in onCreate or, when it is expandable, requested from
 * Audio597609_PlaylistManager. The manager answers by broadcast and hands the list over through
 * its static current playlist. Each row's context menu sets the track as a ringtone, notification
 * or alarm sound after a write-settings and storage-permission sequence, and also shares it, shows
 * track info through asynchronous metadata tasks and dialogs 2 and 3, or controls its cached
 * download. CacheSyncTask reconciles the cache service's entries with the playlist and the
 * playback state, and redraws the rows when anything changed.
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
 * Acts as the click listener for the transport buttons, where onClick switches on the view id, and
 * as TrackAdapter's listener for row taps and row context menus. Apart from the options menu,
 * every user action on this screen enters through one of these three entry points.
 */
public class Audio597609 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {

    /**
     * Stays -1 until onCreate resolves it from AppInfo.getNameResId. The resolved name fills the
     * share text when no track text is available.
     */
    int appNameRes = -1;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers register and unregister through this instance, so
     * they only receive broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances of this screen. isParentReachable asks it whether the parent under
     * the key "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of dialog 2, inflated in onCreateDialog. prepareDialogViews writes the trackInfo
     * strings into it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows, reapplied by a
     * post from prepareDialogViews, and reset to 0 for each newly shown result.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, written by showTrackInfo and saved and restored with the instance
     * state, so a recreated screen can refill dialog 2 without fetching again. An empty or null
     * value hides that section, and a missing title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Context action 6 sets it before dialog 3 opens, and it is
     * cleared when the fetch ends, fails or is cancelled. It is saved as a parcelable, so after
     * recreation the restored value marks a fetch as pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it. It is null when no fetch runs.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNotLastFailedStream before a live-stream fetch starts, and carried across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastFailedStreamUrl;
    /**
     * True when the tracks come from Audio597609_PlaylistManager instead of being built from
     * resource arrays. It decides whether onStop saves the list and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears the flag. An
     * explicit autoPlayTrack index takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains instance state, and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, kept only while needRefresh holds. startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is true for expandable playlists, which can
     * be expanded again on demand.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open. Its OK button or a cancel clears it, and it is saved so
     * a recreated screen knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The playlist behind the list adapter. It can be replaced by the service's own instance on
     * connection, by a playlist the manager loaded or expanded, or by the one built locally in
     * onCreate. Most methods tolerate it being null while a load is in flight.
     */
    private Playlist playlist;
    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and the row that wait for a permission
     * step. Both are -1 when nothing waits, and every path that ends the wait resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * These views are looked up lazily by the setters below. onStop nulls seekBar and titleView so
     * that the next updateSeekBar and setTrackTitle find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background colour of the controls bar, taken from the toolbar swatch.
     */
    private int swatchColor;
    /**
     * activeColor tints play, pause, prev, next, the times and the title, and also the shuffle or
     * repeat icon when that mode is on. inactiveColor tints shuffle and repeat when they are off.
     * applyColors replaces both initial values from onCreate onward.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound becomes true on connection. serviceBinding is true from the bind call until
     * onStop, so onStart does not issue a second bind while the first one is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected.
     * showShareAction decides whether the toolbar share action is shown or removed.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker run, so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity. The track-info paths post their dialog and
     * toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra on first creation, -1 for none. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and the service consumes
     * it and sets it back to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing. It is saved and
     * restored. updateSeekBar overwrites it with the service's now-playing text only when it is
     * null or equals no_track, or when the title view is not yet known.
     */
    private String statusText;

    /**
     * Connection to AudioService. On connect it takes the instance from the binder, reconciles the
     * two playlists, performs any pending autoplay and syncs the shuffle and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() may yield null, so every step below checks
            // audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar, times and title need audioService, so they are refreshed as soon as it
            // is known.
            updateSeekBar();

            // Resumes the blinking time display when the service is paused on this screen's
            // playlist.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // A service without tracks takes this screen's list. A service already holding the
            // same list lends its own instance, so screen and service share one current index and
            // playback state. A service on a different list is left alone and keeps playing it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    } else {
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                        if (samePlaylist) {
                            // After the screen adopts the service's instance, index changes made
                            // by either side are seen by both. The adapter is rebound to the new
                            // instance below.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            TrackAdapter trackAdapter = (TrackAdapter) playlistView.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Pending autoplay runs only after the handoff above, so playTrack hands the
                    // service the reconciled list. An explicit index wins over the default track
                    // 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService itself stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds the result of bindService, so a bind that the system refused is never unbound in
     * onStop.
     */
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Cache service instance taken from the binder. The context menu, the download actions
            // and CacheSyncTask use it directly.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Select cache and load data
            cacheService.selectCache("audio_cache.dat");
            // The shared cache is selected first, then this screen's own cache data is merged into
            // it. Only then does the sync start, since startCacheSync returns early until
            // cacheService is set.
            cacheService.loadAndMerge("Audio597609_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService itself is not cleared here, so later calls still see the last instance.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the current-time view on each run of the DelayedRunnable. It is started when the
     * service reports Paused and stopped by stopTimeBlink, which leaves the view visible. Example:
     * starting from blinkVisible false, successive runs make the time invisible, visible, then
     * invisible.
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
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
     * Copies the service position into the seek bar and current time. It then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 is set on the bar as is, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is this screen's own title resource, and the type string is fixed to
        // Audio.
        return getString(R.string.Audio597609_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty, so this screen does nothing when the user leaves it through the home key
     * or similar.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate looks up the controls stub and the list from it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls and list views, restored state, the autoplay
     * request, the playlist itself, and finally volume stream, banner, rotation and colours. The
     * playlist step reads the restored flags, so state restoration must come before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597609_activity_title);

        // The controls layout is inflated into the stub. View.NO_ID makes the inflated root keep
        // the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause may already be known from an earlier lookup. Like prev, next, shuffle and
        // repeat, both report their clicks to onClick.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check here, in playTrack and in
        // several other methods.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; later code reads the stored field.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }

        // Raised below when the saved state shows the info dialog open or a fetch pending. It
        // later drops the playlist load age to 0.
        boolean trackInfoWasPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoWasPending becomes true when the track info dialog was open or a track info
            // fetch was under way.
            trackInfoWasPending = showingTrackInfo;
            // These keys are written by onSaveInstanceState. Absent strings come back as null, and
            // the scroll offset defaults to 0.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was running when the screen was destroyed. Keeping it
            // lets dialog 3 start the fetch again when the dialog is restored.
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (audioItem != null) {
                gettingTrackItem = audioItem;
                trackInfoWasPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text and the statusText field together.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The animation, refresh and expandability flags are restored so a list that is still
            // loading keeps its menu state. The branch below can recompute playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack index can start playback from this creation.
        autoPlayPending = false;

        // If the playlist manager is idle, the list is requested or built now. If the manager is
        // loading or expanding, its later broadcast delivers the list to PlaylistManagerReceiver.
        // In that case only the flags are set here, and the refresh animation is shown while it
        // expands.
        if (!Audio597609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597609_track_types,
                    R.array.Audio597609_track_files);

            // If the playlist can be expanded, load it
            if (playlistExpandable) {
                // Expandable lists keep the refresh action.
                needRefresh = true;
                // 86400000 ms is 24 hours. The limit goes to the manager with the load request,
                // and 0 is sent instead when track info was showing or pending.
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || trackInfoWasPending) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built locally from the four resource arrays. They use
                // the same id, expand mode and class name that expandPlaylist uses, plus the
                // stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio597609/playlist_1";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio597609_track_files,
                        R.array.Audio597609_track_titles,
                        R.array.Audio597609_track_descriptions,
                        R.array.Audio597609_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter, restores the scroll position and attempts the cache sync
                // for the built list.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; on recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio597609_track_types,
                        R.array.Audio597609_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio597609_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into contentAdLayout, and onDelayedAdLoad loads it again.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            //noinspection WrongConstant
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the primary colour of the toolbar theme.
        applyColors(-1);
    }

    /**
     * Computes activeColor and inactiveColor and tints the controls. With desiredColor -1, the
     * toolbar theme's primary colour is used if the theme attribute is set; otherwise activeColor
     * keeps its value. Any other value is used as given. inactiveColor starts equal to activeColor
     * and becomes the theme's secondary colour for it when the theme exists.
     */
    private void applyColors(int desiredColor) {
        // Apply color theme where needed
        if (desiredColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = desiredColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // The play, pause, prev and next icons and the title and time texts take activeColor.
        // Shuffle and repeat start with inactiveColor until updateShuffleIcon and updateRepeatIcon
        // recolour them for their mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * -1 means there is no swatch colour; any other value becomes the controls bar background. The
     * icons are recoloured in both cases, from desiredColor or, when that is -1, from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int desiredColor) {
        if (primaryDarkColor != -1) {
            swatchColor = primaryDarkColor;

            LinearLayout content = findViewById(R.id.music_controls);
            if (content != null) {
                content.setBackgroundColor(swatchColor);
            }
        }
        applyColors(desiredColor);
    }

    /**
     * Builds "audio_event": "Audio" lower-cased gives "audio", and the suffix is appended to it.
     */
    private static String audioEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a second
     * onStart without an onStop in between does not repeat it. The player type from preferences is
     * refreshed first.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound) {
            // serviceBinding stays true until onStop, so repeated starts during a slow connection
            // do not bind again.
            if (!serviceBinding) {
                serviceBinding = true;

                // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent intent = new Intent("com.fenraRex.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the cache service, for the cache entries of the context menu and CacheSyncTask
        if (!cacheBound) {
            // cacheBound is taken from bindService at once, before the connection callback runs. A
            // refused bind therefore leaves it false, and the next onStart tries again.
            Intent cacheIntent = new Intent("com.fenraRex.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Add service receiver
        if (audioServiceReceiver == null) {
            // All five service broadcasts go to AudioServiceReceiver, which ignores them unless
            // the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.fenraRex.broadcast.STATE_CHANGED");
            filter.addAction("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenraRex.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenraRex.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenraRex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Add ringtone receiver
        if (ringtoneReceiver == null) {
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenraRex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Add playlist receiver
        if (playlistReceiver == null) {
            // The loaded, not loaded, saved, expanded and error broadcasts from the playlist
            // manager, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenraRex.Audio597609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // seekBar was nulled in onStop, so this looks it up again. It redraws the controls from
        // the service state if the service is already known.
        updateSeekBar();
    }

    /**
     * Runs when a stopped screen comes back. For expandable lists it refreshes ads and acts on the
     * manager's status: EXPANDED expands again, SAVED reloads the saved file with the 24-hour
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio597609_PlaylistManager.readStatus(this);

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

    /**
     * Stores the list scroll position each time the screen is paused, so restoreListPosition can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving, except while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio597609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled, and its onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding, also of a bind not yet connected, clears serviceBinding so onStart binds again.
        // audioService itself is kept until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbinds only a bind that succeeded.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that updateSeekBar and setTrackTitle look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;

        // Removes the progress view from the refresh item and clears startProgressWhenReady. A
        // manager broadcast sent after this is not received, since its receiver was just
        // unregistered.
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata fetch that is still running, and drops the item and the service reference
     * before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys. The fetching item is written
     * only when a fetch is pending, so its presence on restore means a fetch must restart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays. The manager's current
     * playlist is first set to an empty one carrying this screen's id, expand mode, stored modes
     * and class name. The intent carries the array ids, the save file name and a request to save
     * after expanding. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        // Expand playlist in the playlist manager service
        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.fenraRex.Audio597609.PlaylistManager.action.EXPAND",
                null, context, Audio597609_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio597609/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The base playlist is placed in the manager's static slot before the intent is sent.
        Audio597609_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597609_track_files);
        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597609_track_titles);
        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597609_track_descriptions);
        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597609_track_types);

        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME",
                "Audio597609_playlist.json");
        expandIntent.putExtra("com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the scroll, restarts the cache sync and
     * applies any pending autoplay. Without playlistView nothing happens. With no service yet, the
     * autoplay state is left for onServiceConnected to act on.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter, with this screen as click and context listener.
        // Later calls only swap the playlist into the existing adapter.
        if (playlistView.getAdapter() == null) {
            // Create an adapter
            playlistView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio597609));
        } else {
            // Refresh the list view
            TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // Autoplay starts only when the service is stopped, or when it is paused on a different
        // playlist. A service that is playing anything, or is paused on this list, is not
        // interrupted. Example: with the service paused on this same playlist and autoPlayTrack 2,
        // nothing plays and autoPlayTrack becomes -1.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // The index is consumed whether or not it played, so a later refresh does not
                    // start it.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    // interface TrackClickListener
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // A tap always starts the tapped row through playTrack, even when it is the current track.
        playTrack(position);

        audioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the playlist's current index. Then, if the adapter yields an item and the
     * service is known, it hands the whole list to the service and sends the play action with
     * TRACK_INDEX. Without an item or a service, only the index changes. If the service is not
     * bound, the same intent is used to bind it; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // playlistView must be set, which onCreate ensures.
        TrackAdapter adapter = (TrackAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.fenraRex.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropped so that the next setTrackTitle looks the title view up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position uses getPreferences, the
     * activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenraRex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist and recolours the icon. It stores
     * the mode under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at
     * once. A non-empty alert is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String alert) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (alert != null && alert.length() > 0) {
            showToast(alert);
        }
    }

    /**
     * Applies the shuffle mode to the screen's playlist and to the service's, reshuffling when
     * SHUFFLE is chosen, then updates the icon and stores PLAYLIST_MODE. The service list is
     * reshuffled only when hasSameOrder reports that its order differs from this screen's list, or
     * when the screen has no playlist. When both are already in the same order, for instance right
     * after the screen list was shuffled, the service list keeps that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String alert) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (alert != null && alert.length() > 0) {
            showToast(alert);
        }
    }

    /**
     * Returns the stored mode. loadRepeatMode falls back to OFF for a missing key and returns null
     * only when getPrefs does, so the playlist, service and OFF fallbacks here apply only in that
     * case.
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
     * Same scheme as getRepeatMode: the stored value, which defaults to SEQUENTIAL, is used unless
     * getPrefs returns null.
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant. setRepeatMode stores only a constant's name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * PLAYLIST_MODE is written only by setShuffleMode, from a ShuffleMode constant's name, so
     * valueOf finds a match for it.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row as the list position. The -1 returned when no row is
     * fully visible is stored as 0. With a playlist, it also stores the playlist's playback state
     * name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the list view's list index in preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu and either pins the share action with its icon or removes it. It
     * keeps the refresh item only when needRefresh holds. A refresh animation requested before
     * this point starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on. Repeat ONE_TRACK and ALL_TRACKS check their own entries,
     * and every other mode leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle menu item state
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedMenuItem = subMenu.findItem(id);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        // Set the repeat menu item state
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(id);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; anything else goes to the base class. The shuffle entries
     * apply their mode but leave handled false, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; without one, the item falls
            // through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the scroll position first, since expanding replaces the list and refreshList
            // then restores the position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                audioEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop goes to the service as an intent, and the item is reported handled even when
            // there is no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text is built from the service's now-playing text when it has a track, or
            // from the playlist's current item otherwise, and falls back to the app name. Example:
            // a now-playing text "Song A" with a shareable item gives the listening_to text for
            // "Song A", then a space and the item URI. A now-playing text equal to no_track is not
            // used.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String text = getString(R.string.no_track);
                        if (!nowPlaying.equals(text)) {
                            listeningTo = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem playingAudioItem = audioService.getCurrentItem();
                    if (playingAudioItem != null && playingAudioItem.isUrlShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + playingAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameRes));
                }

                // A plain-text ACTION_SEND lets the user pick the app that receives the text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a playlist exist and isSameAs reports that the service
     * holds the same list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return false;
    }

    // interface TrackContextListener
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info (group 6) is offered only when the row has an item, and the
                    // header then shows that item's title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone additionally needs a phone radio; the notification and alarm sounds
                // do not.
                if (canSetRingtone) {
                    if (isPhoneAvailable()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache entries: 11 download and play, 12 download, 13 cancel download, 19 delete
                // the cached file. Live streams are never downloaded.
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Untracked URIs get CacheItem.empty(), so the status checks below need no
                    // null test.
                    CacheItem cacheItem = CacheItem.empty();
                    if (cacheService != null && cacheService.isTracked(audioItem.uri)) {
                        cacheItem = cacheService.getCacheItem(audioItem.uri);
                    }
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    if (cacheItem.status == CacheItem.CacheStatus.QUEUED
                            || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // 14 play on another row or a stopped one; 15 resume, 18 play from the beginning,
                // 16 pause and 17 stop act on the service's current track of this playlist only.
                boolean isCurrentTrack = isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position);
                // isCurrentTrack can only be true when audioService is set, since
                // isPlayingThisPlaylist checks it. The service calls here therefore run only after
                // short-circuiting has ruled out a null service. Example: a paused current row
                // gets resume (15), play from beginning (18) and stop (17), while any other row
                // gets only play (14).
                if (!isCurrentTrack || audioService.isStopped()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
                }
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            }
        }
    }

    /**
     * The item id is the row, and the group id is the action code set in onCreateTrackContextMenu.
     * An id of -1 marks an item not created there and goes to the base class, as does any unknown
     * group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int requestCode = item.getGroupId();
        switch (requestCode) {
            // The sound actions first need permission to write system settings. If it is granted,
            // they go straight to the storage-permission step; otherwise the user is sent to grant
            // it, and onActivityResult resumes the flow.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;
            // Shares the text from getListeningText for that row, or the app-name fallback. A
            // missing item or playlist only shows an error toast.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and shows the progress dialog; the dialog's onPrepareDialog starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: builds a play intent for this row and a load intent for the saved
            // playlist file. Both are wrapped as service PendingIntents and handed to the cache
            // service, to be used once the download finishes. Each PendingIntent gets a fresh
            // request code from RequestIdGenerator, so an earlier one with the same action is not
            // reused with its old extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            int generatedRequestCode;
                            generatedRequestCode = RequestIdGenerator.next();

                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.fenraRex.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.fenraRex.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.fenraRex.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio597609_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.fenraRex.extra.TITLE", trackTitle);
                            }

                            Intent loadServiceIntent = Audio597609_PlaylistManager
                                    .createLoadIntent(this, "Audio597609_playlist.json");
                            int loadRequestCode = RequestIdGenerator.next();

                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    loadRequestCode, loadServiceIntent, 0);

                            intent.putExtra("com.fenraRex.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    generatedRequestCode, intent, 0);
                            // If the cache service is not bound, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with autoplay on.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.fenraRex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenraRex.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.fenraRex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }

                                audioEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only: the item is queued directly on the bound cache service, or sent as a
            // DOWNLOAD intent with autoplay off. Live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenraRex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fenraRex.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fenraRex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Play (14) and resume (15) both go through playTrack, which starts the row with the
            // service's play action.
            case 14:
                playTrack(trackIndex);
                audioEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                audioEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only if the row is the service's current track in this playlist,
            // so a stale menu on another row does nothing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = thisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = thisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Play from beginning: for the current track, the service seeks to 0 and the stored
            // cache progress is reset. For another row, only the stored progress is reset, which
            // needs the cache service. The rows are redrawn when either of these happened.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean result = false;
                        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = thisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            result = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                                result = true;
                            }
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or sends a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent(
                                    "com.fenraRex.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.fenraRex.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when its guard skipped the work.
        return true;
    }

    /**
     * Records the pending action and row. If storage permission is missing, it requests it,
     * showing the rationale dialog first when the system suggests one. If the permission is
     * already granted, it sets the sound at once and clears the pending values. The action code
     * doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * sound type.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field, which still holds this call's
                                        // action code unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio597609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The negative button, or any other answer, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // No explanation needed, we can request the permission.
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Back or a tap
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types and, when the first result is granted, sets the
     * pending row. Example: code 2 granted with pendingTrackIndex 4 sets row 4 as the notification
     * sound. The pending values are cleared after every result, whether granted, denied or passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and row and asks the user to allow settings writes. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles. Any
     * other answer, or a cancel, clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:com.fenraRex"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). On older versions, writing settings needs
     * no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Fills the info texts from a fetch result and opens dialog 2. The fetch fields are cleared at
     * once. The dialog work is posted to handler, so it runs on that handler's thread whatever
     * thread called in.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it anew.
                    Audio597609.this.removeDialog(3);

                    // A null result, or one that is the same object as LoadResult.empty(), gives
                    // just the item title and no server section. Otherwise the song title, when
                    // present, is appended to the title after two line separators. The server
                    // section lists status, listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() != 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // serverStatus 0 reads as offline; any other value reads as online.
                        int resId = result.serverStatus == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online;
                        trackInfoShoutcast = getString(resId)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so prepareDialogViews hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 only once, and onPrepareDialog refills it on
                    // each show.
                    showDialog(2);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the last one stored. lastFailedStreamUrl is
     * volatile because it can be read off the main thread.
     */
    private boolean isNotLastFailedStream(String uri) {
        // Example: with lastFailedStreamUrl null, any non-null URI gives true; with it equal to
        // the URI, the result is false.
        return uri != null && !uri.equals(lastFailedStreamUrl);
    }

    /**
     * Forgets the pending fetch and its item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Resets the info dialog before it is shown, so it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Uses the same fill logic as onPrepareDialog, so an open dialog can be refreshed after
        // the fields change.
        prepareDialogViews(2);
    }

    /**
     * Builds the two dialogs of this screen: 2 shows track info in an inflated view, and 3 is an
     * indeterminate progress dialog shown during a fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is built, so prepareDialogViews
                // always fills the view of the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog. If no task is set, the cancel
                // only dismisses the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog, after creation for new dialogs, so the content always reflects the
     * current fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialogViews(id);
    }

    /**
     * The work of onPrepareDialog: 2 fills the info views, 3 starts the fetch.
     */
    private void prepareDialogViews(int id) {

        // Both cases need their state fields set beforehand: showTrackInfo sets them for 2, and
        // gettingTrackItem must be set for 3.
        switch (id) {
            case 2:
                // Skipped when the dialog was not opened through showTrackInfo or when its view is
                // gone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text. All three
                    // are shown when the section's text is non-empty, and all three are hidden
                    // otherwise. Artist, album, year, server and description follow this same
                    // pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied from a post on the scroll view,
                            // which runs after this method has set the text. This happens only
                            // when the description section is shown.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch for gettingTrackItem. Live streams use ActionHandler with a
                // load listener, assets use an AssetMetadataTask on an opened file descriptor, and
                // other items use an OnlineMetadataTask. Each task is kept in trackInfoTask so it
                // can be cancelled.
                AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    // For live streams, a fetch runs only when the URI differs from
                    // lastFailedStreamUrl. A repeat of the last URI shows the dialog at once with an
                    // empty result.
                    if (audioItem.type.isLiveStream()) {
                        if (isNotLastFailedStream(audioItem.uri)) {
                            gettingTrackItem = audioItem;

                            Audio597609TrackInfoLoadListener callback = new Audio597609TrackInfoLoadListener(this,
                                    audioItem);

                            ActionHandler actionHandler =
                                    new ActionHandler(callback);
                            trackInfoTask = actionHandler;
                            actionHandler.execute(audioItem.uri);
                        } else {
                            // Calls showTrackInfo directly, which removes the progress dialog and
                            // opens dialog 2.
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        gettingTrackItem = audioItem;

                        Audio597609TrackInfoReadyCallback callback = new Audio597609TrackInfoReadyCallback(
                                this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask =
                                    new AssetMetadataTask(callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                AssetFileDescriptor fd = null;
                                String uriString = audioItem.uri;
                                // Asset paths are resolved under the playlist's folder when it is
                                // set. For example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3". With no playlist yet (a recreate while it loads)
                                // the URI is used alone.
                                String relativePath = uriString;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + uriString;
                                }
                                fd = getAssets().openFd(relativePath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio597609.this,
                                                    R.string.unable_to_read_track,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            OnlineMetadataTask onlineMetadataTask =
                                    new OnlineMetadataTask(callback);
                            trackInfoTask = onlineMetadataTask;
                            onlineMetadataTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and the same toast is
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio597609.this,
                                        R.string.unable_to_read_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. When access was granted and an
     * action is pending, the flow continues with the storage-permission step; otherwise the
     * pending action is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. If the service is not available
     * at all, a phone is assumed.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row with an item, and an
     * item that is not a live stream; a ringtone also needs a phone. Each failed check ends with a
     * toast. After that, SetRingtoneService gets the item, the playlist folder and the sound type,
     * and reports back by broadcast. Example: an alarm sound on a device without a phone passes,
     * while a ringtone there does not.
     */
    private void setAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!isPhoneAvailable()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Gives the name used in the toasts. Any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and setAsSound passes only those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, so read-only media counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for an item: the title, then artist, album and year in
     * parentheses separated by commas when any of them are present, then the URI if
     * isUrlShareable. Example: title "Song", artist "Band" and album "Live" give "Song (Band,
     * Live)", and an album "Live" alone gives "Song (Live)". Without a title the URI alone is
     * used, and with neither an empty string fills the template.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = name + " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = name;
                }
                if (audioItem.isUrlShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Handles the transport buttons by view id; a null view is ignored. Play, pause and stop need
     * the service. Prev and next act on the service only when it plays this playlist; otherwise
     * they move this list's current index and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands the service this list and starts at its current index, or at 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenraRex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    audioEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService
                            .getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * With the refresh item known, its action view becomes the indeterminate progress layout.
     * Otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play button from the service; nothing happens if the
     * layout has no seek bar. The bar is enabled only when the service plays this playlist. In
     * that case its maximum is the duration, a time of -1 shows 0:00, polling starts while playing
     * and user drags seek. In every other case the controls are reset to no_track and 0:00,
     * blinking stops and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // The service's now-playing text replaces the title only when no title view is
                    // known yet or the current text is unset or no_track. Otherwise a title set
                    // meanwhile, such as an error message, is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progressUpdater loop, which keeps reposting itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user changes seek the service, and
                // the time text follows the drag.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekbar, int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekbar) {
                            }
                        });

                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with an age limit. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an
     * expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist from the playlist manager service
        Intent loadIntent = new Intent("com.fenraRex.Audio597609.PlaylistManager.action.LOAD",
                null, this, Audio597609_PlaylistManager.class);
        loadIntent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME",
                "Audio597609_playlist.json");
        loadIntent.putExtra("com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list travels through the manager's static current playlist, so it is set before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        // Save playlist in the playlist manager service
        Intent saveIntent = new Intent("com.fenraRex.Audio597609.PlaylistManager.action.SAVE",
                null, this, Audio597609_PlaylistManager.class);
        saveIntent.putExtra("com.fenraRex.PlaylistManager.extra.FILENAME",
                "Audio597609_playlist.json");

        Audio597609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this playlist, and play in every other case.
     */
    private void setPlayButtonState(boolean playing) {
        boolean state = true;  // false = show pause button, true = show play button
        if (playing && isPlayingThisPlaylist()) {
            state = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state == false) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state == false) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with inactiveColor. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with activeColor. In ALL_TRACKS the
     * second setColorFilter call replaces the first, so activeColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeat) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * One toast is reused for all alerts; showToast sets its text and shows it again.
     */
    private Toast toast = null;

    private void showToast(String alert) {
        if (alert != null) {
            if (alert.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(alert);
                    toast.show();
                }
            }
        }
    }

    /**
     * Each of these setters finds its view on first use and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking only when the time view is known, and leaves the view visible so a pause that
     * ends mid-blink does not leave the time hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // True when the cache service knows a local file for the name and that file exists
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist listPlaylist) {
        // Hands the loaded list to the service. If the service already holds a list that does not
        // match and is not the same list, nothing is handed over. For the same list, the current
        // track is carried over: the service's index is kept when its item is the one playing;
        // otherwise the playing item is looked up in the new list by item, then by URI. Example:
        // service index 3 with the playing item at 5 in the loaded list gives index 5.
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(listPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrackIndex = listPlaylist.indexOf(nowPlayingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = listPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (listPlaylist.isValidIndex(currentTrackIndex)) {
                        listPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                listPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service without a playlist receives the list directly.
            audioService.setPlaylist(listPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenraRex.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // value, null included.
                String stateName = intent.getStringExtra("com.fenraRex.extra.STATE");
                intent.getIntExtra("com.fenraRex.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the bar. Paused shows play and starts blinking. Stopped resets the
                    // bar, shows play and clears a title that is not no_track. Playing redraws
                    // everything through updateSeekBar.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        setPlayButtonState(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        setPlayButtonState(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonState(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayButtonState(true);
                        stopTimeBlink();
                        break;
                }

                // The rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenraRex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time only when the seek bar is known.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenraRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped and the title is not
                // no_track, the text is blanked instead.
                String nowPlaying = intent.getStringExtra("com.fenraRex.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenraRex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenraRex.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String message = intent.getStringExtra("com.fenraRex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives results from the playlist manager. A loaded or expanded list replaces the screen's
     * playlist, keeps the stored modes, goes to the service and refreshes the list. A not-loaded
     * result triggers an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before playlist is
                // replaced: it should only when it has no list or holds the same one the screen
                // had.
                boolean updateService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio597609_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded list
                    // carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a loaded list, without saving here, since the expand
                // request asked the manager to save after expanding. The refresh animation stops
                // in every case.
                boolean updateService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio597609_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenraRex.Audio597609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenraRex.Audio597609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here. A status that names no PlaylistStatus
                // constant makes valueOf throw.
                String status = intent.getStringExtra("com.fenraRex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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
     * Runs a new CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        // Called after the adapter is refreshed and after the cache service connects, so whichever
        // of the two happens second starts the sync. An earlier task is cancelled, so only the
        // newest one redraws.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles, in the background, the cache service's entry for every row with the files on
     * storage and with the service's playback state, and returns true when anything changed.
     * activity must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio597609 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean syncResult = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // storageAvailable comes from CacheSettings.isEnabled and gates every pin.
                // downloadAllowed comes from isAutoDownloadEnabled and gates re-queueing.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the comparison item and thisPlaylist is false. No row is then treated as the
                    // playing one.
                    AudioItem activeItem;
                    if (thisPlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    // Stops early when cancelled, leaving the remaining rows untouched.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(activeItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when storageAvailable is false or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned if its file
                                // exists, and reset to NONE otherwise. Example: a DOWNLOADED row
                                // whose file was deleted becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        syncResult = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    syncResult = true;
                                }

                                // status is read from the CacheItem that was fetched before the
                                // updates above.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued rows are queued again when auto-download is allowed. Rows
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!thisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                    syncResult = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused. A stopped service leaves its status alone.
                            if (thisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    syncResult = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    syncResult = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run. Rows that need no
                    // change are skipped with continue, and every other tracked row counts as a
                    // change.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (storageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                syncResult = true;
                            }
                        }
                    }
                }
            }
            return syncResult;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground. The rows are redrawn only when something changed
            // and the task was not cancelled.
            Boolean doRefresh = (Boolean) result;

            if (!isCancelled()) {
                if (doRefresh) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
