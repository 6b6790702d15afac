package com.fenretro.sholawatupinipinoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/**
 * The start: the app as a phone starts it. The screen is found among the manifest's MAIN/LAUNCHER
 * entries (the one that -Dscreen names, Audio292982 when none is named), started, its first row tapped;
 * what the screen shows is printed. The host plays the device's decoder (Robolectric's MediaPlayer gets
 * the tracks' media info) and the OS's part: it creates the services the app binds and runs the ones it
 * starts. Run with
 *     mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio293002]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Activity screen;

    @Test
    public void start() throws Exception {
        // the device's decoder: each track is 5 seconds of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both services are set up before the screen is built, so the binds it makes while
        // starting find them.
        cacheService = bind(AudioCacheService.class, AudioCacheService.START);
        // the screen binds with START, or with its PLAY intent when a row is tapped before the bind
        audioService = bind(AudioService.class, "com.fenretro.sholawatupinipinoffline.audio.action.START",
                            "com.fenretro.sholawatupinipinoffline.audio.action.PLAY");

        // the launcher entry that the user taps: the one named by -Dscreen, or Audio292982
        String entry = app.getPackageName() + "." + System.getProperty("screen", "Audio292982");
        // setPackage keeps the query to this app's launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        ResolveInfo tapped = null;
        // Keeps the last match; when nothing matches, the check below fails rather than starting
        // another screen.
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(entry))
                tapped = info;
        }
        if (tapped == null)
            throw new AssertionError("the launcher lists no " + entry);
        // The intent names the exact class, as a launcher tap would.
        launcher.setClassName(app, tapped.activityInfo.name);
        Class<? extends Activity> launcherClass = Class.forName(tapped.activityInfo.name).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // run(0) drains what onCreate queued and the services it started, without moving the
        // clock.
        run(0);
        print("Started " + launcherClass.getSimpleName());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 0 must already be laid out: findViewHolderForAdapterPosition gives null for a row
        // that is not bound.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // 2000 ms against the 5000 ms tracks: playback should be mid-track, not at its end.
        run(2000);
        print("After tapping the first row and 2 seconds of playback");
    }

    /** Creates the service as the OS does for a bindService with these actions, and answers those binds with it. */
    private <S extends Service> S bind(Class<S> type, String... actions) {
        // create() runs onCreate once; this one instance answers every action below.
        S service = Robolectric.buildService(type).create().get();
        for (String action : actions) {
            // Robolectric matches a bind by its intent, so the action and component must be those
            // the app binds with.
            Intent intent = new Intent(action, null, app, type);
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
        return service;
    }

    /** Runs the services the app started, as the OS would, then lets time pass. */
    private void run(long millis) {
        // Started services run before and after the wait, so starts made while time passes are run
        // too.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
    }

    private void runStartedServices() {
        // Idle first so startService calls posted to the main looper are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // A start goes to the same instance that answers binds, as one service object does
                // on a device.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<?> type = Class.forName(name);
                    // Started classes that are not IntentServices are left unrun.
                    if (IntentService.class.isAssignableFrom(type))
                        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(name, e);
                }
            }
            // Idle after each start so its broadcasts and posts are handled before the next
            // intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String heading) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(heading).append('\n');
        out.append("Action bar: ").append(((AppCompatActivity) screen).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            boolean marked = row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
            // ">": the row's now-playing mark
            out.append(marked ? " > " : "   ").append(text(row, R.id.row_title))
               .append("  (").append(text(row, R.id.row_description)).append(")\n");
        }
        out.append("Now playing: ").append(text(screen, R.id.track_title)).append('\n');
        // Read as playing when the pause button is visible.
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        out.append("Button: ").append(playing ? "pause (playing)" : "play (not playing)")
           .append("   Time: ").append(text(screen, R.id.time_current))
           .append(" / ").append(text(screen, R.id.time_total)).append('\n');
        System.out.print(out);
    }

    /**
     * Two overloads: a row is a View, the screen an Activity.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
