/*
 * Runs the main screen once and prints what it shows, asserting nothing. A Paris GPS fix goes
 * through the shadow location manager after the screen starts, and AppHost's clock is advanced so
 * the fix and the throttled screen update both land. The output then walks the action bar's chart
 * types, the pager's page titles, the texts of the visible page views, and the planet longitudes
 * computed for the single chart.
 */
package com.pelnedor.AstroTab.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.ZodiaCompute;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The start command of the README: runs MainActivity under Robolectric, the app's host here, and
 * prints what the first screen shows. Not one of the tests (its name keeps it out of "mvn test").
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRun {

    @Test
    public void start() {
        // the device finds where it is: Paris, by a GPS fix
        AppHost.newProcess();
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8534);
        paris.setLongitude(2.3488);
        paris.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // The provider is enabled before the main screen starts, in the same order as
        // ObserverPlaceTest.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = AppHost.startMain();
        gps.simulateLocation(paris);
        // The zero advance delivers the fix posted on the service's thread; the 500 ms one lets
        // the held-back screen update happen before anything is read.
        AppHost.advance(java.time.Duration.ZERO);
        AppHost.advance(java.time.Duration.ofMillis(500)); // the screens' update, held back by the service's throttle
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title: " + activity.getTitle());
        StringBuilder modes = new StringBuilder();
        for (String mode : activity.getResources().getStringArray(com.pelnedor.AstroTab.R.array.modes))
            modes.append(mode).append(" | ");
        // The selected index is the action bar's navigation position among the chart types just
        // printed.
        System.out.println("Chart types: " + modes + "(selected: " + bar.getSelectedNavigationIndex() + ")");
        ViewPager pager = (ViewPager) activity.findViewById(com.pelnedor.AstroTab.R.id.customViewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i));
        System.out.println("Pages shown:");
        for (int i = 0; i < pager.getChildCount(); i++)
            if (!(pager.getChildAt(i) instanceof PagerTabStrip))
                printTexts(pager.getChildAt(i), "  ");
        System.out.println("The wheel of the first page draws:");
        for (Planet planet : ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true))
            System.out.println(String.format("  %-12s %8.3f", planet.getName(), planet.getLongitude()));
    }

    private static void printTexts(View view, String indent) {
        // A view that is null or not VISIBLE is skipped together with its whole subtree, since the
        // recursion stops there.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out; groups are walked depth first in child order, all at the same
        // indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
