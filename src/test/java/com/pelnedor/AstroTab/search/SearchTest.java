/*
 * Drives the saved-search feature end to end: opening the search list from the main screen,
 * creating or editing searches in EditSearchActivity, running them, and following their results
 * into name lists, event lists and the chart date. Activities are chained by hand: next() builds
 * whichever activity the previous one started, and back() feeds a finished activity's result to
 * its caller, so every step needs the matching next or back in the order the app starts screens.
 * Stored searches are read back per chart mode through SearchHistoryList. start() sets up three
 * persons and whether the copy counts as registered.
 */
package com.pelnedor.AstroTab.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Services.*;
import com.pelnedor.AstroTab.ui.*;
import com.pelnedor.AstroTab.ui.widget.ExtendedScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved searches: the list, defining and running name and event searches, storing, the licence. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main screen from the latest start(); every helper that opens the search list or ticks
     * names goes through it.
     */
    private MainActivity main;

    /** A new install holding Ann (woman, Sun in Aries), Bob (man, Aries) and Cid (man, Leo). */
    private void start(boolean registered) {
        AppHost.newProcess();
        // Setting an installer package for the app is the only difference between the registered
        // and unregistered starts.
        if (registered)
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        cFileManager names = cFileManager.getInstance(app);
        // Calendar months count from zero, so months 3 and 7 put the Sun in Aries and Leo as the
        // class comment says; all three share Paris and a zero offset.
        names.SetName("Ann", false, new GregorianCalendar(1985, 3, 10, 12, 0), 0f, 48.85f, 2.35f, "Paris", "", "France");
        names.SetName("Bob", true, new GregorianCalendar(1990, 3, 5, 12, 0), 0f, 48.85f, 2.35f, "Paris", "", "France");
        names.SetName("Cid", true, new GregorianCalendar(1990, 7, 5, 12, 0), 0f, 48.85f, 2.35f, "Paris", "", "France");
        main = AppHost.startMain();
        // Opens the names menu so that tick() finds the rows it clicks.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_name_list));
        AppHost.settle();
    }

    /** Ticks a person's primary or secondary box in the names menu. */
    private void tick(String name, int box) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.NameListView);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(text(rows.getChildAt(i).findViewById(R.id.row_name))))
                rows.getChildAt(i).findViewById(box).performClick();
        // Advancing a full second covers the 600 ms in which the list ignores ticks, so a
        // following tick is not lost.
        AppHost.advance(java.time.Duration.ofSeconds(1)); // the list takes no tick for 600 ms
    }

    private static String text(View view) {
        // Gives null for a view that is not a TextView, so an equals on a literal then simply
        // fails.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private void mode(int mode) {
        // Selects the chart mode by its action bar navigation index: 0 is the sky map and 2 the
        // transit chart in the tests below.
        main.getSupportActionBar().setSelectedNavigationItem(mode);
        AppHost.settle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeking first lets the class check fail with a clear assertion; getNextStartedActivity
        // then consumes the intent so the next call sees the following start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        AppHost.settle();
        return started;
    }

    /** Hands the result of a finished screen to the screen that started it. */
    private static void back(Activity caller, Activity done) {
        // Only a finished activity has a result to deliver; receiveResult hands the caller its
        // original request intent with the result code and data.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        AppHost.settle();
    }

    private SearchListActivity searchList() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        return next(main, SearchListActivity.class);
    }

    /** Taps a row of a list, which opens its context menu, and picks an item of that menu. */
    private static void pick(ListView list, int row, int item) {
        // Both clicks are sent because saved-search rows react to the list's item click while
        // event rows handle their own click; either way the row's context menu opens.
        list.performItemClick(list.getChildAt(row), row, row); // a saved search takes the tap
        list.getChildAt(row).performClick(); // an event row takes it itself
        AppHost.settle();
        // Item indices follow the menus as the tests use them: for a saved search 0 shows, 1
        // modifies and 2 deletes; for an event row 0 goes to its date.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    /** Opens a new search and adds a criterion from the add menu (0 aspect, 1 house, 2 sign). */
    private static EditSearchActivity newSearch(SearchListActivity list, int criterion) {
        // Row 0 of the search list is the new-search row, which opens an empty editor.
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        EditSearchActivity edit = next(list, EditSearchActivity.class);
        // The first child of the criteria view is the add button; the index clicked in its dialog
        // picks the kind of criterion.
        criteria(edit).getChildAt(0).performClick();
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(criterion);
        AppHost.settle();
        return edit;
    }

    private static ExtendedScrollView criteria(EditSearchActivity edit) {
        return (ExtendedScrollView) edit.findViewById(R.id.ExtendedScrollView);
    }

    /** Presses "save" or "search" and waits for the search, which runs on a thread of its own. */
    private static void run(EditSearchActivity edit, int button) {
        edit.findViewById(button).performClick();
        // The search runs on a thread of its own, so the test settles until the editor finishes
        // instead of waiting a fixed time.
        AppHost.settleUntil(edit::isFinishing);
    }

    private ArrayList<String> saved(String mode) {
        ArrayList<String> names = new ArrayList<>();
        // Reads the history of one mode afresh from storage and returns the descriptions in stored
        // order.
        for (SearchHistoryEntry entry : new SearchHistoryList<SearchHistoryEntry>(app, mode))
            names.add(entry.getSearchDescription());
        return names;
    }

    @Test
    public void searchListFromTheMenuAndTheKeyKeepsTheSearchesOfTheMode() {
        start(true);
        // Two sky searches are written directly, each with a 30-day span from now and one sign
        // criterion, Sun (0) or Moon (1) in sign 0; the same list is also written as the natal
        // history to show that histories of different modes stay apart.
        SearchHistoryList<SearchHistoryEntry> sky = new SearchHistoryList<>();
        for (String name : new String[] {"Moon", "Sun"}) {
            ArrayList<SearchCriteria> criteria = new ArrayList<>();
            criteria.add(new SearchCriteria(new Date(), new Date(System.currentTimeMillis() + 30 * 86400000L)));
            criteria.add(new SearchCriteria(false, new Planet(app, name.equals("Sun") ? 0 : 1, false), new Sign(app, 0, false)));
            SearchHistoryEntry entry = new SearchHistoryEntry(SearchHistoryEntry.TIME, 0, criteria);
            entry.setSearchDesciption(name + " in Aries");
            sky.add(entry);
        }
        sky.writeList(app, "Skymap");
        new SearchHistoryList<>(sky).writeList(app, "Natal");

        // The search key starts the same list as the menu item; its intent is consumed here so
        // that searchList() finds its own.
        main.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0));
        assertEquals(SearchListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SearchListActivity list = searchList();
        ListView rows = list.getListView();
        // Three rows: the new-search row plus the two saved sky searches, so saved entries begin
        // at row 1.
        assertEquals(3, rows.getCount());
        assertEquals("Sun in Aries", text(rows.getChildAt(2).findViewById(R.id.text)));

        shadowOf(list).clickMenuItem(0); // new
        // The new item starts the editor with requestCode 0, while modifying a saved search passes
        // 1.
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("requestCode", -1));

        pick(rows, 1, 1); // modify the first search: its name and criteria come back to be edited
        EditSearchActivity edit = next(list, EditSearchActivity.class);
        assertEquals(1, edit.getIntent().getIntExtra("requestCode", -1));
        assertEquals("Moon in Aries", ((EditText) edit.findViewById(R.id.SearchName)).getText().toString());
        assertEquals(3, criteria(edit).getCount());
        // Position 1 of the spinner in child 2 is the Moon, matching planet index 1 the entry was
        // written with.
        assertEquals(1, ((Spinner) criteria(edit).getChildAt(2).findViewById(R.id.ParamSpinner1)).getSelectedItemPosition());
        // Storing the edited search replaces the old entry instead of adding one, so the history
        // still holds two and the first now has results.
        run(edit, R.id.StoreOnly); // run again, it takes the place of the old one
        back(list, edit);
        assertEquals("[Moon in Aries, Sun in Aries]", saved("Skymap").toString());
        assertTrue(SearchManager.getInstance().getSearchList(list).get(0).getSearchResultCount() > 0);

        // Deleting removes the row and the stored entry together.
        pick(rows, 2, 2); // delete the second
        assertEquals(2, rows.getCount());
        assertEquals("[Moon in Aries]", saved("Skymap").toString());

        shadowOf(list).clickMenuItem(2); // help
        assertEquals(Html.fromHtml(list.getString(R.string.help_search_common) + list.getString(R.string.help_search_skymap)).toString(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Delete all empties only the Skymap history: the new-search row stays, and the Natal
        // history keeps both of its entries.
        shadowOf(list).clickMenuItem(1); // delete all, once confirmed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(1, rows.getCount());
        assertTrue(saved("Skymap").isEmpty());
        assertEquals(2, saved("Natal").size());
    }

    @Test
    public void showOrDeleteOnTheNewSearchRowLeavesTheSavedSearches() {
        start(true);
        SearchListActivity list = searchList();
        // Criterion 0 left at its defaults gives the search named "Mercury Conjunction Venus".
        EditSearchActivity edit = newSearch(list, 0);
        run(edit, R.id.StoreOnly);
        back(list, edit);
        ListView rows = list.getListView();
        for (int item : new int[] {0, 2}) { // show result, delete
            rows.getChildAt(0).showContextMenu(); // as a long press on the header row does
            AppHost.settle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            AppHost.settle();
            assertNull(shadowOf(list).getNextStartedActivity());
            assertEquals(2, rows.getCount());
            assertEquals("[Mercury Conjunction Venus]", saved("Skymap").toString());
        }
    }

    @Test
    public void unregisteredTheSearchShowsTheFullVersionNotice() {
        start(false);
        SearchListActivity list = searchList();
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        EditSearchActivity edit = next(list, EditSearchActivity.class);
        edit.findViewById(R.id.StoreDisplay).performClick(); // the time span alone is no search
        AppHost.settle();
        // The editor stays open after the empty-search toast, so the user can still add a
        // criterion.
        assertEquals(edit.getString(R.string.search_edit_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit = newSearch(list, 2);
        // Unregistered, displaying a sign search opens FreeDisplayActivity with the event notice
        // and stores nothing in the history.
        run(edit, R.id.StoreDisplay);
        FreeDisplayActivity free = next(edit, FreeDisplayActivity.class);
        assertEquals(free.getString(R.string.free_search_event_text), text(free.findViewById(R.id.free_search_text)));
        assertTrue(saved("Skymap").isEmpty());
    }

    /** Runs "men with the Sun in Aries" and picks the one person found. */
    private void findBob(boolean dual, String charted) {
        SearchListActivity list = searchList();
        EditSearchActivity edit = newSearch(list, 2);
        // In the sign criterion, the second child, the man button limits the search to men; with
        // the Sun in Aries only Bob matches, since Ann is a woman and Cid's Sun is in Leo.
        criteria(edit).getChildAt(1).findViewById(R.id.radioMan).performClick();
        ((EditText) edit.findViewById(R.id.SearchName)).setText("Aries men");
        run(edit, R.id.StoreDisplay);
        back(list, edit);
        // Running the search does not yet change who is charted: the chart still holds whoever was
        // ticked before.
        assertEquals(charted, ZodiaCompute.Builder.getInstance(dual).getEntriesList().getNames(","));
        NameListActivity found = next(list, NameListActivity.class);
        ViewGroup rows = (ViewGroup) found.findViewById(R.id.NameListView);
        View bob = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = text(rows.getChildAt(i).findViewById(R.id.row_name));
            assertFalse("Ann".equals(name) || "Cid".equals(name));
            if ("Bob".equals(name)) bob = rows.getChildAt(i).findViewById(R.id.row_name);
        }
        // Picking Bob finishes the name list; passing its result back finishes the search list too
        // and charts Bob alone.
        bob.performClick();
        back(list, found);
        assertTrue(list.isFinishing());
        assertEquals("Bob", ZodiaCompute.Builder.getInstance(dual).getEntriesList().getNames(","));
        // The named search is stored in the history of the mode in use: Natal, or Synastry for the
        // dual chart.
        assertEquals("Aries men", saved(dual ? "Synastry" : "Natal").get(0));
    }

    @Test
    public void nameSearchListsTheMatchingPersonsInNatalAndSynastry() {
        start(true);
        // Ticking Ann as primary moves the screen to the natal chart, so the first search's
        // history is Natal.
        tick("Ann", R.id.row_primary);
        findBob(false, "Ann");
        // A secondary tick puts the main screen in mode 3, the dual chart whose history findBob
        // reads as "Synastry".
        tick("Cid", R.id.row_secondary);
        assertEquals(3, com.pelnedor.AstroTab.util.ModeManager.getInstance().getMode());
        findBob(true, "Cid");
    }

    /** Runs "the Moon in Aries" within the next month, unnamed, and goes to the first event. */
    private void goToMoonInAries(String mode) {
        SearchListActivity list = searchList();
        EditSearchActivity edit = newSearch(list, 2);
        ((Spinner) criteria(edit).getChildAt(2).findViewById(R.id.ParamSpinner1)).setSelection(1);
        AppHost.settle();
        run(edit, R.id.StoreDisplay);
        back(list, edit);
        assertEquals("Moon in Aries", saved(mode).get(0)); // a search with no name is named by its criterion
        ZodiacEventListActivity events = next(list, ZodiacEventListActivity.class);
        assertTrue(events.getListView().getCount() > 0);
        // Go to date closes the event list; the chart date must then equal the middle date of the
        // first event found.
        pick(events.getListView(), 0, 0); // go to date
        ZodiacEvent event = SearchManager.getInstance().getSearchList(list).getZodiacEventList(0).get(0);
        back(list, events);
        assertEquals(event.getMiddleDate(), ZodiaComputeService.getDate());
    }

    @Test
    public void eventSearchInSkyAndTransitSetsTheChartDate() {
        start(true);
        // Runs first in sky-map mode, then after ticking Ann and switching to mode 2, in transit
        // mode with its own history.
        goToMoonInAries("Skymap");
        tick("Ann", R.id.row_primary);
        mode(2);
        goToMoonInAries("Transit");
    }

    @Test
    public void storeOnlyKeepsTheSearchInTheHistoryOfItsMode() {
        start(true);
        SearchListActivity list = searchList();
        EditSearchActivity edit = newSearch(list, 0);
        run(edit, R.id.StoreOnly);
        back(list, edit);
        // StoreOnly starts no result screen; the list refreshes with the new entry in row 1.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(2, list.getListView().getCount());
        assertEquals("Mercury Conjunction Venus", text(list.getListView().getChildAt(1).findViewById(R.id.text)));

        tick("Ann", R.id.row_primary);
        list = searchList();
        // Ticking Ann changes the mode, so this list shows only the new-search row: each mode has
        // its own history.
        assertEquals(1, list.getListView().getCount());
        // Criterion 1 is the house criterion, whose defaults give "Sun in house I".
        edit = newSearch(list, 1);
        run(edit, R.id.StoreOnly);
        back(list, edit);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(2, list.getListView().getCount());
        assertEquals("Sun in house I", text(list.getListView().getChildAt(1).findViewById(R.id.text)));

        // Back in sky-map mode the earlier search is still listed, and the Skymap history holds
        // just that one.
        mode(0);
        assertEquals(2, searchList().getListView().getCount());
        assertEquals(1, saved("Skymap").size());
    }
}
