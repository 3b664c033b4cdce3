/*
 * Runs as a foreground Android service that keeps the driver's location and a socket connection to
 * the trip server alive, and passes trip commands and events between screens and that server.
 * Intents carrying an action string drive it. The start action stores the session id, takes a
 * partial wake lock, begins fused location updates, posts the ongoing notification and launches a
 * background loop that checks the socket every five seconds. Location fixes update a static last
 * location, which is sent over the socket and attached to trip commands. Socket callbacks update
 * the static current trip and fan out to registered listeners, while trip requests open a request
 * screen and a polling thread waits for a static answer field.
 */
package mx.bravato.settaxista.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import mx.bravato.settaxista.LoginActivity;
import mx.bravato.settaxista.MapActivity;
import mx.bravato.settaxista.R;
import mx.bravato.settaxista.ViajeSolicitudActivity;
import mx.bravato.settaxista.models.Usuario;
import mx.bravato.settaxista.models.Viaje;
import mx.bravato.settaxista.server.WebSocket;
import mx.bravato.settaxista.server.WebSocketListener;

import org.json.JSONObject;

/**
 * One instance serves as the location client callbacks, the location listener and the socket
 * listener, and keeps its state in static fields so screens can read it through static getters
 * without binding.
 */
public class TaxistaService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, WebSocketListener {

    private static final String LOG_TAG = "TaxistaService";

    /**
     * Action strings that onStartCommand compares against the incoming intent's action.
     */
    public static final String ACTION_START = "action_start";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_ACEPTAR_VIAJE = "action_aceptar_viaje";
    public static final String ACTION_INICIAR_VIAJE = "action_iniciar_viaje";
    public static final String ACTION_FINALIZAR_VIAJE = "action_finalizar_viaje";
    public static final String ACTION_CANCELAR_VIAJE = "action_cancelar_viaje";
    public static final String ACTION_FINISH = "action_finish";
    public static final String ACTION_TAXI_LIBRE = "action_taxi_libre";

    /**
     * Values of solicitudRespuesta: the thread started in onViajeSolicitado spins while it is
     * PENDIENTE, sends an acceptance for ACEPTADO and a rejection for any other value, then resets
     * it to INACTIVO.
     */
    public static final int SOLICITUD_STATUS_INACTIVO = 0;
    public static final int SOLICITUD_STATUS_PENDIENTE = 1;
    public static final int SOLICITUD_STATUS_ACEPTADO = 2;
    public static final int SOLICITUD_STATUS_RECHAZADO = 3;

    /**
     * Read from the "idSesion" extra of the start intent and handed to every new WebSocket.
     */
    private static String sessionID;
    private static GoogleApiClient googleApiClient;
    /**
     * Null until the first fix arrives, so sockets built or commands sent before then receive
     * null.
     */
    private static Location lastLocation;
    /**
     * Static so listeners registered by screens outlive a single service instance; they are
     * notified in registration order.
     */
    private static List<TaxistaServiceEventListener> eventListeners = new ArrayList<>();
    private static Viaje currentViaje;
    private static WebSocket ws;
    /**
     * Volatile so the reconnect thread sees the false written by stopCheckWebSocketConnection and
     * leaves its loop after the current sleep.
     */
    private static volatile boolean wsCheckConnection = false;
    private static Thread wsCheckConnectionThread;
    private static Thread wsSendMessageThread;
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Volatile because another thread changes it while the polling thread reads it in a loop;
     * without it that loop could miss the change.
     */
    public static volatile int solicitudRespuesta = SOLICITUD_STATUS_INACTIVO;
    /**
     * Id of the request awaiting an answer, 0 when none; onViajeCancelado compares against it to
     * close the request screen.
     */
    public static int solicitudIdViaje = 0;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    public static Handler uiHandler;

    private IBinder mBinder;

    /**
     * Partial lock keeps the CPU running with the screen off, so location updates and the socket
     * keep working.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        uiHandler = new Handler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service, and nothing is
        // started in that case.
        if(intent == null)
            return START_STICKY_COMPATIBILITY;

        // Callers must set an action, because equals on a null action would throw.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            // Stored before the reconnect loop starts, since each socket it builds takes the
            // session id.
            sessionID = intent.getExtras().getString("idSesion");
            // A start while already running keeps the wake lock it holds
            if(this.wakeLock == null) {
                this.wakeLock = ((PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taxistaServiceWakeLock");
                this.wakeLock.acquire();
            }
            // Location updates are requested before the socket loop, so a fix may already be
            // stored when the first socket is built.
            startLocationUpdates();
            startForegroundNotification();
            startCheckWebSocketConnection();
        }
        else if(action.equals(ACTION_INICIAR_VIAJE)) {
            // With an id_viaje extra that trip is started; otherwise the current trip is used,
            // which must already be set by a server callback.
            if(intent.hasExtra("id_viaje"))
                iniciarViaje(intent.getExtras().getInt("id_viaje"));
            else
                iniciarViaje();
        }
        else if(action.equals(ACTION_TAXI_LIBRE)) {
            iniciarTaxiLibre();
        }
        else if(action.equals(ACTION_FINALIZAR_VIAJE)) {
            finalizarViaje();
        }
        else if(action.equals(ACTION_CANCELAR_VIAJE)) {
            cancelarViaje(intent.getExtras().getString("motivo"));
        }
        else if(action.equals(ACTION_STOP)) {
            finishService();
        }
        else if(action.equals(ACTION_FINISH)) {
            // Comes from the notification's disconnect button and also closes the open screens,
            // whereas ACTION_STOP only stops the service.
            closeApp();
        }

        // Asks the system to recreate the service if it is killed, which leads to the null-intent
        // case above.
        return START_STICKY;
    }

    /**
     * Builds an ongoing, maximum-priority notification whose tap opens LoginActivity and whose
     * button sends ACTION_FINISH back to this service; startForeground ties it to the service's
     * foreground state.
     */
    void startForegroundNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("SET Taxista");
        inboxStyle.addLine("SET Taxista está ejecutándose");
        mBuilder.setStyle(inboxStyle);

        Intent defaultIntent = new Intent(this, LoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, defaultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        Intent stopIntent = new Intent(this, TaxistaService.class);
        stopIntent.setAction(TaxistaService.ACTION_FINISH);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        mBuilder.addAction(R.drawable.places_ic_clear, "Desconectar", stopPendingIntent);

        Notification notification = mBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The static client is built once and reused across starts until onDestroy clears it; once
     * connected, onConnected requests the updates.
     */
    void startLocationUpdates() {
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Already connected: the updates are asked for again, as after a permission grant
        if(googleApiClient.isConnected())
            onConnected(null);
        googleApiClient.connect();
    }

    /**
     * Builds a fresh socket on each call from the current session id and last location, and
     * registers this service as its listener; failures are only logged and the reconnect loop
     * tries again on its next pass.
     */
    void connectWebSocket()
    {
        try {
            ws = new WebSocket(new URI("wss://taxi-server.example:8080"), sessionID, lastLocation);
            ws.connect();
            ws.setListener(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Clearing ws after closing lets the reconnect loop's null check treat the socket as down.
     */
    void disconnectWebSocket() {
        try {
            if(ws != null) {
                ws.close();
                ws = null;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the activity method of the same name, this always posts, even when called on the main
     * thread.
     */
    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * The flag is set before the alive check, so a loop that is still running keeps going instead
     * of a second thread being started.
     */
    void startCheckWebSocketConnection() {
        wsCheckConnection = true;

        if(wsCheckConnectionThread != null && wsCheckConnectionThread.isAlive())
            return;

        // Reconnects the socket every 5 seconds while it is down
        wsCheckConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass checks the socket and then sleeps 5000 ms, so a dropped connection
                    // is retried within about five seconds; an exception ends the thread, and the
                    // next start then creates a new one because isAlive is false.
                    while (wsCheckConnection) {
                        if(ws == null || !ws.isConnected()) {
                            connectWebSocket();
                        }
                        Thread.sleep(5000);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            }
        });
        wsCheckConnectionThread.start();
    }

    /**
     * Clearing the flag ends the loop at its next check, and the socket is closed right away.
     */
    void stopCheckWebSocketConnection() {
        wsCheckConnection = false;
        disconnectWebSocket();
    }

    TaxistaService getService() {
        return this;
    }

    /**
     * Finishes each of the three screens that currently has a live instance, then stops the
     * service.
     */
    public void closeApp() {
        if(LoginActivity.getActivity() != null)
            LoginActivity.getActivity().finish();

        if(MapActivity.getActivity() != null)
            MapActivity.getActivity().finish();

        if(ViajeSolicitudActivity.getActivity() != null)
            ViajeSolicitudActivity.getActivity().finish();

        finishService();
    }

    /**
     * stopSelf leads to onDestroy, which releases the wake lock and the location client.
     */
    public void finishService() {
        stopCheckWebSocketConnection();
        stopForeground(true);
        stopSelf();
    }

    public void iniciarViaje() {
        ws.iniciarViaje(currentViaje.getId(), lastLocation);
    }

    public void iniciarViaje(int id_viaje) {
        ws.iniciarViaje(id_viaje, lastLocation);
    }

    /**
     * A started current trip gives free-taxi mode that trip's id; otherwise 0 is sent as the trip
     * id.
     */
    public void iniciarTaxiLibre() {
        if(currentViaje != null && currentViaje.getStatus() == Viaje.STATUS.INICIADO) {
            ws.iniciarTaxiLibre(currentViaje.getId(), lastLocation);
        }
        else {
            ws.iniciarTaxiLibre(0, lastLocation);
        }
    }

    /**
     * Needs a current trip; onViajeFinalizado and onViajeCancelado clear it to null.
     */
    public void finalizarViaje() {
        ws.finalizarViaje(currentViaje.getId(), lastLocation);
    }

    public void cancelarViaje(String motivo) {
        ws.cancelarViaje(currentViaje.getId(), motivo);
    }

    /**
     * Launches the given package, or its store page when it has no launch intent; NEW_TASK is
     * needed because the context may not be an activity.
     */
    public static void openApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                // Not installed: open its store page
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+packageName));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    //****************
    //STATIC GET/SET
    //****************

    public static boolean isConnected() {
        // Only valid once a socket exists, since ws is null before the first connection and after
        // stopping.
        return ws.isConnected();
    }

    public static WebSocket getWebSocketConnection() {
        return ws;
    }

    public static Viaje getCurrentViaje() {
        return currentViaje;
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public static void addEventListener(TaxistaServiceEventListener eventListener) {
        if(eventListeners == null)
            eventListeners = new ArrayList<>();
        eventListeners.add(eventListener);
    }

    /**
     * Removes every entry that is the same object; i-- rechecks the slot the next element shifts
     * into, e.g. for [a,b,b], removing b at index 1 leaves [a,b] and index 1 is checked again.
     */
    public static void removeEventListener(TaxistaServiceEventListener eventListener) {
        if(eventListeners != null) {
            for(int i = 0; i < eventListeners.size(); i++) {
                if(eventListeners.get(i) == eventListener)
                    eventListeners.remove(i--);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(this.wakeLock != null)
            this.wakeLock.release();
        // Ends the reconnect loop and closes the socket, whichever path led to the destroy.
        stopCheckWebSocketConnection();
        // The location client is let go, so the next start builds one for its own service
        if(googleApiClient != null) {
            if(googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Fine location is checked on every connect; without the grant nothing is requested until
        // startLocationUpdates calls this again.
        int accessPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if(accessPermission == PackageManager.PERMISSION_GRANTED) {
            LocationRequest locationRequest = new LocationRequest();
            // Asks for a fix every 10 s, accepts one as often as every 5 s, at high accuracy.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first, so later trip commands carry the newest fix even while the socket is down.
        lastLocation = location;
        Log.v(LOG_TAG, "location: " + location.getLatitude() + ", " + location.getLongitude());
        if (ws != null && ws.isConnected()) {
            ws.sendUbicacion(location);
        }
    }

    @Override
    public void onLogin(int status, final JSONObject response) {
        // Sends the stored fix right after login instead of waiting up to 10 s for the next
        // update.
        if(lastLocation != null) {
            ws.sendUbicacion(lastLocation);
        }
    }

    @Override
    public void onViajeSolicitado(int status, final Viaje viaje, final Usuario pasajero) {
        try {

            // While one request awaits an answer, further requests are dropped with no reply sent.
            if(solicitudRespuesta == SOLICITUD_STATUS_PENDIENTE)
                return;

            // NEW_TASK is required to start an activity from a service; the screen receives only
            // the passenger's name and photo.
            Intent intent = new Intent(this, ViajeSolicitudActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("detalles", pasajero.getNombreCompleto());
            intent.putExtra("foto", pasajero.getFoto());
            startActivity(intent);

            // Marked pending with the trip id stored, so a cancellation of this trip can close the
            // request screen.
            solicitudRespuesta = SOLICITUD_STATUS_PENDIENTE;
            solicitudIdViaje = viaje.getId();
            // Waits until the request screen sets an answer, then sends it
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms and ignores interruptions, so only a change to
                    // solicitudRespuesta ends the wait.
                    while(solicitudRespuesta == SOLICITUD_STATUS_PENDIENTE) {
                        try { Thread.sleep(100); } catch (InterruptedException ex) { }
                    }
                    if(solicitudRespuesta == SOLICITUD_STATUS_ACEPTADO)
                        ws.aceptarViaje(viaje.getId(), lastLocation);
                    else
                        ws.rechazarViaje(viaje.getId());
                    // The reset lets the next request through the pending check above.
                    solicitudRespuesta = SOLICITUD_STATUS_INACTIVO;
                    solicitudIdViaje = 0;
                }
            })).start();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "error TaxistaService > onViajeSolicitado", ex);
        }
    }

    @Override
    public void onViajeAceptado(int status, final Viaje viaje) {
        // Stored before the map opens, so screens reading getCurrentViaje see the accepted trip.
        currentViaje = viaje;

        // The map is opened only when it has no live instance; listeners are notified either way.
        if(MapActivity.getActivity() == null) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(MapActivity.ACTION_VIAJE_ACEPTADO);
            intent.putExtra("codigo", status);
            startActivity(intent);
        }

        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onViajeAceptado(status, viaje);
        }
    }

    @Override
    public void onViajeIniciado(int status, final Viaje viaje) {
        currentViaje = viaje;
        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onViajeIniciado(viaje);
        }
    }

    @Override
    public void onTaxiLibreIniciado(int status, final Viaje viaje) {
        currentViaje = viaje;
        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onTaxiLibreIniciado(viaje);
        }
    }

    @Override
    public void onViajeFinalizado(int status, final Viaje viaje) {
        // Clearing the trip makes a later iniciarTaxiLibre send 0 as the trip id.
        currentViaje = null;
        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onViajeFinalizado(viaje);
        }
    }

    @Override
    public void onViajeCancelado(int status, final Viaje viaje) {
        // A cancelled pending request only closes the request screen; a cancelled current trip is
        // cleared and announced; any other id is ignored.
        if(solicitudIdViaje == viaje.getId()) {
            ViajeSolicitudActivity act = ViajeSolicitudActivity.getActivity();
            if(act != null) {
                act.finish();
            }
        }
        else if(currentViaje != null && currentViaje.getId() == viaje.getId()) {
            currentViaje = null;
            for (int i = 0; i < eventListeners.size(); i++) {
                eventListeners.get(i).onViajeCancelado(viaje);
            }
        }
    }

    @Override
    public void onViajeActualizado(int status, final Viaje viaje) {
        // The trip is replaced by the server's updated copy before listeners see it.
        currentViaje = viaje;
        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onViajeActualizado(viaje);
        }
    }

    @Override
    public void onWebSocketError(int status) {
        // Socket errors reach listeners as service errors with the same code.
        for(int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).onTaxistaServiceError(status);
        }
    }
}
