package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen, as it starts, binds the cache service and runs its cache sync: a track the index holds
 * as saved, whose file is not on the device, is saved no more. The test plays the OS's part: it
 * creates the services the screen binds and answers its binds with them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheSyncTest {
    /**
     * The package both the service actions and the track arrays are named in.
     */
    private static final String PACKAGE = "com.fenretro.sholawatupinipinoffline";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // The ten screens, each run as its own case and named by its simple name through the "{0}"
        // above.
        for (Class<?> screen : new Class<?>[] { Audio292982.class, Audio292986.class, Audio292989.class,
                Audio292991.class, Audio293002.class, Audio293007.class, Audio293012.class, Audio325027.class,
                Audio325028.class, Audio325029.class })
            screens.add(new Object[] { screen.getSimpleName(), screen });
        return screens;
    }

    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreenCacheSyncTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<? extends Activity> screen;

    @After
    public void forgetIndex() {
        // the screen and the services end, so no receiver of theirs outlives the test
        if (screen != null)
            screen.pause().stop().destroy();
        for (ServiceController<?> service : services)
            service.destroy();
        // the indexes in memory outlive a service, as in a process
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Each screen's own index is named after it, for example "Audio292982_cache.dat", and is
        // cleared too, so no case sees the saved mark of the one before.
        AudioCacheService.putCacheMap(screenClass.getSimpleName() + "_cache.dat", null);
    }

    @Test
    public void startUnmarksASavedTrackWhoseFileIsGone() throws InterruptedException {
        // The sync runs with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The intent carries the same action the screen binds with, so the screen gets this very
        // instance.
        AudioCacheService cacheService = bind(AudioCacheService.class, PACKAGE + ".AudioCache.action.START");
        bind(AudioService.class, PACKAGE + ".audio.action.START");
        // the shared index holds the screen's first track as saved, with no file on the device
        int files = app.getResources().getIdentifier(screenClass.getSimpleName() + "_track_files", "array", PACKAGE);
        String url = app.getResources().getStringArray(files)[0];
        // The mark goes into the shared index, so the index is picked before the track is marked.
        cacheService.changeCache("audio_cache.dat");
        cacheService.setItemSaved(url, true);
        assertTrue(cacheService.getCacheItem(url).saved);

        // setup() runs create, start and resume, and the cache sync starts here.
        screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
        // the sync task runs in the background, as on a device
        long end = System.currentTimeMillis() + 10000;
        // The background thread gets time to run, and the main looper delivers its result. The
        // wait ends once the mark is gone or 10 s have passed. A timeout leaves the mark, so the
        // assert below fails.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (cacheService.getCacheItem(url).saved && System.currentTimeMillis() < end);

        assertFalse(cacheService.getCacheItem(url).saved);
    }

    /** Creates the service as the OS does for a bindService with this action, and answers that bind with it. */
    private <S extends Service> S bind(Class<S> type, String action) {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.add(controller);
        S service = controller.get();
        // The shadow answers only a bind whose intent matches this one, action and class alike.
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }
}
