package com.fenraRex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current track of one playlist with a MediaPlayer. The screens bind to it for its
 * state and send it the play, pause, stop, previous and next actions; it reports every change
 * with local broadcasts. Asset tracks are opened from the playlist's asset folder; a remote track
 * downloaded into the screens' cache plays from its file, other remote tracks and live streams are
 * streamed from their uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state. The names travel as the STATE extra and are read back with valueOf. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";

    private static final String PLAY_ACTION = "com.fenraRex.audio.action.PLAY";
    private static final String PAUSE_ACTION = "com.fenraRex.audio.action.PAUSE";
    private static final String STOP_ACTION = "com.fenraRex.audio.action.STOP";
    private static final String PREVIOUS_ACTION = "com.fenraRex.audio.action.PREVIOUS";
    private static final String NEXT_ACTION = "com.fenraRex.audio.action.NEXT";

    private static final String TRACK_INDEX_EXTRA = "com.fenraRex.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.fenraRex.extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID_EXTRA = "com.fenraRex.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.fenraRex.extra.PLAYLIST_LOAD_INTENT";
    private static final String STATE_EXTRA = "com.fenraRex.extra.STATE";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.fenraRex.extra.NOW_PLAYING_TEXT";
    private static final String SEEK_POSITION_EXTRA = "com.fenraRex.extra.SEEK_POSITION";
    private static final String ERROR_MESSAGE_EXTRA = "com.fenraRex.extra.ERROR_MESSAGE";
    private static final String MANAGER_PLAYLIST_ID_EXTRA = "com.fenraRex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATE_CHANGED_BROADCAST = "com.fenraRex.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.fenraRex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = "com.fenraRex.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = "com.fenraRex.broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST = "com.fenraRex.broadcast.ERROR";

    /** The cache file that the screens select; its map tells which tracks are downloaded. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running service, for the managers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /** The playlist a manager loaded last, picked up when its PLAYLIST_LOADED broadcast comes. */
    private static volatile Playlist loadedPlaylist;

    /** Where the next track starts, in ms. The screens set it to 0 before each play. */
    public int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /** Where each track was left, by uri, so that it can continue there when resume is on. */
    private final Map<String, Integer> leftPositions = new HashMap<>();

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean prepared;
    /** Whether the player reads the current track from the network. */
    private boolean streaming;
    private boolean resumeEnabled = true;
    private int playerType;

    /** Waits for a manager to load the playlist that a play request names. */
    private BroadcastReceiver loadReceiver;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        this.playerType = intent.getIntExtra(PLAYER_TYPE_EXTRA, this.playerType);
        if (PLAY_ACTION.equals(action)) {
            onPlayAction(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            if (this.playbackState == PlaybackState.Playing) {
                pause();
            } else if (this.playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (this.playlist != null && this.playlist.size() > 0) {
                this.playlist.previous();
                playCurrent();
            }
        } else if (NEXT_ACTION.equals(action)) {
            if (this.playlist != null && this.playlist.size() > 0) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPendingLoad();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX. A request that names a playlist the service does not hold first has that
     * playlist's manager load it.
     */
    private void onPlayAction(Intent intent) {
        int index = intent.getIntExtra(TRACK_INDEX_EXTRA, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(PLAYLIST_ID_EXTRA);
        String prefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX_EXTRA);
        PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT_EXTRA);
        if (playlistId != null && prefix != null && loadIntent != null
                && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            loadAndPlay(playlistId, prefix, loadIntent, index);
            return;
        }
        // a later play request wins over one still waiting for its playlist
        cancelPendingLoad();
        play(index);
    }

    private void loadAndPlay(String playlistId, String prefix, PendingIntent loadIntent, int index) {
        cancelPendingLoad();
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        this.loadReceiver = new PlaylistLoadReceiver(prefix);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "playlist load intent cancelled", e);
            cancelPendingLoad();
        }
    }

    private void cancelPendingLoad() {
        if (this.loadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loadReceiver);
            this.loadReceiver = null;
        }
        this.pendingPlaylistId = null;
    }

    /**
     * Plays the item at index, or resumes it when the service is paused on that item. Index -1 (no
     * track chosen yet) plays the first track of the play order.
     */
    private void play(int index) {
        if (index == -1 && this.playlist != null) {
            this.playlist.setCurrentIndex(-1);
            this.playlist.next(Playlist.AdvanceType.MANUAL);
            index = this.playlist.getCurrentIndex();
        }
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        this.playlist.setCurrentIndex(index);
        if (this.player != null && AudioItem.isSameItem(item, this.currentItem)
                && this.playbackState != PlaybackState.Stopped) {
            if (this.playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        start(item);
    }

    private void playCurrent() {
        play(this.playlist.getCurrentIndex());
    }

    /** Opens item in a new player and prepares it; onPrepared starts it. */
    private void start(AudioItem item) {
        rememberPosition();
        releasePlayer();
        boolean trackChanged = !AudioItem.isSameItem(item, this.currentItem);
        this.currentItem = item;
        if (trackChanged) {
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST).putExtra(NOW_PLAYING_TEXT_EXTRA, getNowPlayingText()));
            broadcast(new Intent(TRACK_CHANGED_BROADCAST));
        }
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
                this.streaming = path.length() == 0 || !new File(path).exists();
                this.player.setDataSource(this.streaming ? item.uri : path);
            }
            setPlaybackState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + item.uri, e);
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        this.prepared = true;
        int position = this.startPosition;
        if (this.resumeEnabled && position == 0 && this.currentItem != null) {
            Integer left = this.leftPositions.get(this.currentItem.uri);
            position = left != null ? left : 0;
        }
        this.startPosition = 0;
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Advances by the repeat mode (the playlist's AUTOMATIC step): the same track again, on with
     * wrapping, or on to a stop after the last track, which stays the current one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if (this.currentItem != null) {
            this.leftPositions.remove(this.currentItem.uri);
        }
        releasePlayer();
        int index = this.playlist.getCurrentIndex();
        this.playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (this.playlist.getCurrentIndex() == -1) {
            this.playlist.setCurrentIndex(index);
            stop();
            return;
        }
        start(this.playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    /** Broadcasts ERROR with message and stops. */
    private void fail(String message) {
        broadcast(new Intent(ERROR_BROADCAST).putExtra(ERROR_MESSAGE_EXTRA, message));
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void pause() {
        this.player.pause();
        setPlaybackState(PlaybackState.Paused);
    }

    private void resume() {
        this.player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    private void stop() {
        rememberPosition();
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    private void rememberPosition() {
        if (this.currentItem != null && this.prepared && !this.currentItem.type.isLiveStream()) {
            this.leftPositions.put(this.currentItem.uri, this.player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
    }

    private void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        broadcast(new Intent(STATE_CHANGED_BROADCAST).putExtra(STATE_EXTRA, state.name()).putExtra(PLAYER_TYPE_EXTRA, this.playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track started again continues where it was left. */
    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The current track's title, or "" without a track. */
    public String getNowPlayingText() {
        return this.currentItem != null && this.currentItem.title != null ? this.currentItem.title : "";
    }

    public boolean hasTrack() {
        return this.player != null && this.currentItem != null;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    /** Whether the player reads the current track from the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return this.streaming;
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 while it is unknown. */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /** Moves the prepared track to ms and broadcasts POSITION_CHANGED. */
    public void seekTo(int ms) {
        if (!this.prepared) {
            return;
        }
        this.player.seekTo(ms);
        broadcast(new Intent(POSITION_CHANGED_BROADCAST).putExtra(SEEK_POSITION_EXTRA, ms));
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }

    /** Called on a manager's worker thread after it loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        loadedPlaylist = loaded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.keepInStep(loaded);
                }
            }
        });
    }

    /** Called on a manager's worker thread with the playlist it has just expanded. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.keepInStep(expanded);
                }
            }
        });
    }

    /**
     * Takes over the manager's copy of the playlist the service holds, with the current track
     * and state carried over to it. Other playlists are left alone.
     */
    private void keepInStep(Playlist managed) {
        if (managed == null || managed == this.playlist || this.playlist == null || !this.playlist.isSameAs(managed)) {
            return;
        }
        if (this.currentItem != null) {
            int index = managed.indexOf(this.currentItem);
            if (index == -1) {
                index = managed.indexOfUri(this.currentItem.uri);
            }
            if (managed.isValidIndex(index)) {
                managed.setCurrentIndex(index);
            }
        }
        managed.playbackState = this.playbackState;
        this.playlist = managed;
    }

    /** Plays the pending track once the manager has loaded the pending playlist. */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        private final String prefix;

        PlaylistLoadReceiver(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistId = AudioService.this.pendingPlaylistId;
            if (playlistId == null) {
                return;
            }
            String id = intent.getStringExtra(MANAGER_PLAYLIST_ID_EXTRA);
            if (id != null && !id.equals(playlistId)) {
                return;
            }
            int index = AudioService.this.pendingTrackIndex;
            cancelPendingLoad();
            Playlist loaded = loadedPlaylist;
            if ((this.prefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())
                    && loaded != null && playlistId.equals(loaded.id)) {
                setPlaylist(loaded);
                AudioService.this.startPosition = 0;
                play(index);
            } else {
                Log.w(TAG, "playlist " + playlistId + " was not loaded");
            }
        }
    }
}
