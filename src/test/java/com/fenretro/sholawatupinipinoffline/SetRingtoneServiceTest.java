/*
 * Runs SetRingtoneService under Robolectric with an intent that names an asset file that does not
 * exist. The test then checks that the alarm default stays unset and that ERROR is the only
 * broadcast. Before each test, listen registers a local receiver that records action names.
 * setSound builds the service intent, runs the service's handler on the test thread, and drains
 * the main looper before the assertions read what was recorded.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio292982/playlist_775141_245788_292982";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // As the screens' SetRingtoneReceiver is registered.
        IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
        // Listening for both actions lets the test show that ERROR arrived and RINGTONE_SET did
        // not.
        filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, in arrival order, so the list's toString can be
                // compared with the whole expected sequence at once.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        AudioItem item = new AudioItem("Sholawat 1.1", "Volume 1, track 1", file, AudioItem.Type.ASSET);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", type);
        // Creating the service and then calling handleIntent runs its work synchronously, so the
        // outcome is settled before this method returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so
        // broadcasts stays empty until the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMissingAssetEndsWithAnErrorAndLeavesTheDefault() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        // A null URI means the service wrote no alarm default into Robolectric's fresh settings.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // This exact string means one broadcast was received, and that broadcast was ERROR.
        assertEquals("[com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR]", broadcasts.toString());
    }
}
