package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** The jobs of the screen Audio293002, started through its own launcher entry. */
public class Audio293002JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio293002.class;
    }

    /** Its file track info shows the file's own title tag in place of the item's title. */
    @Override
    protected String titleTag() {
        // The title the shared tests expect in the dialog in place of the item's title.
        return "The Tagged Title";
    }

    /**
     * An asset file that cannot be opened: the catch in onPrepareDialog only posts removeDialog(3), so the
     * user is told nothing (Robolectric's removeDialog does not dismiss: the progress dialog stays the last one).
     */
    @Override
    protected void assertShowsAnUnreadableFile(Dialog shown, AudioItem item) {
        // The progress dialog is still the latest one shown, so no error dialog followed it.
        assertTrue(shown instanceof ProgressDialog);
        assertNull(latestToast());
    }
}
