/*
 * Tests the settings screens and provides helpers that other tests reuse: openSettings() starts
 * the main screen offline and then the settings activity, header() opens one of the four headers,
 * pro() stores the licence values, and tap(), sub() and choose() drive preference rows.
 * openSettings() must run before header(), because it sets the main and prefs fields. The tests
 * change display, chart and location preferences, then check the computed chart, the stored
 * values, or the coordinates in the builder.
 */
package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens, opened from the main screen's menu, and what the chart makes of them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Set by openSettings(); PlanetPreferenceTest reads these fields directly.
     */
    ActivityController<MainActivity> main;
    ActivityController<PreferencesActivity> prefs;

    /** Starts the app offline, so no place search leaves the host, and opens the menu's settings. */
    void openSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the app is offline, which the J2000 test relies on for its place.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.install();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        // Selects the menu item directly; the settings screen is then built from the intent this
        // selection started.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused while the settings are in front, and tests resume it when they
        // return.
        main.pause();
        prefs = Robolectric.buildActivity(PreferencesActivity.class, next).setup();
    }

    /** Taps the header at that position, as the header list does, and returns its screen. */
    PreferenceFragment header(int position) {
        ListAdapter headers = prefs.get().getListView().getAdapter();
        // Every test expects exactly four headers, so the positions 0 to 2 used below stay valid.
        assertEquals(4, headers.getCount());
        prefs.get().onHeaderClick((PreferenceActivity.Header) headers.getItem(position), position);
        // Runs the fragment transaction now, so that the fragment can be found on the next line.
        prefs.get().getFragmentManager().executePendingTransactions();
        // The container is the platform's "prefs" id, which is looked up by name.
        return (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(
                prefs.get().getResources().getIdentifier("prefs", "id", "android"));
    }

    /** Stores what the "pro" edition's licence holds, as the main screen's licence check has run. */
    public static void pro(Context context) {
        // commit() writes synchronously, so the values can be read as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("behavior", "pro").putBoolean("registered", true).commit();
    }

    /** Taps the row of that preference on a screen or a sub-screen's dialog; fails when it is not shown. */
    static void tap(Object screen, String key) {
        // A sub-screen is shown as a dialog, so its list sits in the window's decor view rather
        // than in a fragment's view.
        View root = screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((PreferenceFragment) screen).getView();
        ListView list = (ListView) root.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Only rows that are preferences with that key match; any other rows are skipped.
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                AppHost.settle();
                return;
            }
        }
        // Reached only when no row matched, for example when the preference has been removed or
        // hidden.
        fail(key + " is not shown");
    }

    /** Taps the row of that sub-screen and returns the dialog that shows it. */
    static Dialog sub(PreferenceFragment screen, String key) {
        tap(screen, key);
        // The sub-screen's dialog exists only after its row has been tapped.
        return ((PreferenceScreen) screen.findPreference(key)).getDialog();
    }

    /**
     * Taps the list preference, then picks the item at that index in the dialog that opens.
     */
    private static void choose(Object screen, String key, int item) {
        tap(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    /**
     * Also returns true when there are no aspects at all.
     */
    private static boolean allOpaque() {
        for (Aspect aspect : ZodiaCompute.Builder.getInstance(false).getComputedNatalAspects())
            if (aspect.getAlpha() != 255)
                return false;
        return true;
    }

    @Test
    public void displaySettingsReachTheChart() {
        openSettings();
        // Aspects start out transparent, which makes the later check that all are opaque
        // meaningful.
        assertFalse(allOpaque());
        PreferenceFragment display = header(2);
        // Each tap toggles a check box: aspect transparency is turned off, transit transparency is
        // turned on, and the background is turned off, as the final assertions show.
        tap(display, "aspect_transparency");
        tap(display, "transit_transparency");
        choose(display, "horizon", 1);
        tap(display, "background");
        // The third time step is one hour: 3600000 ms = 60 × 60 × 1000.
        choose(header(1), "transit_time_step", 2);
        prefs.pause();
        main.resume();
        AppHost.settle();

        long before = ZodiaComputeService.getDate().getTime();
        main.get().findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals(3600000L, ZodiaComputeService.getDate().getTime() - before);
        assertTrue(allOpaque());
        // Horizon choice 1 makes the Ascendant shown in the chart.
        assertTrue(ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true).getId(Planet.ASC)
                .getFlag(Planet.flags.SHOW_PLANET));
        cPrefsManager settings = cPrefsManager.getInstance(main.get());
        assertTrue(settings.GetBoolean(cPrefsManager.TRANSIT_TRANSPARENCY));
        assertFalse(settings.GetBoolean(cPrefsManager.BACKGROUND));
    }

    @Test
    public void lockedChartSettingsStayRemovedWhenUnregistered() {
        openSettings();
        // Without the stored licence values these three entries are absent from the chart screen.
        PreferenceFragment chart = header(0);
        for (String key : new String[] {"house_system", "SiderealActivation", "planetSelection"})
            assertNull(key, chart.findPreference(key));
    }

    @Test
    public void proHouseSystemAndSiderealZodiacReachTheChart() {
        openSettings();
        // The licence values are stored before header(0) builds the chart screen, so the locked
        // entries exist.
        pro(main.get());
        // the sky of J2000.0 at 0°N 0°E (the place offline): the Ascendant at 11° Aries, so the
        // sidereal whole signs start a sign earlier and the 2nd house moves from 30° to 0°
        main.get().startService(new Intent(main.get(), ZodiaComputeService.class)
                .putExtra(ZodiaComputeService.DATE_EXTRA, new Date(946728000000L)));
        AppHost.settle();
        PreferenceFragment chart = header(0);
        ZodiaCompute.Builder sky = ZodiaCompute.Builder.getInstance(false);
        // Under the initial system the second cusp is not a multiple of 30.
        assertNotEquals(0, sky.getComputedHouses().get(1).getBegin() % 30, 1e-6); // Placidus: within a sign
        // The tropical Sun is kept so that the ayanamsha can be measured as the difference once
        // the zodiac is sidereal.
        double tropical = sky.getComputedPlanets(true).getId(Planet.SE_SUN).getLongitude();
        // After item 3 every cusp is a multiple of 30.
        choose(chart, "house_system", 3);
        for (House house : sky.getComputedHouses())
            assertEquals(0, house.getBegin() % 30, 1e-9);

        Dialog sidereal = sub(chart, "SiderealActivation");
        tap(sidereal, "EphemerisMode");
        choose(sidereal, "ayanamsha", 1);
        // Lahiri's ayanamsha: 23.857 deg at J2000, growing by the precession, 50.3" a year
        double years = (ZodiaComputeService.getDate().getTime() - 946728000000L) / 3.15576e10;
        assertEquals(23.857 + 0.01397 * years,
                tropical - sky.getComputedPlanets(true).getId(Planet.SE_SUN).getLongitude(), 0.02);
        assertEquals(0, sky.getComputedHouses().get(1).getBegin(), 1e-9);
        for (House house : sky.getComputedHouses()) { // each house in the sign of its cusp, 0° too
            // The sign index comes from the cusp, so 45 gives 1 and 0 gives 0.
            assertEquals((int) (house.getBegin() / 30) % 12, house.getSignIndex());
            // Every house has to be given a ruler.
            assertNotEquals(-1, house.getRuler());
        }
    }

    @Test
    public void customLocationIsStoredAndUsedByTheLocationService() {
        openSettings();
        PreferenceFragment location = header(1);
        tap(location, "LocationMode");
        tap(location, "CustomLocation");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.latitude_edit)).setText("48");
        ((EditText) dialog.findViewById(R.id.latitude_edit_2)).setText("30");
        ((EditText) dialog.findViewById(R.id.longitude_edit)).setText("2");
        ((EditText) dialog.findViewById(R.id.longitude_edit_2)).setText("15");
        // The E_W button flips the longitude to west, so 2°15′ is stored as negative.
        dialog.findViewById(R.id.E_W).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Context app = RuntimeEnvironment.getApplication();
        // 48°30′ becomes 48 + 30/60 = 48.5, and 2°15′ west becomes -(2 + 15/60) = -2.25.
        assertEquals(48.5, cPrefsManager.getInstance(app).GetFloat("latitude"), 1e-4);
        assertEquals(-2.25, cPrefsManager.getInstance(app).GetFloat("longitude"), 1e-4);
        // The same values must reach the builder, not only the preferences.
        assertEquals(48.5, ZodiaCompute.Builder.getInstance(false).getLatitude(), 1e-4);
        assertEquals(-2.25, ZodiaCompute.Builder.getInstance(false).getLongitude(), 1e-4);
    }
}
