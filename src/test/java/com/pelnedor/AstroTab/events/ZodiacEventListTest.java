package com.pelnedor.AstroTab.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.widget.*;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.Script.*;
import com.pelnedor.AstroTab.Services.*;
import com.pelnedor.AstroTab.ui.*;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign, house and aspect changes: computed by the builder, listed from the notification or a search. */
@RunWith(RobolectricTestRunner.class)
public class ZodiacEventListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps an event row, which opens its menu, and picks an item of it. */
    private static void pick(ListView list, int row, int item) {
        list.getChildAt(row).performClick();
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    @Test
    public void theNotificationListsTheChangesTheSkyChartFoundAndDeletesThem() {
        MainActivity main = AppHost.startMain();
        // past the licence check: the service's event flag, and the user's watch flags per planet
        ZodiaCompute.Builder sky = ZodiaCompute.Builder.getInstance(false);
        sky.setFlag(ZodiaCompute.Builder.FLAG_NOTIF);
        for (Planet planet : sky.getComputedPlanets(true))
            for (int watch = Planet.flags.SHOW_NOTIF_HOUSE; watch <= Planet.flags.SHOW_NOTIF_PLANET; watch++)
                planet.setFlag(watch, true);
        Date now = ZodiaComputeService.getDate();
        for (int day = 0; day < 3; day++) {
            sky.setAllFlags();
            sky.setComputeData(true, new Date(now.getTime() + day * 86400000L));
            sky.computeTimed();
        }
        int found = sky.getComputedZodiacEvents().size();
        assertTrue(found > 0);

        ZodiacEventListActivity list = Robolectric.buildActivity(ZodiacEventListActivity.class, new Intent(main,
                ZodiacEventListActivity.class).setAction(ZodiacEventListActivity.NOTIFICATION_VIEW)
                .putExtra(ZodiaComputeService.DATE_EXTRA, now)).setup().get();
        AppHost.settle();
        assertEquals(found, list.getListView().getCount());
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
        found.setEventType(ZodiacEvent.COMBINED);
        found.setFromJD(TimeUtils.getJulianDate(new Date(1800000000000L)));
        found.setToJD(TimeUtils.getJulianDate(new Date(1800200000000L)));
        found.addZodiacEventChild(child);
        ZodiacEventList results = new ZodiacEventList();
        results.add(found);
        SearchHistoryList<SearchHistoryEntry> saved = new SearchHistoryList<>();
        saved.add(new SearchHistoryEntry(SearchHistoryEntry.TIME, 0, new ArrayList<>(List.of(moonInAries)), null, results));
        saved.writeList(app, "Skymap");

        AppHost.startMain(); // the search list shows it (SearchTest) as this list
        ZodiacEventListActivity list = Robolectric.buildActivity(ZodiacEventListActivity.class,
                new Intent(app, ZodiacEventListActivity.class).setAction(ZodiacEventListActivity.SEARCH_VIEW)).setup().get();
        AppHost.settle();
        pick(list.getListView(), 0, 1); // details
        DialogFragment details = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("zodiacevent");
        String text = ((TextView) details.getDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(child.getName()));

        pick(list.getListView(), 0, 2); // add to the calendar
        Intent calendar = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals(found.getBeginDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }
}
