/*
 * Gets one device location from the fused location provider and passes it to a caller-supplied
 * callback. findLocation simply delegates to requestLocation. That method starts balanced-power
 * location updates, delivered on the calling thread's looper. The first result holding any
 * location yields its newest fix, and updates are removed before the callback is notified.
 */
package com.renranor.datalock_plus.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.renranor.datalock_resources.utils.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class LocationHelper {

    /**
     * Receives the one fix taken from the first non-empty location result.
     */
    public interface LocationCallback {
         void onLocationReceived(Location location);
    }

        private static void requestLocation(Context context,
                                            LocationCallback callback)
        {
            final FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            mFusedLocationClient.requestLocationUpdates(locationRequest, new com.google.android.gms.location.LocationCallback(){
                @Override
                public void onLocationResult( LocationResult locationResult)
                {
                    Logger.logInfo("TAG","onLocationResult: ");
                    List<Location> locationList = locationResult.getLocations();
                    // Empty batches are ignored, and updates stay registered until a batch holds
                    // at least one location.
                    if (locationList.size() > 0) {

                        // the newest location is the last one in the list; one fix is enough
                        Location location = locationList.get(locationList.size() - 1);
                        // Passing this anonymous callback removes exactly this registration, which
                        // stops further updates before the caller runs.
                        mFusedLocationClient.removeLocationUpdates(this);
                        callback.onLocationReceived(location);

                    }
                }
            }, Looper.myLooper());
        }

    public static void findLocation(Context context, LocationCallback callback){
        requestLocation(context,callback);
    }

}
