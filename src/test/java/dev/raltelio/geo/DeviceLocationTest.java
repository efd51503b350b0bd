/*
 * Checks that a manual place saved in DeviceLocation's preferences reaches a registered place
 * listener once reload is called. It also checks that the place goes out as a location-change
 * broadcast that LocationUpdates' factory can parse. freshInstance runs before each test, so the
 * singleton is rebuilt for that test's application rather than kept from an earlier one.
 */
package dev.raltelio.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    /** The place is a process-wide singleton; each test's application needs its own. */
    @Before
    public void freshInstance() throws ReflectiveOperationException {
        // Depends on the private static field being named instance; under another name
        // getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field instance = DeviceLocation.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void manualPlaceReachesListenersAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        List<NamedPlace> heard = new ArrayList<>();
        // Wraps each delivered place in a new NamedPlace, so the list records one entry per
        // delivery.
        LocationUtils.OnPlaceListener listener = place -> heard.add(new NamedPlace(place));
        DeviceLocation.startUpdates(app, listener, 1);

        // What the location settings screen saves for a manual place, then hands to reload.
        DeviceLocation.getPrefs(app).edit()
                .putBoolean("location_manual", true)
                .putString("provider", "manual")
                .putString("placename", "Oslo")
                .putString("latitude", "59.91")
                .putString("longitude", "10.75")
                .commit();
        DeviceLocation.reload(app);
        DeviceLocation.stopUpdates(app, listener, 1);

        // Taking the last entry means places delivered before reload, if any, don't affect the
        // checks.
        NamedPlace place = heard.get(heard.size() - 1);
        assertEquals("Oslo", place.getName());
        // The latitude is stored as the string "59.91" and compared as a double within 1e-9.
        assertEquals(59.91, place.getLatitude(), 1e-9);
        assertEquals("manual", place.getProvider());

        Intent broadcast = null;
        // Keeps the last broadcast with the change action; broadcast stays null if none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("dev.raltelio.geo.action.GEO_LOCATION_CHANGE".equals(intent.getAction())) broadcast = intent;
        }
        assertNotNull(broadcast);
        Location sent = broadcast.getParcelableExtra("location");
        assertEquals(10.75, sent.getLongitude(), 1e-9);
        // The proxy and EclipseNotifier read the same broadcast through the factory.
        assertEquals(59.91, LocationUpdates.factory.parseLocation(broadcast).getLatitude(), 1e-9);
    }
}
