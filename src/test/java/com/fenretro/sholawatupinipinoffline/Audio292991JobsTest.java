package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio292991. */
public class Audio292991JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292991.class;
    }
}
