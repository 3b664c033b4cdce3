package mx.bravato.settaxista.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the routes the server returns.
 */
public class GoogleMapDirections {

    /**
     * Decodificar una polyline codificada (Encoded Polyline Algorithm Format)
     * @param encoded Polyline codificada
     * @return Lista de coordenadas de la polyline
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> coords = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            // Each point is a latitude delta and then a longitude delta, in 5-bit chunks
            for (int i = 0; i < 2; i++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            coords.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return coords;
    }
}
