/*
 * Drives AudioService through Robolectric as a bound service. setUp gives the shadow MediaPlayer
 * three ten-second tracks, records every state and error broadcast sent through the local
 * broadcast manager, builds the service and takes the instance out of its binder. Each test hands
 * the service a playlist and sends play, next or previous actions through startCommand. It then
 * runs the main looper, with idle or with idleFor to move the clock, so that completions, errors
 * and the service's posted work happen. Results come from the service's getters and from the
 * broadcasts list, which keeps arrival order for the whole test.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules that the screens' tests do not reach: the repeat modes at a track's end,
 * resume, a player error and the playlists that the managers load. The test binds, hands the
 * service a playlist, sends it the actions and reads the local broadcasts; it plays the system's
 * part for the service and gives Robolectric's MediaPlayer the media to play.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length of every registered track in milliseconds; tests that must pass a track's end move
     * the clock DURATION plus 100 ms.
     */
    private static final int DURATION = 10000;

    /**
     * Filled by the receiver registered in setUp, in arrival order; states() and last() read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application application;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Kept so that a test can schedule an error on track 1 before that track is played.
     */
    private ShadowMediaPlayer.MediaInfo secondTrackInfo;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Media info is registered for track0 to track2 before the service exists, so the shadow
        // player has media for each uri that threeTracks uses.
        for (int i = 0; i < 3; i++) {
            // The second argument is the preparation delay; 0 lets preparation finish with no
            // wait.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), info);
            if (i == 1) {
                secondTrackInfo = info;
            }
        }
        IntentFilter filter = new IntentFilter("com.fenraRex.broadcast.STATE_CHANGED");
        filter.addAction("com.fenraRex.broadcast.ERROR");
        // An intent that carries the default category matches only a filter that lists it, so the
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bindIntent = new Intent("com.fenraRex.audio.action.START", null, application, AudioService.class);
        bindIntent.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
        // create() runs only onCreate; onStartCommand runs later, when send or a test calls
        // startCommand.
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        // The test keeps the instance reached through the binder's serviceReference, as a bound
        // client would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceReference.get();
    }

    private static String uri(int i) {
        return "http://127.0.0.1:8080/track" + i + ".mp3";
    }

    private static Playlist threeTracks(String id) {
        // Three tracks over uri(0) to uri(2) with titles Zero, One and Two, empty descriptions and
        // type remote; only the id differs between calls.
        return new Playlist.PlaylistExpander(id, "Three").expand(
                new String[] {uri(0), uri(1), uri(2)},
                new String[] {"Zero", "One", "Two"},
                new String[] {"", "", ""},
                new String[] {"remote", "remote", "remote"}).getPlaylist();
    }

    /** Sends an action as the screens do (an explicit intent to the service class). */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, application, service.getClass());
        if (trackIndex != null) {
            intent.putExtra("com.fenraRex.extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1; send uses the same start id on every call.
        controller.withIntent(intent).startCommand(0, 1);
        // Running the looper lets the work that the command posted finish before the test reads
        // anything.
        idle();
    }

    /** Plays index the way a row tap does. */
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Position 0 with resume off makes the track start from its beginning rather than from a
        // remembered point.
        service.startPosition = 0;
        service.setResumeEnabled(false);
        send(service.getPlayAction(), index);
    }

    private static void idle() {
        // Runs only the tasks that are already due; tests that need a track to end use idleFor to
        // move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // Collects the STATE extra of each state broadcast in order, so the last element is the
        // newest state.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("com.fenraRex.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.fenraRex.extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        // Each match overwrites found, so the newest broadcast with that action wins; null when
        // none came.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void withAllTracksTheEndOfTheLastTrackPlaysTheFirst() {
        Playlist playlist = threeTracks("three");
        playTrack(playlist, 2);
        // Repeat is set after track 2 has started, so it applies when that track completes.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // 10100 ms passes track 2's 10000 ms end; with ALL_TRACKS the list wraps to index 0 and
        // playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));

        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void withRepeatOffTheEndOfTheLastTrackStops() {
        Playlist playlist = threeTracks("three");
        playTrack(playlist, 2);
        // With no repeat mode set, the completion at 10000 ms must end in Stopped while the index
        // stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));

        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void withResumeOnATrackStartedAgainContinuesWhereItWasLeft() {
        Playlist playlist = threeTracks("three");
        playTrack(playlist, 1);
        // Seeks to 4000 ms into track 1; resume is turned on only afterwards, for the step away
        // and back.
        service.seekTo(4000);
        idle();
        service.setResumeEnabled(true);
        // Next moves to track 2 and previous returns to track 1, which must then stand at 4000 ms
        // again.
        send(service.getNextAction(), null);
        send(service.getPreviousAction(), null);

        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(4000, service.getCurrentPosition());
    }

    @Test
    public void aPlayerErrorIsBroadcastWithAMessage() {
        // The error fires 1000 ms into track 1; idling for 1500 ms reaches it but not the 10000 ms
        // end of the track.
        secondTrackInfo.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        playTrack(threeTracks("three"), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent error = last("com.fenraRex.broadcast.ERROR");
        assertNotNull(error);
        // Only a non-empty message is required, not any particular text.
        assertTrue(error.getStringExtra("com.fenraRex.extra.ERROR_MESSAGE").length() > 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        Playlist saved = threeTracks("three");
        // The list saved under this file has id three, while the service holds a list with id
        // other, so the request names a list the service lacks.
        new Playlist.PlaylistLoader(saved).save(application, "Audio596993_playlist.json");
        service.setPlaylist(threeTracks("other"));
        // the download-and-play request, as the screen's context menu builds it
        Intent play = new Intent("com.fenraRex.audio.action.PLAY", null, application, AudioService.class);
        play.putExtra("com.fenraRex.extra.TRACK_INDEX", 2);
        play.putExtra("com.fenraRex.extra.PLAYER_TYPE", 0);
        play.putExtra("com.fenraRex.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.fenraRex.extra.PLAYLIST_MANAGER_PREFIX", Audio596993_PlaylistManager.getActionPrefix());
        // The load intent is wrapped in a pending intent; when the service fires it, Robolectric
        // records the started service instead of running it.
        play.putExtra("com.fenraRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(application, 1,
                Audio596993_PlaylistManager.createLoadIntent(application, "Audio596993_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);

        // the system's part: the manager handles the load intent the service fired
        Intent load = shadowOf(application).getNextStartedService();
        // onHandleIntent is called directly, so the load runs at once on this thread; idle then
        // runs the main-looper work that follows it.
        Robolectric.buildService(Audio596993_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        // After the load, the service holds list three and plays index 2 from the request.
        assertEquals("three", service.getPlaylist().id);
        assertEquals(uri(2), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aManagerReloadingThePlaylistKeepsTheCurrentTrack() throws Exception {
        new Playlist.PlaylistLoader(threeTracks("three")).save(application, "Audio596993_playlist.json");
        // The saved copy and the played copy are separate objects with the same id; the manager
        // loads a third copy from the file.
        playTrack(threeTracks("three"), 1);

        Intent load = Audio596993_PlaylistManager.createLoadIntent(application, "Audio596993_playlist.json");
        Robolectric.buildService(Audio596993_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        // The service switches to the manager's loaded instance, yet index 1 and playback carry
        // over.
        assertSame(Audio596993_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
