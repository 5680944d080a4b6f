/*
 * Exercises the Audio597609 screen under Robolectric with a two-row list: a remote track and a
 * live stream from the stub server. setUp creates one AudioService and one AudioCacheService,
 * registers their binders for the screen's bind intents and opens the screen. pump then runs the
 * main looper and hands each started intent on: AudioService's and AudioCacheService's go to those
 * instances at once, and FileDownloader and SetRingtoneService starts are kept in startedServices
 * until a test calls runStarted. Tests that need the stub server start it themselves, and tearDown
 * stops it, closes the screen and ends both services.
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
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Audio597609 screen as a user meets it: a remote track and a live stream, the transport
 * controls, the track context menu (track info, sounds, share, cache entries) and recreation.
 * The test plays the system's part: it binds the screen to real AudioService and
 * AudioCacheService instances, hands the services the intents the screen starts, and gives
 * Robolectric's MediaPlayer and MediaMetadataRetriever their media.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597609Test {

    /**
     * The list's first row.
     */
    private static final String REMOTE = StubServer.BASE_URL + "audio/remote_one.wav";
    /**
     * The second row, the live stream.
     */
    private static final String STREAM = StubServer.BASE_URL + "stream";

    private Application application;
    /**
     * Kept in start order; tests count the entries and read the second one to find a cancel that
     * followed a download.
     */
    private final List<Intent> startedServices = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio597609> controller;
    private Audio597609 screen;
    /** What the last player was given to play. */
    private DataSource played;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A fresh install: no cache maps are left from an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio597609_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each source gets a 10000 ms medium with no preparation delay, and the source is recorded
        // so a test can tell the cached file apart from the URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Created before the screen opens, so its binds are answered by these instances; both
        // AudioService actions share one binder.
        audio = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.fenraRex.audio.action." + action, null, application,
                            AudioService.class),
                    new ComponentName(application, AudioService.class), audio.onBind(null));
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.fenraRex.AudioCache.action.START", null, application,
                        AudioCacheService.class),
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
        // Every test begins with the screen open; a test that needs another launch intent destroys
        // this one and calls open again.
        open(new Intent(application, Audio597609.class));
    }

    @After
    public void tearDown() throws InterruptedException {
        StubServer.stop();
        // The screen closes and the services end, so that no receiver of theirs outlives the test.
        controller.pause().stop().destroy();
        // Only the service instances were kept, so onDestroy is called on them directly.
        audio.onDestroy();
        cache.onDestroy();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio597609.class, intent).setup();
        screen = controller.get();
        // Starts made while the screen is being set up reach the services before the test begins.
        pump();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and hands the services' starts on: AudioService's and
     * AudioCacheService's at once, FileDownloader's and SetRingtoneService's kept for runStarted.
     */
    private void pump() {
        // Idles before the first read and after each delivered start, since handling a start can
        // post work that starts further services.
        idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // The start id is 1 for every delivered start.
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.equals(FileDownloader.class.getName())
                    || service.equals(SetRingtoneService.class.getName())) {
                startedServices.add(intent);
            }
            idle();
        }
    }

    /** Runs the first kept start of that service class. */
    private void runStarted(Class<? extends Service> type) {
        // A copy is iterated so that removing the matched intent does not break the loop; only the
        // first match runs.
        for (Intent intent : new ArrayList<>(startedServices)) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                startedServices.remove(intent);
                // SetRingtoneService's onHandleIntent runs directly on the test's thread; any
                // other type goes through a controller's startCommand.
                if (type == SetRingtoneService.class) {
                    // The system's part: the IntentService's worker hands the intent on.
                    Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                            .onHandleIntent(intent);
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
                return;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries, 50 ms apart with a pump each time, about ten seconds; the condition
        // is then asserted once more so a timeout fails with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            pump();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private View row(int position) {
        // The list is measured and laid out at 480 by 800 first; a row that is not laid out has no
        // view holder and the lookup below would throw.
        screen.playlistView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.playlistView.layout(0, 0, 480, 800);
        return screen.playlistView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the entry with that label; false when the menu lacks it. */
    private boolean choose(int position, int label) {
        // The long press shows the row's menu as a platform AlertDialog whose list items are
        // MenuItems.
        row(position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) menu).getListView();
        String wanted = screen.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (wanted.contentEquals(item.getTitle())) {
                // Clicking the list item picks the entry, and pump delivers whatever the screen
                // starts in reply.
                list.performItemClick(null, i, i);
                pump();
                return true;
            }
        }
        // An unused menu is dismissed, so the next long press shows a dialog of its own.
        menu.dismiss();
        return false;
    }

    private Intent nextActivity() {
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void opensWithItsTracks() {
        assertEquals(2, screen.playlistView.getAdapter().getItemCount());
        assertEquals("Remote One", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Stub Radio", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(0).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Remote One", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The seek bar is enabled once a track plays.
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirstTrack() {
        // With no row chosen, Play starts the first row.
        screen.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("Remote One", audio.getCurrentItem().title);
    }

    @Test
    public void transportControlsDriveTheService() {
        row(0).performClick();
        pump();
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        screen.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        screen.findViewById(R.id.next).performClick();
        pump();
        assertEquals(STREAM, audio.getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        pump();
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        pump();
        // Playback goes on after the seek, so the position is only bounded: at least 4000 ms and
        // under 5000 ms.
        assertTrue(audio.getCurrentPosition() >= 4000 && audio.getCurrentPosition() < 5000);
        assertEquals("0:04", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theRowMenuPlaysAnotherRowResumesItAndStartsItOver() {
        row(0).performClick();
        pump();
        // false means the entry is absent: a row that is not current offers no "play from
        // beginning".
        assertFalse(choose(1, R.string.audio_context_menu_play_from_beginning));
        assertTrue(choose(1, R.string.audio_context_menu_play));
        assertEquals(STREAM, audio.getCurrentItem().uri);
        // This seek gives the 4 seconds that Resume keeps and that Play from beginning resets to
        // 0.
        audio.seekTo(4000);
        assertTrue(choose(1, R.string.audio_context_menu_pause));
        assertTrue(choose(1, R.string.audio_context_menu_resume));
        assertTrue(audio.isPlaying());
        assertEquals(4, audio.getCurrentPosition() / 1000);
        assertTrue(choose(1, R.string.audio_context_menu_play_from_beginning));
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertFalse(choose(1, R.string.audio_context_menu_play));
        assertTrue(choose(1, R.string.audio_context_menu_stop));
        // After Stop none of these four entries is offered, and Play starts the stream again from
        // 0.
        for (int label : new int[] {R.string.audio_context_menu_resume, R.string.audio_context_menu_play_from_beginning,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop}) {
            assertFalse(choose(1, label));
        }
        assertTrue(choose(1, R.string.audio_context_menu_play));
        assertTrue(audio.isPlaying());
        assertEquals(STREAM, audio.getCurrentItem().uri);
        assertEquals(0, audio.getCurrentPosition() / 1000);
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two taps on repeat lead to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();
        open(new Intent(application, Audio597609.class));
        // The options menu is inflated into a popup's Menu and prepared by the screen, which gives
        // the test a menu whose checked states it can read.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlays() {
        row(0).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote One " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfOneTrackSendsItsText() {
        assertTrue(choose(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Stub Radio " + STREAM,
                nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayPlaysTheRequestedTrack() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 is the live stream, and it already plays once open has pumped.
        open(new Intent(application, Audio597609.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals(STREAM, audio.getCurrentItem().uri);
    }

    @Test
    public void recreateKeepsThePlayingState() {
        row(0).performClick();
        pump();
        // The same playing state must show in the new instance after recreate.
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Remote One", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    private Dialog infoDialog() throws InterruptedException {
        // The info dialog is a support-library AlertDialog, so the platform AlertDialog of the row
        // menu does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // null when the field is hidden, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatusAndSurvivesRecreate()
            throws Exception {
        StubServer.start();
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        Dialog dialog = infoDialog();
        // The status block the screen must build from the stub server's stream status page, one
        // value per line.
        String station = "Online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps";
        // For the stream the title field holds the station name, a blank line and the current
        // song.
        assertEquals("Stub Radio\n\nStub Song", text(dialog, R.id.title_text));
        assertEquals(station, text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        // After recreate the dialog returns with the same station data.
        dialog = infoDialog();
        assertEquals(station, text(dialog, R.id.shoutcast_text));
    }

    /**
     * Takes the stub server's port (once no other server holds it) and drops each connection at
     * once.
     */
    private static ServerSocket holdStubPort() throws InterruptedException {
        ServerSocket port = null;
        // Up to 300 attempts 200 ms apart, until no other server holds the port.
        for (int i = 0; i < 300 && port == null; i++) {
            try {
                port = new ServerSocket(StubServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        final ServerSocket held = port;
        assertNotNull(held);
        // Accepts and closes every connection until the socket is closed, which ends the loop
        // through the IOException.
        new Thread(() -> {
            try {
                while (true) {
                    held.accept().close();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return held;
    }

    @Test
    public void trackInfoOfTheLiveStreamWithTheServerDownEndsWithoutStationData()
            throws Exception {
        // The stub server is down: its port drops every connection unanswered.
        ServerSocket down = holdStubPort();
        try {
            assertTrue(choose(1, R.string.audio_context_menu_track_info));
            Dialog dialog = infoDialog();
            assertEquals("Stub Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals(screen.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            // No fetch is left pending, and the stream is remembered as one without a status page.
            assertNull(screen.trackInfoTask);
            // The stream is recorded as one whose status could not be fetched.
            assertEquals(STREAM, screen.lastFailedStreamUrl);
        } finally {
            down.close();
        }
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
        // The tags are keyed by the remote URL, the source that the retriever is given for this
        // row.
        DataSource source = DataSource.toDataSource(REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(choose(0, R.string.audio_context_menu_track_info));
        Dialog dialog = infoDialog();
        // The title field shows the row's title, not the title tag.
        assertEquals("Remote One", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A remote track", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch is held back (the test plays the system's thread pool), so it is still
        // pending when the user cancels the progress dialog.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        // Read before the cancel, because the cancel clears the screen's field.
        MetadataTask task = screen.trackInfoTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        // The held fetch runs only after the cancel, so its result must not show the info dialog.
        for (Runnable runnable : held) {
            runnable.run();
        }
        pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    /** The user allows the app to modify system settings on the write-settings page. */
    private void allowWriteSettings() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // The write-settings app op is allowed for this process's uid and package, besides the
        // permission grant.
        shadowOf((android.app.AppOpsManager) application.getSystemService(
                android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                application.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    private void grantSoundPermissions() {
        allowWriteSettings();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setAsNotificationSoundMakesACopyTheDefault() throws Exception {
        StubServer.start();
        grantSoundPermissions();
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        // Runs the kept ringtone start; the default notification URI is set once it has been
        // handled.
        runStarted(SetRingtoneService.class);
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void theLiveStreamIsNotSetAsASound() {
        grantSoundPermissions();
        // A live stream is refused with a toast naming the alarm sound, and no service is started.
        assertTrue(choose(1, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(startedServices.isEmpty());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        allowWriteSettings();
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        // The storage request is answered as denied under request code 2; -1 is
        // PackageManager.PERMISSION_DENIED.
        screen.onRequestPermissionsResult(2,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        pump();
        assertTrue(startedServices.isEmpty());
    }

    @Test
    public void downloadCachesTheTrackAndDeleteRemovesIt() throws Exception {
        StubServer.start();
        // The live stream row offers no Download.
        assertFalse(choose(1, R.string.audio_context_menu_download));
        assertTrue(choose(0, R.string.audio_context_menu_download));
        // The kept download runs for real against the stub server, and the wait ends once the
        // cache reports the URL.
        runStarted(FileDownloader.class);
        waitFor(() -> cache.isCached(REMOTE));
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(choose(0, R.string.audio_context_menu_delete_download));
        waitFor(() -> !file.exists() && !cache.isCached(REMOTE));
        // After the delete the row offers Download again.
        assertTrue(choose(0, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        StubServer.start();
        assertTrue(choose(0, R.string.audio_context_menu_download_and_play));
        runStarted(FileDownloader.class);
        waitFor(() -> audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        // The player got the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), played);
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        // The download stays queued (the downloader is not run): the menu offers to cancel it,
        // and cancelling asks the downloader to stop.
        assertTrue(choose(0, R.string.audio_context_menu_download));
        assertTrue(choose(0, R.string.audio_context_menu_cancel_download));
        // Two kept starts: the download, never run, then the cancel.
        assertEquals(2, startedServices.size());
        assertEquals("com.fenraRex.FileDownloader.action.CANCEL", startedServices.get(1).getAction());
    }
}
