package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;

/** The jobs of the screen Audio293007, started through its own launcher entry. */
public class Audio293007JobsTest extends ScreenJobsTest {
    /**
     * No overrides: this screen meets each shared expectation as ScreenJobsTest sets it.
     */
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio293007.class;
    }
}
