package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

/** The jobs of the screen Audio325029, started through its own launcher entry. */
public class Audio325029JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325029.class;
    }

    /**
     * It hands its stream listener (TrackInfoTaskCallback) to the file task too, and its setTrackInfo
     * blanks artist, album and year: the dialog shows the item's own title and description, never the
     * file's tags.
     */
    @Override
    protected boolean showsFileTags() {
        return false;
    }

    /** No lookup pending when its progress dialog is prepared: this screen only removes that dialog. */
    @Override
    protected void assertToldTheLookupFailed() {
        // Neither a toast nor dialog 3, the progress dialog that removeDialog(3) drops: the
        // removal is the screen's whole response.
        assertNull(latestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
