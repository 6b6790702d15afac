package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The jobs of the screen Audio292982, started through its own launcher entry. */
public class Audio292982JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292982.class;
    }

    /** Audio292982 is the first of the parent rule's screens: the top, with no Up. */
    @Override
    @Test
    public void upGoesToTheParentScreen() {
        launch();
        assertFalse(upShown());

        // false: the top screen does not handle Home, so it starts nothing and does not finish.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
