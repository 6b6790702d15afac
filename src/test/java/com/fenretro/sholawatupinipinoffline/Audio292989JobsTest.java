package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio292989, started through its own launcher entry. */
public class Audio292989JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292989.class;
    }

    /**
     * Its onPrepareDialog hands the file task a StreamInfoTask.DownloadListener (callback), which takes the
     * file's tags as empty stream metadata: the dialog shows the item's own title and description.
     */
    @Override
    protected boolean showsFileTags() {
        // false makes the shared file track info tests expect the item's own title and
        // description.
        return false;
    }
}
