/*
 * Checks that Up on an AndromoActivity goes to the first name in its parent list that is an
 * activity of the app, and that the screen then finishes. Screen is a minimal subclass whose
 * parent list comes from the intent extra "parents", which start() sets and
 * getParentClassNamesArray reads back, so each test picks its own chain of parents.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    private static final String PACKAGE = "com.fenretro.sholawatupinipinoffline.";

    @Test
    public void upGoesToTheFirstDeclaredScreenThatIsAnActivity() {
        // Audio292984 is not an activity of the app: the parent is the next name.
        Screen child = start(PACKAGE + "Audio292984", PACKAGE + "Audio292986", PACKAGE + "Audio292982");
        // The home item is the Up button; true means the activity handled it.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Robolectric records the started activity in place of launching it, so the test reads
        // back the Up intent from the shadow.
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(PACKAGE + "Audio292986", up.getComponent().getClassName());
        assertTrue(child.isFinishing());
    }

    private static Screen start(String... parents) {
        // The names are given in order, and the expected parent is the first of them that resolves
        // to an activity of the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("parents", parents);
        // setup() takes the activity through create, start and resume, so the toolbar and Up
        // handling are in place before the test taps Up.
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    public static class Screen extends AndromoActivity {
        /**
         * Static, so one helper serves every Screen instance the tests build.
         */
        private static final NavigationHelper helper = new NavigationHelper();

        @Override
        protected void setContentView() {
            // An empty FrameLayout in place of a layout resource, so the test needs none of the
            // app's views.
            setContentView(new FrameLayout(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Null when the intent has no "parents" extra; only start() sets it.
            return getIntent().getStringArrayExtra("parents");
        }

        @Override
        protected boolean isParentReachable() {
            // The reachability answer comes from NavigationHelper with the fixed argument
            // "material".
            return helper.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }
    }
}
