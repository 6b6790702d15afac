package com.fenretro.sholawatupinipinoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset.
 */
final class AssetInfoTask extends FileInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // The offset and length limit the read to this asset's bytes, since the descriptor can be
        // that of the whole package file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    /** The asset is closed once its tags are read. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // The close below runs even when reading the tags throws.
            return super.doInBackground(files);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
