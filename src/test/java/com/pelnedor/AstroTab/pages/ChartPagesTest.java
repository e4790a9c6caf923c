package com.pelnedor.AstroTab.pages;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.phone.*;
import com.pelnedor.AstroTab.ui.widget.PlotChartView;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartPagesTest {

    /** Sky map and synastry with every page added, natal and transits with their first pages. */
    @Test
    public void eachPageShowsTheChartOfItsMode() {
        Screen.persons(0);
        MainActivity a = AppHost.startMain();
        for (int mode = 0; mode < 4; mode++) {
            a.getSupportActionBar().setSelectedNavigationItem(mode);
            AppHost.settle();
            AppHost.advance(Duration.ofSeconds(4)); // the service computes the plot's time window
            if (mode % 3 == 0) Screen.addMissingPages(a);
            int pages = Screen.pager(a).getAdapter().getCount();
            assertEquals(new int[] {8, 3, 4, 10}[mode], pages);
            for (int i = 0; i < pages; i++)
                checkPage(a, mode, Screen.page(a, i));
        }
    }

    private static void checkPage(MainActivity a, int mode, Fragment page) {
        boolean secondary = page.getArguments().getBoolean("isSecondary");
        ZodiaCompute.Builder chart = ZodiaCompute.Builder.getInstance(secondary);
        Planet sun = chart.getComputedPlanets(true).get(0);
        View view = page.getView();
        String texts = Screen.texts(view);
        String name = page.getClass().getSimpleName() + " in mode " + mode + ": " + texts;
        String[] signs = a.getResources().getStringArray(R.array.signs);
        if (page instanceof SkyMapFragment) {
            assertTrue(name, texts.contains(DisplayHelper.DisplayChartHeader(a)));
            assertTrue(name, mode > 1 || texts.contains(signs[ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true).get(0).getSignIndex()]));
        } else if (page instanceof PlanetListFragment) {
            assertTrue(name, texts.contains(DisplayHelper.DisplayPlanetLongitude(sun)));
        } else if (page instanceof HouseListFragment) {
            assertTrue(name, texts.contains(DisplayHelper.DisplayHousetLongitude(ZodiaCompute.Builder.getInstance(false).getComputedHouses().get(0))));
        } else if (page instanceof AspectListFragment) {
            int aspects = (secondary ? chart.getComputedTransitAspects() : chart.getComputedNatalAspects()).size();
            assertEquals(name, aspects, ((AdapterView<?>) view.findViewById(R.id.PlanetList)).getCount());
        } else if (page instanceof SignListFragment) {
            AdapterView<?> list = view.findViewById(R.id.PlanetList);
            View row = list.getAdapter().getView(sun.getSignIndex(), null, list);
            assertFalse(name, Screen.all(row.findViewById(secondary ? R.id.SecondaryPlanets : R.id.PrimaryPlanets), View.class, new ArrayList<>()).size() < 2);
        } else if (page instanceof AspectTableFragment) {
            int n = chart.getComputedPlanets(true).size() + (secondary ? 1 : 0);
            assertEquals(name, n * n, ((AdapterView<?>) view.findViewById(R.id.aspectGrid)).getCount());
        } else if (page instanceof ChartStatFragment) {
            boolean fullBar = false;
            for (ProgressBar bar : Screen.all(view, ProgressBar.class, new ArrayList<>()))
                fullBar |= bar.getProgress() == bar.getMax();
            assertTrue(name, fullBar);
        } else if (page instanceof PlotChartFragment) {
            PlotChartView plot = view.findViewById(R.id.PlotChartView);
            assertTrue(name, plot.getSeriesSet().iterator().next().size() > 0);
        } else if (page instanceof InterpretationTextFragment) {
            String sign = signs[sun.getSignIndex()];
            assertTrue(name, mode != 1 || texts.contains("The Sun in " + sign));
            assertFalse(name, texts.contains("<b>"));
        } else {
            fail(name);
        }
    }
}
