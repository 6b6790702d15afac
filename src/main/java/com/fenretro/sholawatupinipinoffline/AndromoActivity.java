package com.fenretro.sholawatupinipinoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout, the action bar (title, Up to the parent
 * screen) and hands the action bar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * NavigationHelper keeps no state, so one shared instance serves every screen.
     */
    private static final NavigationHelper navigationHelper = new NavigationHelper();

    // The screen that Up goes to; null when this screen has none.
    private Intent parentIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        // The layout is set before getSupportActionBar() is used below, so the support action bar
        // exists by then.
        setContentView();
        if (isToolbarEnabled() && isParentReachable()) {
            // parentIntent stays null when the toolbar is off or Up is not offered, and Home is
            // then left to the superclass.
            parentIntent = navigationHelper.getParentIntent(this, getParentClassNamesArray());
            if (parentIntent != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, once its views exist: the screen gets the action bar's
     * background colour and the text colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && (parentIntent != null)) {
            // The flags go on a copy, so parentIntent stays unchanged. CLEAR_TOP with SINGLE_TOP
            // brings back a running parent and drops the screens above it, instead of stacking a
            // new parent.
            startActivity(new Intent(parentIntent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // This screen is closed even when the parent was not below it on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu), after they inflated their own items. The base
     * has no items of its own to add, whatever addOwnItems says (every screen passes false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called to load an ad that was put off; the ad service is a stand-in, so nothing puts one off
     * and the base has nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void showStandardDialog(int titleId, String message) {
        showStandardDialog(getString(titleId), message);
    }

    protected void showStandardDialog(String title, String message) {
        // A null listener on OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Sets the screen's layout (setContentView(int)). */
    protected abstract void setContentView();

    /** The class names among which the parent rule (NavigationHelper) finds the parent screen. */
    public abstract String[] getParentClassNamesArray();

    /** Whether this screen offers Up to its parent at all. */
    protected abstract boolean isParentReachable();

    /** Whether the base sets up the action bar: the Up arrow and the colours for the screen. */
    protected abstract boolean isToolbarEnabled();

    /**
     * The action bar colours: backgroundColor is the bar's colour, textColor the colour of its
     * title and icons.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    // Declared for the screens, which answer them; the base itself reads none of them.
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Finds the parent screen and tells whether Up can be offered. */
    public static class NavigationHelper {
        /**
         * Whether the context's theme shows the action bar of the given style, where the Up
         * arrow is reached: "material" is the support library's action bar.
         */
        public boolean isReachable(Context context, String style) {
            // Read from the context's theme; it counts as false when the theme does not set it.
            TypedArray attributes = context.obtainStyledAttributes(new int[] { R.attr.windowActionBar });
            boolean actionBar = attributes.getBoolean(0, false);

            // The TypedArray must be recycled once read, and it is recycled before the result is
            // returned.
            attributes.recycle();
            return "material".equals(style) && actionBar;
        }

        /**
         * The parent rule: the parent is the first of the class names that is an activity of this
         * app; when that one is the activity itself, it is the top screen and has no parent (null).
         */
        Intent getParentIntent(Activity activity, String[] classNames) {
            PackageManager packageManager = activity.getPackageManager();

            for (String className : classNames) {
                ComponentName component = new ComponentName(activity, className);

                try {
                    // Throws NameNotFoundException when the name is not an activity declared by
                    // this app; such names are skipped.
                    packageManager.getActivityInfo(component, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // Only the first declared name counts, so the top screen is found by listing
                // itself first.
                if (className.equals(activity.getClass().getName()))
                    return null;
                return new Intent().setComponent(component);
            }
            // Also null for an empty array, or when no name is a declared activity.
            return null;
        }
    }
}
