package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' rules that the screens' tests do not reach, sent their intents as the
 * screens send them: a saved list keeps its current track and goes stale past its maximum age,
 * and Audio597611's manager answers on its screen's names.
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
    public void audio597611ManagerAnswersOnItsScreensNames() {
        Intent result = send(Audio597611_PlaylistManager.class, loadIntent(PM11, "absent.json", 0));
        assertEquals(PM11 + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio597611_PlaylistManager.readStatus(app));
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
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                return received.get(0);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no broadcast", null);
        return null;
    }
}
