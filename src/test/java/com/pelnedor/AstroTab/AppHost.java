package com.pelnedor.AstroTab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.LocationUpdaterService;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cLocationManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.PageListFragment;
import com.pelnedor.AstroTab.util.AdManager;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.ModeManager;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The part of the Android host that Robolectric leaves to the test: it runs the app's services.
 * Robolectric records startService, stopService and bindService calls; here they reach the real
 * services (created once, started with each intent, bound through their own binder), and the main
 * looper runs until the background work of the services has been delivered.
 */
public final class AppHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static Application process;
    private static int geonamesPort;

    private AppHost() {}

    /** Creates the app's services and makes bindService reach them; call before any screen starts. */
    public static void install() {
        newProcess();
        try { // the place search reaches the geonames stand-in, started once per class loader
            if (geonamesPort == 0) geonamesPort = geonames.GeonamesServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.preference.PreferenceManager.getDefaultSharedPreferences(process).edit()
                .putString(cLocationManager.GEONAMES_SERVER, "127.0.0.1:" + geonamesPort).commit();
        services.clear();
        service(ZodiaComputeService.class);
        service(LocationUpdaterService.class);
    }

    /** Starts the main screen as a launch from the home screen does, and lets it settle. */
    public static MainActivity startMain() {
        install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Each test has its own Application, as a new process of the app would; but Robolectric keeps the
     * app's classes, and so its static singletons, from test to test. Once per test, this clears the
     * statics that hold the last test's context, preferences, names, mode and service state (call it
     * first in a test that stores data through the app's singletons before the app starts).
     */
    public static void newProcess() {
        if (process == RuntimeEnvironment.getApplication()) return;
        process = RuntimeEnvironment.getApplication();
        for (Looper looper : ShadowLooper.getAllLoopers()) // the last process's service threads end with it
            if (looper != Looper.getMainLooper())
                looper.quit();
        try {
            for (Class<?> type : new Class<?>[] {cPrefsManager.class, cFileManager.class, AnalyticsUtils.class, AdManager.class})
                set(type, null, "sInstance", null);
            set(ModeManager.class, ModeManager.getInstance(), "mMode", ModeManager.NOTSET);
            for (boolean secondary : new boolean[] {false, true}) {
                set(ZodiaCompute.Builder.class, ZodiaCompute.Builder.getInstance(secondary), "mAppContext", null);
                set(ZodiaCompute.Builder.class, ZodiaCompute.Builder.getInstance(secondary), "entries", new NameList());
                set(ZodiaCompute.Builder.class, ZodiaCompute.Builder.getInstance(secondary), "mComputed", false);
                // a new process loads its planets, and makes their aspect candidates, anew
                ZodiaCompute.Builder.getInstance(secondary).getResult().setPlanets(new PlanetList());
            }
            set(ZodiaComputeService.class, null, "isRunning", false);
            set(ZodiaComputeService.class, null, "mTimeSpeed", ZodiaComputeService.SPEED_1);
            set(ZodiaComputeService.class, null, "externalDate", null);
            set(PageListFragment.class, null, "mCurrentMode", -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, Object owner, String field, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            Application app = RuntimeEnvironment.getApplication();
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
        return (T) controller.get();
    }

    /** A stored date, to the minute (the app's dates keep the seconds of the moment they were made). */
    public static void assertMinute(java.util.GregorianCalendar expected, java.util.Date actual) {
        org.junit.Assert.assertEquals(expected.getTime().toString(),
                new java.util.Date(actual.getTime() / 60000 * 60000).toString());
    }

    /** Delivers the started and stopped services and runs the main looper until all is quiet. */
    public static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                busy = true;
                if (!SentIntentCopy.sent.remove(intent))
                    continue; // recorded by bindService, which starts no command on a device
                Class<? extends Service> type = classOf(intent);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = app.getNextStoppedService()) != null) {
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the app's AsyncTasks (the share image, analytics) run on this pool
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets the clock run on, has the services' own threads run what fell due, and settles. */
    public static void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        settle();
    }

    /** Settles until the app's own threads (a search) have brought about what the test waits for. */
    public static void settleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 300000;
        do settle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device copies an intent when startService sends it; Robolectric keeps the caller's object,
     * which the app may change after sending (remoteView removes the date extra). It also lists
     * bindService intents as started; settle delivers only those sent here. Registered in
     * robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SentIntentCopy extends ShadowContextImpl {
        static final Set<Intent> sent = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            Intent copy = new Intent(service);
            sent.add(copy);
            return super.startService(copy);
        }
    }
}
