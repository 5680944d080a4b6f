/*
 * Runs SetRingtoneService under Robolectric and records which local broadcasts it sends. Before
 * each test, a receiver collects the actions of the set and error broadcasts. send() puts the
 * item, folder and type extras on an intent, creates the service, calls onHandleIntent directly,
 * then drains the main looper. The test checks that a stream item yields a single error and no
 * default alarm.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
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

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they arrive, shared by the receiver and the assertions; each test gets
     * a new list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.fenraRex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenraRex.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void send(AudioItem item, String folder, int type) {
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE", type);
        // The system's part: the IntentService's worker hands the intent on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so without idling the
        // list could still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLiveStreamIsNotCopied() {
        send(new AudioItem("http://127.0.0.1:8765/stream", "Radio", "", AudioItem.TrackType.STREAM),
                null, RingtoneManager.TYPE_ALARM);

        // Comparing the whole list proves exactly one ERROR was sent and no RINGTONE_SET.
        assertEquals("[com.fenraRex.SetRingtoneService.ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM));
    }
}
