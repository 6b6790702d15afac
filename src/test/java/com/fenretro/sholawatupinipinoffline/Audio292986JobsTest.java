package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

/** The jobs of the screen Audio292986, started through its own launcher entry. */
public class Audio292986JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292986.class;
    }

    /**
     * Its onPrepareDialog gives the file task a stream listener too (a StreamInfoTask.DownloadListener),
     * which takes a file's result as empty stream metadata: the dialog shows the item's own text only.
     */
    @Override
    protected boolean showsFileTags() {
        // false makes the shared tests expect the item's own text in the dialog, not the file's
        // tags.
        return false;
    }

    /** An asset file that cannot be opened: this screen shows an error dialog naming the file. */
    @Override
    protected void assertShowsAnUnreadableFile(Dialog shown, AudioItem item) {
        assertTrue(shown.isShowing());
        // The expected message is the string resource filled with the item's uri, so it follows
        // any change to the resource text.
        assertEquals(app.getString(R.string.error_could_not_open_filename_for_reading, item.uri),
                     dialogText(shown, android.R.id.message));
    }
}
