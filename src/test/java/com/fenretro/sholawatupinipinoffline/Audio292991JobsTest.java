package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** The jobs of the screen Audio292991, started through its own launcher entry. */
public class Audio292991JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292991.class;
    }

    /**
     * An asset file that cannot be opened: this screen only removes its progress dialog and says nothing
     * (the progress dialog stays the last one shown; Robolectric's removeDialog does not dismiss it).
     */
    @Override
    protected void assertShowsAnUnreadableFile(Dialog shown, AudioItem item) {
        // The progress dialog is still the latest one shown, so no error dialog followed it.
        assertTrue(shown instanceof ProgressDialog);
        // No toast either: the user hears nothing of the failure.
        assertNull(latestToast());
    }
}
