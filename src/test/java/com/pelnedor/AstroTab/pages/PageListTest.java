package com.pelnedor.AstroTab.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageListTest {

    @Test
    public void pagesAreAddedMovedRemovedAndClearedAndKeptPerMode() {
        Screen.persons(0);
        MainActivity a = AppHost.startMain();
        assertEquals(asList("Sky map", "Planets"), Screen.titles(a));
        a.getPageSlidingMenu().showMenu(true);
        AlertDialog missing = Screen.tapAddPage(a);
        assertEquals("Houses", missing.getListView().getItemAtPosition(2));
        shadowOf(missing).clickOnItem(2);
        AppHost.settle();
        assertEquals(asList("Sky map", "Planets", "Houses"), Screen.titles(a));
        DragSortListView list = (DragSortListView) Screen.pageList(a);
        list.moveItem(2, 0); // dragged by its handle to the top
        AppHost.settle();
        assertEquals(asList("Houses", "Sky map", "Planets"), Screen.titles(a));
        list.removeItem(2); // flung aside
        AppHost.advance(Duration.ofSeconds(1));
        assertEquals(asList("Houses", "Sky map"), Screen.titles(a));
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();

        a.getSupportActionBar().setSelectedNavigationItem(1);
        AppHost.settle();
        assertEquals(asList("Natal chart", "Natal planets", "Natal interpretation"), Screen.titles(a));
        a.getSupportActionBar().setSelectedNavigationItem(0);
        AppHost.settle();
        assertEquals(asList("Houses", "Sky map"), Screen.titles(a));

        a.getPageSlidingMenu().showMenu(true);
        Screen.tapItem(Screen.popup(a.findViewById(R.id.page_list_frame).findViewById(R.id.popupButton)), R.id.popup_menu_clear_list);
        assertEquals(asList("Sky map", "Planets"), Screen.titles(a));
    }
}
