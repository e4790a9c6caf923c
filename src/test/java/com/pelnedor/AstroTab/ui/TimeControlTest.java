/*
 * Tests the main screen's time drawer, its date picker and the volume keys against
 * ZodiaComputeService's static date, running flag and speed. start() has to run first: it launches
 * the main screen, stores the time step ("hour" or "day") and checks that the drawer is visible.
 * tap() clicks inside the drawer and waits for the work to settle. The picker activity is built
 * from the intent that the Goto button started, and tab() reads the picker from a tab's fragment.
 */
package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.*;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The time-control drawer of the main screen, its date picker and the volume keys. */
@RunWith(RobolectricTestRunner.class)
public class TimeControlTest {

    /**
     * Set by start(); every other helper uses it.
     */
    private MainActivity main;

    private void start(String step) {
        main = AppHost.startMain();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("transit_time_step", step).commit();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer).getVisibility());
    }

    /**
     * Looks the button up within the drawer's content and waits for its work to finish.
     */
    private void tap(int id) {
        main.findViewById(R.id.drawer_content).findViewById(id).performClick();
        AppHost.settle();
    }

    private static long date() {
        return ZodiaComputeService.getDate().getTime();
    }

    @Test
    public void drawerPlaysStepsChangesSpeedAndPicksADate() {
        start("hour");
        // The chart starts out running, so the first tap pauses it and the second tap starts it
        // again.
        tap(R.id.play);
        assertFalse(ZodiaComputeService.isRunning());
        tap(R.id.play);
        assertTrue(ZodiaComputeService.isRunning());
        long before = date();
        tap(R.id.next);
        // One hour step: 3600000 ms.
        assertEquals(3600000L, date() - before);
        tap(R.id.previous);
        assertEquals(before, date());
        tap(R.id.ff);
        // Fast forward doubles the speed to 2, and rewind brings it back to 1.
        assertEquals(2, ZodiaComputeService.getSpeed());
        tap(R.id.rew);
        assertEquals(1, ZodiaComputeService.getSpeed());

        tap(R.id.Goto);
        TimeDatePicker picker = Robolectric.buildActivity(TimeDatePicker.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((DatePicker) tab(picker, "date")).updateDate(2001, 2, 4);
        ((FragmentTabHost) picker.findViewById(R.id.tabhost)).setCurrentTab(1);
        AppHost.settle();
        TimePicker time = (TimePicker) tab(picker, "time");
        time.setHour(7);
        time.setMinute(15);
        picker.findViewById(R.id.okButton).performClick();
        AppHost.settle();
        // %tF gives the date as yyyy-MM-dd, and %<tR reuses the same argument to give HH:mm.
        assertEquals("2001-03-04 07:15", String.format("%tF %<tR", ZodiaComputeService.getDate()));

        // Built without an intent, it opens the picker on its own to reach the reset button.
        picker = Robolectric.buildActivity(TimeDatePicker.class).setup().get();
        picker.findViewById(R.id.resetButton).performClick();
        AppHost.settle();
        // Reset sets the date back to the current time, within 5 seconds.
        assertEquals(System.currentTimeMillis(), date(), 5000);
    }

    @Test
    public void aDateEditedBeforeARotationIsTheOneTaken() {
        start("hour");
        tap(R.id.Goto);
        ActivityController<TimeDatePicker> picker = Robolectric.buildActivity(TimeDatePicker.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ((DatePicker) tab(picker.get(), "date")).updateDate(2001, 2, 4);
        // Recreates the activity, as a rotation does; the edited year has to survive the
        // recreation.
        picker.recreate();
        AppHost.settle();
        assertEquals(2001, ((DatePicker) tab(picker.get(), "date")).getYear());
        picker.get().findViewById(R.id.okButton).performClick();
        AppHost.settle();
        assertEquals("2001-03-04", String.format("%tF", ZodiaComputeService.getDate()));
    }

    @Test
    public void volumeKeysStepThePausedDate() {
        start("day");
        tap(R.id.play);
        long before = date();
        // A step of one day taken backwards, which gives -86400000 ms.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(5000, 5000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        AppHost.settle();
        AppHost.advance(Duration.ofSeconds(4)); // a paused chart is recomputed with its window
        assertEquals(-86400000L, date() - before);
        assertFalse(ZodiaComputeService.isRunning());
    }

    @Test
    public void aStepAfterFastForwardKeepsThePausedChartPaused() {
        start("hour");
        tap(R.id.play);
        tap(R.id.ff);
        // This second play tap pauses the chart again after fast forward.
        tap(R.id.play);
        long before = date();
        tap(R.id.next);
        // Gives any recomputation four seconds, so that a wrong restart would show up in
        // isRunning().
        AppHost.advance(Duration.ofSeconds(4));
        assertEquals(3600000L, date() - before);
        assertFalse(ZodiaComputeService.isRunning());
    }

    @Test
    public void comingBackKeepsTheTimeThatRanAfterAPickedDate() {
        start("hour");
        tap(R.id.Goto);
        TimeDatePicker picker = Robolectric.buildActivity(TimeDatePicker.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((FragmentTabHost) picker.findViewById(R.id.tabhost)).setCurrentTab(1);
        AppHost.settle();
        ((TimePicker) tab(picker, "time")).setHour(18);
        ((TimePicker) tab(picker, "time")).setMinute(30);
        picker.findViewById(R.id.okButton).performClick();
        AppHost.settle();
        // Ten one-minute advances take the picked time of 18:30 to 18:40.
        for (int minute = 0; minute < 10; minute++)
            AppHost.advance(Duration.ofMinutes(1));
        ZodiaComputeService service = AppHost.service(ZodiaComputeService.class);
        Intent bind = new Intent(main, ZodiaComputeService.class);
        // Unbinds and rebinds the service around 30 seconds, as leaving the screen and coming back
        // does.
        service.onUnbind(bind);
        AppHost.advance(Duration.ofSeconds(30));
        service.onRebind(bind);
        AppHost.settle();
        // The date must keep the ten minutes that ran after the pick rather than going back to
        // 18:30.
        assertEquals("18:40", String.format("%tR", ZodiaComputeService.getDate()));
    }

    /** The picker of a tab: the only view in its fragment's layout. */
    private static View tab(TimeDatePicker picker, String tag) {
        // Each tab's fragment layout holds only its picker, so the first child of the fragment's
        // view is the picker.
        return ((ViewGroup) picker.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
    }
}
