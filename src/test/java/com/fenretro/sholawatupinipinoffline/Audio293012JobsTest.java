package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** The jobs of the screen Audio293012, started through its own launcher entry. */
public class Audio293012JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio293012.class;
    }

    /**
     * Its one track info listener (TrackInfoDownloadListener) takes a file's result as empty stream
     * metadata, so the dialog shows the item's own title and description only.
     */
    @Override
    protected boolean showsFileTags() {
        // false makes the shared tests expect the item's own title and description, not the file's
        // tags.
        return false;
    }

    /** No lookup pending when its progress dialog is prepared: this screen shows a dialog that says so. */
    @Override
    protected void assertToldTheLookupFailed() {
        // Exact text, read from the AppCompat alert title view rather than the message.
        assertEquals("Could not get data for the playlist item",
                     dialogText(ShadowDialog.getLatestDialog(), android.support.v7.appcompat.R.id.alertTitle));
    }

    /** An asset file that cannot be opened: this screen shows a dialog titled with the file's name. */
    @Override
    protected void assertShowsAnUnreadableFile(Dialog shown, AudioItem item) {
        assertTrue(shown.isShowing());
        // The title is the item's uri as it stands, not a string resource.
        assertEquals(item.uri, dialogText(shown, android.support.v7.appcompat.R.id.alertTitle));
    }
}
