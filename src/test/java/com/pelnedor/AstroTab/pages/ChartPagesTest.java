/*
 * Robolectric tests that drive the main screen through its four modes, selected by index in the
 * action bar. They add, move, remove and clear chart pages through the page list in the sliding
 * menu, open the detail and aspect-grid activities from the intents the main screen starts, and
 * check what is shown against the charts that ZodiaCompute.Builder computed. Each test begins with
 * main(mode), which resets the process, stores two people as primary and secondary, saves the mode
 * and builds the activity. Every UI action is followed by AppHost.settle or advance, so that
 * pending work runs before the next assertion.
 */
package com.pelnedor.AstroTab.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.*;
import com.pelnedor.AstroTab.Services.*;
import com.pelnedor.AstroTab.ui.*;
import com.pelnedor.AstroTab.ui.phone.*;
import com.pelnedor.AstroTab.ui.widget.PlotChartView;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** The chart pages of the main screen, their list, details and aspect grid. */
@RunWith(RobolectricTestRunner.class)
public class ChartPagesTest {

    /** Sky map and synastry with all pages, natal and transits with their first ones. */
    @Test
    public void eachPageShowsTheChartOfItsMode() {
        // Mode 0 is where the loop starts, and the same activity is reused for each later mode.
        MainActivity a = main(0).get();
        for (int mode = 0; mode < 4; mode++) {
            mode(a, mode);
            AppHost.advance(Duration.ofSeconds(4)); // the service computes the plot's time window
            // mode % 3 is 0 only for modes 0 and 3, so only the sky map and synastry modes get
            // extra pages. addPages stops early once the dialog no longer opens.
            if (mode % 3 == 0) addPages(a, 0, 9);
            // The expected page counts are indexed by mode: 8 for the sky map, 3 for natal, 4 for
            // transits and 10 for synastry.
            assertEquals(new int[] {8, 3, 4, 10}[mode], titles(a).size());
            // page(a, i) selects each page first, so its fragment and view exist before check
            // reads them.
            for (int i = 0; i < titles(a).size(); i++) check(a, mode, page(a, i));
        }
    }

    /**
     * Checks one page by collecting the text of every visible TextView and then choosing a test by
     * fragment class. The "isSecondary" argument chooses which chart builder supplies the expected
     * values.
     */
    private static void check(MainActivity a, int mode, Fragment page) {
        boolean dual = page.getArguments().getBoolean("isSecondary");
        ZodiaCompute.Builder chart = ZodiaCompute.Builder.getInstance(dual);
        // The first computed planet is treated as the Sun, as the "The Sun in" text check below
        // shows.
        Planet sun = chart.getComputedPlanets(true).get(0);
        View view = page.getView();
        AdapterView<?> list = view.findViewById(R.id.PlanetList);
        String texts = page + ": ", sign = a.getResources().getStringArray(R.array.signs)[sun.getSignIndex()];
        // The page's own toString starts the string, so a failing assertion names the page. Hidden
        // texts are skipped.
        for (TextView text : all(view, TextView.class)) texts += text.isShown() ? text.getText() + "\n" : "";
        // Sky map pages need the sign only in modes 0 and 1, and interpretation pages are checked
        // only in mode 1. The aspect grid holds the planet count squared, with one extra row and
        // column in dual charts: 10 planets give 100 cells natal and 121 dual. A page of any other
        // class passes when one of its progress bars is full.
        boolean shown = page instanceof SkyMapFragment ? texts.contains(DisplayHelper.DisplayChartHeader(a)) && (mode > 1 || texts.contains(sign))
                : page instanceof InterpretationTextFragment ? mode != 1 || texts.contains("The Sun in " + sign)
                : page instanceof PlanetListFragment ? texts.contains(DisplayHelper.DisplayPlanetLongitude(sun))
                        && texts.contains(a.getResources().getStringArray(R.array.houses)[sun.getHouseIndex()])
                : page instanceof HouseListFragment // natal houses, in dual charts too
                ? texts.contains(DisplayHelper.DisplayHousetLongitude(ZodiaCompute.Builder.getInstance(false).getComputedHouses().get(0)))
                : page instanceof AspectListFragment ? list.getCount() == (dual ? chart.getComputedTransitAspects() : chart.getComputedNatalAspects()).size()
                : page instanceof SignListFragment
                ? ((ViewGroup) list.getAdapter().getView(sun.getSignIndex(), null, list).findViewById(dual ? R.id.SecondaryPlanets : R.id.PrimaryPlanets)).getChildCount() > 0
                : page instanceof AspectTableFragment // a heading row in dual charts
                ? ((AdapterView<?>) view.findViewById(R.id.aspectGrid)).getCount() == Math.pow(chart.getComputedPlanets(true).size() + (dual ? 1 : 0), 2)
                : page instanceof PlotChartFragment ? ((PlotChartView) view.findViewById(R.id.PlotChartView)).getSeriesSet().iterator().next().size() > 0
                : all(view, ProgressBar.class).stream().anyMatch(bar -> bar.getProgress() == bar.getMax());
        assertTrue(texts, shown);
    }

    @Test
    public void pagesAreAddedMovedRemovedAndClearedAndKeptPerMode() {
        MainActivity a = main(0).get();
        // The dialog lists only pages not yet added. One pick at place 2 adds Houses after the
        // default Sky map and Planets.
        addPages(a, 2, 1); // houses
        a.getPageSlidingMenu().showMenu(true);
        DragSortListView list = (DragSortListView) a.findViewById(R.id.PageListView);
        // Moving index 2 to 0 gives Houses, Sky map, Planets.
        list.moveItem(2, 0); // dragged by its handle to the top
        AppHost.settle();
        assertEquals(asList("Houses", "Sky map", "Planets"), titles(a));
        // Index 2 is now Planets, so Sky map stays last.
        list.removeItem(2); // flung aside
        // Lets the timed work after the removal run before the menu closes.
        AppHost.advance(Duration.ofSeconds(1));
        a.getPageSlidingMenu().toggle(true);
        // Switching to natal and back shows that each mode keeps its own list: natal still has its
        // three defaults, and mode 0 keeps the edited one.
        for (int mode : new int[] {1, 0}) {
            mode(a, mode);
            assertEquals(mode == 0 ? asList("Houses", "Sky map") : asList("Natal chart", "Natal planets", "Natal interpretation"), titles(a));
        }
        a.getPageSlidingMenu().showMenu(true);
        // Clearing brings the list back to the two default pages.
        popup(a.findViewById(R.id.page_list_frame).findViewById(R.id.popupButton), R.id.popup_menu_clear_list);
        assertEquals(asList("Sky map", "Planets"), titles(a));
    }

    @Test
    public void aTappedRowOpensItsDetailsToSwipeAndFlip() {
        MainActivity a = main(0).get();
        // Each pick at place 2 takes the next missing page, so three picks add Houses, Signs and
        // Aspects as pages 2, 3 and 4.
        addPages(a, 2, 3); // houses, signs, aspects
        ZodiaCompute.Builder chart = ZodiaCompute.Builder.getInstance(false);
        // Page 1 is Planets, and row 1 opens the Moon's detail.
        View moon = tapRow(a, 1, 1);
        assertEquals("Moon", text(moon, R.id.PlanetTitle));
        ViewPager planets = (ViewPager) moon.getRootView().findViewById(R.id.pager);
        // The detail pager holds the planets in computed order, so its page 2 must show the third
        // computed planet.
        assertEquals(chart.getComputedPlanets(true).get(2).getName(), text(page(planets, 2).getView(), R.id.PlanetTitle));
        // Page 2 is Houses, and row 2 is the third house. Flipping shows the edit side, which
        // still names it.
        assertEquals("III", text(flip(tapRow(a, 2, 2)), R.id.HouseName));
        // Page 3 is Signs, and the colour widget is visible only on the flipped side of a sign.
        assertTrue(flip(tapRow(a, 3, 0)).findViewById(R.id.ambilWarnaPrefWidgetView).isShown());
        // Row 0 of the aspects page matches the first computed natal aspect.
        assertEquals(chart.getComputedNatalAspects().get(0).getFullName(a), text(tapRow(a, 4, 0), R.id.AspectTitle));
    }

    /** Transits in landscape: each planet list shows the tapped planet in its own pane. */
    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheTappedRowShowsInItsOwnPane() {
        // Mode 2 is transits. Page i == 1 is checked against the secondary chart and page 0
        // against the primary.
        MainActivity a = main(2).get();
        for (int i = 0; i < 2; i++) {
            View page = page(a, i).getView();
            ((AdapterView<?>) page.findViewById(R.id.PlanetList)).performItemClick(null, 3, 0);
            // In landscape the detail opens in the page's own fragment_detail pane rather than in
            // a started activity, so it is read from the same page view.
            AppHost.settle();
            assertEquals(ZodiaCompute.Builder.getInstance(i == 1).getComputedPlanets(true).get(3).getName(),
                    text(page.findViewById(R.id.fragment_detail), R.id.PlanetTitle));
        }
    }

    @Test
    public void aRecolouredSignGroupAndAHighlightedHouseShowOnTheWheel() {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> main = main(0);
        MainActivity a = main.get();
        addPages(a, 2, 2); // houses, signs
        // Page 3 is Signs, and row 0 is the first sign.
        View colour = flip(tapRow(a, 3, 0)).findViewById(R.id.ambilWarnaPrefWidgetView); // aries
        pickColour(colour);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // all fire signs, checked first
        flip(tapRow(a, 2, 0)).findViewById(R.id.CheckBoxHighlight).performClick(); // house I
        // Pausing and resuming makes the main screen pick up the colour and highlight stored by
        // the detail activity.
        main.pause().resume(); // back on the main screen
        AppHost.settle();
        Map<Object, Object> wheel = draw(a);
        // The picked colour is read back from the widget's background rather than predicted.
        int picked = ((ColorDrawable) colour.getBackground()).getColor();
        // Sagittarius must carry exactly the picked tint, while Taurus must not, so only the group
        // of the recoloured sign changes.
        assertArrayEquals(tint(DisplayHelper.colorToPaint(picked)), tint(wheel.get(R.drawable.sagittarius)), 0);
        assertFalse(Arrays.equals(tint(DisplayHelper.colorToPaint(picked)), tint(wheel.get(R.drawable.taurus))));
        // Index 1 of the recorded text entry is its paint colour. The highlighted house label must
        // differ in colour from house II.
        assertNotEquals(((double[]) wheel.get("I"))[1], ((double[]) wheel.get("II"))[1], 0); // its own colour
    }

    /** Synastry: house I lies by the horizon when the popup takes both from one chart. */
    @Test
    public void thePopupChoosesTheHorizonAndTheHousesOfTheWheel() {
        // Mode 3 is synastry, and page 0 holds the wheel and its popup button.
        MainActivity a = main(3).get();
        View button = page(a, 0).getView().findViewById(R.id.chartPopupButton);
        // Index 0 is the x position of the "I" label as drawn by default.
        double aligned = ((double[]) draw(a).get("I"))[0];
        popup(button, R.id.popup_menu_horizon);
        // A tolerance of one pixel means that any real move of the label counts.
        assertNotEquals(aligned, ((double[]) draw(a).get("I"))[0], 1);
        popup(button, R.id.popup_menu_house);
        assertEquals(aligned, ((double[]) draw(a).get("I"))[0], 1);
    }

    @Test
    public void theAspectGridHasAGridPerChartAndNamesWhatIsTapped() {
        MainActivity a = main(0).get();
        AdapterView<?> grid = null;
        for (int mode = 0; mode < 4; mode++) {
            mode(a, mode);
            a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_aspects_list));
            // The aspect grid activity is built from the intent that the menu item started.
            ViewPager pager = (ViewPager) Robolectric.buildActivity(AspectGridActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get().findViewById(R.id.pager);
            // The expected grid counts are indexed by mode: 1, 1, 2 and 3.
            assertEquals(new int[] {1, 1, 2, 3}[mode], pager.getAdapter().getCount());
            // Only the grid of the last mode, synastry page 0, is kept for the tap below.
            grid = page(pager, 0).getView().findViewById(R.id.aspectGrid);
        }
        PlanetList planets = ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);
        // With n planets per row, position n is row 1, column 0. For example, with 10 planets
        // position 10 falls in row 1.
        grid.performItemClick(grid, planets.size(), 0); // row 1, column 0
        // The toast names the planet of the tapped row, which is the second natal planet.
        assertEquals(planets.get(1).getName(), ShadowToast.getTextOfLatestToast());
    }

    /** Ann (primary) and Bob (secondary) in the app's names, and the main screen in that mode. */
    private static ActivityController<MainActivity> main(int mode) {
        // Starts each test from a fresh process state, so tests do not share stored people or
        // settings.
        AppHost.newProcess();
        cFileManager names = cFileManager.getInstance(RuntimeEnvironment.getApplication());
        // GregorianCalendar months start at 0, so 5 is June.
        names.SetName("Ann", false, new GregorianCalendar(1980, 5, 15, 10, 30), 2, 48.85f, 2.35f, "Paris", "", "");
        names.SetName("Bob", true, new GregorianCalendar(1975, 1, 3, 22, 10), 1, 52.5f, 13.4f, "Berlin", "", "");
        names.GetNameEntry("Ann").setPrimary(true);
        names.GetNameEntry("Bob").setSecondary(true);
        // The mode is saved before the activity is built, so the activity opens in that mode.
        cPrefsManager.getInstance(RuntimeEnvironment.getApplication()).saveMode(mode);
        AppHost.install();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        return main;
    }

    /** Adds the page at that place of the page list's "add page" dialog, n times or till none is left. */
    @Test
    public void clearListGivesTheDefaultPagesBeforeTheListWasEverSaved() {
        MainActivity a = main(0).get();
        a.getPageSlidingMenu().showMenu(true);
        ((ListView) a.findViewById(R.id.PageListView)).performItemClick(null, 0, 0); // "add page"
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppHost.settle();
        // Place 2 adds Houses to the two defaults.
        assertEquals(asList("Sky map", "Planets", "Houses"), titles(a));
        // Clearing returns to the defaults even though the edited list was never saved.
        popup(a.findViewById(R.id.page_list_frame).findViewById(R.id.popupButton), R.id.popup_menu_clear_list);
        assertEquals(asList("Sky map", "Planets"), titles(a));
    }

    private static void addPages(MainActivity a, int place, int n) {
        a.getPageSlidingMenu().showMenu(true);
        for (int i = 0; i < n; i++) {
            // Clearing the latest dialog lets the null check below tell that no dialog opened this
            // time.
            ShadowAlertDialog.reset();
            ((ListView) a.findViewById(R.id.PageListView)).performItemClick(null, 0, 0); // "add page"
            AppHost.settle();
            if (ShadowAlertDialog.getLatestAlertDialog() == null) break; // none is missing
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(place);
            AppHost.settle();
        }
        // Closes the menu, so pages are read from the main screen.
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();
    }

    private static void mode(MainActivity a, int mode) {
        // Choosing a navigation item switches the mode.
        a.getSupportActionBar().setSelectedNavigationItem(mode);
        AppHost.settle();
    }

    /**
     * Titles come from the adapter, so pages whose fragments were never created are counted too.
     */
    private static List<String> titles(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.customViewPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return titles;
    }

    private static Fragment page(MainActivity a, int i) {
        return page((ViewPager) a.findViewById(R.id.customViewPager), i);
    }

    public static Fragment page(ViewPager pager, int i) {
        // Jumps to the page without animation, and settles so that its fragment gets a view.
        pager.setCurrentItem(i, false);
        AppHost.settle();
        // Returns the adapter's fragment for that position, and finishUpdate commits any pending
        // fragment transaction.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
        pager.getAdapter().finishUpdate(pager);
        return page;
    }

    /**
     * Taps a row of page i's list, builds the detail activity from the intent this starts, and
     * returns the detail page it opens on.
     */
    private static View tapRow(MainActivity a, int i, int row) {
        ((AdapterView<?>) page(a, i).getView().findViewById(R.id.PlanetList)).performItemClick(null, row, 0);
        AppHost.settle();
        ViewPager pager = (ViewPager) Robolectric.buildActivity(DetailPagerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get().findViewById(R.id.pager);
        return page(pager, pager.getCurrentItem()).getView();
    }

    /** Taps the edit button of a detail page, which flips to its other side. */
    private static View flip(View page) {
        page.findViewById(R.id.toEdition).performClick();
        // The description button being shown confirms the page has flipped.
        assertTrue(page.findViewById(R.id.toDescription).isShown());
        return page;
    }

    /** Taps a colour button, picks a hue in the picker that it opens, and confirms it. */
    public static void pickColour(View colour) {
        colour.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, hue.getMeasuredHeight() / 3f, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static void popup(View button, int id) {
        button.performClick();
        AppHost.settle();
        // Takes the first ListView of the latest popup window.
        ListView items = all(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) items.performItemClick(null, i, 0);
        AppHost.settle();
    }

    /** Draws the wheel; returns the paint of each picture, by resource, and the x and colour of each text. */
    private static Map<Object, Object> draw(MainActivity a) {
        // Bitmaps are keyed by their resource id and texts by their string. A later draw with the
        // same key replaces the earlier entry.
        final Map<Object, Object> drawn = new HashMap<>();
        View wheel = page(a, 0).getView().findViewById(R.id.SurfaceView01);
        // A Canvas subclass records each bitmap and text call instead of painting.
        wheel.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.put(shadowOf(bitmap).getCreatedFromResId(), paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The x position and colour are stored together as doubles.
                drawn.put(text, new double[] {x, paint.getColor()});
            }
        });
        return drawn;
    }

    private static float[] tint(Object paint) {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ((Paint) paint).getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> all = new ArrayList<>();
        if (type.isInstance(view)) all.add((T) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return all;
    }
}
