package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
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
        filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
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
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsAnAssetTrackAsTheNotificationSound() throws Exception {
        String file = context.getResources().getStringArray(R.array.Audio292982_track_files)[0];

        setSound(file, RingtoneManager.TYPE_NOTIFICATION);

        // Robolectric's media store (FakeMediaProvider) holds the entry the default points at.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null);
             InputStream asset = context.getAssets().open(FOLDER + "/" + file)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sholawat 1.1", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals("[com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void aMissingAssetEndsWithAnErrorAndLeavesTheDefault() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("[com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR]", broadcasts.toString());
    }
}
