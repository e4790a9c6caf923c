/*
 * Robolectric tests that use the people list in the main screen's left drawer as a user does. Each
 * test calls start, which stores the given people, launches the main screen and opens the drawer.
 * Helpers then tap rows, choose items from context dialogs or the drawer's popup menu, and drive
 * EditNameActivity from the intent that the main screen started for a result. They hand its result
 * back so the list refreshes. What was saved is read back from the database into a fresh NameList,
 * and chart state is read from ZodiaCompute.Builder.
 */
package com.pelnedor.AstroTab.people;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.*;
import com.pelnedor.AstroTab.ui.*;
import com.pelnedor.AstroTab.util.ModeManager;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The people list in the left drawer of the main screen, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class NameListTest {

    /**
     * Set by start. The helpers below need start to have run first.
     */
    private MainActivity main;
    private ExpandableListView list;

    /** Starts the app with these people stored (name, year), and opens the left drawer. */
    private void start(Object... people) {
        AppHost.newProcess();
        cFileManager fm = cFileManager.getInstance(RuntimeEnvironment.getApplication());
        // The arguments come in name and year pairs. The boolean is true for the 1st, 3rd and 5th
        // person (i = 0, 4, 8). Every person gets 10 March of the given year at 9:00, with offset
        // 1 and Lyon's coordinates.
        for (int i = 0; i < people.length; i += 2)
            fm.SetName((String) people[i], i % 4 == 0, new GregorianCalendar((Integer) people[i + 1], 2, 10, 9, 0),
                    1f, 45.75f, 4.85f, "Lyon", "Rhone", "France");
        main = AppHost.startMain();
        main.getNameSlidingMenu().showMenu(true);
        AppHost.settle();
        // The list is looked up only after the drawer is open.
        list = (ExpandableListView) main.getNameSlidingMenu().findViewById(R.id.NameListView);
    }

    /** Taps each closed category open, as a user does, and gives the texts of the rows, in order. */
    private List<String> rows() {
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
            if (!list.isGroupExpanded(group)) {
                // The flat position is looked up again for each group, because expanding an
                // earlier group shifts every later row.
                int at = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                // The child index is relative to the first visible row.
                list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, 0);
                AppHost.settle();
            }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.row_name);
            // Rows without a row_name text are skipped, so the first child, the add row, does not
            // appear.
            if (name != null) texts.add(name.getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        // The +1 steps over that first child, which has no row_name. A text that is not found
        // gives index 0, the add row itself.
        return list.getChildAt(rows().indexOf(text) + 1);
    }

    private static NameList stored() {
        // Reads straight from the database, so assertions see what was saved rather than what the
        // list shows.
        NameList names = new NameList();
        new NamesDbManager(RuntimeEnvironment.getApplication()).readFromDB(names);
        return names;
    }

    private static void chooseItem(ListView items, int id) {
        // Items are matched by menu id, not by position. Each match is clicked with a freshly
        // built view.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id)
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        AppHost.settle();
    }

    /** A name row is tapped, or a category row long-pressed, and an item of its menu chosen. */
    private void contextItem(String rowText, int id) {
        View row = row(rowText);
        // Only name rows have a primary checkbox, and tapping their name opens the menu. Category
        // rows need a long press. In the tests, item 0 opens the editor and item 1 asks to delete.
        if (row.findViewById(R.id.row_primary) != null) row.findViewById(R.id.row_name).performClick();
        else row.performLongClick();
        AppHost.settle();
        chooseItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), id);
    }

    private void popupItem(int id) {
        main.getNameSlidingMenu().findViewById(R.id.popupButton).performClick();
        AppHost.settle();
        chooseItem((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), id);
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private EditNameActivity editor(IntentForResult started) {
        // Builds the editor from the intent that the main screen started for a result.
        return Robolectric.buildActivity(EditNameActivity.class, started.intent).setup().get();
    }

    private void finish(EditNameActivity editor, IntentForResult started) {
        // Passes the editor's result code and data back to the main screen, as when the editor
        // closes.
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.settle();
    }

    /** Opens the editor's place picker with no network, so it is the offline one. */
    private static LocationPickerDialog offlinePlace(EditNameActivity editor) {
        // Clearing the active network makes the editor open the offline picker.
        shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editor.findViewById(R.id.location).performClick();
        AppHost.settle();
        return (LocationPickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        AppHost.settle();
    }

    private void tick(String name, int box) {
        ((CheckBox) row(name).findViewById(box)).performClick();
        // Advances the clock 600 ms, so timed work started by the tick runs before the next check.
        AppHost.advance(Duration.ofMillis(600));
    }

    private boolean ticked(String name, int box) {
        return ((CheckBox) row(name).findViewById(box)).isChecked();
    }

    @Test
    public void addPersonWithTheOfflinePickerStoresListsAndChartsIt() {
        start();
        // Child 0 is the add row, which starts the editor.
        list.performItemClick(list.getChildAt(0), 0, 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditNameActivity editor = editor(started);
        // With no name typed, the editor shows a toast and stays open.
        editor.findViewById(R.id.okButton).performClick();
        assertEquals(editor.getString(R.string.noName), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.NameEntry)).setText("Ann");
        editor.findViewById(R.id.radio_woman).performClick();
        editor.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June, because months start at 0.
        date.updateDate(1980, 5, 15);
        ok(date);
        editor.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        ok(time);
        LocationPickerDialog place = offlinePlace(editor);
        // The coordinates are given in degrees and minutes: 48°51' is 48 + 51/60 = 48.85, and
        // 2°21' is 2.35, as checked after saving.
        type(place, R.id.latitude_edit, "48");
        type(place, R.id.latitude_edit_2, "51");
        type(place, R.id.longitude_edit, "2");
        type(place, R.id.longitude_edit_2, "21");
        select((Spinner) place.findViewById(R.id.TimeZoneNameSpinner), java.util.TimeZone.getTimeZone("Europe/Paris").getDisplayName());
        select((Spinner) place.findViewById(R.id.TimeZoneIdSpinner), "Europe/Paris");
        // Paris in June 1980 was on summer time, which gives +2:00.
        assertEquals("+2:00", ((TextView) place.findViewById(R.id.offset)).getText().toString());
        ok(place);
        editor.findViewById(R.id.okButton).performClick();
        assertTrue(editor.isFinishing());
        finish(editor, started);

        AbstractNameEntry ann = stored().get("Ann");
        AppHost.assertMinute(new GregorianCalendar(1980, 5, 15, 10, 30), ann.getDate());
        assertEquals(2f, ann.getOffset(), 0);
        assertEquals(48.85, ann.getLatitude(), 1e-4);
        assertEquals(2.35, ann.getLongitude(), 1e-4);
        assertFalse(ann.isMan());
        // A new person with no category is listed under the no-category group.
        assertEquals(Arrays.asList(main.getString(R.string.noCategory), "Ann"), rows());
        // The person just added is ticked as primary.
        assertTrue(ticked("Ann", R.id.row_primary));
        assertEquals(ModeManager.NATAL, main.getSupportActionBar().getSelectedNavigationIndex());
        ZodiaCompute.Builder chart = ZodiaCompute.Builder.getInstance(false);
        assertTrue(chart.isComputed());
        // The chart's raw date is 10:30 minus the 2-hour offset, which is 8:30.
        AppHost.assertMinute(new GregorianCalendar(1980, 5, 15, 8, 30), chart.getRawDate());
        Planet sun = chart.getComputedPlanets(true).get(0);
        // The Sun's longitude is checked to within 0.2 degrees.
        assertEquals(84.4, sun.getLongitude(), 0.2);
        AppHost.advance(Duration.ofMillis(500)); // the service's last update, held back by its throttle
        String header = ((TextView) main.findViewById(R.id.NameDesc)).getText().toString();
        assertTrue(header, header.startsWith("Ann, June 15, 1980 10:30 AM"));
    }

    @Test
    public void theHeaderRowOpensNoMenuAndANewPersonTakesTheDefaultZoneOffset() {
        // The default zone is saved here and restored in finally, so later tests see the usual
        // default.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            start();
            Dialog before = ShadowDialog.getLatestDialog();
            list.getChildAt(0).performLongClick();
            AppHost.settle();
            // The same latest dialog means the long press on the add row opened no menu.
            assertSame(before, ShadowDialog.getLatestDialog());
            list.performItemClick(list.getChildAt(0), 0, 0);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            EditNameActivity editor = editor(started);
            ((EditText) editor.findViewById(R.id.NameEntry)).setText("Ann");
            editor.findViewById(R.id.okButton).performClick();
            finish(editor, started);
            // Asia/Kolkata is UTC+5:30, so the new person is stored with offset 5.5.
            assertEquals(5.5f, stored().get("Ann").getOffset(), 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anEmptiedCoordinateKeepsItsValueAndAWestHalfHourZoneShowsItsSign() {
        start("Ann", 1980);
        contextItem("Ann", 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditNameActivity editor = editor(started);
        LocationPickerDialog place = offlinePlace(editor);
        type(place, R.id.latitude_edit, "");
        // Moving focus from the emptied field to another one is what makes the picker keep the old
        // value.
        place.findViewById(R.id.latitude_edit).requestFocus();
        place.findViewById(R.id.longitude_edit).requestFocus();
        select((Spinner) place.findViewById(R.id.TimeZoneNameSpinner), TimeZone.getTimeZone("Pacific/Marquesas").getDisplayName());
        select((Spinner) place.findViewById(R.id.TimeZoneIdSpinner), "Pacific/Marquesas");
        // Pacific/Marquesas is UTC-9:30, and the negative sign must show.
        assertEquals("-9:30", ((TextView) place.findViewById(R.id.offset)).getText().toString());
        ok(place);
        editor.findViewById(R.id.okButton).performClick();
        finish(editor, started);
        // 45.75 is the latitude start stored, unchanged by the emptied field.
        assertEquals(45.75, stored().get("Ann").getLatitude(), 1e-4);
    }

    @Test
    public void modifyAndDeleteAPerson() {
        start("Ann", 1980, "Bob", 1975);
        contextItem("Ann", 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditNameActivity editor = editor(started);
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.NameEntry)).getText().toString());
        editor.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 45);
        ok(time);
        editor.findViewById(R.id.okButton).performClick();
        finish(editor, started);
        // The date stays 10 March 1980 from start, and only the time changes.
        AppHost.assertMinute(new GregorianCalendar(1980, 2, 10, 21, 45), stored().get("Ann").getDate());
        // Still two people, so editing did not add a copy.
        assertEquals(2, stored().size());

        contextItem("Bob", 1);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Ann"), Arrays.asList(stored().getNames()));
        assertFalse(rows().contains("Bob"));
    }

    @Test
    public void aPlaceShowsItsNearestMinuteAndAnUnchangedPersonKeepsIt() {
        AppHost.newProcess();
        cFileManager.getInstance(RuntimeEnvironment.getApplication()).SetName("Ann", false,
                new GregorianCalendar(1980, 2, 10, 9, 0), 2f, 37.9838f, 18.0667f, "", "", "");
        start();
        tick("Ann", R.id.row_primary);
        AppHost.advance(Duration.ofMillis(500)); // the natal chart's update, held back by the throttle
        String header = ((TextView) main.findViewById(R.id.NameDesc)).getText().toString();
        // The coordinates are rounded to the nearest minute: 0.0667 × 60 ≈ 4.0 gives E04, and
        // 0.9838 × 60 ≈ 59.03 gives N59. Longitude is shown first.
        assertTrue(header, header.endsWith("18E04 37N59"));
        contextItem("Ann", 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditNameActivity editor = editor(started);
        LocationPickerDialog place = offlinePlace(editor);
        // The picker's minute field shows the same rounded 59.
        assertEquals("59", ((EditText) place.findViewById(R.id.latitude_edit_2)).getText().toString());
        ok(place);
        editor.findViewById(R.id.okButton).performClick();
        finish(editor, started);
        // The longitude is checked to 1e-4 after the editor is confirmed with no changes.
        assertEquals(18.0667, stored().get("Ann").getLongitude(), 1e-4);
    }

    @Test
    public void withCompositeOffOnlyOnePrimaryAndOneSecondaryStayTicked() {
        start("Ann", 1980, "Bob", 1975);
        // After the composite item is chosen, each column acts as a single choice.
        popupItem(R.id.popup_menu_composite);
        tick("Ann", R.id.row_secondary);
        // Ticking Ann as secondary here is refused with a toast.
        assertEquals(main.getString(R.string.error_select_secondary), ShadowToast.getTextOfLatestToast());
        assertFalse(ticked("Ann", R.id.row_secondary));
        tick("Ann", R.id.row_primary);
        // Ticking Bob as primary unticks Ann.
        tick("Bob", R.id.row_primary);
        assertFalse(ticked("Ann", R.id.row_primary));
        assertTrue(ticked("Bob", R.id.row_primary));
        tick("Bob", R.id.row_secondary);
        tick("Ann", R.id.row_secondary);
        assertFalse(ticked("Bob", R.id.row_secondary));
        assertTrue(ticked("Ann", R.id.row_secondary));
        // Bob feeds the primary chart and Ann the secondary one, and the mode is synastry.
        assertEquals("Bob", ZodiaCompute.Builder.getInstance(false).getEntriesList().getNames(","));
        assertEquals("Ann", ZodiaCompute.Builder.getInstance(true).getEntriesList().getNames(","));
        assertEquals(ModeManager.SYNASTRY, ModeManager.getInstance().getMode());
    }

    private Dialog categoryDialog() {
        // The category dialog belongs to a DialogFragment tagged "categoryFragment".
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("categoryFragment")).getDialog();
    }

    private static void tickInDialog(Dialog dialog, String... names) {
        ListView rows = (ListView) dialog.findViewById(R.id.NameListView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.row_name)).getText().toString();
            ((CheckBox) row.findViewById(R.id.row_primary)).setChecked(Arrays.asList(names).contains(name));
        }
    }

    @Test
    public void createModifyAndDeleteACategory() {
        start("Ann", 1980, "Bob", 1975, "Cy", 1990);
        popupItem(R.id.popup_menu_add_category);
        type(categoryDialog(), R.id.categoryName, "Family");
        tickInDialog(categoryDialog(), "Ann", "Bob");
        ok(categoryDialog());
        // The members are joined with commas in list order.
        assertEquals("Ann,Bob", stored().getNameList("Family").getNames(","));
        // Categories come before the no-category group, and each member is listed under its group.
        assertEquals(Arrays.asList("Family", "Ann", "Bob", main.getString(R.string.noCategory), "Cy"), rows());

        popupItem(R.id.popup_menu_modify_category);
        tickInDialog(categoryDialog(), "Ann", "Cy");
        ok(categoryDialog());
        assertEquals("Ann,Cy", stored().getNameList("Family").getNames(","));

        // A category row is long-pressed, and item 1 asks to delete it.
        contextItem("Family", 1);
        ok(ShadowDialog.getLatestDialog());
        // With its only category deleted, the stored list has no categories left.
        assertEquals(0, stored().getCategoryList().length);
        assertFalse(rows().contains("Family"));
    }

    @Test
    public void typedTextFiltersTheList() {
        start("Ann", 1980, "Bob", 1975, "Joanna", 1990);
        ((EditText) main.getNameSlidingMenu().findViewById(R.id.restrictName)).setText("AN");
        AppHost.settle();
        assertEquals(Arrays.asList(main.getString(R.string.noCategory), "Ann", "Joanna"), rows());
    }

    @Test
    public void exportThenImportTheListAndAMissingFile() throws Exception {
        start("Ann", 1980, "Bob", 1975);
        popupItem(R.id.popup_menu_add_category);
        type(categoryDialog(), R.id.categoryName, "Choir");
        tickInDialog(categoryDialog(), "Ann");
        ok(categoryDialog());
        popupItem(R.id.popup_menu_export);
        // Export writes to this path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "pelnedor/AstroLabData.xml");
        String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The count 2 matches the two stored people.
        assertTrue(xml, xml.contains("<NameList number=\"2\">") && xml.contains("name=\"Bob\""));

        contextItem("Bob", 1);
        ok(ShadowDialog.getLatestDialog());
        popupItem(R.id.popup_menu_import);
        // Import brings back Bob with his stored date and coordinates.
        AbstractNameEntry bob = stored().get("Bob");
        AppHost.assertMinute(new GregorianCalendar(1975, 2, 10, 9, 0), bob.getDate());
        assertEquals(45.75, bob.getLatitude(), 1e-4);
        assertTrue(rows().contains("Bob"));
        assertEquals("Choir", stored().get("Ann").getCategoryString()); // Ann, still listed, is not doubled
        // Import also restored the Choir category, which is then deleted again.
        contextItem("Choir", 1);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(0, stored().getCategoryList().length);

        // With the file deleted, import shows an error toast instead.
        assertTrue(file.delete());
        popupItem(R.id.popup_menu_import);
        assertEquals(main.getString(R.string.menu_import_error), ShadowToast.getTextOfLatestToast());
    }
}
