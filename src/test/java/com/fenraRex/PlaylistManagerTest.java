/*
 * Exercises four playlist managers as started services through Robolectric. Each test builds an
 * intent whose action carries the manager's prefix and whose extras carry the shared EXTRA prefix,
 * starts the manager, and waits in await for the first local broadcast. setUp clears the static
 * current playlists of two managers and registers one receiver per prefix; all of them append to
 * the shared received list, which send clears before each start. The manager's work may finish off
 * the main thread, so await alternates between running the main looper and real sleeps. Statuses
 * are checked both in the broadcast's STATUS extra and through readStatus.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' rules that the screens' tests do not reach, sent their intents as the
 * screens send them: a saved list keeps its current track and goes stale past its maximum age, a
 * file that holds no list is an error, an expand after a cancel ends cancelled, the audio service
 * takes over an expanded list, and Audio597611's manager answers on its screen's names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Per-manager prefixes: actions append action.NAME and broadcasts append broadcast.NAME.
     */
    private static final String PM93 = "com.fenraRex.Audio596993.PlaylistManager.";
    private static final String PM09 = "com.fenraRex.Audio597609.PlaylistManager.";
    private static final String PM10 = "com.fenraRex.Audio597610.PlaylistManager.";
    private static final String PM11 = "com.fenraRex.Audio597611.PlaylistManager.";
    /**
     * The extra names are shared by all managers under this one prefix.
     */
    private static final String EXTRA = "com.fenraRex.PlaylistManager.extra.";
    /**
     * Name of the file in the app's private storage used by the save, load and bad-file tests.
     */
    private static final String FILE = "Audio596993_playlist.json";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlists are static and would carry over between tests, so these two are
        // reset; the other managers' lists are set in the tests that use them.
        Audio596993_PlaylistManager.setCurrentPlaylist(null);
        Audio597611_PlaylistManager.setCurrentPlaylist(null);
        listen(PM93);
        listen(PM09);
        listen(PM10);
        listen(PM11);
    }

    @Test
    public void saveKeepsIndexAndLoadPastMaxAgeIsStale() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio597610/playlist_2";
        Playlist playlist = expander.addTracks(app, R.array.Audio597610_track_files,
                R.array.Audio597610_track_titles, R.array.Audio597610_track_descriptions,
                R.array.Audio597610_track_types).build();
        // Index 1 is set before saving, so the load can show that the current track survived.
        playlist.setCurrentIndex(1);
        Audio596993_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PM93 + "action.SAVE", null, app, Audio596993_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        // Save writes the manager's current playlist to FILE and answers with PLAYLIST_SAVED.
        assertEquals(PM93 + "broadcast.PLAYLIST_SAVED",
                send(Audio596993_PlaylistManager.class, save).getAction());

        // A load with max age 0, made right after the save, is expected to succeed and restore
        // index 1.
        Intent fresh = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 0));
        assertEquals(PM93 + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals(1, Audio596993_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

        // The 20 ms sleep makes the file older than the 5 ms maximum of the next load, which must
        // answer STALE.
        Thread.sleep(20);
        Intent stale = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 5));
        assertEquals(PM93 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedFileThatHoldsNoPlaylistIsAnErrorNotAStillRunningLoad() throws Exception {
        // Replaces any earlier content of FILE with text that is not a playlist.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent result = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 0));

        assertEquals(PM93 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        // readStatus must agree with the broadcast, so the status is recorded as well as sent.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio596993_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        // The manager's current playlist is set before either command reaches it.
        Audio597609_PlaylistManager.setCurrentPlaylist(build(R.array.Audio597609_track_files,
                R.array.Audio597609_track_titles, R.array.Audio597609_track_descriptions,
                R.array.Audio597609_track_types));
        // One controller is kept, so the cancel and the expand reach the same service instance,
        // with start ids 1 and 2.
        ServiceController<Audio597609_PlaylistManager> manager =
                Robolectric.buildService(Audio597609_PlaylistManager.class).create();
        manager.withIntent(new Intent(PM09 + "action.CANCEL", null, app,
                Audio597609_PlaylistManager.class)).startCommand(0, 1);
        // Discards anything the cancel broadcast, so that only the expand's broadcasts are
        // counted.
        received.clear();
        manager.withIntent(expandIntent(PM09, Audio597609_PlaylistManager.class,
                R.array.Audio597609_track_files, R.array.Audio597609_track_titles,
                R.array.Audio597609_track_descriptions, R.array.Audio597609_track_types))
                .startCommand(0, 2);
        // await returns at the first broadcast; the sleep and idle that follow leave room for any
        // later one, and the count must stay at 1.
        await();
        // time for a second broadcast, had the worker gone on after the cancel
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(PM09 + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio597609_PlaylistManager.readStatus(app));
    }

    @Test
    public void theAudioServiceTakesOverTheExpandedPlaylistOfTheListItHolds() {
        // Created without an intent or binding, only to hold and report a playlist.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();

        // The shell is the same object as the manager's current list and the service's list, so
        // the expand's result has something to replace.
        Playlist shell = build(R.array.Audio597610_track_files, R.array.Audio597610_track_titles,
                R.array.Audio597610_track_descriptions, R.array.Audio597610_track_types);
        Audio597610_PlaylistManager.setCurrentPlaylist(shell);
        service.setPlaylist(shell);
        assertEquals(PM10 + "broadcast.PLAYLIST_EXPANDED", send(Audio597610_PlaylistManager.class,
                expandIntent(PM10, Audio597610_PlaylistManager.class, R.array.Audio597610_track_files,
                        R.array.Audio597610_track_titles, R.array.Audio597610_track_descriptions,
                        R.array.Audio597610_track_types)).getAction());
        // Runs pending main-looper work before the service's playlist is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The service must end with the manager's new current list, not the shell it was given.
        assertNotSame(shell, service.getPlaylist());
        assertSame(Audio597610_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

        // The same check repeated with a new shell for Audio597611's manager and its names.
        shell = build(R.array.Audio597611_track_files, R.array.Audio597611_track_titles,
                R.array.Audio597611_track_descriptions, R.array.Audio597611_track_types);
        Audio597611_PlaylistManager.setCurrentPlaylist(shell);
        service.setPlaylist(shell);
        assertEquals(PM11 + "broadcast.PLAYLIST_EXPANDED", send(Audio597611_PlaylistManager.class,
                expandIntent(PM11, Audio597611_PlaylistManager.class, R.array.Audio597611_track_files,
                        R.array.Audio597611_track_titles, R.array.Audio597611_track_descriptions,
                        R.array.Audio597611_track_types)).getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shell, service.getPlaylist());
        assertSame(Audio597611_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void audio597611ManagerAnswersOnItsScreensNames() {
        // absent.json is never written, so the load must answer NOT_FOUND under the PM11 names.
        Intent result = send(Audio597611_PlaylistManager.class, loadIntent(PM11, "absent.json", 0));
        assertEquals(PM11 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio597611_PlaylistManager.readStatus(app));
    }

    private Intent loadIntent(String prefix, String file, long maxAge) {
        // Only PM93 and PM11 are loaded in these tests; any prefix other than PM93 goes to
        // Audio597611's manager.
        Class<?> manager = prefix.equals(PM93)
                ? Audio596993_PlaylistManager.class : Audio597611_PlaylistManager.class;
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** A screen's list as the screen builds it, with an id. */
    private Playlist build(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Every list built here gets the id list.
        expander.id = "list";
        return expander.addTracks(app, files, titles, descriptions, types).build();
    }

    private Intent expandIntent(String prefix, Class<? extends Service> manager, int files,
            int titles, int descriptions, int types) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        return intent;
    }

    private void listen(String prefix) {
        // One filter per prefix with the five broadcast names; the default category is listed so
        // that intents carrying it still match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Plays the system's part: starts the service with the intent, returns its first broadcast. */
    private Intent send(Class<? extends Service> manager, Intent intent) {
        // Cleared first so that the returned intent is this start's first broadcast and not an
        // older one.
        received.clear();
        // Builds a fresh manager instance on each call, then runs create and startCommand with
        // start id 1.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        return await();
    }

    /** Runs the main looper until a broadcast has come, and returns the first. */
    private Intent await() {
        // A 20-second wall-clock limit, because work off the main thread runs in real time, which
        // idle alone does not wait for.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                return received.get(0);
            }
            try {
                // A short real sleep gives other threads time before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails with the message no broadcast once the deadline passes; the return after it is
        // never reached.
        assertNotNull("no broadcast", null);
        return null;
    }
}
