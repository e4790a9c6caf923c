/*
 * Tests the main screen's own behaviour: switching chart type with or without the persons it
 * needs, welcome and licence dialogs on launch, sharing the chart, help texts, and back and quit.
 * Dialogs are looked up among all those Robolectric records as shown, starting from a count taken
 * before the step, so dialogs from earlier steps cannot match. Each UI action is followed by
 * AppHost.settle or an idle of the main looper so posted work runs before the asserts.
 */
package com.pelnedor.AstroTab.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.util.ModeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's own jobs: chart type, first launch and licence, share, help, quit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chartTypeRecomputesOrIsRefusedWithoutThePersonsItNeeds() {
        AppHost.newProcess();
        Date annBirth = new GregorianCalendar(1980, 5, 15, 10, 30).getTime();
        // Ann is stored with offset 2 and the same local birth time as annBirth, which the natal
        // chart's local date must equal.
        cFileManager.getInstance(app).SetName("Ann", false, new GregorianCalendar(1980, 5, 15, 10, 30), 2f,
                48.85f, 2.35f, "Paris", "Ile-de-France", "France");
        MainActivity activity = AppHost.startMain();
        // The chart type spinner is the first Spinner found depth first in the window's view tree.
        Spinner chartTypes = find(activity.getWindow().getDecorView(), Spinner.class);

        // Natal with nobody ticked is refused: the spinner goes back to the sky map and the names
        // drawer opens.
        choose(chartTypes, ModeManager.NATAL); // nobody ticked yet
        assertEquals(ModeManager.SKYMAP, chartTypes.getSelectedItemPosition());
        assertTrue(activity.getNameSlidingMenu().isMenuShowing());
        assertEquals(Arrays.asList("Sky map", "Planets"), pages(activity));

        // The first row's primary box ticks Ann, the only stored person; back then closes the
        // drawer before the next choice.
        activity.getNameSlidingMenu().findViewById(R.id.row_primary).performClick(); // Ann, primary
        AppHost.settle();
        activity.onBackPressed();
        choose(chartTypes, ModeManager.TRANSIT);
        assertEquals(ModeManager.TRANSIT, ModeManager.getInstance().getMode());
        assertEquals(Arrays.asList("Transit chart", "Natal planets", "Transiting planets", "Transit interpretation"),
                pages(activity));
        // In transit the first builder keeps Ann's birth date while the service's date is the
        // present, within an hour.
        assertEquals(annBirth, ZodiaCompute.Builder.getInstance(false).getLocalDate());
        assertTrue(Math.abs(ZodiaComputeService.getDate().getTime() - System.currentTimeMillis()) < 3600000);

        // Synastry needs a second person, so the choice falls back to natal and the service's date
        // returns to Ann's birth.
        choose(chartTypes, ModeManager.SYNASTRY); // no second person: back to the natal chart
        assertEquals(ModeManager.NATAL, chartTypes.getSelectedItemPosition());
        assertTrue(activity.getNameSlidingMenu().isMenuShowing());
        assertEquals(Arrays.asList("Natal chart", "Natal planets", "Natal interpretation"), pages(activity));
        assertEquals(annBirth, ZodiaComputeService.getDate());
    }

    @Test
    public void firstLaunchWelcomesAndTheLicenceDialogShowsOnEachLaunchOfAnUnregisteredCopy() {
        // A fresh install with no installer set counts as unregistered: both the welcome and the
        // licence dialog show, and share is hidden.
        MainActivity activity = AppHost.startMain();
        assertNotNull(dialogTitled(0, R.string.WelcomeTitle));
        AlertDialog licence = dialogTitled(0, R.string.licence_title);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share).isVisible());
        // Buy starts a viewing intent for the app's store page.
        click(licence, DialogInterface.BUTTON_POSITIVE); // Buy
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelnedor.AstroTab", store.getDataString());

        // Dialogs shown so far are skipped, so only the second launch's dialogs are searched: no
        // welcome this time, but the licence again.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        assertNull(dialogTitled(shown, R.string.WelcomeTitle));
        licence = dialogTitled(shown, R.string.licence_title);
        // Continue only closes the licence, starting nothing and leaving the screen open.
        click(licence, DialogInterface.BUTTON_NEGATIVE); // Continue
        assertFalse(licence.isShowing());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheStoredChartImageWithSubjectAndBody() {
        // With an installer set the copy counts as registered, and a single resolve entry for
        // plain-text sends gives the share menu one target.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        // Called after the installer and the resolve entry are set, so the screen starts with both
        // in place.
        AppHost.install();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        // The share intent gets the chart when the menu is made or the screen comes back: on a cold
        // start the menu comes before the first chart, so the user leaves and comes back first.
        screen.pause().stop().restart().start().resume();
        AppHost.settle();
        MainActivity activity = screen.get();

        MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu();
        MenuItem share = menu.findItem(R.id.menu_share);
        assertTrue(share.isVisible());
        menu.performIdentifierAction(R.id.menu_share, 0); // lists the share targets
        MenuBuilder targets = (MenuBuilder) share.getSubMenu();
        // Picking the only target sends the share intent to that component.
        targets.performItemAction(targets.getItem(0), 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
        // The subject is the chart's header text, the body names the planets and ends with the
        // sign-off, and the stream is a non-empty Image.jpg.
        assertEquals(((TextView) activity.findViewById(R.id.NameDesc)).getText().toString(),
                sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Sun") && body.contains("Sent from my AstroTab"));
        File image = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Image.jpg", image.getName());
        assertTrue(image.length() > 0);
    }

    @Test
    public void helpOfTheMenuAndOfEachPopupShowsItsText() {
        MainActivity activity = AppHost.startMain();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onOptionsItemSelected returns true when it handles the help item.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_help)));
        AppHost.settle();
        assertHelp("Main screen");

        // Each drawer has its own popup button whose Help item must show that drawer's help; back
        // closes a drawer before the next one opens.
        activity.getNameSlidingMenu().showMenu(false);
        tapInPopup(activity.findViewById(R.id.name_list_frame).findViewById(R.id.popupButton), "Help");
        assertHelp("Names list");
        activity.onBackPressed();
        activity.getPageSlidingMenu().showMenu(false);
        tapInPopup(activity.findViewById(R.id.page_list_frame).findViewById(R.id.popupButton), "Help");
        assertHelp("Pages");
        activity.onBackPressed();
        tapInPopup(activity.findViewById(R.id.chartPopupButton), "Help");
        assertHelp("Chart");
    }

    @Test
    public void backClosesAnOpenDrawerElseAsksAndQuitStopsTheService() {
        // The first back only closes the open pages drawer and shows no dialog; the second asks to
        // quit, and yes stops ZodiaComputeService and finishes the screen.
        MainActivity activity = AppHost.startMain();
        activity.getPageSlidingMenu().showMenu(false);
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        assertFalse(activity.getPageSlidingMenu().isMenuShowing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.QuitText), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ZodiaComputeService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void choose(Spinner list, int position) {
        // Settling lets the selection's callback and any recompute run before the caller checks
        // the result.
        list.setSelection(position);
        AppHost.settle();
    }

    private static List<String> pages(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getAdapter().getCount(); i++)
            titles.add(activity.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    private AlertDialog dialogTitled(int from, int title) {
        // Only dialogs from index from onward are searched; titles are compared through
        // String.valueOf, so a missing title becomes "null" and does not match.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(from, shown.size()))
            if (app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the button posted, such as a started activity or a
        // stopped service, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapInPopup(View button, String item) {
        button.performClick();
        AppHost.settle();
        // The latest popup's content is read as a ListView whose items are compared by their
        // string form; each matching position is clicked with a null view.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(String.valueOf(items.getItemAtPosition(i))))
                items.performItemClick(null, i, i);
        AppHost.settle();
    }

    private void assertHelp(String heading) {
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(app.getString(R.string.help_title), shadowOf(help).getTitle().toString());
        // Each help message begins with its heading line, which tells which help was shown; the
        // positive button closes it so the next help is the latest dialog.
        assertTrue(shadowOf(help).getMessage().toString().startsWith(heading + "\n"));
        click(help, DialogInterface.BUTTON_POSITIVE);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first match in child order, or null if none; the
        // loop condition also stops at views that are not groups.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
