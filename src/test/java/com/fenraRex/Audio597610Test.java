/*
 * Robolectric tests that drive the Audio597610 screen end to end and check what AudioService,
 * AudioCacheService and the screen's views show afterwards. setUp fakes media durations and asset
 * descriptors, clears the static cache maps, creates the two bindable services and records every
 * cache, saver and ringtone broadcast. Each test opens the screen, acts through helpers such as
 * playRow, click and choose, and each helper then calls runServices, which drains pending service
 * starts into one controller per class and idles the main looper. Work that finishes off the main
 * thread is awaited with waitFor, which polls broadcasts or screen state. startServices must run
 * before open, because the screen's binds resolve only to controllers already registered.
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
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Audio597610 tried as a user would: tap rows, press the controls, use the options and the rows'
 * context menus. The test plays the system's part: it binds the screen to AudioService and
 * AudioCacheService, runs the services the screen and they start, and gives Robolectric's media
 * player and metadata retriever their media. Its tracks: two bundled assets and a remote track on
 * the stub web server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597610Test {

    /**
     * The share text and the cache's getFilePath lookups are compared against this exact string.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/audio/remote_two.wav";
    /**
     * Every shadow player reports this length in milliseconds, so the total time reads 10000 /
     * 1000 = 10 s, shown as "0:10".
     */
    private static final int DURATION = 10000;

    /**
     * Keyed by Class.getName, which matches the component class name of a started intent, so a
     * bind and a later start of the same class reach one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Actions in arrival order, never cleared inside a test, so waitFor's contains check is also
     * satisfied by an action that arrived before the wait began.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private ActivityController<Audio597610> screen;
    /**
     * Shared by all service starts, so each startCommand gets the next id, beginning at 1.
     */
    private int startId;
    /** What the last player was given to play. */
    private DataSource played;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called for each data source a shadow player is given: it records the source and reports
        // DURATION with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        // Every asset descriptor reads as "asset", so the track-info tags can be given for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The maps are registered statically, so they can outlive a test; clearing them before the
        // services are created gives each test an empty cache.
        forgetCacheMaps();
        // Must come before open, so the screen's bindService calls find these controllers.
        startServices();
        IntentFilter filter = new IntentFilter("com.fenraRex.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.fenraRex.AudioCache.broadcast.DELETED");
        filter.addAction("com.fenraRex.AudioCache.broadcast.LOADED");
        filter.addAction("com.fenraRex.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.fenraRex.SetRingtoneService.RINGTONE_SET");
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts carrying the default category as well as those carrying none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application, so it hears broadcasts from the screen and from any
        // service for the whole test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Drops the descriptor transform installed in setUp.
        DataSource.reset();
        // Called after every test, including those that never start the server.
        StubServer.stop();
    }

    /** The app's process ends: the cache maps it held in memory are gone. */
    private static void forgetCacheMaps() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio597610_cache.dat", null);
    }

    /** The system's part: the two services the screen binds, created anew. */
    private void startServices() {
        // Drops the old controllers without destroying them, so an open that follows talks only to
        // fresh instances.
        services.clear();
        bindable(AudioService.class, "com.fenraRex.audio.action.START");
        bindable(AudioCacheService.class, "com.fenraRex.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String bindAction) {
        // create runs onCreate only; onStartCommand is called later, from runServices.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent bind = new Intent(bindAction, null, app, type);
        // A bindService call with this intent is answered with this controller's binder, so the
        // screen and player() or cache() see one instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), controller.get().onBind(bind));
    }

    private Audio597610 open(Intent intent) {
        // setup takes the activity through create, start, resume and making it visible.
        screen = Robolectric.buildActivity(Audio597610.class, intent).setup();
        // Handles any service starts the screen requested while it was being set up.
        runServices();
        return screen.get();
    }

    private Audio597610 open() {
        return open(new Intent(app, Audio597610.class));
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs every service start the app asked for, each service class as one instance. */
    @SuppressWarnings("unchecked")
    private void runServices() {
        // Runs posted main-thread work first, since that work may itself start services.
        idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once starts stop
        // producing further starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A class that is not bound, such as SetRingtoneService, gets a controller on its
            // first start; the denied-permission test relies on that entry appearing only then.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Redelivers through onStartCommand with flags 0 and a fresh start id.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start lets any start that the service's main-thread work requests
            // be picked up in the same loop.
            idle();
        }
    }

    private static void idle() {
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach the receiver
        // only when this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services and the main looper until the condition holds (at most 20 s). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because downloads and metadata fetches run off the
        // main thread; a condition already true returns without sleeping.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Each pass also idles the looper, which delivers queued broadcasts and results posted
            // back to the main thread.
            runServices();
        }
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // Without a layout pass findViewHolderForAdapterPosition returns null, so the list is
        // measured and laid out at a fixed 480 x 800 on every call.
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A position with no laid-out holder throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        runServices();
    }

    private void playRow(int position) {
        row(position).performClick();
        runServices();
    }

    /** Long-press menu of a row, as the row builds it. */
    private ContextMenu contextMenu(int position) throws Exception {
        // The internal ContextMenuBuilder is reached by reflection; createContextMenu fills it
        // through the row's own listener, as a long press would, without showing anything.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen.get());
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> contextTitles(int position) throws Exception {
        ContextMenu menu = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are the resolved strings, so tests compare them with literal English text.
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static MenuItem find(ContextMenu menu, int titleRes) {
        // Matches by resolved title, not by item id, and returns the first match.
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // A missing entry therefore fails any test that calls choose with it.
        throw new AssertionError("no context entry " + title);
    }

    private void choose(int position, int titleRes) throws Exception {
        // The menu is built afresh for each choice, so it reflects the row's current state.
        screen.get().onContextItemSelected(find(contextMenu(position), titleRes));
        runServices();
    }

    private static TextView infoView(int id) {
        // Looks inside the most recently shown dialog.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void opensWithItsTracksAndATappedTrackPlaysWithTheControlsFollowing() {
        open();
        // Before any playback the title shows a placeholder and the total time is zero.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        // Three rows: the two bundled assets, then the remote track at position 2.
        assertEquals(3, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote Two", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        playRow(0);

        assertTrue(player().isPlaying());
        assertEquals("Still Water", player().getCurrentItem().title);
        assertEquals("Still Water", text(R.id.track_title));
        // 0:10 follows from DURATION of 10000 ms.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(((SeekBar) screen.get().findViewById(R.id.seekbar)).isEnabled());
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResume() {
        open();
        playRow(0);

        click(R.id.pause);
        // The play button replaces pause while paused, and the reverse after resuming.
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play));

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        open();
        playRow(0);

        click(R.id.next);
        // Row 1 follows row 0, and previous goes back to it.
        assertEquals("Empty Room", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Still Water", player().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        open();
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);

        // Called with fromUser true, as a drag would be; progress 4000 ends at player position
        // 4000 ms, shown as 4 s, "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();

        assertEquals(4000, player().getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void theRowMenuPlaysAnotherRowResumesItAndStartsItOver() throws Exception {
        open();
        playRow(0);
        // While row 1 is not the current track its menu has no play-from-beginning entry.
        assertFalse(contextTitles(1).contains("Play from the beginning"));
        choose(1, R.string.audio_context_menu_play);
        assertEquals("Empty Room", player().getCurrentItem().title);
        // Seeks the service directly, so the position set here is what resume must keep.
        player().seekTo(4000);
        choose(1, R.string.audio_context_menu_pause);
        choose(1, R.string.audio_context_menu_resume);
        assertTrue(player().isPlaying());
        // Integer division to seconds accepts any position from 4000 to 4999 ms.
        assertEquals(4, player().getCurrentPosition() / 1000);
        choose(1, R.string.audio_context_menu_play_from_beginning);
        assertEquals(0, player().getCurrentPosition() / 1000);
        // While this row is current and playing, "Play" is absent.
        assertFalse(contextTitles(1).contains("Play"));
        choose(1, R.string.audio_context_menu_stop);
        List<String> stopped = contextTitles(1);
        assertTrue(stopped.contains("Play"));
        // After stop the menu offers Play only; each of these four titles must be absent.
        for (String title : new String[] {"Resume", "Play from the beginning", "Pause", "Stop"}) {
            assertFalse(stopped.contains(title));
        }
        choose(1, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());
        assertEquals("Empty Room", player().getCurrentItem().title);
        // Playing again after stop starts from the beginning, 0 s.
        assertEquals(0, player().getCurrentPosition() / 1000);
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        open();
        playRow(0);

        // clickMenuItem returns true only when the options menu handled the item.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.stop));
        runServices();

        assertTrue(player().isStopped());
        assertTrue(visible(R.id.play));
        // An empty title after stop, unlike the "No track" text at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptWhenOpenedAgain() {
        open();
        playRow(0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Destroys the screen fully; startServices below creates new service instances, so modes
        // seen afterwards were kept outside the old service objects.
        screen.pause().stop().destroy();

        startServices();
        open();
        playRow(1);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void shareFromTheMenuSendsThePlayingTitle() {
        open();
        playRow(1);

        // An options-menu share, unlike the row-menu share tested further down.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.share));

        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share names the track playing from row 1.
        assertEquals("Listening to Empty Room", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceNotAgainOnARecreate() {
        // The extra holds row index 1.
        open(new Intent(app, Audio597610.class).putExtra("AutoPlayTrack", 1));

        assertTrue(player().isPlaying());
        assertEquals("Empty Room", player().getCurrentItem().title);
        assertEquals("Empty Room", text(R.id.track_title));

        // Another row is played before the recreate, which delivers the same intent with its
        // extra; the current track staying on row 0 shows the extra was not acted on again.
        playRow(0);
        screen.recreate();
        runServices();
        assertEquals("Still Water", player().getCurrentItem().title);
    }

    @Test
    public void aRecreatedScreenKeepsThePlayingTrackAndItsControls() {
        open();
        playRow(0);

        screen.recreate();
        runServices();

        assertTrue(player().isPlaying());
        assertEquals("Still Water", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndDescriptionAndSurvivesARecreate() throws Exception {
        // All three tags are keyed by the "asset" data source, which every asset descriptor maps
        // to, so any bundled track resolves to them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Still Water (tag)");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silence");
        open();

        choose(0, R.string.audio_context_menu_track_info);
        // The fetch finishes off the main thread, so the test polls the screen's showingTrackInfo
        // flag.
        waitFor(() -> screen.get().showingTrackInfo);

        assertEquals("Still Water (tag)", infoView(R.id.title_text).getText().toString());
        assertEquals("The Stubs", infoView(R.id.artist_text).getText().toString());
        assertEquals("Silence", infoView(R.id.album_text).getText().toString());
        // No year tag was given, so its view is hidden.
        assertEquals(View.GONE, infoView(R.id.year_text).getVisibility());
        // The description does not come from the retriever's tags.
        assertEquals("A bundled track", infoView(R.id.description_text).getText().toString());

        screen.recreate();
        idle();
        // After the recreate, the latest dialog is the one the new screen shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Stubs", infoView(R.id.artist_text).getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        open();

        // The fetch starts with the progress dialog, and the back key cancels that dialog
        // before the fetch's result reaches the main thread.
        screen.get().onContextItemSelected(find(contextMenu(2), R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        // A task present right after the choice shows the fetch began before any result.
        MetadataTask task = screen.get().trackInfoTask;
        assertNotNull(task);
        // Calls the dialog's cancel listener directly, as the back key would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        idle();

        assertTrue(task.isCancelled());
        // Cancelling clears the task field and leaves no info dialog showing.
        assertNull(screen.get().trackInfoTask);
        assertFalse(screen.get().showingTrackInfo);
    }

    @Test
    public void setAsNotificationSoundMakesACopyOfTheTrackTheDefault() throws Exception {
        // Both permissions are granted, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        choose(1, R.string.audio_context_menu_notification_sound);
        // The ringtone work completes asynchronously; the broadcast marks its end.
        waitFor(() -> broadcasts.contains("com.fenraRex.SetRingtoneService.RINGTONE_SET"));

        // A default notification URI is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() throws Exception {
        // Storage write is not granted, so the screen has to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        open();

        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as denied, using its own request code.
        screen.get().onRequestPermissionsResult(shadowOf(screen.get()).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        runServices();

        // runServices adds a controller on a class's first start, so no entry means the ringtone
        // service was never started.
        assertNull(services.get(SetRingtoneService.class.getName()));
        // No alarm sound was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOnARemoteTrackSendsItsTitleAndAddress() throws Exception {
        open();

        choose(2, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        // The remote share appends the track's address after the title, separated by a space.
        assertEquals("Listening to Remote Two " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCachesTheRemoteTrackAndDeleteRemovesIt() throws Exception {
        // The server must be running before the download is chosen.
        StubServer.start();
        open();
        // Before downloading, the remote row offers Download.
        assertTrue(contextTitles(2).contains("Download"));

        choose(2, R.string.audio_context_menu_download);
        waitFor(() -> broadcasts.contains("com.fenraRex.AudioCache.broadcast.DOWNLOADED"));

        // The cache maps the remote address to a local file path.
        File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(contextTitles(2).contains("Delete downloaded file"));
        // Once cached, the menu swaps Download for a delete entry.
        assertFalse(contextTitles(2).contains("Download"));

        choose(2, R.string.audio_context_menu_delete_download);
        waitFor(() -> broadcasts.contains("com.fenraRex.AudioCache.broadcast.DELETED"));
        // The delete broadcast arrives after the file is removed.
        assertFalse(file.exists());
        assertTrue(contextTitles(2).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedTrackThroughAudioService() throws Exception {
        StubServer.start();
        open();

        choose(2, R.string.audio_context_menu_download_and_play);
        // Polled because the player starts only after the download completes.
        waitFor(() -> player().isPlaying());

        assertEquals("Remote Two", player().getCurrentItem().title);
        assertTrue(new File(cache().getFilePath(REMOTE)).exists());
        // The player was given the cached file's path, not the remote address.
        assertEquals(DataSource.toDataSource(cache().getFilePath(REMOTE)), played);
    }

    @Test
    public void aDownloadIsStillKnownAndMarkedAsCachedWhenScreenAndServicesStartAnew() throws Exception {
        StubServer.start();
        open();
        choose(2, R.string.audio_context_menu_download);
        // Waits for SAVED rather than DOWNLOADED, so the cache map has been written before the
        // services go away.
        waitFor(() -> broadcasts.contains("com.fenraRex.AudioCacheSaver.broadcast.SAVED"));
        screen.pause().stop().destroy();
        // Destroying the cache service stands for the process ending; runServices handles any
        // starts requested during teardown.
        services.get(AudioCacheService.class.getName()).destroy();
        runServices();
        // With the in-memory maps gone, only what was saved can bring the download back.
        forgetCacheMaps();

        startServices();
        open();
        // The new cache service announces LOADED once it has read its saved map.
        waitFor(() -> broadcasts.contains("com.fenraRex.AudioCache.broadcast.LOADED"));

        assertTrue(cache().isCached(REMOTE));
        // The row's cached marker reflects the reloaded map.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_cached).getVisibility());
        assertTrue(contextTitles(2).contains("Delete downloaded file"));
    }
}
