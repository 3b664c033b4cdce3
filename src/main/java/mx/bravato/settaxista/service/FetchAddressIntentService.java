/*
 * Reverse-geocodes one location per request on the IntentService worker thread and hands the
 * result back through the ResultReceiver taken from the same intent. The first address found has
 * its lines joined into one string. Any failure, from a null list to an exception from the
 * geocoder, ends the same way: an empty bundle with result code 0. The receiver is always sent
 * exactly one result per handled intent.
 */
package mx.bravato.settaxista.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.util.List;

/**
 * Looks up the address of the "location" extra with Geocoder and sends it to the "resultReceiver"
 * extra: result code 1 with "address", or 0 when no address is found.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String LOG_TAG = "FetchAddressService";
    /**
     * The tests read and replace this field by reflection under the name "geocoder", so renaming
     * it breaks them.
     */
    private Geocoder geocoder;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, after the Context exists, and reused for every intent.
        geocoder = new Geocoder(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent.getParcelableExtra("location");
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        Bundle resultData = new Bundle();
        // Stays 0 unless an address is really built, so no address and a failed lookup look alike
        // to the receiver.
        int resultCode = 0;
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                // Las lineas de la direccion separadas por comas
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                // The upper bound is inclusive: lines "Plaza de la Constitución" and "Centro,
                // CDMX" give index 1, two passes, and "Plaza de la Constitución, Centro, CDMX".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        text.append(", ");
                    text.append(address.getAddressLine(i));
                }
                resultData.putString("address", text.toString());
                resultCode = 1;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
        resultReceiver.send(resultCode, resultData);
    }
}
