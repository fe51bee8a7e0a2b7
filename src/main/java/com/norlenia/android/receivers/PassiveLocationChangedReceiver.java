package com.norlenia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.norlenia.logger.Logger;
import com.norlenia.services.location.RecordLocationService;

/**
 * Receives the passive location fixes that Utilities.updateUserLocationToServer registers for
 * (at most one per 15 minutes and 75 metres) and hands each to RecordLocationService, which
 * stores it.
 */
public class PassiveLocationChangedReceiver extends BroadcastReceiver {

    /**
     * Broadcasts without a fix, such as a provider being switched on or off, are ignored.
     */
    @Override
    public void onReceive ( Context context, Intent intent ) {

        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            Logger.info(PassiveLocationChangedReceiver.class.getSimpleName() + " onReceive : location changed");
            Intent recordIntent = new Intent(context, RecordLocationService.class);
            recordIntent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
            context.startService(recordIntent);
        }
    }
}
