package com.fenretro.sholawatupinipinoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the tasks that read the tags of a track's file (AssetInfoTask, RemoteInfoTask) and hand
 * them to a TrackInfoListener: null when the file could not be read.
 */
abstract class FileInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file; a RuntimeException when the decoder cannot read it. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

    @Override
    protected TrackInfo doInBackground(Params... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read; any further ones are ignored.
            setDataSource(retriever, files[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a format the decoder reads.
            return null;
        } finally {
            // Released on success and on failure alike; release declares IOException, which is
            // only printed here.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread; null means the file could not be read.
        listener.onTrackInfo(info);
    }
}
