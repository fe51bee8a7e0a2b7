package com.norlenia.services.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.utils.Utilities;

import java.io.IOException;
import java.util.List;

/**
 * Stores the user's location as the final location (Utilities.saveUserFinalLocation) and stamps
 * the update time. The fix comes in the intent's LocationManager.KEY_LOCATION_CHANGED extra when
 * PassiveLocationChangedReceiver forwards one; started without it, as Utilities does right after
 * registering for passive updates, the newest last known fix of the device's providers is stored.
 * The fix's city becomes the profile's city, which is sent to the server with the profile.
 */
public class RecordLocationService extends IntentService {

    private static final String TAG = RecordLocationService.class.getSimpleName();

    public RecordLocationService() {
        super(TAG);
    }

    /**
     * With no fix at all, the stored location is left as it was.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = null;
        if (intent != null) {
            location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        }
        if (location == null) {
            location = getLastKnownLocation();
        }
        if (location != null) {
            Logger.debug(TAG, "Location recorded from provider : " + location.getProvider());
            Utilities.saveUserFinalLocation(location);
            Utilities.setLocationUpdatedTimeStamp();
            updateUserCity(location);
        }
    }

    /**
     * The city is looked up as RegistrationProfileScreen does (locality, else sub-admin area). A
     * registered user's city is sent with the profile (PUT /users/{no}) while online, so a city
     * found offline goes out with the fix taken when the network returns.
     */
    private void updateUserCity(Location location) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            String city = addresses.get(0).getLocality();
            if (Utilities.isEmpty(city)) {
                city = addresses.get(0).getSubAdminArea();
            }
            User user = User.getInstance();
            if (Utilities.isEmpty(city)) {
                return;
            }
            user.setCity(city);
            if (user.isRegistered() && Utilities.isNetworkAvailable()) {
                RequestController.getInstance().registerUser(new RequestListener<Object>() {
                    @Override
                    public void onRequestComplete(Object response) {
                        Logger.debug(TAG, "City sent to the server");
                    }

                    @Override
                    public void onResponseError(Object error) {
                        Logger.debug(TAG, "City not sent to the server");
                    }
                });
            }
        } catch (IOException e) {
            Logger.error(e.getMessage(), e);
        }
    }

    /**
     * The newest of the providers' last known fixes, or null when none has one. Utilities starts
     * this service only once a location permission is granted.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }
}
