package com.pelnedor.AstroTab.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.PageViewAdapter;
import com.pelnedor.AstroTab.ui.phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailRun {
    static void addAll(MainActivity a) {
        a.getPageSlidingMenu().showMenu(true);
        AppHost.settle();
        DragSortListView list = (DragSortListView) a.findViewById(R.id.PageListView);
        for (int k = 0; k < 12; k++) {
            list.performItemClick(list.getChildAt(0), 0, 0);
            AppHost.settle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null || !d.isShowing()) break;
            shadowOf(d).clickOnItem(0);
            AppHost.settle();
        }
        a.getPageSlidingMenu().toggle(true);
        AppHost.settle();
    }

    static Fragment page(MainActivity a, Class<?> cls) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.customViewPager);
        PageViewAdapter ad = (PageViewAdapter) pager.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            pager.setCurrentItem(i, false);
            AppHost.settle();
            Fragment f = (Fragment) ad.instantiateItem(pager, i);
            ad.finishUpdate(pager);
            if (cls.isInstance(f)) return f;
        }
        return null;
    }

    static Intent parcelled(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent r = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return r;
    }

    DetailPagerActivity open(MainActivity a, Class<?> cls, int row) {
        Fragment f = page(a, cls);
        AdapterView<?> list = (AdapterView<?>) f.getView().findViewById(R.id.PlanetList);
        list.performItemClick(list.getChildAt(row), row, 0);
        AppHost.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        DetailPagerActivity d = Robolectric.buildActivity(DetailPagerActivity.class, parcelled(next)).setup().get();
        AppHost.settle();
        return d;
    }

    static View current(DetailPagerActivity d) {
        ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return f.getView();
    }

    void recolour(DetailPagerActivity d) {
        View v = current(d);
        View w = v.findViewById(R.id.ambilWarnaPrefWidgetView);
        System.out.println("widget shown " + w.isShown() + " " + w);
        w.performClick();
        AppHost.settle();
        AlertDialog aw = ShadowAlertDialog.getLatestAlertDialog();
        View hue = aw.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        System.out.println("hue " + hue + " h=" + hue.getMeasuredHeight());
        long t = android.os.SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, hue.getMeasuredHeight() / 2f, 0));
        hue.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, hue.getMeasuredHeight() / 2f, 0));
        aw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("choice " + (choice != aw) + " " + shadowOf(choice).getTitle());
        android.widget.ListView lv = (android.widget.ListView) shadowOf(choice).getView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("  item " + lv.getAdapter().getItem(i));
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void recolour() {
        MainActivity a = AppHost.startMain();
        addAll(a);
        DetailPagerActivity d = open(a, SignListFragment.class, 0);
        for (com.pelnedor.AstroTab.Script.Sign s : com.pelnedor.AstroTab.Script.Sign.getSignsArray(a)) System.out.print(Integer.toHexString(s.getColor()) + " ");
        System.out.println();
        recolour(d);
        for (com.pelnedor.AstroTab.Script.Sign s : com.pelnedor.AstroTab.Script.Sign.getSignsArray(a)) System.out.print(Integer.toHexString(s.getColor()) + " ");
        System.out.println();
        d = open(a, AspectListFragment.class, 0);
        com.pelnedor.AstroTab.Script.Aspect asp = com.pelnedor.AstroTab.Script.ZodiaCompute.Builder.getInstance(false).getComputedNatalAspects().get(0);
        System.out.println("aspect " + asp.getName() + " " + Integer.toHexString(asp.getColor()));
        recolour(d);
        AppHost.settle();
        for (com.pelnedor.AstroTab.Script.Aspect x : com.pelnedor.AstroTab.Script.ZodiaCompute.Builder.getInstance(false).getComputedNatalAspects()) System.out.print(x.getName() + "=" + Integer.toHexString(x.getColor()) + " ");
        System.out.println();
        d = open(a, HouseListFragment.class, 0);
        android.widget.CheckBox cb = (android.widget.CheckBox) current(d).findViewById(R.id.CheckBoxHighlight);
        cb.performClick();
        AppHost.settle();
        a.getSupportFragmentManager(); 
        d.finish();
        org.robolectric.Robolectric.buildActivity(MainActivity.class); 
        Fragment sky = page(a, SkyMapFragment.class);
        View chart = sky.getView().findViewById(R.id.SurfaceView01);
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 900);
        android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 900, android.graphics.Bitmap.Config.ARGB_8888));
        chart.draw(c);
        org.robolectric.shadows.ShadowLegacyCanvas sc = org.robolectric.shadow.api.Shadow.extract(c);
        for (int i = 0; i < sc.getTextHistoryCount(); i++) System.out.println("text " + sc.getDrawnTextEvent(i).text + " " + Integer.toHexString(sc.getDrawnTextEvent(i).paint.getColor()));
        for (int i = 0; i < sc.getPathPaintHistoryCount(); i++) System.out.print(Integer.toHexString(sc.getDrawnPathPaint(i).getColor()) + " ");
        System.out.println();
        System.out.println("DESC " + sc.getDescription().substring(0, Math.min(3000, sc.getDescription().length())));
        for (com.pelnedor.AstroTab.Script.House h : com.pelnedor.AstroTab.Script.ZodiaCompute.Builder.getInstance(false).getComputedHouses()) System.out.print(h.getName() + "=" + h.isFocused() + " ");
        System.out.println();
    }

    void detail(MainActivity a, Class<?> cls, int row) {
        Fragment f = page(a, cls);
        AdapterView<?> list = (AdapterView<?>) f.getView().findViewById(cls == AspectTableFragment.class ? R.id.aspectGrid : R.id.PlanetList);
        list.performItemClick(list.getChildAt(row), row, 0);
        AppHost.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("== " + cls.getSimpleName() + " -> " + next);
        if (next == null) return;
        DetailPagerActivity d = Robolectric.buildActivity(DetailPagerActivity.class, parcelled(next)).setup().get();
        AppHost.settle();
        ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
        System.out.println("title " + d.getTitle() + " count " + pager.getAdapter().getCount() + " current " + pager.getCurrentItem()
            + " t0=" + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        for (int i = 0; i < pager.getChildCount(); i++) ExploreRun.print(pager.getChildAt(i), "   ");
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppHost.settle();
        System.out.println("after swipe current " + pager.getCurrentItem() + " " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    public void details() {
        MainActivity a = AppHost.startMain();
        addAll(a);
        detail(a, PlanetListFragment.class, 0);
        detail(a, SignListFragment.class, 1);
        detail(a, HouseListFragment.class, 2);
        detail(a, AspectListFragment.class, 0);
        detail(a, AspectTableFragment.class, 15);
    }
}
