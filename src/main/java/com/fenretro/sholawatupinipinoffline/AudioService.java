package com.fenretro.sholawatupinipinoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the playback service, to be written by the AudioService work (issue 5).
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
