package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The time-control drawer of the main screen, its date picker and the volume keys. */
@RunWith(RobolectricTestRunner.class)
public class TimeControlTest {

    private MainActivity main;

    private MainActivity start(String step) {
        main = AppHost.startMain();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("transit_time_step", step).commit();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer).getVisibility());
        return main;
    }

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
        tap(R.id.play);
        assertFalse(ZodiaComputeService.isRunning());
        tap(R.id.play);
        assertTrue(ZodiaComputeService.isRunning());
        long before = date();
        tap(R.id.next);
        assertEquals(3600000L, date() - before);
        tap(R.id.previous);
        assertEquals(before, date());
        tap(R.id.ff);
        assertEquals(2, ZodiaComputeService.getSpeed());
        tap(R.id.rew);
        assertEquals(1, ZodiaComputeService.getSpeed());

        tap(R.id.Goto);
        TimeDatePicker picker = Robolectric.buildActivity(TimeDatePicker.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        find(picker.findViewById(R.id.realtabcontent), DatePicker.class).updateDate(2001, Calendar.MARCH, 4);
        ((FragmentTabHost) picker.findViewById(R.id.tabhost)).setCurrentTab(1);
        AppHost.settle();
        TimePicker time = find(picker.findViewById(R.id.realtabcontent), TimePicker.class);
        time.setHour(7);
        time.setMinute(15);
        picker.findViewById(R.id.okButton).performClick();
        AppHost.settle();
        Calendar set = Calendar.getInstance();
        set.setTime(ZodiaComputeService.getDate());
        assertEquals("2001-2-4 7:15", set.get(Calendar.YEAR) + "-" + set.get(Calendar.MONTH) + "-"
                + set.get(Calendar.DAY_OF_MONTH) + " " + set.get(Calendar.HOUR_OF_DAY) + ":" + set.get(Calendar.MINUTE));

        picker = Robolectric.buildActivity(TimeDatePicker.class).setup().get();
        picker.findViewById(R.id.resetButton).performClick();
        AppHost.settle();
        assertEquals(System.currentTimeMillis(), date(), 5000);
    }

    @Test
    public void volumeKeysStepThePausedDateAndChangeTheRunningSpeed() {
        start("day");
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP));
        AppHost.settle();
        assertEquals(2, ZodiaComputeService.getSpeed());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.settle();
        assertEquals(1, ZodiaComputeService.getSpeed());

        tap(R.id.play);
        long before = date();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.advance(Duration.ofSeconds(4));
        assertEquals(-86400000L, date() - before);
    }

    private static KeyEvent key(int code) {
        return new KeyEvent(5000, 5000, KeyEvent.ACTION_DOWN, code, 0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
