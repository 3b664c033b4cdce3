/*
 * Exercises the map screen on the shared test phone. It covers route decoding, quote display and
 * rounding, the driver marker, the address lookup after the camera moves, recentring, place search
 * and a late permission grant. The quote cycle is followed from the quote through route, cancel
 * and close, and screens are left while replies are pending. Refusals are checked for a missing
 * move, a bad reply, no fix and no connection. Most tests start from loginToMap, which leaves the
 * driver online at LAT, LNG.
 */
package mx.bravato.settaxista;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import mx.bravato.settaxista.models.Viaje;
import mx.bravato.settaxista.util.GoogleMapDirections;

import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapActivityTest extends TaxistaTestCase {

    @Test
    public void decodesRoutesAndRoundsTheQuoteUp() throws Exception {
        List<LatLng> route = GoogleMapDirections.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The encoded string holds three points, each compared within 1E-5 by assertAt.
        assertEquals(3, route.size());
        assertAt(38.5, -120.2, route.get(0));
        assertAt(40.7, -120.95, route.get(1));
        assertAt(43.252, -126.453, route.get(2));

        // A stored driver record lets the map screen open here without going through login.
        app.getSharedPreferences("settaxista", Context.MODE_PRIVATE).edit().putString("taxista", "{\"nombre\":\"Juan\"}").commit();
        MapActivity map = launch(new Intent(app, MapActivity.class));
        ((PanelCotizacionFragment) map.getSupportFragmentManager().findFragmentById(R.id.panelCotizacion))
                .show(new Viaje(new JSONObject("{\"id\":1,\"origen_lat\":1,\"origen_lng\":1,\"status\":\"cotizado\",\"costo_estimado\":45.2,\"tiempo_estimado\":125}")));
        // The cost is rounded up to a whole number, so 45.2 shows as "46". The time is not rounded
        // up the same way: 125 shows as "2".
        assertEquals("46", text(map, R.id.lblTarifa));
        assertEquals("2", text(map, R.id.lblTiempo));
    }

    @Test
    public void showsDriverRecentresAndLooksUpAddress() throws Exception {
        MapActivity map = loginToMap();
        GoogleMap googleMap = googleMap(map);
        // Only the driver's marker is on the map at this point.
        assertEquals(1, googleMap.getMarkers().size());
        assertAt(LAT, LNG, googleMap.getMarkers().get(0).getPosition());

        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Plaza de la Constitución");
        address.setAddressLine(1, "Centro, CDMX");
        // runStartedServices hands this list to the lookup service's geocoder.
        addresses.add(address);
        // Moving the camera makes the screen start an address lookup for the new centre. The next
        // line runs it, and the expected text is the two lines joined with ", ".
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG + 0.01), 16));
        runStartedServices();
        waitFor("the address", () -> text(map, R.id.lblMapAddress).equals("Plaza de la Constitución, Centro, CDMX"));

        tap(map, R.id.btnGeolocate);
        // The geolocate button brings the camera back to the last fix.
        assertAt(LAT, LNG, googleMap.getCameraPosition().target);
    }

    @Test
    public void searchMovesCameraToPlace() throws Exception {
        MapActivity map = loginToMap();
        tap(map, R.id.btnSearch);
        Intent picker = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.getAction());
        // The picker's answer is delivered with these extras, and the camera must end on the given
        // coordinates.
        shadowOf(map).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Bellas Artes").putExtra("latitude", 19.4352).putExtra("longitude", -99.1412));
        assertAt(19.4352, -99.1412, googleMap(map).getCameraPosition().target);
    }

    /**
     * Counts the live Volley NetworkDispatcher threads. Starting another request queue would add
     * more, so an unchanged count shows that every request used the same queue.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void grantInThePromptStartsTheFixes() throws Exception {
        // Denied before login, so the map screen has to ask for the permission itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tryLogin(launch(new Intent(app, LoginActivity.class)), "jperez", "taxi2024");
        MapActivity map = launch(startedActivity(MapActivity.class));
        runStartedServices();
        frame();
        ShadowActivity.PermissionsRequest prompt = shadowOf(map).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stands for the user's answer in the prompt, using the request code and permissions of
        // the recorded request.
        map.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        // Only messages sent after this count can prove that the new fix reached the server.
        int sent = server.mensajes.size();
        moveTo(LAT, LNG);
        assertAt(LAT, LNG, googleMap(map).getMarkers().get(0).getPosition());
        waitFor("the position at the server", () -> sentSince(sent).stream().anyMatch(m -> m.optDouble("posicion_lat") == LAT));
    }

    @Test
    public void quoteAfterReopeningShowsCostRouteAndCloses() throws Exception {
        loginToMap();
        long dispatchers = volleyDispatchers();
        // The app is opened again from the launcher, as after a restart
        LoginActivity.sessionID = null;
        launch(new Intent(app, MainActivity.class));
        MapActivity map = launch(startedActivity(MapActivity.class));
        runStartedServices();
        moveTo(LAT, LNG);
        quote(map);
        // The cost shows as a positive whole number with no leading zero.
        assertTrue(text(map, R.id.lblTarifa).matches("[1-9][0-9]*"));
        assertEquals("Ver Ruta", text(map, R.id.btnAction1));

        tap(map, R.id.btnAction1);
        GoogleMap googleMap = googleMap(map);
        waitFor("the route", () -> googleMap.getPolylines().size() == 1);
        Polyline route = googleMap.getPolylines().get(0);
        assertAt(LAT, LNG, route.getPoints().get(0));
        // The route runs from the driver to the quoted point 0.018 degrees north, and a second
        // marker sits at that point.
        assertAt(LAT + 0.018, LNG, route.getPoints().get(route.getPoints().size() - 1));
        assertAt(LAT + 0.018, LNG, googleMap.getMarkers().get(1).getPosition());
        assertEquals("Cancelar", text(map, R.id.btnAction1));

        tap(map, R.id.btnAction1);
        // Cancelling removes the destination marker and the route, and restores the quote button.
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(0, googleMap.getPolylines().size());
        assertEquals("Cotizar", text(map, R.id.btnAction2));

        quote(map);
        tap(map, R.id.btnCloseCotizacion);
        // The panel is only hidden once its fade ends, so frames are run until then.
        waitFor("the panel to fade out", () -> map.findViewById(R.id.panelCotizacion).getVisibility() == View.INVISIBLE);
        assertEquals("Taximetro", text(map, R.id.btnAction1));

        // The screen goes while the panel fades out and a quote is on its way, then another while a
        // refused one is: nothing shows and nothing fails
        quote(map);
        tap(map, R.id.btnCloseCotizacion);
        map.findViewById(R.id.btnAction2).performClick();
        close(map);
        MapActivity left = launch(new Intent(app, MapActivity.class));
        moveTo(LAT, LNG);
        left.findViewById(R.id.btnAction2).performClick();
        close(left);
        // Gives the pending replies and the fade time to finish against screens that are already
        // destroyed. Any throw fails the test.
        for (int i = 0; i < 50; i++) {
            frame();
            Thread.sleep(20);
        }
        // Every request went through the one queue
        assertEquals(dispatchers, volleyDispatchers());
    }

    @Test
    public void quoteRefusalsAndMissingConnectionOrPosition() throws Exception {
        MapActivity map = loginToMap();
        tap(map, R.id.btnAction2);
        // Quoting with the camera still on the driver's spot is refused with this dialog.
        dialog("Mueve el mapa a la ubicación que deseas cotizar");

        // A reply whose code is not the expected one must show the generic error and keep the
        // quote button.
        server.http.createContext("/api/v2/cotizarViajeTaxista", exchange -> {
            byte[] body = "{\"codigo\":\"x\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.018, LNG), 16));
            tap(map, R.id.btnAction2);
            dialog("Ocurrió un error inesperado");
            assertEquals("Cotizar", text(map, R.id.btnAction2));
        } finally {
            server.http.removeContext("/api/v2/cotizarViajeTaxista");
        }

        MapActivity withoutFix = launch(new Intent(app, MapActivity.class));
        // A freshly opened map screen has had no fix of its own, so it refuses to quote.
        tap(withoutFix, R.id.btnAction2);
        dialog("Aún no hemos podido detectar tú ubicación");

        TaxistaService.getWebSocketConnection().closeBlocking();
        // Tapped right after the close, before any reconnection, so the no-connection dialog
        // shows.
        tap(map, R.id.btnAction2);
        dialog("No hay conexión con el servidor");
    }
}
