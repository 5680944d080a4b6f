package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' jobs, sent their intents as the screens send them: load a saved list,
 * expand the track arrays (fetching the remote M3U from the stub server) and save the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PM93 = "com.fenraRex.Audio596993.PlaylistManager.";
    private static final String PM11 = "com.fenraRex.Audio597611.PlaylistManager.";
    private static final String EXTRA = "com.fenraRex.PlaylistManager.extra.";
    private static final String FILE = "Audio596993_playlist.json";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio596993_PlaylistManager.setCurrentPlaylist(null);
        Audio597611_PlaylistManager.setCurrentPlaylist(null);
        listen(PM93);
        listen(PM11);
    }

    @After
    public void tearDown() throws InterruptedException {
        StubServer.stop();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        Intent result = send(Audio596993_PlaylistManager.class, loadIntent(PM93, "absent.json", 0));
        assertEquals(PM93 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheM3uSavesAndLoadsBack() throws Exception {
        StubServer.start();
        Intent result = send(Audio596993_PlaylistManager.class, expandIntent());
        assertEquals(PM93 + "broadcast.PLAYLIST_EXPANDED", result.getAction());
        Playlist expanded = Audio596993_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("quiet_morning.wav", expanded.getItem(0).uri);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(StubServer.BASE_URL + "audio/remote_one.wav", expanded.getItem(1).uri);
        assertEquals("Remote Two", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals("Audio596993/playlist_0", expanded.folder);
        // The save after expanding runs on the worker after the broadcast.
        waitFor(PM93 + "broadcast.PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath(FILE).exists());

        StubServer.stop();
        result = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 86400000L));
        assertEquals(PM93 + "broadcast.PLAYLIST_LOADED", result.getAction());
        Playlist loaded = Audio596993_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals(-1, loaded.getCurrentIndex());
        assertEquals("Audio596993/playlist_0", loaded.folder);
        assertEquals(expanded.id, result.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveKeepsIndexAndLoadPastMaxAgeIsStale() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio597610/playlist_2";
        Playlist playlist = expander.addTracks(app, R.array.Audio597610_track_files,
                R.array.Audio597610_track_titles, R.array.Audio597610_track_descriptions,
                R.array.Audio597610_track_types).build();
        playlist.setCurrentIndex(1);
        Audio596993_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PM93 + "action.SAVE", null, app, Audio596993_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PM93 + "broadcast.PLAYLIST_SAVED",
                send(Audio596993_PlaylistManager.class, save).getAction());

        Intent fresh = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 0));
        assertEquals(PM93 + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals(1, Audio596993_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

        Thread.sleep(20);
        Intent stale = send(Audio596993_PlaylistManager.class, loadIntent(PM93, FILE, 5));
        assertEquals(PM93 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithServerDownIsAnError() {
        Intent result = send(Audio596993_PlaylistManager.class, expandIntent());
        assertEquals(PM93 + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audio597611ManagerAnswersOnItsScreensNames() {
        Intent result = send(Audio597611_PlaylistManager.class, loadIntent(PM11, "absent.json", 0));
        assertEquals(PM11 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio597611_PlaylistManager.readStatus(app));
    }

    /** The shell playlist the screen hands over before EXPAND. */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio596993/playlist_0";
        expander.id = "com.fenraRex.Audio596993";
        return expander.build();
    }

    private Intent expandIntent() {
        Audio596993_PlaylistManager.setCurrentPlaylist(template());
        Intent intent = new Intent(PM93 + "action.EXPAND", null, app, Audio596993_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596993_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596993_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596993_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596993_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String prefix, String file, long maxAge) {
        Class<?> manager = prefix.equals(PM93)
                ? Audio596993_PlaylistManager.class : Audio597611_PlaylistManager.class;
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void listen(String prefix) {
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
        received.clear();
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        return waitFor(null);
    }

    /** Idles the main looper until a broadcast (with the given action, if any) arrives. */
    private Intent waitFor(String action) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action == null || action.equals(intent.getAction())) {
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no broadcast " + action, null);
        return null;
    }
}
