/* Stand-in for Google Play services (the host app these machines lack): only what SET Taxista calls. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;
    private int color;
    private float width;

    /** Made by GoogleMap.addPolyline; map is the list of the polylines it shows. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.points = options.points;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void remove() {
        map.remove(this);
    }
}
