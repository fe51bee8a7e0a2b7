package com.norlenia.services.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.norlenia.logger.Logger;
import com.norlenia.utils.Utilities;

/**
 * Stores the user's location as the final location (Utilities.saveUserFinalLocation) and stamps
 * the update time. The fix comes in the intent's LocationManager.KEY_LOCATION_CHANGED extra when
 * PassiveLocationChangedReceiver forwards one; started without it, as Utilities does right after
 * registering for passive updates, the newest last known fix of the device's providers is stored.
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
