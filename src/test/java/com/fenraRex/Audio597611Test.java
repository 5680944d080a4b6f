/*
 * Drives the Audio597611 screen under Robolectric and checks what it shows and what it sends to
 * AudioService and AudioCacheService. setUp builds both services once per test, registers their
 * binders for the intents the screen binds with, and installs a media info provider that records
 * each data source a player is given and reports a 10-second length. Each test opens the screen
 * with open, then alternates user actions with runServices, which idles the main looper and hands
 * every started-service intent to the matching controller or to a newly built service. Background
 * work is awaited by polling in waitUntil, and tearDown destroys the screen before the services.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio597611 as a user meets it: a bundled track and a remote track, played through AudioService,
 * with track info, sounds, sharing and the download cache from the row's context menu. The test
 * plays the system's part for the services the screen starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597611Test {

    /**
     * The cache key the download tests check, and the source the player must be given when the
     * remote track streams instead of playing from the cache.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/audio/remote_one.wav";

    private Application app;
    /**
     * Kept for the whole test so that runServices delivers start commands to the same instances
     * the screen is bound to; a second instance would hold state the screen never sees.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Null when no screen needs tearing down; a test that destroys its own screen sets it back to
     * null.
     */
    private ActivityController<Audio597611> controller;
    private Audio597611 screen;
    /** What the last player was given to play. */
    private DataSource played;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache maps' registry is static: forget the other tests' entries.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio597611_cache.dat", null);
        // The 10000 ms duration is what the screen shows as "0:10"; the second argument is the
        // preparation delay, so players prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Overwritten by each new player, so only the latest source can be compared in the
            // download-and-play test.
            played = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Only created here; their start commands come later from runServices, when the screen
        // starts them.
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The audio service is registered twice, so a bind with either the START action or
        // whatever getPlayAction returns yields the same binder.
        bindable(audio.get(), "com.fenraRex.audio.action.START");
        bindable(audio.get(), audio.get().getPlayAction());
        bindable(cache.get(), "com.fenraRex.AudioCache.action.START");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The screen goes first, so it unbinds while the services it bound are still alive.
            controller.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        // Runs whatever the destroy calls posted, so nothing queued leaks into the next test.
        idle();
        StubServer.stop();
    }

    /** The system's part for a bind: an intent of this action reaches the running service. */
    private void bindable(Service service, String action) {
        ComponentName name = new ComponentName(app, service.getClass());
        // Robolectric matches this intent against the one the screen passes to bindService, so
        // action and component must both agree; the binder comes from calling onBind on the
        // running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(name), name, service.onBind(null));
    }

    private Audio597611 open(Intent intent) {
        // setup runs create, start, resume and makes the window visible, so views and the bind are
        // in place before the first check.
        controller = Robolectric.buildActivity(Audio597611.class, intent).setup();
        screen = controller.get();
        // Services the screen starts while opening must run before the test inspects the controls.
        runServices();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts its results). */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, about ten seconds; the sleep gives background
        // threads time to finish and post their results to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runServices();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here with a clear message rather
        // than in a later assertion.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The system's part: runs each service the screen (or a service) started. */
    private void runServices() {
        idle();
        Intent intent;
        // Keeps polling until the queue is empty, because a service that runs may itself start
        // another one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                // The two services under test go to their shared controllers, so their state
                // carries over between commands.
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(intent).startCommand(0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.withIntent(intent).startCommand(0, 1);
                } else {
                    // Any other service is built afresh for each intent and keeps no state between
                    // starts.
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    Service service = Robolectric.buildService(type, intent).create().get();
                    // For an IntentService the work is run here on the test thread by calling
                    // onHandleIntent directly, instead of through the service's own handler, so
                    // its effects are visible as soon as this returns.
                    if (service instanceof IntentService) {
                        // getDeclaredMethod looks only at the concrete class, so the method must
                        // be declared there.
                        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, 1);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            // Handles what the service posted, such as local broadcasts, before the next intent
            // runs.
            idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list lays out its children only after measure and layout; without them
        // findViewByPosition returns null. The 480 by 800 box holds both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The entry with this label in the context menu a long press on the row builds, or null. */
    private MenuItem menuEntry(int position, int label) {
        // Built anew on each call, so the entries reflect the row's state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so they are compared by content; the first entry whose
            // title matches the label's text wins.
            if (screen.getString(label).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks a context menu entry of a row, as a long press and a tap on the entry do. */
    private void contextItem(int position, int label) {
        MenuItem item = menuEntry(position, label);
        assertNotNull(screen.getString(label) + " not offered", item);
        // Calls the screen's handler directly, as a tap on the entry would, then lets the services
        // it started run.
        screen.onContextItemSelected(item);
        runServices();
    }

    private boolean offered(int position, int label) {
        return menuEntry(position, label) != null;
    }

    @Test
    public void opensWithItsTracksAndIdleControls() {
        open(null);
        assertEquals("Soft Rain", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote One", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // With nothing played yet, the title shows the no_track text and the elapsed time reads
        // zero.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open(null);
        row(0).performClick();
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Soft Rain", text(R.id.track_title));
        // The provider's 10000 ms duration, shown as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.get().isPaused());
        assertTrue(shown(R.id.play));

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Remote One", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Soft Rain", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Reports a drag to 4000 ms as made by the user; the true flag is what makes the screen
        // seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        runServices();
        // At least 4000, because playback may move the position on before it is read.
        assertTrue(audio.get().getCurrentPosition() >= 4000);
        // 4000 ms shown as "0:04".
        assertEquals("0:04", text(R.id.time_current));

        // Stop is reached only from the options menu, not from a button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audio.get().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theRowMenuPausesAndStopsOnlyThePlayingTrack() {
        open(null);
        row(0).performClick();
        runServices();
        // Pause is offered only on the row of the playing track, not on the other row.
        assertFalse(offered(1, R.string.audio_context_menu_pause));
        contextItem(0, R.string.audio_context_menu_pause);
        assertTrue(audio.get().isPaused());
        // Once paused, the playing row no longer offers pause, and once stopped it no longer
        // offers stop.
        assertFalse(offered(0, R.string.audio_context_menu_pause));
        contextItem(0, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());
        assertFalse(offered(0, R.string.audio_context_menu_stop));
    }

    @Test
    public void aRecreatedOrReopenedScreenFollowsThePlayingTrack() {
        open(null);
        row(0).performClick();
        runServices();
        // A recreate makes a new screen instance, so screen must be fetched again; the new one has
        // to rebind and pick up the current track.
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals("Soft Rain", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.get().isPaused());
        screen.findViewById(R.id.play).performClick();
        runServices();
        // Destroys the screen while the service keeps playing; the reopened screen below must show
        // the same track without a tap.
        controller.pause().stop().destroy();

        open(null);
        assertEquals("Soft Rain", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.get().isPaused());
    }

    @Test
    public void theRowMenuPlaysAnotherRowResumesItAndStartsItOver() {
        open(null);
        row(0).performClick();
        runServices();
        // Starting over is offered only on the row of the current track.
        assertFalse(offered(1, R.string.audio_context_menu_play_from_beginning));
        contextItem(1, R.string.audio_context_menu_play);
        assertEquals("Remote One", audio.get().getCurrentItem().title);
        // Seeks on the service directly, so the resume below can be checked against 4000 ms: 4000
        // / 1000 gives 4.
        audio.get().seekTo(4000);
        contextItem(1, R.string.audio_context_menu_pause);
        contextItem(1, R.string.audio_context_menu_resume);
        assertTrue(audio.get().isPlaying());
        assertEquals(4, audio.get().getCurrentPosition() / 1000);
        contextItem(1, R.string.audio_context_menu_play_from_beginning);
        assertEquals(0, audio.get().getCurrentPosition() / 1000);
        // While its track is current, the row offers play from the beginning but not plain play.
        assertFalse(offered(1, R.string.audio_context_menu_play));
        contextItem(1, R.string.audio_context_menu_stop);
        // After stop, none of the entries that need a current track remain on the row.
        for (int label : new int[] {R.string.audio_context_menu_resume, R.string.audio_context_menu_play_from_beginning,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop}) {
            assertFalse(offered(1, label));
        }
        // Plain play after stop starts from zero, not from the position before the stop.
        contextItem(1, R.string.audio_context_menu_play);
        assertTrue(audio.get().isPlaying());
        assertEquals("Remote One", audio.get().getCurrentItem().title);
        assertEquals(0, audio.get().getCurrentPosition() / 1000);
    }

    @Test
    public void shuffleAndRepeatChangeTheServiceAndAreKeptWhenOpenedAgain() {
        open(null);
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The first tap on the repeat indicator sets repeat of the current song and shows it in a
        // toast.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        controller.pause().stop().destroy();
        // Already destroyed, so tearDown must not destroy it again.
        controller = null;

        open(null);
        // The options menu is inflated by hand and passed through onPrepareOptionsMenu, which is
        // where the screen sets the check marks.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackAndARecreateKeepsTheTitle() {
        // The extra holds a row index, here 1, the remote track, which plays without a tap.
        open(new Intent(app, Audio597611.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Remote One", audio.get().getCurrentItem().title);
        assertEquals("Remote One", text(R.id.track_title));

        // After a recreate the title must still show the auto-played track.
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals("Remote One", text(R.id.track_title));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheListeningText() {
        open(null);
        row(0).performClick();
        runServices();
        // Share from the options menu sends the title of the track that is playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Soft Rain"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Share from a row uses that row's title, even though another track is playing.
        contextItem(1, R.string.audio_context_menu_share);
        sent = shadowOf(app).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Remote One"));
    }

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTagsAndSurvivesARecreate() throws Exception {
        // Maps every file-descriptor data source to one key, so the bundled track, opened by
        // descriptor, finds the tags registered under that key below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rain Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        contextItem(0, R.string.audio_context_menu_track_info);
        // The tags are read in the background, so the test polls until the screen's flag is set
        // and its dialog is up.
        waitUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Soft Rain", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Rain Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Weather", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A bundled track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast field is hidden for a bundled track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Only the looper is idled after the recreate, so the dialog and its tags must come back
        // from the screen's saved state rather than from the background read.
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Rain Band", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void cancellingTheTrackInfoProgressCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Queues task bodies instead of running them, so the fetch cannot finish before the
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        MetadataTask task = screen.trackInfoTask;
        assertNotNull(task);
        // Cancelling the progress dialog is how the user aborts the fetch.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // The held work runs only after the cancel, so the task sees that it was cancelled.
        held.forEach(Runnable::run);
        idle();
        assertTrue(task.isCancelled());
        // After the cancel the screen keeps no task and clears its showing flag.
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void notificationSoundWithTheGrantsSetsACopyOfTheTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenraRex.SetRingtoneService.ERROR");
        // An IntentFilter rejects any intent that carries a category the filter lacks, so DEFAULT
        // must be listed for broadcasts that carry it to reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        open(null);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        // Exactly one broadcast, the success action, and no error action.
        assertEquals(List.of("com.fenraRex.SetRingtoneService.RINGTONE_SET"), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Stands in for the user refusing the request the screen made for the permission.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        runServices();
        // After the refusal the screen starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadCachesTheRemoteTrackAndDeleteRemovesIt() throws Exception {
        StubServer.start();
        open(null);
        // Download is offered only for the remote row, never for the bundled track.
        assertTrue(offered(1, R.string.audio_context_menu_download));
        assertFalse(offered(0, R.string.audio_context_menu_download));
        contextItem(1, R.string.audio_context_menu_download);
        // The copy is written by background work, so the test polls the cache until the key is
        // present.
        waitUntil(() -> cache.get().isCached(REMOTE));
        File file = new File(cache.get().getFilePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(offered(1, R.string.audio_context_menu_delete_download));

        contextItem(1, R.string.audio_context_menu_delete_download);
        // Deleting the download puts the download entry back on the row, and the file is gone.
        waitUntil(() -> offered(1, R.string.audio_context_menu_download));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndAfterDeleteTheTrackStreamsAgain() throws Exception {
        StubServer.start();
        open(null);
        contextItem(1, R.string.audio_context_menu_download_and_play);
        // The track plays only once the download has finished.
        waitUntil(() -> audio.get().isPlaying());
        assertEquals("Remote One", audio.get().getCurrentItem().title);
        String path = cache.get().getFilePath(REMOTE);
        assertTrue(new File(path).exists());
        // The player was handed the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(path), played);
        // The status in the cache item is checked after the screen has gone through stop and
        // restart.
        controller.pause().stop().restart().resume();
        waitUntil(() -> cache.get().getCacheItem(REMOTE).status == CacheItem.CacheStatus.PLAYING);

        // Playback is stopped before the delete.
        contextItem(1, R.string.audio_context_menu_stop);
        contextItem(1, R.string.audio_context_menu_delete_download);
        waitUntil(() -> offered(1, R.string.audio_context_menu_download));
        row(1).performClick();
        runServices();
        waitUntil(() -> audio.get().isPlaying());
        // After the delete, a tap plays from the remote URL again, and the item's status becomes
        // STREAMING.
        assertEquals(DataSource.toDataSource(REMOTE), played);
        controller.pause().stop().restart().resume();
        waitUntil(() -> cache.get().getCacheItem(REMOTE).status == CacheItem.CacheStatus.STREAMING);
    }
}
