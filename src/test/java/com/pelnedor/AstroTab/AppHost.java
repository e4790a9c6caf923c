package com.pelnedor.AstroTab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelnedor.AstroTab.Services.LocationUpdaterService;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of the Android host that Robolectric leaves to the test: it runs the app's services.
 * Robolectric records startService, stopService and bindService calls; here they reach the real
 * services (created once, started with each intent, bound through their own binder), and the main
 * looper runs until the background work of the services has been delivered.
 */
public final class AppHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {}

    /** Creates the app's services and makes bindService reach them; call before any screen starts. */
    public static void install() {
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
                service(classOf(intent));
                services.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = app.getNextStoppedService()) != null) {
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
