/*
 * Robolectric tests that drive the driver's app through whole trips: quoting and starting, the
 * taxímetro with and without a prior trip, answering a passenger's request, cancellation by either
 * side, finishing with a receipt, and status changes made at the server. Passenger and dispatcher
 * actions are POSTs to the /pasajero and /panel paths, and what the app sent back is read with
 * lastSent and sentSince. request() stores the opened request screen in solicitud, which accept
 * and closeRequest then act on, so request() must come first. The service's state is checked
 * through TaxistaService's static members.
 */
package mx.bravato.settaxista;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import mx.bravato.settaxista.models.Viaje;
import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViajesTest extends TaxistaTestCase {

    /**
     * The request screen opened by the latest request(); each call replaces it.
     */
    private ViajeSolicitudActivity solicitud;

    @Before
    public void soundOnPhone() {
        // Robolectric's ShadowMediaPlayer needs media info for a data source before a player can
        // use it; this registers R.raw.taxi_crazy as 500 ms long with no preparation delay, so
        // playback of it can start under test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.taxi_crazy),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * A visible buttonsetActivo is how these tests tell a started trip or taxímetro apart from an
     * idle or merely accepted one.
     */
    private static boolean active(MapActivity map) {
        return map.findViewById(R.id.buttonsetActivo).getVisibility() == View.VISIBLE;
    }

    /**
     * Quotes a trip from a fresh login, starts it with btnAction2, and returns once the map shows
     * it under way.
     */
    private MapActivity startQuotedTrip() throws Exception {
        MapActivity map = quote(loginToMap());
        tap(map, R.id.btnAction2);
        waitFor("the trip started", () -> active(map));
        return map;
    }

    /** A passenger 500 m north of the driver asks for a trip: the request screen opens. */
    private JSONObject request() throws Exception {
        JSONObject viaje = post("/pasajero/solicitar", "pasajero=aruiz&origen=" + (LAT + 0.005) + "," + LNG
                + "&destino=" + (LAT + 0.03) + "," + (LNG + 0.01)).getJSONObject("viaje");
        // The app opens the request screen itself when the offer arrives; launching the activity
        // it started lets the test act on that screen.
        solicitud = launch(startedActivity(ViajeSolicitudActivity.class));
        return viaje;
    }

    /** The system closes the request screen once the service has taken its answer. */
    private void closeRequest() throws Exception {
        close(solicitud);
        // The service sets solicitudIdViaje back to 0 once it has the answer, so waiting for that
        // means the next request() begins with no answer pending.
        waitFor("the answer taken", () -> TaxistaService.solicitudIdViaje == 0);
    }

    /** The driver accepts the request and the system closes the screen; the map shows the trip. */
    private JSONObject accept(MapActivity map, JSONObject viaje) throws Exception {
        tap(solicitud, R.id.btnAceptar);
        close(solicitud);
        // lastSent is checked twice, once for presence and once for this trip's id, so an accept
        // left over from an earlier trip does not satisfy the wait.
        waitFor("the answer at the server", () -> lastSent("taxista_aceptar_viaje") != null
                && lastSent("taxista_aceptar_viaje").optInt("id_viaje") == viaje.optInt("id"));
        // Accepted but not started: action1 offers Cancelar and the trip-under-way button is
        // hidden.
        waitFor("the accepted state", () -> text(map, R.id.btnAction1).equals("Cancelar") && !active(map));
        return viaje;
    }

    private void finish(MapActivity map) throws Exception {
        tap(map, R.id.btnFinalizarViaje);
        // Only the question dialog is confirmed here; the total with the receipt field comes next
        // and is left to the caller.
        confirm("¿Deseas finalizar el viaje?");
    }

    @Test
    public void startsQuotedTripOpensItInGoogleMapsAndConvertsIt() throws Exception {
        MapActivity map = startQuotedTrip();
        Viaje viaje = TaxistaService.getCurrentViaje();
        assertEquals(viaje.getId(), lastSent("taxista_iniciar_viaje").getInt("id_viaje"));
        // A quoted trip shows its estimate rounded up to a whole number.
        assertEquals(Integer.toString((int) Math.ceil(viaje.getCostoEstimado())), text(map, R.id.lblViajeTarifa));
        tap(map, R.id.btnGoogleMaps);
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // With a destination, the Maps link routes from the driver's position (saddr) to the
        // trip's destination (daddr).
        assertEquals("http://maps.google.com/maps?saddr=" + LAT + "," + LNG + "&daddr=" + (LAT + 0.018) + "," + LNG, maps.getDataString());

        tap(map, R.id.btnConvertirTaxiLibre);
        confirm("¿Deseas convertir el viaje en taxímetro?");
        // The conversion button turning INVISIBLE shows that the conversion took effect.
        waitFor("the taxímetro", () -> map.findViewById(R.id.btnConvertirTaxiLibre).getVisibility() == View.INVISIBLE);
        assertEquals(viaje.getId(), lastSent("taxista_iniciar_taxi_libre").getInt("id_viaje"));
        assertTrue(TaxistaService.getCurrentViaje().isTaxiLibre());
    }

    @Test
    public void taximetroFromIdleFollowsThePositions() throws Exception {
        MapActivity map = loginToMap();
        assertEquals("Taximetro", text(map, R.id.btnAction1));
        tap(map, R.id.btnAction1);
        waitFor("the taxímetro", () -> active(map));
        // With no trip under way, the taxímetro request carries id_viaje 0.
        assertEquals(0, lastSent("taxista_iniciar_taxi_libre").getInt("id_viaje"));
        assertEquals(View.INVISIBLE, map.findViewById(R.id.btnConvertirTaxiLibre).getVisibility());
        String fare = text(map, R.id.lblViajeTarifa);
        // A taxímetro shows the meter, costo_real, rounded up, not an estimate.
        assertEquals(Integer.toString((int) Math.ceil(TaxistaService.getCurrentViaje().getCostoReal())), fare);
        tap(map, R.id.btnGoogleMaps);
        // With no destination, the Maps link is a plain query for the driver's position.
        assertEquals("http://maps.google.com/maps?q=" + LAT + "," + LNG, shadowOf(app).getNextStartedActivity().getDataString());

        // 0.01° of latitude is about 1.1 km north; the wait passes only when the shown
        // whole-number fare is above the one read at the start.
        moveTo(LAT + 0.01, LNG);
        waitFor("the fare to grow", () -> Integer.parseInt(text(map, R.id.lblViajeTarifa)) > Integer.parseInt(fare));
    }

    @Test
    public void requestShowsPassengerAndAcceptingDrawsTheClient() throws Exception {
        MapActivity map = loginToMap();
        JSONObject viaje = request();
        assertEquals("Ana Ruiz", text(solicitud, R.id.txtDetallesSolicitud));
        waitFor("the passenger's photo", () -> solicitud.findViewById(R.id.imgFoto).getVisibility() == View.VISIBLE);
        // audioTrack is private, so reflection reads it to check that the request plays its sound;
        // this relies on the media info registered before each test.
        Field audioTrack = ViajeSolicitudActivity.class.getDeclaredField("audioTrack");
        audioTrack.setAccessible(true);
        assertTrue(((MediaPlayer) audioTrack.get(solicitud)).isPlaying());

        accept(map, viaje);
        GoogleMap googleMap = googleMap(map);
        waitFor("the route to the client", () -> googleMap.getPolylines().size() == 1);
        // Marker 1 sits at the trip's origin, where the passenger is picked up.
        assertAt(viaje.getDouble("origen_lat"), viaje.getDouble("origen_lng"), googleMap.getMarkers().get(1).getPosition());
        assertEquals("Iniciar", text(map, R.id.btnAction2));
    }

    @Test
    public void declinedRequestLetsTheNextOneThroughAndAGoneTripIsRefused() throws Exception {
        MapActivity map = loginToMap();
        // The number of messages already recorded; sentSince(sent) then looks only at what
        // follows.
        int sent = server.mensajes.size();
        request();
        tap(solicitud, R.id.btnCancelar);
        closeRequest();
        // Declining must send no taxista_aceptar_viaje at all.
        assertTrue(sentSince(sent).stream().noneMatch(m -> m.optString("operacion").equals("taxista_aceptar_viaje")));

        // The map is closed and the dispatcher withdraws the next request before the driver accepts
        close(map);
        JSONObject viaje = request();
        // The dispatcher cancels the trip between the offer and the tap, so the accept arrives for
        // a trip that is no longer open.
        post("/panel/viajeActual", "idViaje=" + viaje.getInt("id") + "&status=cancelado");
        tap(solicitud, R.id.btnAceptar);
        MapActivity reopened = launch(startedActivity(MapActivity.class));
        // The refused accept reopens the map with ACTION_VIAJE_ACEPTADO; the apology dialog and
        // the idle Cotizar button are then expected.
        assertEquals(MapActivity.ACTION_VIAJE_ACEPTADO, reopened.getIntent().getAction());
        dialog("Lo sentimos el viaje ya no se encuentra disponible");
        assertEquals("Cotizar", text(reopened, R.id.btnAction2));

        // The driver is free again: the next request opens the request screen
        closeRequest();
        request();
        closeRequest();
    }

    @Test
    public void mapReopenedFromTheNotificationFollowsTheTrips() throws Exception {
        MapActivity first = loginToMap();
        // Opens what the service's foreground notification would open on a tap, then the
        // MapActivity that this starts.
        launch(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
        MapActivity map = launch(startedActivity(MapActivity.class));
        runStartedServices();
        // Closing the first map leaves the reopened one alone to handle the accept and the
        // passenger's cancellation.
        close(first);
        JSONObject viaje = accept(map, request());
        post("/pasajero/cancelar", "idViaje=" + viaje.getInt("id"));
        dialog("El usuario ha cancelado el viaje");
    }

    @Test
    public void acceptsBeforeTheFirstFix() throws Exception {
        int sent = server.mensajes.size();
        // Logs in by hand instead of through loginToMap and waits only for taxista_login, then
        // accepts at once, with no position step in between.
        tryLogin(launch(new Intent(app, LoginActivity.class)), "jperez", "taxi2024");
        MapActivity map = launch(startedActivity(MapActivity.class));
        runStartedServices();
        waitFor("the driver online", () -> sentSince(sent).stream().anyMatch(m -> m.optString("operacion").equals("taxista_login")));
        accept(map, request());
    }

    @Test
    public void startsAcceptedTrip() throws Exception {
        MapActivity map = loginToMap();
        JSONObject viaje = accept(map, request());
        tap(map, R.id.btnAction2);
        waitFor("the trip started", () -> active(map));
        assertEquals(viaje.getInt("id"), lastSent("taxista_iniciar_viaje").getInt("id_viaje"));
        // The started trip shows the server's costo_estimado rounded up.
        assertEquals(Integer.toString((int) Math.ceil(viaje.getDouble("costo_estimado"))), text(map, R.id.lblViajeTarifa));
    }

    @Test
    public void cancelsByDriverAndByPassenger() throws Exception {
        MapActivity map = loginToMap();
        accept(map, request());
        tap(map, R.id.btnAction1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtMotivoCancelacion)).setText("Llanta ponchada");
        confirm("Llanta ponchada");
        waitFor("the idle map", () -> text(map, R.id.btnAction2).equals("Cotizar"));
        assertEquals("Llanta ponchada", lastSent("taxista_cancelar_viaje").getString("motivo_cancelacion"));

        JSONObject viaje = request();
        post("/pasajero/cancelar", "idViaje=" + viaje.getInt("id"));
        // A passenger cancelling an open request closes the request screen without any tap;
        // closeRequest still waits for the service to clear its pending request.
        waitFor("the request screen to close", () -> solicitud.isFinishing());
        closeRequest();

        viaje = accept(map, request());
        post("/pasajero/cancelar", "idViaje=" + viaje.getInt("id"));
        dialog("El usuario ha cancelado el viaje");
        assertEquals("Cotizar", text(map, R.id.btnAction2));
    }

    @Test
    public void finishShowsTotalAndSendsReceiptButNotToNoAddress() throws Exception {
        MapActivity map = startQuotedTrip();
        Viaje viaje = TaxistaService.getCurrentViaje();
        finish(map);
        // The total is the estimate rounded up, the same as on the fare label.
        EditText email = dialog("Total: $" + (int) Math.ceil(viaje.getCostoEstimado())).findViewById(R.id.txtEmailRecibo);
        email.setText("ana.ruiz@correo.example");
        confirm("Total: $");
        dialog("El recibo se envió correctamente");
        // The latest receipt must name the address typed in.
        assertTrue(server.recibos.get(server.recibos.size() - 1).contains("ana.ruiz@correo.example"));
        assertEquals("Cotizar", text(map, R.id.btnAction2));

        int recibos = server.recibos.size();
        // This taxímetro trip is finished below with the email field left empty.
        tap(map, R.id.btnAction1);
        waitFor("the taxímetro", () -> active(map));
        finish(map);
        confirm("Total: $");
        for (int i = 0; i < 20; i++)
            frame();
        assertEquals(recibos, server.recibos.size());
    }

    @Test
    public void followsTheTripTheServerReports() throws Exception {
        MapActivity map = loginToMap();
        JSONObject viaje = accept(map, request());
        post("/panel/viajeActual", "idViaje=" + viaje.getInt("id") + "&status=iniciado");
        waitFor("the started trip", () -> active(map));

        // While the driver is offline the dispatcher takes the trip back to accepted
        int sent = server.mensajes.size();
        // Dropping the connection while the trip is started means the next status change can reach
        // the app only after it logs in again.
        TaxistaService.getWebSocketConnection().closeBlocking();
        post("/panel/viajeActual", "idViaje=" + viaje.getInt("id") + "&status=aceptado");
        waitFor("the reconnection", () -> sentSince(sent).stream().anyMatch(m -> m.optString("operacion").equals("taxista_login")));
        // After the new taxista_login, the map must fall back from started to accepted.
        waitFor("the accepted trip", () -> !active(map) && text(map, R.id.btnAction1).equals("Cancelar"));

        close(map);
        // A map opened by a plain intent must still show the accepted trip that the service holds.
        MapActivity reopened = launch(new Intent(app, MapActivity.class));
        waitFor("the accepted trip again", () -> text(reopened, R.id.btnAction1).equals("Cancelar"));
        assertEquals(viaje.getInt("id"), TaxistaService.getCurrentViaje().getId());
    }
}
