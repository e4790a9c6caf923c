/*
 * Checks how the chart's observer place follows the location provider. A GPS fix is fed through
 * Robolectric's shadow location manager, turned into the nearest named place, and read back from
 * the non-dual ZodiaCompute builder; a fix with no place nearby falls back to its bare
 * coordinates. Each test starts from AppHost.newProcess, enables the GPS provider before the main
 * screen starts, and advances AppHost's clock so the fix and the throttled screen update are
 * delivered before the asserts.
 */
package com.pelnedor.AstroTab.places;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.*;
import android.widget.TextView;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.ui.MainActivity;

import java.time.Duration;

import org.geonames.Toponym;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The observer's place of the sky chart from the location provider (the static setting: PlaceSearchTest). */
@RunWith(RobolectricTestRunner.class)
public class ObserverPlaceTest {

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Reads the observer's current place from the builder of the single (non-dual) chart, the one
     * both tests check.
     */
    private static Toponym place() {
        return ZodiaCompute.Builder.getInstance(false).getCurrentToponym();
    }
    @Test
    public void theProviderFixGivesTheNearestPlaceAndNoFixTheError() {
        AppHost.newProcess();
        ShadowLocationManager provider = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        provider.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = AppHost.startMain();
        // Before any fix arrives, starting the main screen already shows the location error toast
        // and leaves the place without a name.
        assertEquals(main.getString(R.string.get_location_error), ShadowToast.getTextOfLatestToast());
        assertNull(place().getName());

        provider.simulateLocation(fix(51.5, -0.12));
        AppHost.advance(Duration.ZERO); // the fix comes on the service's own thread
        assertEquals("London", place().getName());
        // The expected latitude is the named place's own, 51.5085, not the fix's 51.5, so the
        // value comes from the place lookup rather than the raw fix.
        assertEquals(51.5085, place().getLatitude(), 1e-4);
        AppHost.advance(Duration.ofMillis(500)); // the screens' update, held back by the service's throttle
        String header = ((TextView) main.findViewById(R.id.NameDesc)).getText().toString();
        assertTrue(header, header.endsWith("London, United Kingdom"));
    }

    @Test
    public void aFixWithNoPlaceNearbyGivesItsCoordinatesNotTheEarlierPlace() {
        AppHost.newProcess();
        ShadowLocationManager provider = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        provider.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = AppHost.startMain();
        provider.simulateLocation(fix(51.5, -0.12));
        AppHost.advance(Duration.ZERO);
        assertEquals("London", place().getName());

        // Twelve hours pass first so that the second fix falls outside the service's twice-a-day
        // limit and is taken.
        AppHost.advance(Duration.ofHours(12)); // the service asks for a fix at most twice a day
        provider.simulateLocation(fix(40.0, -40.0)); // mid-Atlantic
        AppHost.advance(Duration.ZERO);
        // With nothing named near 40, -40, the earlier name is dropped, the latitude is the fix's
        // own, and the error toast shows again.
        assertNull(place().getName());
        assertEquals(40.0, place().getLatitude(), 1e-4);
        assertEquals(main.getString(R.string.get_location_error), ShadowToast.getTextOfLatestToast());
    }
}
