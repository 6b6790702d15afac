package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio325028, started through its own launcher entry. */
public class Audio325028JobsTest extends ScreenJobsTest {
    /**
     * No overrides: the shared expectations hold unchanged for this screen.
     */
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325028.class;
    }
}
