/*
 * Exercises the detail editors of planets and aspects on the main screen, with the "pro" licence
 * values stored, and checks what the chart draws afterwards. The two static helpers are public so
 * that other tests can reuse them: edit() taps a row of a main-screen page, starts the detail
 * screen from the intent that the tap produced, and flips it to its editor. editor() returns the
 * pager page currently shown. The test recolours the most frequent aspect kind, then hides one
 * planet and taps its orb bar. It then records the wheel's drawing calls and compares them with
 * the aspect list on page 2.
 */
package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static com.pelnedor.AstroTab.pages.ChartPagesTest.page;
import static com.pelnedor.AstroTab.pages.ChartPagesTest.pickColour;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.*;
import com.pelnedor.AstroTab.ui.phone.DetailPagerActivity;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The "pro" edition's planet and aspect editors, behind the licence check, and what the chart makes of them. */
@RunWith(RobolectricTestRunner.class)
public class PlanetDetailsTest {

    /** Taps a row of a page of the main screen; returns the detail screen it opens, flipped to its editor. */
    public static ActivityController<DetailPagerActivity> edit(MainActivity main, int page, int row) {
        ((AdapterView<?>) page((ViewPager) main.findViewById(R.id.customViewPager), page).getView()
                .findViewById(R.id.PlanetList)).performItemClick(null, row, 0);
        // Lets the work queued by the click finish, so that the detail intent has been started
        // before it is read.
        AppHost.settle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap's intent is
        // used only once.
        ActivityController<DetailPagerActivity> details = Robolectric.buildActivity(DetailPagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Flips the current page to its edit side; the assertion below confirms the flip by the
        // description button being shown.
        editor(details).findViewById(R.id.toEdition).performClick();
        assertTrue(editor(details).findViewById(R.id.toDescription).isShown());
        return details;
    }

    /**
     * Follows whichever page the pager currently shows, so it keeps working after the pager has
     * been swiped or rebuilt.
     */
    public static View editor(ActivityController<DetailPagerActivity> details) {
        ViewPager pager = (ViewPager) details.get().findViewById(R.id.pager);
        return page(pager, pager.getCurrentItem()).getView();
    }

    @Test
    public void aRecolouredAspectKindAndAHiddenPlanetWithoutOrbReachTheWheelAndTheAspectList() {
        AppHost.install();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        MainActivity main = screen.get();
        // Stores the licence values before the page is added, so that the editors are reachable
        // later in the test.
        PreferencesTest.pro(main);
        // The page list lives in the sliding menu, which has to be open before its first row ("add
        // page") can be clicked.
        main.getPageSlidingMenu().showMenu(true);
        ((ListView) main.findViewById(R.id.PageListView)).performItemClick(null, 0, 0); // "add page"
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // aspects
        AppHost.settle();
        // Closes the menu again so that the main pager can take the taps that follow.
        main.getPageSlidingMenu().toggle(true);

        // The builder is shared and its lists are replaced on each computation, so they are read
        // again after every change instead of being cached.
        ZodiaCompute.Builder sky = ZodiaCompute.Builder.getInstance(false);
        List<String> kinds = new ArrayList<>();
        for (Aspect aspect : sky.getComputedNatalAspects()) kinds.add(aspect.getName());
        // Picks the kind with the highest count; for example, [Trine, Square, Trine] gives Trine
        // (2 against 1). Collections.max keeps the earlier candidate on a tie.
        String kind = Collections.max(kinds, Comparator.comparing(k -> Collections.frequency(kinds, k)));
        // The row index is the position of that kind's first aspect in the computed list.
        ActivityController<DetailPagerActivity> details = edit(main, 2, kinds.indexOf(kind)); // the most frequent kind
        View colour = editor(details).findViewById(R.id.ambilWarnaPrefWidgetView);
        pickColour(colour);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // all of its name, checked first
        AppHost.settle();
        details.pause().stop().destroy(); // back to the main screen, where the lists are computed anew
        // The lists are emptied while the chart is recomputed, so the test waits for aspects to
        // exist again before reading them.
        AppHost.settleUntil(() -> !sky.getComputedNatalAspects().isEmpty());
        // Reads the colour the picker stored on the widget's background once the dialog has been
        // confirmed.
        int picked = ((ColorDrawable) colour.getBackground()).getColor();

        // Taken among the planets the wheel draws: the angles are lines, not pictures.
        Aspect first = sky.getComputedNatalAspects().stream()
                .filter(a -> a.getName().equals(kind) && a.getFirstPlanet().getFlag(Planet.flags.SHOW_PLANET)).findFirst().get();
        // A shown planet that is the first planet of some aspect but is in neither slot of the
        // first aspect, so that hiding it leaves that aspect drawn.
        Planet hidden = sky.getComputedNatalAspects().stream().map(Aspect::getFirstPlanet)
                .filter(p -> p != first.getFirstPlanet() && p != first.getSecondPlanet() && p.getFlag(Planet.flags.SHOW_PLANET)).findFirst().get();
        // Page 1 lists the planets in the order of getComputedPlanets(true), so the index of the
        // planet in that list is its row.
        details = edit(main, 1, sky.getComputedPlanets(true).indexOf(hidden));
        // The planet is currently shown, so this click clears its chart check box.
        editor(details).findViewById(R.id.CheckBoxChart).performClick();
        View orb = editor(details).findViewById(R.id.seekBarMultiplicator);
        // An x of -1 falls to the left of the bar, which moves the orb multiplier to its minimum.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap at its left end
            orb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, -1, 0, 0));
        details.pause().stop().destroy();
        // Pausing and resuming the main screen makes it pick up the edits and compute the chart
        // again.
        screen.pause().resume();
        AppHost.settle();

        // Records every bitmap the wheel draws, and every path's colour with its alpha byte masked
        // off.
        List<Object> wheel = new ArrayList<>();
        page((ViewPager) main.findViewById(R.id.customViewPager), 0).getView().findViewById(R.id.SurfaceView01).draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                wheel.add(bitmap);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                wheel.add(paint.getColor() & 0xffffff);
            }
        });
        assertFalse(wheel.contains(DisplayHelper.getPlanetDrawable(main, hidden)));
        assertTrue(wheel.contains(DisplayHelper.getPlanetDrawable(main, first.getFirstPlanet())));
        ListView list = (ListView) page((ViewPager) main.findViewById(R.id.customViewPager), 2).getView().findViewById(R.id.PlanetList);
        // The aspects of the hidden planet must have disappeared from both the computed list and
        // the displayed list.
        assertEquals(sky.getComputedNatalAspects().size(), list.getCount());
        int recoloured = 0;
        for (int i = 0; i < list.getCount(); i++) {
            Aspect aspect = (Aspect) list.getItemAtPosition(i);
            assertTrue(aspect.getFirstPlanet() != hidden && aspect.getSecondPlanet() != hidden);
            if (!aspect.getName().equals(kind)) continue;
            recoloured++;
            // Compares the icon's colour matrix with the one built for the picked colour, with a
            // tolerance of 0.
            assertArrayEquals(tint(DisplayHelper.colorToPaint(picked).getColorFilter()),
                    tint(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.AspectIcon)).getColorFilter()), 0);
        }
        // Each recoloured aspect must be drawn as exactly one path in the picked colour; the alpha
        // is dropped on both sides.
        assertEquals(recoloured, Collections.frequency(wheel, picked & 0xffffff));
    }

    /**
     * Only a ColorMatrixColorFilter is accepted; any other filter fails the cast. The array
     * returned is the 20 entries of the 4×5 matrix.
     */
    private static float[] tint(ColorFilter filter) {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) filter).getColorMatrix(matrix);
        return matrix.getArray();
    }
}
