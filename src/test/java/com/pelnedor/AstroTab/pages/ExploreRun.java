package com.pelnedor.AstroTab.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.PageViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreRun {
    @Test
    public void named() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        com.pelnedor.AstroTab.Services.cFileManager fm = com.pelnedor.AstroTab.Services.cFileManager.getInstance(c);
        fm.SetName("Ann", false, new java.util.GregorianCalendar(1980, 5, 15, 10, 30), 2f, 48.85f, 2.35f, "Paris", "IDF", "France");
        fm.SetName("Bob", true, new java.util.GregorianCalendar(1975, 1, 3, 22, 10), 1f, 52.5f, 13.4f, "Berlin", "BE", "Germany");
        MainActivity a = AppHost.startMain();
        a.getNameSlidingMenu().showMenu(true);
        AppHost.settle();
        View names = a.findViewById(R.id.name_list_frame);
        java.util.List<View> boxes = new java.util.ArrayList<>();
        collect(names, R.id.row_primary, boxes);
        System.out.println("primary boxes " + boxes.size());
        boxes.get(0).performClick();
        AppHost.settle();
        System.out.println("mode now " + com.pelnedor.AstroTab.util.ModeManager.getInstance().getMode());
        boxes.clear();
        collect(names, R.id.row_secondary, boxes);
        boxes.get(1).performClick();
        AppHost.settle();
        System.out.println("mode now " + com.pelnedor.AstroTab.util.ModeManager.getInstance().getMode());
        a.getNameSlidingMenu().toggle(true);
        AppHost.settle();
        walk(a);
        a.getSupportActionBar().setSelectedNavigationItem(2);
        AppHost.settle();
        System.out.println("mode now " + com.pelnedor.AstroTab.util.ModeManager.getInstance().getMode());
        walk(a);
        a.getSupportActionBar().setSelectedNavigationItem(1);
        AppHost.settle();
        System.out.println("mode now " + com.pelnedor.AstroTab.util.ModeManager.getInstance().getMode());
        walk(a);
    }

    static void collect(View v, int id, java.util.List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    public void explore() {
        MainActivity a = AppHost.startMain();
        walk(a);
    }

    static void walk(MainActivity a) {
        a.getPageSlidingMenu().showMenu(true);
        AppHost.settle();
        DragSortListView list = (DragSortListView) a.findViewById(R.id.PageListView);
        System.out.println("page list count " + list.getCount());
        for (int k = 0; k < 12; k++) {
            list.performItemClick(list.getChildAt(0), 0, 0);
            AppHost.settle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null || !d.isShowing()) break;
            System.out.println("add: " + d.getListView().getAdapter().getItem(0));
            shadowOf(d).clickOnItem(0);
            AppHost.settle();
        }
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.customViewPager);
        PageViewAdapter ad = (PageViewAdapter) pager.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            try {
                pager.setCurrentItem(i, false);
                AppHost.settle();
                Fragment f = (Fragment) ad.instantiateItem(pager, i);
                ad.finishUpdate(pager);
                System.out.println("=== Page " + i + ": " + ad.getPageTitle(i) + " " + f.getClass().getSimpleName());
                print(f.getView(), "  ");
            } catch (Throwable t) {
                System.out.println("=== Page " + i + " FAILED");
                t.printStackTrace(System.out);
            }
        }
    }

    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        else if (!(view instanceof ViewGroup)) System.out.println(indent + view.getClass().getSimpleName());
        if (view instanceof ListView) System.out.println(indent + "(list of " + ((ListView) view).getCount() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
