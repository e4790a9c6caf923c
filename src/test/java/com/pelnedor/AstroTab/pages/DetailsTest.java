package com.pelnedor.AstroTab.pages;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.phone.DetailPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void aTappedRowOpensItsDetailsToSwipeAndFlip() {
        Screen.persons(0);
        MainActivity a = AppHost.startMain();
        Screen.addPage(a, 2, 3); // houses, signs, aspects
        ZodiaCompute.Builder chart = ZodiaCompute.Builder.getInstance(false);

        DetailPagerActivity planets = Screen.tapRow(a, 1, 1);
        assertEquals("Moon", text(planets, R.id.PlanetTitle));
        ((ViewPager) planets.findViewById(R.id.pager)).setCurrentItem(2);
        AppHost.settle();
        assertEquals(chart.getComputedPlanets(true).get(2).getName(), text(planets, R.id.PlanetTitle));

        assertEquals("III", text(flipped(Screen.tapRow(a, 2, 2)), R.id.HouseName));
        DetailPagerActivity signs = flipped(Screen.tapRow(a, 3, 0));
        assertTrue(Screen.shown(signs).findViewById(R.id.ambilWarnaPrefWidgetView).isShown());

        DetailPagerActivity aspects = Screen.tapRow(a, 4, 0);
        Aspect first = chart.getComputedNatalAspects().get(0);
        assertEquals(first.getFullName(a), text(aspects, R.id.AspectTitle));
        assertEquals(chart.getComputedNatalAspects().size(), ((ViewPager) aspects.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** Transits in landscape: each planet list shows the tapped planet in the pane beside it. */
    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheTappedRowShowsInItsOwnPane() {
        Screen.persons(2);
        MainActivity a = AppHost.startMain();
        for (int i = 0; i < 2; i++) {
            View page = Screen.page(a, i).getView();
            AdapterView<?> list = page.findViewById(R.id.PlanetList);
            list.performItemClick(list.getChildAt(3), 3, 0);
            AppHost.settle();
            View pane = page.findViewById(R.id.fragment_detail);
            String planet = ZodiaCompute.Builder.getInstance(i == 1).getComputedPlanets(true).get(3).getName();
            assertEquals(planet, ((TextView) pane.findViewById(R.id.PlanetTitle)).getText().toString());
        }
    }

    private static String text(DetailPagerActivity details, int id) {
        return ((TextView) Screen.shown(details).findViewById(id)).getText().toString();
    }

    /** Taps the edit button of the page shown: its content flips to the other side. */
    private static DetailPagerActivity flipped(DetailPagerActivity details) {
        View page = Screen.shown(details);
        page.findViewById(R.id.toEdition).performClick();
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.viewSwitcherContent)).getDisplayedChild());
        assertTrue(page.findViewById(R.id.toDescription).isShown());
        return details;
    }
}
