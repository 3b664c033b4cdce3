/* Stand-in for Google Play services (the host app these machines lack): only what SET Taxista calls. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
