/*
 * Exercises place search from the person editor, and the observer place derived from stored
 * coordinates. search() drives the UI path from the names menu through EditNameActivity into the
 * LocationPickerDialog. It keeps the editor in a field and takes the toast count before pressing
 * search, so tests can check what the editor saved and which toasts the search showed. The last
 * test skips the UI and sets location preferences before the main screen starts.
 */
package com.pelnedor.AstroTab.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.EditNameActivity;
import com.pelnedor.AstroTab.ui.LocationPickerDialog;
import com.pelnedor.AstroTab.ui.MainActivity;

import org.geonames.Toponym;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Place search through GeoNames, answered by the stand-in that AppHost starts. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    /**
     * Set by search() and read by the tests afterwards; null until search() has run.
     */
    private EditNameActivity editor;
    /**
     * Toast count taken just before the search button is pressed, so a test can tell that the
     * search itself added exactly one toast.
     */
    private int toastsBefore;

    /** Adds a person from the name list, opens the place picker and searches the place name. */
    private LocationPickerDialog search(String place) {
        MainActivity main = AppHost.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_name_list));
        AppHost.settle();
        ExpandableListView names = (ExpandableListView) main.getNameSlidingMenu().findViewById(R.id.NameListView);
        // Clicking the first name row starts the editor for a result; the test builds that
        // activity itself from the recorded intent, since Robolectric only records the start.
        names.performItemClick(names.getChildAt(0), 0, 0);
        editor = Robolectric.buildActivity(EditNameActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.NameEntry)).setText("Ann");
        editor.findViewById(R.id.location).performClick();
        AppHost.settle();
        LocationPickerDialog dialog = (LocationPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.LocationSearchEdit)).setText(place);
        toastsBefore = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.LocationSearchButton).performClick();
        // Settling lets the search answer arrive and the dialog fill before it is handed back.
        AppHost.settle();
        return dialog;
    }

    @Test
    public void aPersonAddedByPlaceNameGetsItsCoordinatesAndTimeZone() {
        // Accepting the dialog copies the found place into the editor; OK then saves "Ann" through
        // cFileManager with Mumbai's coordinates and a +5.5 hour offset.
        search("mumbai").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        editor.findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        AbstractNameEntry ann = cFileManager.getInstance(editor).GetNameEntry("Ann");
        assertEquals("Mumbai", ann.getLocality());
        assertEquals(19.0728, ann.getLatitude(), 1e-4);
        assertEquals(72.8826, ann.getLongitude(), 1e-4);
        assertEquals(5.5f, ann.getOffset(), 0); // Asia/Kolkata
    }

    @Test
    public void anUnknownPlaceNameIsNotFound() {
        search("Atlantis");
        // Exactly one new toast, the location error, marks a name that was not found.
        assertEquals(toastsBefore + 1, ShadowToast.shownToastCount());
        assertEquals(editor.getString(R.string.get_location_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theObserverGetsTheNearestPlaceToItsCoordinates() {
        AppHost.newProcess();
        cPrefsManager preference = cPrefsManager.getInstance(RuntimeEnvironment.getApplication());
        // With LocationMode on and latitude and longitude stored before startMain, the observer
        // comes from these preferences; 35.66, 139.75 resolves to Tokyo, whose own latitude
        // 35.6895 is what is asserted.
        preference.SetPreference("LocationMode", true);
        preference.SetPreference("latitude", 35.66f);
        preference.SetPreference("longitude", 139.75f);
        AppHost.startMain();

        Toponym place = ZodiaCompute.Builder.getInstance(false).getCurrentToponym();
        assertEquals("Tokyo", place.getName());
        assertEquals(35.6895, place.getLatitude(), 1e-4);
    }
}
