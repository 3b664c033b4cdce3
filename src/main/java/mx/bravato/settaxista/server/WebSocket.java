/*
 * Keeps a socket connection to the server for a logged-in driver, sending JSON commands and
 * turning the server's JSON replies into WebSocketListener callbacks. onOpen sends a taxista_login
 * with the session id and the last known position, and sendUbicacion keeps that position current.
 * The trip commands each send an operacion string with the session and the trip id. onMessage
 * reads each reply's operation, optional codigo, viaje and usuario, and uses the viajeStatus field
 * as a local state machine, so that trip callbacks are guarded by the current status. Messages
 * that arrive before a listener is set are dropped.
 */
package mx.bravato.settaxista.server;

import android.location.Location;
import android.util.Log;

import java.net.URI;

import mx.bravato.settaxista.models.Usuario;
import mx.bravato.settaxista.models.Viaje;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocket extends WebSocketClient {

    public static final String LOG_TAG = "WebSocket";
    /**
     * Set by onOpen and cleared by onClose; onError leaves it alone, so isConnected reflects only
     * open and close events.
     */
    private boolean connected = false;

    private WebSocketListener listener;
    // Viaje.STATUS del viaje en curso: INACTIVO (sin viaje), SOLICITADO, ACEPTADO, INICIADO o TAXIMETRO
    private int viajeStatus = Viaje.STATUS.INACTIVO;
    /**
     * Session id placed in the "sesion" field of every outgoing message.
     */
    private String sessionid;
    /**
     * Last position known to this socket: seeded by the constructor, replaced by sendUbicacion,
     * and read by onOpen for the login message. It may be null.
     */
    private Location lastLocation;

    public WebSocket(URI serverUri, String sessionid, Location location) {
        super(serverUri);
        this.sessionid = sessionid;
        this.lastLocation = location;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        connected = true;
        Log.v(LOG_TAG, "onOpen");
        try {
            JSONObject loginJson = new JSONObject();
            loginJson.put("sesion", this.sessionid);
            loginJson.put("operacion", "taxista_login");
            // If no location is known yet, the login still goes out, with 0,0 as the position.
            if(lastLocation != null) {
                loginJson.put("posicion_lat", lastLocation.getLatitude());
                loginJson.put("posicion_lng", lastLocation.getLongitude());
            } else {
                loginJson.put("posicion_lat", 0);
                loginJson.put("posicion_lng", 0);
            }
            // The login is sent as soon as the handshake completes, without waiting for any
            // caller.
            this.send(loginJson.toString());
        } catch(JSONException e) {}
    }

    public int getViajeStatus() {
        return viajeStatus;
    }

    public void sendUbicacion(Location location) {
        try {
            // Stored before the message is built, so the next onOpen logs in with this position.
            lastLocation = location;
            JSONObject ubicacionJson = new JSONObject();
            ubicacionJson.put("sesion", this.sessionid);
            ubicacionJson.put("posicion_lat", location.getLatitude());
            ubicacionJson.put("posicion_lng", location.getLongitude());
            ubicacionJson.put("operacion", "taxista_actualizar_posicion");
            this.send(ubicacionJson.toString());
        } catch(JSONException e) {}
    }

    /**
     * Only sends the command; viajeStatus changes when the server's viaje_aceptado reply arrives
     * in onMessage.
     */
    public void aceptarViaje(int id_viaje, Location location) {
        try{
            JSONObject aceptarViajeJson = new JSONObject();
            aceptarViajeJson.put("sesion", this.sessionid);
            // A request can be accepted before the phone's first fix
            if(location != null) {
                aceptarViajeJson.put("posicion_lat", location.getLatitude());
                aceptarViajeJson.put("posicion_lng", location.getLongitude());
            } else {
                aceptarViajeJson.put("posicion_lat", 0);
                aceptarViajeJson.put("posicion_lng", 0);
            }
            aceptarViajeJson.put("operacion", "taxista_aceptar_viaje");
            aceptarViajeJson.put("id_viaje", id_viaje);
            this.send(aceptarViajeJson.toString());
        } catch(JSONException e) {}
    }

    /**
     * Unlike in aceptarViaje, location must not be null here, because getLatitude is called on it
     * directly. The same holds for iniciarTaxiLibre and finalizarViaje.
     */
    public void iniciarViaje(int id_viaje, Location location) {
        try{
            JSONObject iniciarViajeJson = new JSONObject();
            iniciarViajeJson.put("sesion", this.sessionid);
            iniciarViajeJson.put("posicion_lat", location.getLatitude());
            iniciarViajeJson.put("posicion_lng", location.getLongitude());
            iniciarViajeJson.put("operacion", "taxista_iniciar_viaje");
            iniciarViajeJson.put("id_viaje", id_viaje);
            this.send(iniciarViajeJson.toString());
        } catch(JSONException e) {}
    }

    public void iniciarTaxiLibre(int id_viaje, Location location) {
        try{
            JSONObject iniciarTaxiLibreJson = new JSONObject();
            iniciarTaxiLibreJson.put("sesion", this.sessionid);
            iniciarTaxiLibreJson.put("posicion_lat", location.getLatitude());
            iniciarTaxiLibreJson.put("posicion_lng", location.getLongitude());
            iniciarTaxiLibreJson.put("operacion", "taxista_iniciar_taxi_libre");
            iniciarTaxiLibreJson.put("id_viaje", id_viaje);
            this.send(iniciarTaxiLibreJson.toString());
        } catch(JSONException e) {}
    }

    public void finalizarViaje(int id_viaje, Location location) {
        try{
            JSONObject finalizarViajeJson = new JSONObject();
            finalizarViajeJson.put("sesion", this.sessionid);
            finalizarViajeJson.put("posicion_lat", location.getLatitude());
            finalizarViajeJson.put("posicion_lng", location.getLongitude());
            finalizarViajeJson.put("operacion", "taxista_finalizar_viaje");
            finalizarViajeJson.put("id_viaje", id_viaje);
            this.send(finalizarViajeJson.toString());
        } catch(JSONException e) {}
    }

    /**
     * No position is sent; the reason goes in motivo_cancelacion, and the status changes only when
     * a cancellation reply comes back.
     */
    public void cancelarViaje(int id_viaje, String motivo_cancelacion) {
        try{
            JSONObject cancelarViajeJson = new JSONObject();
            cancelarViajeJson.put("sesion", this.sessionid);
            cancelarViajeJson.put("motivo_cancelacion", motivo_cancelacion);
            cancelarViajeJson.put("operacion", "taxista_cancelar_viaje");
            cancelarViajeJson.put("id_viaje", id_viaje);
            this.send(cancelarViajeJson.toString());
        } catch(JSONException e) {}
    }

    /**
     * Sends nothing to the server and ignores id_viaje; it only resets viajeStatus to INACTIVO, so
     * the next viaje_solicitado reaches the listener again.
     */
    public void rechazarViaje(int id_viaje) {
        viajeStatus = Viaje.STATUS.INACTIVO;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String response) {
        Log.v(LOG_TAG, "onMessage: " + response);
        // Without a listener the message is only logged, not parsed, so viajeStatus does not
        // change.
        if(listener != null) {
            try {
                JSONObject res = new JSONObject(response);
                // operation is required: a reply without it throws JSONException and ends in
                // onWebSocketError(0).
                String operation = res.getString("operation");
                // codigo defaults to 0 when it is absent or null, and it is passed unchanged to
                // every callback.
                int codigo = 0;
                if(res.has("codigo") && !res.isNull("codigo")) {
                    codigo = res.getInt("codigo");
                }
                Viaje viaje = null;
                if(res.has("viaje") && !res.isNull("viaje")) {
                    viaje = new Viaje(res.getJSONObject("viaje"));
                    // Only for usuario_viaje_cancelado, the trip is marked as cancelled by the
                    // user before any callback sees it.
                    if(operation.equals("usuario_viaje_cancelado")) {
                        viaje.setCanceladoPorUsuario(true);
                    }
                }
                Usuario usuario = null;
                if(res.has("usuario") && !res.isNull("usuario")) {
                    usuario = new Usuario(res.getJSONObject("usuario"));
                }

                // A login reply may carry the trip the server still has in progress. The checks
                // below compare its status with viajeStatus and replay the missing callbacks. For
                // example, a client at INACTIVO that receives a viaje in ACEPTADO gets
                // onViajeAceptado once, and a second such login reply triggers nothing.
                if(operation.equals("taxista_login")) {
                    this.listener.onLogin(codigo, res);
                    if(viaje != null) {
                        // Si se supone que aun tenemos un servicio en progreso pero el status
                        // es diferente para entonces simular las notificaciones
                        if(viaje.getStatus() == Viaje.STATUS.ACEPTADO && viajeStatus != Viaje.STATUS.ACEPTADO) {
                            viajeStatus = Viaje.STATUS.ACEPTADO;
                            this.listener.onViajeAceptado(codigo, viaje);
                        }

                        // Server statuses INICIADO and TAXIMETRO are split by the trip's
                        // isTaxiLibre flag: if it is true the local status becomes TAXIMETRO with
                        // onTaxiLibreIniciado, otherwise INICIADO with onViajeIniciado.
                        if(viaje.getStatus() == Viaje.STATUS.INICIADO || viaje.getStatus() == Viaje.STATUS.TAXIMETRO) {
                            if(!viaje.isTaxiLibre() && viajeStatus != Viaje.STATUS.INICIADO) {
                                viajeStatus = Viaje.STATUS.INICIADO; // Es importante este cambio o notificará sobre el viaje de nuevo
                                this.listener.onViajeIniciado(codigo, viaje);
                            }
                            if(viaje.isTaxiLibre() && viajeStatus != Viaje.STATUS.TAXIMETRO) {
                                viajeStatus = Viaje.STATUS.TAXIMETRO;
                                this.listener.onTaxiLibreIniciado(codigo, viaje);
                            }
                        }

                        // Finished or cancelled trips are reported only while this client still
                        // holds an active status, so a client already at INACTIVO ignores them.
                        if(viaje.getStatus() == Viaje.STATUS.FINALIZADO && viajeStatus != Viaje.STATUS.INACTIVO) {
                            viajeStatus = Viaje.STATUS.INACTIVO;
                            this.listener.onViajeFinalizado(codigo, viaje);
                        }

                        if(viaje.getStatus() == Viaje.STATUS.CANCELADO && viajeStatus != Viaje.STATUS.INACTIVO) {
                            viajeStatus = Viaje.STATUS.INACTIVO;
                            this.listener.onViajeCancelado(codigo, viaje);
                        }
                    }
                }
                // This is a separate if rather than an else-if of the login branch, but the
                // operation strings differ, so at most one branch runs. Here each server status
                // maps straight to the same local status, regardless of isTaxiLibre.
                if(operation.equals("viaje_actual")) {
                    if(viaje.getStatus() == Viaje.STATUS.ACEPTADO && viajeStatus != Viaje.STATUS.ACEPTADO) {
                        viajeStatus = Viaje.STATUS.ACEPTADO;
                        this.listener.onViajeAceptado(codigo, viaje);
                    }

                    if(viaje.getStatus() == Viaje.STATUS.INICIADO && viajeStatus != Viaje.STATUS.INICIADO) {
                        viajeStatus = Viaje.STATUS.INICIADO;
                        this.listener.onViajeIniciado(codigo, viaje);
                    }

                    if(viaje.getStatus() == Viaje.STATUS.TAXIMETRO && viajeStatus != Viaje.STATUS.TAXIMETRO) {
                        viajeStatus = Viaje.STATUS.TAXIMETRO;
                        this.listener.onTaxiLibreIniciado(codigo, viaje);
                    }

                    if(viaje.getStatus() == Viaje.STATUS.FINALIZADO && viajeStatus != Viaje.STATUS.INACTIVO) {
                        viajeStatus = Viaje.STATUS.INACTIVO;
                        this.listener.onViajeFinalizado(codigo, viaje);
                    }

                    if(viaje.getStatus() == Viaje.STATUS.CANCELADO && viajeStatus != Viaje.STATUS.INACTIVO) {
                        viajeStatus = Viaje.STATUS.INACTIVO;
                        this.listener.onViajeCancelado(codigo, viaje);
                    }
                } else if(operation.equals("taxista_actualizar_posicion")) {
                    // Position echoes reach the listener only while some trip status is active;
                    // viaje is null if the reply carries none.
                    if(viajeStatus != Viaje.STATUS.INACTIVO) {
                        this.listener.onViajeActualizado(codigo, viaje);
                    }
                } else if(operation.equals("viaje_solicitado")) {
                    if(viajeStatus == Viaje.STATUS.INACTIVO) { // Si no tiene viaje entonces lo puede solicitar, si no, simplemente no lo tiene disponible el taxista
                        viajeStatus = Viaje.STATUS.SOLICITADO;
                        this.listener.onViajeSolicitado(codigo, viaje, usuario);
                    }
                } else if(operation.equals("viaje_aceptado")) {
                    if(viajeStatus != Viaje.STATUS.ACEPTADO) {
                        // The listener is notified in both cases, but with codigo 2065 the status
                        // goes back to INACTIVO instead of ACEPTADO, so a later viaje_solicitado
                        // is passed on again.
                        viajeStatus = codigo == 2065 ? Viaje.STATUS.INACTIVO : Viaje.STATUS.ACEPTADO;
                        this.listener.onViajeAceptado(codigo, viaje);
                    }
                } else if(operation.equals("taxista_viaje_iniciado")) {
                    if(viajeStatus != Viaje.STATUS.INICIADO) {
                        viajeStatus = Viaje.STATUS.INICIADO;
                        this.listener.onViajeIniciado(codigo, viaje);
                    }
                } else if(operation.equals("taxi_libre_iniciado")) {
                    if(viajeStatus != Viaje.STATUS.TAXIMETRO) {
                        viajeStatus = Viaje.STATUS.TAXIMETRO;
                        this.listener.onTaxiLibreIniciado(codigo, viaje);
                    }
                } else if(operation.equals("taxista_viaje_finalizado")) {
                    if(viajeStatus != Viaje.STATUS.INACTIVO) {
                        viajeStatus = Viaje.STATUS.INACTIVO;
                        this.listener.onViajeFinalizado(codigo, viaje);
                    }

                } else if(operation.equals("usuario_viaje_cancelado")) {
                    // Both cancellation operations end the same way; only usuario_viaje_cancelado
                    // also had the cancelled-by-user flag set above.
                    if(viajeStatus != Viaje.STATUS.INACTIVO) {
                        viajeStatus = Viaje.STATUS.INACTIVO;
                        this.listener.onViajeCancelado(codigo, viaje);
                    }

                } else if(operation.equals("taxista_viaje_cancelado")) {
                    if(viajeStatus != Viaje.STATUS.INACTIVO) {
                        viajeStatus = Viaje.STATUS.INACTIVO;
                        this.listener.onViajeCancelado(codigo, viaje);
                    }

                }
            } catch(JSONException e) {
                // Any JSONException while reading the reply is reported with code 0.
                this.listener.onWebSocketError(0);
            }
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only the flag is cleared; viajeStatus and lastLocation are kept.
        connected = false;
    }

    @Override
    public void onError(Exception e) {
        // Only logs the cause and each stack frame; no listener callback is made, and connected is
        // not changed.
        Log.e(LOG_TAG,"Error en Websocket: "+e.getCause());
        for(int i=0;i<e.getStackTrace().length;i++)
            Log.e(LOG_TAG,"  "+e.getStackTrace()[i].toString());
        Log.e(LOG_TAG,"- - - - - - -");
    }

    public boolean isConnected() {
        return connected;
    }

}
