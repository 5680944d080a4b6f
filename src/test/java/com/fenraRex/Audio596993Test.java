/*
 * Drives the Audio596993 screen end to end under Robolectric: each test launches it, waits until
 * its list holds three rows, then acts through row clicks, seek bar callbacks, options menu items
 * and context menu entries, and checks the views together with the state of the real AudioService
 * and AudioCacheService. setUp creates both services and registers their binders before any
 * launch, so the screen's binds reach the same instances the tests inspect. settle and await pump
 * the main looper and pass each started-service intent to a service controller, which is kept in
 * one map that tearDown destroys. A local receiver collects the ringtone and cache broadcasts for
 * the tests to read.
 */
package com.fenraRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio596993 used as a person would: its list (an asset track and a remote playlist from the
 * stub server, expanded by the playlist manager), the playback controls, the options menu and the
 * track context menu. The test plays the system's part: it runs the services the screen starts
 * and binds, gives Robolectric's MediaPlayer a ten-second medium for every source, and answers
 * permission requests.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596993Test {

    /**
     * Stream URL of the list's second row; it is also the cache key that download, delete and
     * isCached use, and it appears in that row's share text.
     */
    private static final String REMOTE_ONE = StubServer.BASE_URL + "audio/remote_one.wav";

    /**
     * Keyed by fully qualified class name, because settle looks a started intent up by its
     * component's class name; a start for AudioService or AudioCacheService therefore reaches the
     * instance that the binds return, and tearDown destroys every controller kept here.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept in arrival order: tests read the first entry's action, or count entries (a download
     * followed by a delete gives exactly two).
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application application;
    private ActivityController<Audio596993> controller;
    private Audio596993 screen;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /** What the last player was given to play. */
    private DataSource played;
    /**
     * Incremented before each delivered start, so the starts of one test get the ids 1, 2, 3 and
     * so on.
     */
    private int startId;
    /**
     * Records every broadcast that passes the filter registered in setUp, on whatever action it
     * carries.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Started once for the whole class; aRefreshThatFailsStopsTheSpinnerToo stops it and restarts
     * it inside its own test, so it is up again for later tests and for stopServer.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a 10000 ms medium with no preparation delay, so each track shows
        // a total of "0:10"; the source is also recorded so a test can tell whether a cached file
        // or the URL was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // A new process: no playlist or cache map is held from before.
        Audio596993_PlaylistManager.setCurrentPlaylist(null);
        // Both file names are cleared, so a cache state held in memory from an earlier test in
        // this JVM cannot make a track look already cached.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio596993_cache.dat", null);
        // This must happen before launch, because the screen binds during setup and each bind is
        // answered only by a binder registered here.
        startBoundServices();
        IntentFilter filter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenraRex.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.fenraRex.AudioCache.broadcast.DELETED");
        // An IntentFilter matches an intent only if the filter contains every category the intent
        // carries, so broadcasts sent with CATEGORY_DEFAULT are missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(listener, filter);
    }

    /** The broadcast manager outlives a test, so everything registered with it is ended. */
    @After
    public void tearDown() {
        // Null only when a test has already destroyed the screen itself and cleared the field; a
        // test that relaunches leaves the field on its latest launch, which is the one ended here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A controller that a test removed from the map and destroyed itself is not reached here.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(application).unregisterReceiver(listener);
    }

    /** The system creates a bound service on the first bind; each bind intent gets its binder. */
    private void startBoundServices() {
        // AudioService answers two bind actions, and both are tied to the same binder and
        // instance.
        audioService = (AudioService) bindable(AudioService.class,
                "com.fenraRex.audio.action.START", "com.fenraRex.audio.action.PLAY");
        cacheService = (AudioCacheService) bindable(AudioCacheService.class,
                "com.fenraRex.AudioCache.action.START");
    }

    /**
     * Creates the service, keeps its controller under the class name, takes one binder from
     * onBind, and registers that binder for an explicit intent per action, so a bindService with
     * any of these actions and this component connects to this one instance.
     */
    private Service bindable(Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        IBinder binder = service.get().onBind(new Intent(application, type));
        for (String action : actions) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, application, type), new ComponentName(application, type), binder);
        }
        return service.get();
    }

    /** Delivers the started services' intents and runs the main looper until all is quiet. */
    private void settle() {
        int quiet = 0;
        // Ends only after five passes in a row that find nothing started, 20 ms apart, which gives
        // work on background threads about 100 ms to post its results back; any delivered start
        // resets the count to zero.
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep(20);
                continue;
            }
            quiet = 0;
            String name = intent.getComponent().getClassName();
            // A service that setUp did not bind, or that was started for the first time, gets a
            // controller built from its intent; that controller is kept, so later starts reach the
            // same instance and tearDown destroys it.
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(classOf(name), intent).create();
                services.put(name, service);
            }
            // The intent is set on the controller first, so the service sees this start's intent
            // and not the one it was built with.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) {
        // Wall-clock limit of 20 seconds; the condition is checked before any settle, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            settle();
        }
    }

    private Audio596993 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio596993.class, intent).setup();
        screen = controller.get();
        // The rows are filled asynchronously, so launch returns only once the adapter exists and
        // holds all three; a test that relaunches waits for the full list again.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        return screen;
    }

    private Audio596993 launch() {
        return launch(new Intent(application, Audio596993.class));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // The looper runs first so pending adapter changes and layout are applied;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and this
        // line would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void playRow(int position) {
        row(position).performClick();
        // Returns only once the service reports playing, so checks made right after see the
        // started track.
        await(() -> audioService.isPlaying());
    }

    /** Opens a row's context menu as a long press does and picks the entry with that label. */
    private void pick(int position, int label) {
        // createContextMenu fills this builder the way a long press would, so the entries depend
        // on the row's state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem item = find(menu, screen.getString(label));
        // The label text is the assertion message, so a failure names the entry that was missing.
        assertNotNull(screen.getString(label), item);
        screen.onContextItemSelected(item);
        settle();
    }

    private static MenuItem find(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the characters of any CharSequence title, including one that
            // is not a String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String sharedText() {
        // Consumes the next started activity, so the share intent must be the first activity
        // started since the last read.
        Intent sent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTracksAndIdleControls() {
        launch();

        assertEquals("Quiet Morning", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote Two", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays: no title, and both time labels at zero.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        launch();
        playRow(0);

        assertEquals("Quiet Morning", audioService.getCurrentItem().title);
        assertEquals("Quiet Morning", text(R.id.track_title));
        // The 10000 ms medium shows as "0:10", and the seek bar's maximum is the duration in
        // milliseconds.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // 3500 ms of looper time plays 3.5 seconds; the label shows whole seconds, "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch();
        playRow(0);
        click(R.id.pause);

        assertTrue(audioService.isPaused());
        assertTrue(visible(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(visible(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        await(() -> audioService.isPlaying());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        launch();
        playRow(0);
        click(R.id.next);
        await(() -> "Remote One".equals(text(R.id.track_title)));
        // Next moves from index 0 to 1; Previous then returns to the first row.
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());

        click(R.id.prev);
        await(() -> "Quiet Morning".equals(text(R.id.track_title)));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag: 7000 ms lands at 7 seconds and the label reads "0:07".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();

        assertEquals(7, audioService.getCurrentPosition() / 1000);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void theRowMenuPlaysAnotherRowResumesItAndStartsItOver() {
        launch();
        playRow(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        // A row that is not the current track offers no "play from beginning".
        assertNull(find(menu, screen.getString(R.string.audio_context_menu_play_from_beginning)));
        pick(1, R.string.audio_context_menu_play);
        await(() -> audioService.isPlaying() && "Remote One".equals(audioService.getCurrentItem().title));
        // The seek sets the 4-second position that Resume must keep and that Play from beginning
        // must reset to 0.
        audioService.seekTo(4000);
        pick(1, R.string.audio_context_menu_pause);
        pick(1, R.string.audio_context_menu_resume);
        assertTrue(audioService.isPlaying());
        assertEquals(4, audioService.getCurrentPosition() / 1000);
        pick(1, R.string.audio_context_menu_play_from_beginning);
        assertEquals(0, audioService.getCurrentPosition() / 1000);
        menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        // Once the row is current and playing, its menu no longer offers Play.
        assertNull(find(menu, screen.getString(R.string.audio_context_menu_play)));
        pick(1, R.string.audio_context_menu_stop);
        menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        // After Stop the row offers none of these four entries, and Play starts the track again
        // from 0.
        for (int label : new int[] {R.string.audio_context_menu_resume, R.string.audio_context_menu_play_from_beginning,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop}) {
            assertNull(find(menu, screen.getString(label)));
        }
        pick(1, R.string.audio_context_menu_play);
        await(() -> audioService.isPlaying());
        assertEquals("Remote One", audioService.getCurrentItem().title);
        assertEquals(0, audioService.getCurrentPosition() / 1000);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        launch();
        playRow(0);
        // The options menu's Stop resets the controls: the play button is back and the time reads
        // "0:00".
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();

        assertTrue(audioService.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsTheListAgainAndTheSpinnerStopsWhenItIsExpanded() {
        launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);

        // The refresh item shows an action view, the spinner, while the list is being expanded
        // again.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // peek leaves the expand start queued, so await's settle still delivers it to the service.
        assertEquals("com.fenraRex.Audio596993.PlaylistManager.action.EXPAND",
                shadowOf(application).peekNextStartedService().getAction());
        await(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinnerToo() throws Exception {
        launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.refresh);
        // With the server down the expansion cannot succeed; the finally block restarts the server
        // for the tests that follow and for stopServer.
        StubServer.stop();
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertNotNull(MenuItemCompat.getActionView(refresh));
            await(() -> MenuItemCompat.getActionView(refresh) == null);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndStaySet() {
        launch();
        playRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        // Repeat advances one mode per tap: the first tap repeats the current song, the second
        // repeats all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // The screen is closed and opened again to show the modes outlive it;
        // invalidateOptionsMenu plus idle lets the menu be prepared again before the checked
        // states are read.
        controller.pause().stop().destroy();

        launch();
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theSubmenusSetTheModes() {
        launch();
        playRow(0);
        // Each submenu item sets its mode directly on the service, without the toasts of the
        // indicator buttons.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }

    @Test
    public void shareFromTheMenuSendsThePlayingTitle() {
        launch();
        playRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);

        // Share in the options menu sends only the playing title, while a row's Share also adds
        // the URL.
        assertEquals("Listening to Quiet Morning", sharedText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 2 is the third row, so Remote Two plays once the list is loaded.
        launch(new Intent(application, Audio596993.class).putExtra("AutoPlayTrack", 2));
        await(() -> audioService.isPlaying());

        assertEquals("Remote Two", audioService.getCurrentItem().title);
    }

    @Test
    public void aRecreateKeepsTheTitleAndTheListPosition() {
        launch();
        playRow(0);
        // recreate makes a new activity instance, so screen is read again from the controller
        // before any view lookup.
        controller.recreate();
        screen = controller.get();
        await(() -> "Quiet Morning".equals(text(R.id.track_title)));

        assertEquals(3, list().getAdapter().getItemCount());
        // The list position is saved in the activity's preferences under listIndex; -1 as the
        // default tells a missing key apart from position 0.
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() {
        // Every file-descriptor source is mapped to the key "asset", so the tags added under that
        // key answer a retriever opened on the asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tag");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        launch();
        pick(0, R.string.audio_context_menu_track_info);
        // Waiting until the artist field exists makes sure the latest dialog is the info dialog
        // and not the progress dialog shown while the tags are fetched.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tag", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stub Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Stub Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A bundled track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The stream status heading is hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // After recreate the info dialog is showing again with the same tags.
        controller.recreate();
        screen = controller.get();
        settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Stub Band", ((TextView) again.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aRecreateWhileTheAssetsInfoIsFetchedAndTheListStillLoadsShowsTheInfoDialog() {
        launch();
        // The fetch is held, so the screen is recreated while it runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // The executor is restored so that tasks started by the recreated screen run.
        ShadowPausedAsyncTask.reset();
        // Robolectric keeps no managed dialog across a recreate; the test restores the progress
        // dialog (3) as the system does, before the list has loaded again.
        screen.showDialog(3);
        // The recreated screen must reach the info dialog even though the fetch begun before the
        // recreate never ran.
        await(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet Morning", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        launch();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        // The fetch is held until the dialog has been cancelled.
        List<Runnable> held = new ArrayList<>();
        // The fetch's runnable is collected, not run, so the task is still pending when the dialog
        // is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen.onContextItemSelected(find(menu, screen.getString(R.string.audio_context_menu_track_info)));
        // Read before the cancel, because cancelling clears the screen's field.
        MetadataTask task = screen.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.reset();
        // The held fetch runs only after the cancel, so a finished fetch must not bring up the
        // info.
        held.forEach(Runnable::run);
        settle();

        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        // Both grants are needed here; aDeniedStoragePermissionSetsNothing withholds the storage
        // one.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        pick(0, R.string.audio_context_menu_notification_sound);
        await(() -> !broadcasts.isEmpty());

        assertEquals("com.fenraRex.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        // The default notification URI must open to a byte-for-byte copy of the bundled asset.
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(application,
                RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = application.getContentResolver().openInputStream(sound);
                InputStream asset = application.getAssets().open("Audio596993/playlist_0/quiet_morning.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        pick(0, R.string.audio_context_menu_alarm_sound);
        // The storage request is answered as denied under request code 3; -1 is
        // PackageManager.PERMISSION_DENIED.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {-1});
        settle();

        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOnATrackSendsItsText() {
        launch();
        pick(1, R.string.audio_context_menu_share);

        // A row's Share carries both the title and the track's URL.
        assertEquals("Listening to Remote One " + REMOTE_ONE, sharedText());
    }

    /** Download on the remote track: its file lands in the cache directory and the row's menu
     *  then offers to delete it. */
    private File download() {
        launch();
        pick(1, R.string.audio_context_menu_download);
        await(() -> !broadcasts.isEmpty());
        assertEquals("com.fenraRex.AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        // The cache service decides where a URL's file lives; the same path is checked for
        // existence and later for deletion.
        File file = new File(cacheService.getFilePath(REMOTE_ONE));
        assertTrue(file.getPath(), file.exists());
        return file;
    }

    @Test
    public void downloadWritesTheTrackIntoTheCache() {
        File file = download();

        assertTrue(file.getParentFile().equals(new File(cacheService.getCacheDirectory())));
        // The length must equal the byte count the stub server serves for this track, so a partial
        // write fails here.
        assertEquals(4140, file.length());
        assertTrue(cacheService.isCached(REMOTE_ONE));
        // Only the downloaded row shows the cached marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.row_cached).getVisibility());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        assertNotNull(find(menu, screen.getString(R.string.audio_context_menu_delete_download)));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedTrack() {
        download();
        pick(1, R.string.audio_context_menu_download_and_play);
        await(() -> audioService.isPlaying());

        assertEquals("Remote One", audioService.getCurrentItem().title);
        // The player got the local cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(cacheService.getFilePath(REMOTE_ONE)), played);
        // nothing was downloaded, so the download notification is not shown again
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        File file = download();
        pick(1, R.string.audio_context_menu_delete_download);
        // Two broadcasts: DOWNLOADED from the helper, then DELETED.
        await(() -> broadcasts.size() == 2);

        assertFalse(file.exists());
        assertFalse(cacheService.isCached(REMOTE_ONE));
        assertEquals(View.GONE, row(1).findViewById(R.id.row_cached).getVisibility());
    }

    @Test
    public void aDeleteThatEndsAfterTheCacheServiceIsDestroyedStillForgetsTheFile() {
        File file = download();
        List<Runnable> held = new ArrayList<>();
        // The delete's background work is held, so it finishes only after the screen and the cache
        // service are gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(1, R.string.audio_context_menu_delete_download);
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the screen a second time.
        controller = null;
        // Removed from the map as well, so tearDown does not destroy this service again.
        services.remove(AudioCacheService.class.getName()).destroy();
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
        settle();

        assertFalse(file.exists());
        // The check goes to the static cache map, because no cache service instance remains to
        // ask.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE_ONE));
    }

    @Test
    public void cancelDownloadWhileQueuedAsksTheDownloaderToStop() {
        launch();
        String remoteTwo = StubServer.BASE_URL + "audio/remote_two.wav";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(2).createContextMenu(menu);
        // No settle follows, so the download start is still queued and the item's status stays
        // QUEUED.
        screen.onContextItemSelected(find(menu, screen.getString(R.string.audio_context_menu_download)));
        assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getCacheItem(remoteTwo).status);
        menu = new ContextMenuBuilder(screen);
        row(2).createContextMenu(menu);
        screen.onContextItemSelected(find(menu, screen.getString(R.string.audio_context_menu_cancel_download)));

        // Both starts are still queued, in order: the download first, then the cancel carrying the
        // same URL.
        Intent download = shadowOf(application).getNextStartedService();
        Intent cancel = shadowOf(application).getNextStartedService();
        assertEquals(remoteTwo, download.getStringExtra("com.fenraRex.extra.FROM_URI"));
        assertEquals("com.fenraRex.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(remoteTwo, cancel.getStringExtra("com.fenraRex.extra.FROM_URI"));
    }

    @Test
    public void aCachedTrackIsStillKnownAfterARestart() {
        download();
        // A restart is imitated: screen and services are destroyed, their last starts delivered,
        // and the in-memory cache map cleared, so the cached state must come back from what the
        // earlier run left outside memory.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        settle();
        services.clear();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        startBoundServices();

        launch();
        await(() -> cacheService.isCached(REMOTE_ONE));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test at once.
            throw new AssertionError(e);
        }
    }
}
