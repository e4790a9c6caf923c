package com.pelnedor.AstroTab.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.phone.DetailPagerActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests of the chart pages do on the main screen, as a user would. */
final class Screen {

    private Screen() {}

    /** Ann (primary) and Bob (secondary) in the app's name store, and the mode to open in. */
    static void persons(int mode) {
        AppHost.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        cFileManager names = cFileManager.getInstance(app);
        names.SetName("Ann", false, new GregorianCalendar(1980, 5, 15, 10, 30), 2f, 48.85f, 2.35f, "Paris", "", "France");
        names.SetName("Bob", true, new GregorianCalendar(1975, 1, 3, 22, 10), 1f, 52.5f, 13.4f, "Berlin", "", "Germany");
        names.GetNameEntry("Ann").setPrimary(true);
        names.GetNameEntry("Bob").setSecondary(true);
        cPrefsManager.getInstance(app).saveMode(mode);
    }

    static ListView pageList(MainActivity a) {
        return (ListView) a.findViewById(R.id.PageListView);
    }

    /** Adds the page at the given place of the "add page" dialog, n times over. */
    static void addPage(MainActivity a, int place, int n) {
        a.getPageSlidingMenu().showMenu(true);
        for (int i = 0; i < n; i++) {
            shadowOf(tapAddPage(a)).clickOnItem(place);
            AppHost.settle();
        }
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();
    }

    /** Taps a row of the list on page i; returns the detail screen it opens. */
    static DetailPagerActivity tapRow(MainActivity a, int i, int row) {
        AdapterView<?> list = page(a, i).getView().findViewById(R.id.PlanetList);
        list.performItemClick(list.getChildAt(row), row, 0);
        AppHost.settle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        DetailPagerActivity details = Robolectric.buildActivity(DetailPagerActivity.class, sent).setup().get();
        AppHost.settle();
        return details;
    }

    /** The view of the detail page shown. */
    static View shown(DetailPagerActivity details) {
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return f.getView();
    }

    /** Opens the right drawer and adds every page its "add page" row offers, then closes it. */
    static void addMissingPages(MainActivity a) {
        a.getPageSlidingMenu().showMenu(true);
        for (AlertDialog d = tapAddPage(a); d != null; d = tapAddPage(a)) {
            shadowOf(d).clickOnItem(0);
            AppHost.settle();
        }
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();
    }

    /** Taps "add page"; returns the dialog of missing pages, or null when none is shown. */
    static AlertDialog tapAddPage(MainActivity a) {
        ShadowAlertDialog.reset();
        ListView list = pageList(a);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static ViewPager pager(MainActivity a) {
        return (ViewPager) a.findViewById(R.id.customViewPager);
    }

    /** Swipes to page i and returns the fragment shown there. */
    static Fragment page(MainActivity a, int i) {
        ViewPager pager = pager(a);
        pager.setCurrentItem(i, false);
        AppHost.settle();
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, i);
        pager.getAdapter().finishUpdate(pager);
        return f;
    }

    static List<String> titles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager(a).getAdapter().getCount(); i++)
            titles.add(String.valueOf(pager(a).getAdapter().getPageTitle(i)));
        return titles;
    }

    /** Every text the view shows. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the button that opens a popup menu and returns the list of its items as shown. */
    static ListView popup(View button) {
        button.performClick();
        AppHost.settle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return all(content, ListView.class, new ArrayList<>()).get(0);
    }

    /** Taps the popup item with the given id. */
    static void tapItem(ListView menu, int id) {
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id)
                menu.performItemClick(null, i, 0);
        AppHost.settle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add((T) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }
}
