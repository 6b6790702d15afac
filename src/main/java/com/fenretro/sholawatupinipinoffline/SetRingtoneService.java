/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, folder and
 * type extras, picks the shared folder for the type, and copies the asset into a media store entry
 * through copy. Only when that entry exists does it become the system default for the type. Any
 * IOException while opening or copying leaves uri null and ends in the error broadcast.
 */
package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * IntentService that makes a playlist track the system's ringtone, notification sound or alarm
 * sound: it copies the track's asset (AUDIO_FOLDER + "/" + item.uri) into the shared folder for
 * that kind of sound as a media store entry and sets it as the default of RINGTONE_TYPE.
 * Ends with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_ACTION_RINGTONE_SET = "com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;

        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        // Any other type value also lands in the ringtones folder, but none of the three IS_ flags
        // below is true for it. For example, TYPE_ALL gets ringtones with every flag false.
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        }

        ContentResolver resolver = getContentResolver();
        // Only the last path segment is kept: "songs/intro.mp3" gives "intro.mp3", which is both
        // the file name and the source of the MIME type.
        String name = new File(item.uri).getName();
        Uri uri = null;

        try {
            InputStream in = getAssets().open(folder + "/" + item.uri);
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The text after the last dot, lowercased, picks the MIME type: "intro.MP3" gives
            // "mp3". With no dot, lastIndexOf gives -1, so the whole name is looked up, and an
            // unknown extension puts a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
            // For the three known types, exactly one of the flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and hands out a
                // stream to it; a path in DATA is refused.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                copy(in, resolver.openOutputStream(entry));
                // uri is set only after copy returns, so a copy that throws leaves it null and the
                // error is reported.
                uri = entry;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                String path = file.getAbsolutePath();

                // The mkdirs result is not checked; if the folder is missing, FileOutputStream
                // throws FileNotFoundException, which is an IOException and ends in the error
                // broadcast.
                dir.mkdirs();
                // An earlier copy with the same name is overwritten, and the file is written in
                // full before its row is inserted.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, path);
                // The media store holds one row per file: drop the row of an earlier copy first.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            // uri stays null: reported below
        }

        if (uri != null) {
            // Writes the system setting for this type's default sound, so the new entry takes
            // effect at once.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_ACTION_RINGTONE_SET);
        } else {
            broadcast(BROADCAST_ACTION_ERROR);
        }
    }

    /**
     * Takes ownership of both streams and closes them even when a read or write fails, the output
     * first.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);

        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
