package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio325027, started through its own launcher entry. */
public class Audio325027JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325027.class;
    }

    /**
     * It hands its stream-metadata listener to the file task too, and its setTrackInfo blanks artist,
     * album and year: the dialog shows the item's own title and description, never the file's tags.
     */
    @Override
    protected boolean showsFileTags() {
        // false, so the shared file track info tests expect no artist, album or year from the
        // file.
        return false;
    }
}
