package com.fenretro.sholawatupinipinoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a remote file.
 */
final class RemoteInfoTask extends FileInfoTask<String> {
    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The header map is empty, so the request for the url carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
