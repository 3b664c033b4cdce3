/* Stand-in for Google Play services (the host app these machines lack): only what SET Taxista calls. */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * The place picker is an activity of the Play services app: its result intent carries the place as
 * the extras "name", "latitude" and "longitude", or an error as "status".
 */
public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).putExtra("mode", mode);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra("name"),
                new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getIntExtra("status", 0));
    }
}
