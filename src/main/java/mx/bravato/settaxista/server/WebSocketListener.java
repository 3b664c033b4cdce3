/*
 * WebSocket calls these from onMessage. onLogin receives the raw login reply, and the trip
 * callbacks receive the reply's codigo (0 when absent) and the parsed Viaje, which may be null.
 * onWebSocketError receives 0 for replies that cannot be parsed.
 */
package mx.bravato.settaxista.server;

import mx.bravato.settaxista.models.Usuario;
import mx.bravato.settaxista.models.Viaje;

import org.json.JSONObject;

public interface WebSocketListener {
    public void onLogin(int codigo, JSONObject configuracion);
    public void onViajeSolicitado(int codigo, Viaje viaje, Usuario usuario);
    public void onViajeAceptado(int codigo, Viaje viaje);
    public void onViajeIniciado(int codigo, Viaje viaje);
    public void onViajeFinalizado(int codigo, Viaje viaje);
    public void onTaxiLibreIniciado(int codigo, Viaje viaje);
    public void onViajeCancelado(int codigo, Viaje viaje);
    public void onViajeActualizado(int codigo, Viaje viaje);

    public void onWebSocketError(int codigo);
}
