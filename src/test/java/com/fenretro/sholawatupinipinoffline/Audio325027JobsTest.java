package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the screen Audio325027, started by its own intent. */
public class Audio325027JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325027.class;
    }

    /**
     * Job 4: this screen hands its stream-metadata listener to the file task too, and its setTrackInfo
     * blanks artist, album and year: the dialog shows the item's own title and description, never the
     * file's tags.
     */
    @Override
    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        tagAsset(0, "The Artist", "The Album", "1999");
        launch();

        selectContextItem(0, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tracks("titles")[0], dialogText(info, R.id.title_text));
        assertEquals(tracks("descriptions")[0], dialogText(info, R.id.description_text));
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }
}
