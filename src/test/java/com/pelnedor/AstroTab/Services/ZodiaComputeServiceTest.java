/*
 * Exercises ZodiaComputeService under Robolectric through AppHost's process, activity, service and
 * clock helpers. The tests store preferences and names before the service starts, then observe it
 * through its static state (isRunning, getDate, getSpeed), through messages sent to a registered
 * Messenger, and through the AlarmManager shadow. The tick test must run in order: bound, then
 * unbound, then rebound. It brackets every measured date change between wall-clock readings taken
 * before and after.
 */
package com.pelnedor.AstroTab.Services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.*;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.util.ModeManager;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The compute service as MainActivity starts it: per-mode results, ticks, and time kept while unbound. */
@RunWith(RobolectricTestRunner.class)
public class ZodiaComputeServiceTest {

    /**
     * One bind intent is used for every onBind, onUnbind and onRebind call, and it is also the
     * base of the start intent in the window test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bind = new Intent(app, ZodiaComputeService.class);

    @Test
    public void startedByMainInTransitItReportsBothChartsAndTheirWindowToScreens() throws Exception {
        AppHost.newProcess();
        // The person is stored and marked primary, and the mode is saved, before startMain, so
        // that the service started with the main screen finds them.
        cFileManager.getInstance(app).SetName("Ann", false, new GregorianCalendar(1980, 5, 15, 10, 30), 2f, 48.85f, 2.35f, "Paris", "", "France");
        cFileManager.getInstance(app).GetNameEntry("Ann").setPrimary(true);
        cPrefsManager.getInstance(app).saveMode(2);
        AppHost.startMain();
        assertTrue(ZodiaComputeService.isRunning());
        assertEquals(1, ZodiaComputeService.getSpeed());

        // The reply handler runs on the main looper, so messages the service sends back are
        // recorded only when AppHost lets that looper run.
        final List<Integer> got = new ArrayList<>(); // registers as a screen does
        Message register = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        });
        // The Messenger wraps the binder returned by onBind, so this registration reaches the
        // service's handler the way a screen's would.
        new Messenger(AppHost.service(ZodiaComputeService.class).onBind(bind)).send(register);
        AppHost.advance(Duration.ofSeconds(4));
        assertTrue(got.containsAll(List.of(ZodiaComputeService.MSG_NOTIF_PRIMARY,
                ZodiaComputeService.MSG_NOTIF_SECONDARY, ZodiaComputeService.MSG_NOTIF_WINDOW)));
        assertEquals("Ann", ZodiaCompute.Builder.getInstance(false).getEntriesList().getNames(", "));
    }

    @Test
    public void itTicksWhileBoundAndWhileUnboundTheAlarmsKeepTimeAndRebindAddsOnlyWhatTheyDidNotCount() {
        AppHost.install();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.advance(Duration.ofSeconds(4));
        ZodiaComputeService service = AppHost.service(ZodiaComputeService.class);
        // The expected date is the service's date plus one 60000 ms tick, which the 60 s advance
        // below should add exactly.
        long date = ZodiaComputeService.getDate().getTime() + 60000;
        // bound and afterTick are wall-clock bounds: the date's later movement can be no more than
        // the time since bound and no less than the time since the tick.
        long bound = System.currentTimeMillis();
        AppHost.advance(Duration.ofSeconds(60));
        long afterTick = System.currentTimeMillis();
        assertEquals(date, ZodiaComputeService.getDate().getTime());

        main.pause().stop();
        AppHost.settle();
        service.onUnbind(bind);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Once unbound, a repeating alarm with a 60000 ms interval keeps time in place of the
        // bound ticks.
        assertEquals(60000, alarms.peekNextScheduledAlarm().interval);
        for (int i = 0; i < 4; i++)
            AppHost.settle();
        long beforeAlarm = System.currentTimeMillis();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.settle();
        long moved = ZodiaComputeService.getDate().getTime() - date;
        // The move counted from date must cover at least the wall time from the tick to the alarm,
        // and at most the time since binding; a minute counted twice would exceed the upper bound.
        assertTrue(moved >= beforeAlarm - afterTick && moved <= System.currentTimeMillis() - bound);

        AppHost.settle();
        main.start();
        AppHost.settle();
        long rebind = System.currentTimeMillis();
        service.onRebind(bind);
        AppHost.settle();
        moved = ZodiaComputeService.getDate().getTime() - date;
        // On rebind the alarm is cancelled, and the date has caught up with the wall time without
        // adding again what the alarm already counted.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(moved >= rebind - afterTick && moved <= System.currentTimeMillis() - bound);
    }

    @Test
    public void aWindowRequestWhilePausedBeforeAnyChartIsComputedIsHarmless() {
        AppHost.install();
        assertFalse(ZodiaComputeService.isRunning());
        // A window request arrives as a start intent before any chart exists; the service must
        // stay not running afterwards.
        app.startService(new Intent(bind).putExtra(ZodiaComputeService.WINDOW_EXTRA, true));
        AppHost.settle();
        AppHost.advance(Duration.ofSeconds(4)); // the window tasks fall due
        assertFalse(ZodiaComputeService.isRunning());
    }

    @Test
    public void restartedByTheSystemWithNoIntentItResumesFromTheDateSavedBefore() {
        AppHost.newProcess();
        cPrefsManager preference = cPrefsManager.getInstance(app);
        preference.saveMode(ModeManager.SKYMAP);
        // Ten days back: 10 × 24 × 3600000 = 864000000 ms before now.
        Date saved = new Date(System.currentTimeMillis() - 10 * 24 * 3600000L);
        preference.saveDate(saved); // as the killed service's onDestroy did
        AppHost.install();
        // A null intent is how the system restarts a sticky service; flags 0 and start id 1 stand
        // for a first delivery.
        AppHost.service(ZodiaComputeService.class).onStartCommand(null, 0, 1);
        AppHost.settle();
        assertTrue(ZodiaComputeService.isRunning());
        // One minute of tolerance, the length of a tick.
        assertEquals(saved.getTime(), ZodiaComputeService.getDate().getTime(), 60000);
    }
}
