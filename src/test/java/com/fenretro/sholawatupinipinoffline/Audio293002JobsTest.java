package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio293002, started by its own intent. */
public class Audio293002JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio293002.class;
    }
}
