/*
 * Checks how Viaje reads a trip's JSON from the server into a status, a fare and a cancellation
 * reason, and how WebSocket turns incoming messages into listener calls so that each change of
 * trip is told once. Runs under Robolectric; the second test records each callback in order and
 * compares the whole sequence.
 */
package mx.bravato.settaxista;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.bravato.settaxista.models.Usuario;
import mx.bravato.settaxista.models.Viaje;
import mx.bravato.settaxista.server.WebSocket;
import mx.bravato.settaxista.server.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViajeTest {

    /**
     * Builds trip 7 at a fixed origin with the given status; more goes in before the closing
     * brace, so it must be empty or start with a comma, as in ",\"taxi_libre\":1".
     */
    private static String viaje(String status, String more) {
        return "{\"id\":7,\"origen_lat\":19.4,\"origen_lng\":-99.1,\"status\":\"" + status + "\"" + more + "}";
    }

    @Test
    public void statusAndFareFromTheServer() throws Exception {
        // taxi_libre decides between the two: iniciado with 0 reads as INICIADO, and with 1 it
        // reads as TAXIMETRO.
        assertEquals(Viaje.STATUS.INICIADO, new Viaje(new JSONObject(viaje("iniciado", ",\"taxi_libre\":0"))).getStatus());
        Viaje taximetro = new Viaje(new JSONObject(viaje("iniciado", ",\"taxi_libre\":1,\"costo_real\":57.2,\"costo_estimado\":90")));
        assertEquals(Viaje.STATUS.TAXIMETRO, taximetro.getStatus());
        // A taxímetro bills costo_real rounded up, so 57.2 gives 58 and the estimate of 90 is
        // ignored.
        assertEquals(58, taximetro.getTarifaUsuario());
        // Any other trip bills its estimate, rounded up even by a cent: 90.01 gives 91, and
        // costo_real 10 plays no part.
        assertEquals(91, new Viaje(new JSONObject(viaje("aceptado", ",\"costo_estimado\":90.01,\"costo_real\":10"))).getTarifaUsuario());
        assertEquals(Viaje.STATUS.SOLICITADO, new Viaje(new JSONObject(viaje("solicitado", ""))).getStatus());
        assertEquals(Viaje.STATUS.INACTIVO, new Viaje(new JSONObject(viaje("otro", ""))).getStatus());
        // Only the exact reason text Cancelado por usuario counts as the passenger's cancellation.
        assertTrue(new Viaje(new JSONObject(viaje("cancelado", ",\"motivo_cancelacion\":\"Cancelado por usuario\""))).isCanceladoPorUsuario());
        assertFalse(new Viaje(new JSONObject(viaje("cancelado", ",\"motivo_cancelacion\":\"Otro\""))).isCanceladoPorUsuario());
    }

    @Test
    public void webSocketTellsEachChangeOnce() throws Exception {
        final List<String> told = new ArrayList<>();
        // The messages below go to onMessage directly, so the listener sees only what this test
        // passes in.
        WebSocket ws = new WebSocket(new URI("ws://taxi-server.example:8080"), "s-1", null);
        ws.setListener(new WebSocketListener() {
            public void onLogin(int codigo, JSONObject configuracion) { told.add("login"); }
            public void onViajeSolicitado(int codigo, Viaje viaje, Usuario usuario) { told.add("solicitado"); }
            public void onViajeAceptado(int codigo, Viaje viaje) { told.add("aceptado"); }
            public void onViajeIniciado(int codigo, Viaje viaje) { told.add("iniciado"); }
            public void onViajeFinalizado(int codigo, Viaje viaje) { told.add("finalizado"); }
            public void onTaxiLibreIniciado(int codigo, Viaje viaje) { told.add("taxi libre"); }
            public void onViajeCancelado(int codigo, Viaje viaje) { told.add("cancelado"); }
            public void onViajeActualizado(int codigo, Viaje viaje) { told.add("actualizado"); }
            public void onWebSocketError(int codigo) { told.add("error " + codigo); }
        });
        String solicitado = "{\"operation\":\"viaje_solicitado\",\"viaje\":" + viaje("solicitado", "") + "}";
        String iniciado = "{\"operation\":\"taxista_viaje_iniciado\",\"viaje\":" + viaje("iniciado", "") + "}";
        String login = "{\"operation\":\"taxista_login\",\"viaje\":" + viaje("iniciado", ",\"taxi_libre\":1") + "}";
        String finalizado = "{\"operation\":\"viaje_actual\",\"viaje\":" + viaje("finalizado", "") + "}";
        String cancelado = "{\"operation\":\"viaje_actual\",\"viaje\":" + viaje("cancelado", "") + "}";
        for (String message : new String[]{iniciado, iniciado, solicitado, login, login, finalizado, finalizado, solicitado, cancelado, "{"})
            ws.onMessage(message);
        // Traced: two iniciado messages give one call; a solicitado while a trip is under way
        // gives none; a login whose trip has taxi_libre 1 adds taxi libre, but the repeated login
        // does not; two finalizado messages give one call; the later solicitado and cancelado are
        // told; the broken "{" ends as error 0.
        assertEquals(Arrays.asList("iniciado", "login", "taxi libre", "login", "finalizado", "solicitado", "cancelado", "error 0"), told);
    }
}
