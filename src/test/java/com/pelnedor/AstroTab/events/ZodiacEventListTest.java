package com.pelnedor.AstroTab.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.Services.SearchHistoryEntry;
import com.pelnedor.AstroTab.Services.SearchHistoryList;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.SearchListActivity;
import com.pelnedor.AstroTab.ui.ZodiacEventListActivity;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign, house and aspect changes: computed by the builder, listed from the notification or a search. */
@RunWith(RobolectricTestRunner.class)
public class ZodiacEventListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        T started = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        AppHost.settle();
        return started;
    }

    /** Taps a row, which opens its context menu, and picks an item of that menu. */
    private static void pick(ListView list, int row, int item) {
        list.performItemClick(list.getChildAt(row), row, row);
        list.getChildAt(row).performClick();
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    @Test
    public void theNotificationListsTheChangesTheSkyChartFoundAndDeletesThem() {
        MainActivity main = AppHost.startMain();
        // Past the licence check the service sets the builder's event flag, and the user the
        // planets' sign, house and aspect watch flags.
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
        ZodiacEventList events = sky.getComputedZodiacEvents();
        assertFalse(events.isEmpty());

        ZodiacEventListActivity list = Robolectric.buildActivity(ZodiacEventListActivity.class,
                new Intent(main, ZodiacEventListActivity.class).setAction(ZodiacEventListActivity.NOTIFICATION_VIEW)
                        .putExtra(ZodiaComputeService.DATE_EXTRA, now)).setup().get();
        AppHost.settle();
        ListView rows = list.getListView();
        assertEquals(list.getString(R.string.zodiac_event_title), list.getTitle());
        assertEquals(events.size(), rows.getCount());
        String[] shown = {((TextView) rows.getChildAt(0).findViewById(R.id.from)).getText().toString(),
                ((TextView) rows.getChildAt(0).findViewById(R.id.to)).getText().toString()};
        String[] first = com.pelnedor.AstroTab.util.DisplayHelper.DisplayZodiacEvent(list.getResources(), events.get(0), now);
        assertEquals(first[0] == null ? "" : first[0], shown[0]);
        assertEquals(first[1] == null ? "" : first[1], shown[1]);

        list.onOptionsItemSelected(new RoboMenuItem(0)); // delete all
        assertEquals(0, rows.getCount());
        assertTrue(sky.getComputedZodiacEvents().isEmpty());
    }

    @Test
    public void aFoundEventShowsItsDetailsAndGoesToTheCalendar() {
        AppHost.newProcess();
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
        ArrayList<SearchCriteria> criteria = new ArrayList<>();
        criteria.add(moonInAries);
        SearchHistoryList<SearchHistoryEntry> saved = new SearchHistoryList<>();
        saved.add(new SearchHistoryEntry(SearchHistoryEntry.TIME, 0, criteria, null, results));
        saved.writeList(app, "Skymap");

        MainActivity main = AppHost.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        SearchListActivity searches = next(main, SearchListActivity.class);
        pick(searches.getListView(), 1, 0); // show the result
        ZodiacEventListActivity list = next(searches, ZodiacEventListActivity.class);
        assertEquals(1, list.getListView().getCount());

        pick(list.getListView(), 0, 1); // details
        DialogFragment details = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("zodiacevent");
        String text = ((TextView) details.getDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(child.getName()));

        pick(list.getListView(), 0, 2); // add to the calendar
        Intent calendar = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals(found.getBeginDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(found.getEndDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }
}
