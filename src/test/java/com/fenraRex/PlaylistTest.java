/*
 * Checks Playlist's navigation and identity rules on lists built from the app's string-array
 * resources through PlaylistExpander. Each test builds fresh lists, sets the current index,
 * shuffle or repeat fields directly, then steps with next or previous and reads getCurrentIndex;
 * no service or looper is involved.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the screens and the player rest on: the shuffled order that previous and next
 * follow, repeat at the end of the list, and playlist identity versus same content.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each list takes the id passed in, so two builds can share an id or differ in it whatever
     * their tracks.
     */
    private Playlist build(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        return expander.addTracks(context, files, titles, descriptions, types).build();
    }

    private Playlist screen10(String id) {
        return build(id, R.array.Audio597610_track_files, R.array.Audio597610_track_titles,
                R.array.Audio597610_track_descriptions, R.array.Audio597610_track_types);
    }

    @Test
    public void shuffledNextVisitsEveryTrackOnceAndPreviousGoesBack() {
        Playlist playlist = screen10("a");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffle mode and index 1 are set before shuffle(), and the first visited index must
        // still be 1, so the current track leads the shuffled order.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        int[] visited = new int[playlist.size()];
        // Takes size() manual steps and records each index; a set as large as the list means that
        // no track repeated.
        for (int i = 0; i < playlist.size(); i++) {
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(1, visited[0]);
        assertEquals(playlist.size(), seen.size());
        // Previous from the third visited track must return to the second one, following the
        // shuffled order rather than the index minus one.
        playlist.setCurrentIndex(visited[2]);
        playlist.previous();
        assertEquals(visited[1], playlist.getCurrentIndex());
    }

    @Test
    public void endOfListStopsUnlessRepeatingAndOneTrackRepeats() {
        Playlist playlist = screen10("a");
        // Index 2 is taken as the end of the list; with no repeat mode set, an automatic next
        // gives -1, no current track.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 on an automatic advance, but a manual next still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void sameIdIsSameAsButOnlySameTracksMatch() {
        Playlist playlist = screen10("a");
        Playlist other = build("a", R.array.Audio597611_track_files,
                R.array.Audio597611_track_titles, R.array.Audio597611_track_descriptions,
                R.array.Audio597611_track_types);
        // Same id a with different tracks is enough for isSameAs; matches also needs the same
        // tracks, and the same tracks under id b fail.
        assertTrue(playlist.isSameAs(other));
        assertFalse(playlist.matches(other));
        assertTrue(playlist.matches(screen10("a")));
        assertFalse(playlist.matches(screen10("b")));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void onlyAnArrayWithARemotePlaylistIsExpandable() {
        // Audio596993's track types are expected to hold a remote playlist entry and Audio597609's
        // are not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio596993_track_types,
                R.array.Audio596993_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio597609_track_types,
                R.array.Audio597609_track_files));
    }
}
