/*
 * Supplies a proxy location client for Robolectric.
 */
package standin;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Host stand-in for Play services' fused location provider, which is absent under Robolectric:
 * the client answers every location-update request with one fix, taken from the system properties
 * location.latitude and location.longitude (by default 52.52, 13.405).
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // Unlike Play services, which keeps delivering until updates are removed, each
                    // request gets one fix, and every other call returns a finished task with
                    // null.
                    if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        Looper looper = args[2] instanceof Looper ? (Looper) args[2] : Looper.getMainLooper();
                        new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix()))));
                    }
                    return Tasks.forResult(null);
                });
    }

    static Location fix() {
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(System.getProperty("location.latitude", "52.52")));
        location.setLongitude(Double.parseDouble(System.getProperty("location.longitude", "13.405")));
        return location;
    }
}
