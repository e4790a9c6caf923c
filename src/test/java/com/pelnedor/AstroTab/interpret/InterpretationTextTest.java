package com.pelnedor.AstroTab.interpret;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cSQLiteManager;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.tablet.InterpretationTextActivity;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The interpretation texts of interpret.db (src/main/sql/interpret.sql), as the main screen shows them.
 * Persons: Albert Einstein (14 March 1879, 11:30 local mean time, Ulm: Sun in Pisces, Moon in
 * Sagittarius, Ascendant in Cancer) and someone born at J2000.0 in Greenwich.
 */
@RunWith(RobolectricTestRunner.class)
public class InterpretationTextTest {

    private MainActivity main;

    /** Stores the persons as the add screen does and marks them as the name list's two tick columns do. */
    private void start(boolean withSecond) {
        AppHost.newProcess();
        cFileManager names = cFileManager.getInstance(RuntimeEnvironment.getApplication());
        names.SetName("Albert Einstein", true, new GregorianCalendar(1879, 2, 14, 11, 30), 2f / 3f, 48.4f, 10f,
                "Ulm", "Baden-Württemberg", "Germany");
        names.GetNameEntry("Albert Einstein").setPrimary(true);
        if (withSecond) {
            names.SetName("Jay", false, new GregorianCalendar(2000, 0, 1, 12, 0), 0f, 51.48f, 0f, "Greenwich", "", "");
            names.GetNameEntry("Jay").setSecondary(true);
        }
        main = AppHost.startMain();
    }

    /** Chooses the chart type in the action bar's list and turns to the interpretation page. */
    private View interpretationPage(int mode) {
        main.getSupportActionBar().setSelectedNavigationItem(mode);
        AppHost.settle();
        String title = main.getResources().getStringArray(R.array.interpretation_view_title)[mode];
        ViewPager pager = (ViewPager) main.findViewById(R.id.customViewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (title.equals(pager.getAdapter().getPageTitle(i)))
                pager.setCurrentItem(i);
        AppHost.settle();
        return pager;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int bar(View page, int id) {
        return ((ProgressBar) page.findViewById(id)).getProgress();
    }

    @Test
    public void natalTextOfAPerson() {
        start(false);
        View page = interpretationPage(1);
        assertEquals("The Sun in Pisces, with a masculine Moon.", text(page, R.id.sun_text));
        assertEquals("The Ascendant in Cancer.", text(page, R.id.asc_text));
        assertEquals("The Moon in Sagittarius.", text(page, R.id.moon_text));
    }

    @Test
    public void transitTextsAndBarsOfAPersonAndADate() {
        start(false);
        // the date that the time control's picker sends: the March equinox of 2000, 07:35
        main.startService(new Intent(main, ZodiaComputeService.class)
                .putExtra(ZodiaComputeService.DATE_EXTRA, new GregorianCalendar(2000, 2, 20, 7, 35).getTime()));
        AppHost.settle();
        View page = interpretationPage(2);
        // the closest transits: Pluto square Midheaven (0.06°), Mars sextile Jupiter, Venus sextile
        // Neptune, Mars square Mars, Jupiter conjunct Neptune, Pluto conjunct Moon, Moon opposite Mercury
        assertEquals("Transiting Pluto square natal Midheaven.", text(page, R.id.sun_text));
        assertEquals("Mood: Transiting Mars sextile natal Jupiter.", text(page, R.id.asc_text));
        // those seven, (score + 1) * LEVEL each by the rule of interpret.sql
        assertEquals(3 + 3 + 3 + 2 + 6 + 9 + 1, bar(page, R.id.healthBar));
        assertEquals(6 + 4 + 3 + 1 + 6 + 9 + 1, bar(page, R.id.workBar));
        assertEquals(3 + 3 + 3 + 1 + 6 + 12 + 1, bar(page, R.id.loveBar));
    }

    @Test
    public void synastryTextOfTwoPersons() {
        start(true);
        View page = interpretationPage(3);
        assertTrue(text(page, R.id.sun_text), text(page, R.id.sun_text).startsWith(
                "Relationship keywords, Neptune sextile Mercury, Mercury sextile Neptune, "));
    }

    @Test
    public void menuTextItemOpensTheTexts() {
        start(false);
        main.getSupportActionBar().setSelectedNavigationItem(1);
        AppHost.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InterpretationTextActivity.class.getName(), intent.getComponent().getClassName());
        InterpretationTextActivity texts = Robolectric.buildActivity(InterpretationTextActivity.class, intent)
                .setup().get();
        AppHost.settle();
        assertEquals("The Sun in Pisces, with a masculine Moon.", text(texts.getWindow().getDecorView(), R.id.sun_text));
    }

    @Test
    public void keyWithNoRowGivesTheEmptyResult() {
        cSQLiteManager texts = new cSQLiteManager(RuntimeEnvironment.getApplication());
        // planets past Pluto have no short name, so no row
        assertEquals("", texts.GetEventTransitText("", "conj", "sun"));
        assertArrayEquals(new int[] {0, 0, 0}, texts.GetHWL("", "conj", "sun"));
        assertEquals("", texts.GetSynastryWord("sun", "conj", ""));
        assertEquals("", texts.GetAscNatalText(""));
    }
}
