/*
 * Runs the event features end to end under Robolectric. The first test sets a watch on the
 * Ascendant's sign from the planet detail screen and moves the clock with the drawer and the time
 * picker. It then runs time until the builder reports an event, follows the grouped notification
 * to the event list, and deletes everything. The second test writes a saved search holding one
 * combined event and opens the list in its search view. There it uses the row menu to show details
 * and to insert a calendar event. Shared helpers tap rows and dialog items, fill the picker, and
 * click drawer buttons.
 */
package com.pelnedor.AstroTab.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;
import android.widget.*;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.*;
import com.pelnedor.AstroTab.Services.*;
import com.pelnedor.AstroTab.ui.*;
import com.pelnedor.AstroTab.ui.phone.DetailPagerActivity;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign, house and aspect changes: computed by the builder, listed from the notification or a search. */
@RunWith(RobolectricTestRunner.class)
public class ZodiacEventListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps an event row, which opens its menu, and picks an item of it. */
    private static void pick(ListView list, int row, int item) {
        // Tapping the row opens an alert dialog; the latest dialog is taken as that menu, and item
        // is the index of the entry picked in it.
        list.getChildAt(row).performClick();
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    /** Picks that instant (in the device's time zone) on the date and time tabs of the picker, and confirms. */
    private static void pick(TimeDatePicker picker, long instant) {
        // Calendar.getInstance uses the device's default time zone, so the fields match what the
        // picker shows for that instant.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(instant);
        ((DatePicker) ((ViewGroup) picker.getSupportFragmentManager().findFragmentByTag("date").getView()).getChildAt(0))
                .updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        ((FragmentTabHost) picker.findViewById(R.id.tabhost)).setCurrentTab(1);
        // Switching to tab 1 is what creates the time tab's fragment, and settling lets it attach
        // so that the lookup by the tag "time" below finds it.
        AppHost.settle();
        TimePicker time = (TimePicker) ((ViewGroup) picker.getSupportFragmentManager().findFragmentByTag("time").getView()).getChildAt(0);
        // setHour and setMinute set the picker's values without UI interaction; AM/PM is not
        // involved because HOUR_OF_DAY runs 0 to 23.
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        picker.findViewById(R.id.okButton).performClick();
        AppHost.settle();
    }

    private static void drawer(MainActivity main, int button) {
        // Buttons are searched for only inside the drawer's content view.
        main.findViewById(R.id.drawer_content).findViewById(button).performClick();
        AppHost.settle();
    }

    @Test
    public void theTimeRunningAfterAWindowFindsEventsWhoseNotificationListsAndDeletesThem() {
        MainActivity main = AppHost.startMain();
        PreferencesTest.pro(main);
        ZodiaCompute.Builder sky = ZodiaCompute.Builder.getInstance(false);
        PlanetList planets = sky.getComputedPlanets(true);
        ActivityController<DetailPagerActivity> details = PlanetDetailsTest.edit(main, 1, planets.indexOf(planets.getId(Planet.ASC)));
        PlanetDetailsTest.editor(details).findViewById(R.id.checkBoxSign).performClick(); // watches its sign
        details.pause().stop().destroy();
        // The watch is set and the details screen destroyed before the date changes, so detection
        // starts with the watch already in place.
        drawer(main, R.id.Goto); // 2001-03-04 07:09 UTC, 3 minutes before the Ascendant leaves Pisces in Paris
        pick(Robolectric.buildActivity(TimeDatePicker.class, shadowOf(main).getNextStartedActivity()).setup().get(), 983689740000L);
        drawer(main, R.id.play); // pause, then play: the event detection starts, and a window is computed 3 s later
        drawer(main, R.id.play);
        AppHost.advance(Duration.ofSeconds(4));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Time advances at most ten simulated minutes, one at a time, stopping as soon as the
        // builder holds an event.
        for (int minute = 0; minute < 10 && sky.getComputedZodiacEvents().isEmpty(); minute++)
            AppHost.advance(Duration.ofMinutes(1));
        // The summary is found under the service's notification id and must carry the events group
        // key.
        Notification summary = shadowOf(notifications).getNotification(ZodiaComputeService.notificationId);
        assertEquals("group_key_events", summary.getGroup());
        // The inbox lines are joined with Arrays.toString, so the event text can match any one of
        // them.
        assertTrue(Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("Ascendant enters Aries"));

        // The list is started with the intent saved in the notification's content PendingIntent,
        // just as tapping the notification would.
        ZodiacEventListActivity list = Robolectric.buildActivity(ZodiacEventListActivity.class,
                shadowOf(summary.contentIntent).getSavedIntent()).setup().get();
        AppHost.settle();
        assertEquals(2, list.getListView().getCount()); // Pisces until then, Aries from then
        // Menu item id 0 deletes every listed event; the builder's event list is then empty too,
        // which shows the two lists share their contents.
        list.onOptionsItemSelected(new RoboMenuItem(0)); // delete all
        assertEquals(0, list.getListView().getCount());
        assertTrue(sky.getComputedZodiacEvents().isEmpty());
    }

    @Test
    public void aFoundEventShowsItsDetailsAndGoesToTheCalendar() {
        AppHost.newProcess(); // a saved search of the sky that found the Moon in Aries once
        SearchCriteria moonInAries = new SearchCriteria(false, new Planet(app, 1, false), new Sign(app, 0, false));
        ZodiacEvent child = new ZodiacEvent(moonInAries);
        child.setNameFromCriteria(app.getResources(), moonInAries);
        ZodiacEvent found = new ZodiacEvent();
        // The combined event spans 1800200000000 - 1800000000000 = 200000000 ms, about 55.6 hours,
        // stored as two Julian dates, and holds the single Moon-in-Aries event as its child.
        found.setEventType(ZodiacEvent.COMBINED);
        found.setFromJD(TimeUtils.getJulianDate(new Date(1800000000000L)));
        found.setToJD(TimeUtils.getJulianDate(new Date(1800200000000L)));
        found.addZodiacEventChild(child);
        ZodiacEventList results = new ZodiacEventList();
        results.add(found);
        SearchHistoryList<SearchHistoryEntry> saved = new SearchHistoryList<>();
        // The entry is written under the key "Skymap" with type TIME, so the list has saved data
        // to read when it opens in search view.
        saved.add(new SearchHistoryEntry(SearchHistoryEntry.TIME, 0, new ArrayList<>(List.of(moonInAries)), null, results));
        saved.writeList(app, "Skymap");

        AppHost.startMain(); // the search list shows it (SearchTest) as this list
        // The SEARCH_VIEW action makes the list show saved search results instead of computed
        // events.
        ZodiacEventListActivity list = Robolectric.buildActivity(ZodiacEventListActivity.class,
                new Intent(app, ZodiacEventListActivity.class).setAction(ZodiacEventListActivity.SEARCH_VIEW)).setup().get();
        AppHost.settle();
        pick(list.getListView(), 0, 1); // details
        DialogFragment details = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("zodiacevent");
        String text = ((TextView) details.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The text itself is passed as the failure message, so a mismatch shows what the dialog
        // held.
        assertTrue(text, text.contains(child.getName()));

        pick(list.getListView(), 0, 2); // add to the calendar
        Intent calendar = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // The calendar intent's begin time must equal the found event's begin date in
        // milliseconds.
        assertEquals(found.getBeginDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }
}
