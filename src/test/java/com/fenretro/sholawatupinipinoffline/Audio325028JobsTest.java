package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio325028, started by its own intent. */
public class Audio325028JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325028.class;
    }
}
