package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

    private static AssetFileDescriptor openTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio292982/playlist_775141_245788_292982/track1.wav");
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor file = openTrack();
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        final List<TrackInfo> results = new ArrayList<>();
        AssetInfoTask task = new AssetInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        });
        task.execute(file);
        task.get();
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        TrackInfo info = results.get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);
        assertNull(info.title);
    }

    /** Screens that hand their stream listener to a file task get the empty stream metadata. */
    @Test
    public void streamListenerGetsEmptyMetadataForAFile() throws Exception {
        final List<ShoutcastMetadata> results = new ArrayList<>();
        AssetInfoTask task = new AssetInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                results.add(metadata);
            }
        });
        task.execute(openTrack());
        task.get();
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        assertSame(ShoutcastMetadata.empty(), results.get(0));
    }
}
