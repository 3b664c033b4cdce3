/* Stand-in for Google Play services (the host app these machines lack): only what SET Taxista calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Hands the request on to the device's GPS provider, whose fixes reach the listener. */
public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener::onLocationChanged, Looper.getMainLooper());
    }
}
