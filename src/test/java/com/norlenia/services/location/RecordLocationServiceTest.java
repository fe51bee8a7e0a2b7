/*
 * Follows the passive-location path. A NETWORK_LISTENER_ACTION broadcast must lead to a
 * RecordLocationService run. A GPS fix simulated after that must lead to a second run, which
 * stores the fix and its timestamp, sends the city to the stub server and puts it in the drawer's
 * header. Places replaces the device geocoder so that any point resolves to Springfield. Each
 * runRecordLocationService call drains the started-service queue, runs only this service's
 * intents, and waits for each run to stop itself.
 */
package com.norlenia.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.android.receivers.NetworkChangeReceiver;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * When the network returns, the app asks for passive location updates; a fix Android then
 * delivers to that request is stored, its city becomes the profile's city (shown in the drawer)
 * and is sent to the server. The device's geocoder knows one place (Places).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordLocationServiceTest.Places.class)
public class RecordLocationServiceTest {

    /** The device's geocoding service: every point lies in Springfield. */
    @Implements(Geocoder.class)
    public static class Places {

        /**
         * Reports a geocoder as present to any code that checks before geocoding.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Springfield");
            return Collections.singletonList(address);
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // Registered with first name "Me". This user's number, 15550100, is the one the other user
        // looks up later.
        ServerSetup.registeredUser("15550100", "US").setFirstName("Me");
        HellowPreferences.putInt("app_state", 3);
        // The location permission has to be granted before the service can ask for updates.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the RecordLocationService starts the app made, each until it has stopped itself. */
    private static void runRecordLocationService() throws Exception {
        // Drains the queue of started services; intents for any other service are discarded.
        for (Intent started; (started = shadowOf(App.getInstance()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(RecordLocationService.class.getName())) {
                ServiceController<RecordLocationService> controller = Robolectric.buildService(RecordLocationService.class, started);
                IntentService service = controller.create().get();
                controller.startCommand(0, 1);
                // The intent counts as handled once the IntentService has stopped itself.
                MainLooper.runUntil("RecordLocationService", () -> shadowOf(service).isStoppedBySelf());
                controller.destroy();
            }
        }
    }

    @Test
    public void aPassiveFixIsStoredAndItsCityShownAndSent() throws Exception {
        App app = App.getInstance();
        // the network returns
        app.sendBroadcast(new Intent(NetworkChangeReceiver.NETWORK_LISTENER_ACTION));
        // Lets the broadcast reach its receivers before the started services are read.
        ShadowLooper.idleMainLooper();
        runRecordLocationService();

        // a fix from the GPS, which Android also hands to the passive request
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow delivers the fix to the listeners registered with the location manager; the
        // test expects the passive request started earlier to get it.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        runRecordLocationService();

        Location stored = Utilities.loadUserFinalLocation();
        // A 1e-9 tolerance: the stored coordinates must match the fix exactly, up to
        // floating-point round-off.
        assertEquals(39.78, stored.getLatitude(), 1e-9);
        assertEquals(-89.65, stored.getLongitude(), 1e-9);
        assertTrue(Utilities.getLocationUpdatedTimeStamp() > 0);

        // the server has the city, as another user sees it
        OtherUser other = OtherUser.register(server, "15550111", "Ann", "Lee", null);
        // lookUp can fail with an AssertionError until the number is known on the server, so that
        // counts as "not yet" and the wait keeps polling.
        MainLooper.runUntil("the city on the server", () -> {
            try {
                return other.lookUp("15550100").has("city");
            } catch (AssertionError notYetRegistered) {
                return false;
            }
        });
        assertEquals("Springfield", other.lookUp("15550100").get("city").getAsString());

        // and the drawer shows it, opened from the toolbar
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // Selecting the toolbar's home item opens the navigation drawer.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        String circle = ((TextView) drawer.getHeaderView(0)
                .findViewById(R.id.navigation_drawer_account_information_network_circle)).getText().toString();
        // The city must be followed by more text. The actual text is the failure message, so a
        // mismatch shows what was displayed.
        assertTrue(circle, circle.startsWith("Springfield, "));
    }
}
