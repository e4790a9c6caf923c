/*
 * Drives the planet dialog reached through settings, chart header, "planetSelection" and then
 * "natal", by way of a PreferencesTest instance whose activity controllers it reuses. open() has
 * to run first, because it sets natal, which ok() and composite() rely on. One test removes, adds
 * and moves rows, then compares the chart's planet ids with the expected order. The other creates
 * two composite planets through EditCompositeActivity, checking its validation messages along the
 * way, and then checks their names and longitudes in the computed chart.
 */
package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.util.MathHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "pro" edition's planet dialog, opened from the main screen's settings, and the chart it makes. */
@RunWith(RobolectricTestRunner.class)
public class PlanetPreferenceTest {

    /**
     * Holds the main and settings activity controllers, which openSettings() fills in.
     */
    private final PreferencesTest settings = new PreferencesTest();
    /**
     * Set by open(); it stays null until open() has run.
     */
    private DialogPreference natal;

    /** Opens the chart's planet dialog as a user of the "pro" edition does, and returns its planet list. */
    private DragSortListView open() {
        settings.openSettings();
        // The licence values are stored after the settings activity has started, but before the
        // chart header builds its screen, so that its locked entries are present.
        PreferencesTest.pro(settings.main.get());
        PreferenceFragment chart = settings.header(0);
        PreferencesTest.tap(PreferencesTest.sub(chart, "planetSelection"), "natal");
        natal = (DialogPreference) chart.findPreference("natal");
        return (DragSortListView) natal.getDialog().findViewById(R.id.PlanetListView);
    }

    /** Taps a header row of the list (0 adds a planet, 1 a composite planet) and returns the menu it shows. */
    private static ShadowAlertDialog header(ListView rows, int position) {
        // Passes the row's own view, as a real tap on the list does.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        AppHost.settle();
        // The row's menu is the newest alert dialog at this point.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Taps the dialog's OK and lets the chart be computed with its planets. */
    private void ok() {
        ((AlertDialog) natal.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until every planet of the chart has a longitude of at least 0, which is how the
        // test tells that the new chart has been computed.
        AppHost.settleUntil(() -> chart().stream().allMatch(planet -> planet.getLongitude() >= 0));
    }

    private static PlanetList chart() {
        return ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);
    }

    /**
     * The ids are in chart order, so a comparison of these lists checks order as well as content.
     */
    private static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Planet planet : chart())
            ids.add(planet.getId());
        return ids;
    }

    @Test
    public void chartPlanetsFollowTheDialog() {
        DragSortListView rows = open();
        List<Integer> expected = ids();
        rows.removeItem(0); // as a fling of the row does; its removal may be animated
        // Advances the clock by one second so that any removal animation has finished before the
        // list is used again.
        AppHost.advance(Duration.ofSeconds(1));
        ShadowAlertDialog add = header(rows, 0);
        // Finds the menu item by its label rather than by a fixed position.
        add.clickOnItem(Arrays.asList(add.getItems()).indexOf("Chiron"));
        // Moves the row that is now first to the last position of the input adapter.
        rows.moveItem(0, rows.getInputAdapter().getCount() - 1);
        ok();
        // Worked on [a, b, c]: removing the first gives [b, c]; adding Chiron gives [b, c,
        // Chiron]; moving the first to the end gives [c, Chiron, b].
        expected.remove(0);
        expected.add(Planet.SE_CHIRON);
        expected.add(expected.remove(0));
        assertEquals(expected, ids());
        // Chiron is checked separately to confirm that it was computed, not only listed.
        assertTrue(chart().getId(Planet.SE_CHIRON).getLongitude() >= 0);
    }

    /** Starts the composite editor from the dialog's composite row: 0 with one condition, 1 with two. */
    private EditCompositeActivity composite(ListView rows, int conditions) {
        // The item index chooses the kind of composite: 0 has one condition and 1 has two.
        header(rows, 1).clickOnItem(conditions);
        AppHost.settle();
        // The editor is started from the settings activity, so its intent is read from that
        // shadow.
        return Robolectric.buildActivity(EditCompositeActivity.class,
                shadowOf(settings.prefs.get()).getNextStartedActivity()).setup().get();
    }

    /** Names the composite, picks the first picture offered, gives each condition its parent and offset, taps OK. */
    private static void make(EditCompositeActivity edit, String name, int parent, int offset) {
        ((EditText) edit.findViewById(R.id.CompositeName)).setText(name);
        GridView pictures = (GridView) edit.findViewById(R.id.CompositeImageGrid);
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        ViewGroup conditions = (ViewGroup) edit.findViewById(R.id.ConditionGroup);
        for (int i = 0; i < conditions.getChildCount(); i++) {
            View condition = conditions.getChildAt(i);
            ((EditText) condition.findViewById(R.id.ConditionOffset)).setText(String.valueOf(offset));
            // The first child of the parent group is a row whose second child is the spinner of
            // the parent planet.
            ViewGroup row = (ViewGroup) ((ViewGroup) condition.findViewById(R.id.ParentGroup)).getChildAt(0);
            ((Spinner) row.getChildAt(1)).setSelection(chart().indexOf(chart().getId(parent)));
        }
        edit.findViewById(R.id.Ok).performClick();
        AppHost.settle();
        // The activity finishes only when the name, the picture and the conditions are all
        // accepted.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void twoCompositePlanetsMadeInOneDialogAreComputedInTheChart() {
        DragSortListView rows = open();
        EditCompositeActivity first = composite(rows, 0);
        // The empty name is reported first; once a name is set, the missing picture is reported
        // next, and the editor stays open.
        first.findViewById(R.id.Ok).performClick();
        assertEquals("enter a name for the new planet", ShadowToast.getTextOfLatestToast());
        ((EditText) first.findViewById(R.id.CompositeName)).setText("Fortune");
        first.findViewById(R.id.Ok).performClick();
        assertEquals("select a picture for the new planet", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        make(first, "Fortune", Planet.SE_SUN, 30);
        // Both conditions of this composite take the Moon with 90, so its expected longitude is
        // the same as with a single condition.
        make(composite(rows, 1), "Day and night", Planet.SE_MOON, 90);
        ok();

        Planet sun = chart().getId(Planet.SE_SUN), moon = chart().getId(Planet.SE_MOON);
        // The new composites are appended after the existing planets, in the order in which they
        // were made.
        Planet fortune = chart().get(chart().size() - 2), dayNight = chart().get(chart().size() - 1);
        assertEquals("Fortune", fortune.getName());
        assertEquals("Day and night", dayNight.getName());
        // With a Sun at 100, for example, Fortune is expected at angleMod(130), within 1e-9.
        assertEquals(MathHelper.angleMod(sun.getLongitude() + 30), fortune.getLongitude(), 1e-9);
        assertEquals(MathHelper.angleMod(moon.getLongitude() + 90), dayNight.getLongitude(), 1e-9);
    }
}
