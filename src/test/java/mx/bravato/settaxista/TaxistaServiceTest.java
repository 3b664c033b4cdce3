/*
 * Checks the foreground service that keeps the driver online. After login it holds a wake lock and
 * shows a notification with a disconnect action. It sends each new position and logs in again with
 * the same session and the last position after the socket drops. The disconnect action closes the
 * map and stops the service, and the GPS requests end once both are destroyed. A last test covers
 * calls other code makes: APIClient.logout, TaxistaService.openApp and ExceptionHandler.
 */
package mx.bravato.settaxista;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mx.bravato.settaxista.network.HttpRequestCallback;
import mx.bravato.settaxista.server.APIClient;
import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaxistaServiceTest extends TaxistaTestCase {

    @Test
    public void goesOnlineSendsPositionsAndReconnects() throws Exception {
        loginToMap();
        // Login leaves the service in the foreground with a held wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(String.valueOf(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0]).contains("SET Taxista está ejecutándose"));
        assertEquals("Desconectar", notification.actions[0].title);
        // Kept so the reconnection can be checked to reuse this session.
        String sesion = lastSent("taxista_login").getString("sesion");

        moveTo(LAT + 0.001, LNG);
        // Each fix reaches the server as a taxista_actualizar_posicion message carrying the new
        // latitude.
        waitFor("the new position", () -> lastSent("taxista_actualizar_posicion").optDouble("posicion_lat") == LAT + 0.001);

        int sent = server.mensajes.size();
        // The socket is closed from the client side. The service must reconnect without help and
        // send a new taxista_login message.
        TaxistaService.getWebSocketConnection().closeBlocking();
        waitFor("the reconnection", () -> sentSince(sent).stream().anyMatch(m -> m.optString("operacion").equals("taxista_login")));
        JSONObject login = lastSent("taxista_login");
        assertEquals(sesion, login.getString("sesion"));
        // The new login carries the last fix, LAT + 0.001, and not the first one.
        assertEquals(LAT + 0.001, login.getDouble("posicion_lat"), 0);
    }

    @Test
    public void disconnectFromNotificationClosesTheApp() throws Exception {
        MapActivity map = loginToMap();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Delivers the notification action's saved intent to the service as the system would.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 0);
        assertTrue(map.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(TaxistaService.getWebSocketConnection());
        // The system destroys both; the GPS is asked for no more fixes
        close(map);
        service.destroy();
        service = null;
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Restarted by the system with no intent, then stopped
        ServiceController<TaxistaService> restarted = Robolectric.buildService(TaxistaService.class).create();
        // A restart by the system passes a null intent, and the service must accept it without
        // throwing.
        restarted.get().onStartCommand(null, 0, 0);
        restarted.withIntent(new Intent(TaxistaService.ACTION_STOP)).startCommand(0, 0).destroy();
    }

    @Test
    public void publicCalls() throws Exception {
        MapActivity map = loginToMap();
        // Capacity one: add() throws if a second answer arrives, so exactly one callback is
        // expected.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        new APIClient(app).logout(lastSent("taxista_login").getString("sesion"), new HttpRequestCallback() {
            public void onSuccess(Object response) {
                answers.add(response);
            }

            public void onError(String errorMessage) {
                answers.add(errorMessage);
            }
        });
        waitFor("the logout answer", () -> !answers.isEmpty());
        // waitFor has already seen the answer, so a poll with no timeout is enough. The logout
        // must reply with code 1000.
        assertEquals(1000, ((JSONObject) answers.poll(0, TimeUnit.SECONDS)).getInt("codigo"));

        // For another package the call opens the market page for that id.
        TaxistaService.openApp(app, "mx.example.otra");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=mx.example.otra"), store.getData());
        // For the app's own package the call starts MainActivity.
        TaxistaService.openApp(app, app.getPackageName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new ExceptionHandler() {
            // Overridden so the handler shows its dialog on the map screen.
            Activity getActivity() {
                return map;
            }
        }.uncaughtException(Thread.currentThread(), new IllegalStateException("sin memoria"));
        // The handler logs the exception's message under the tag "ExceptionHandler" before showing
        // the dialog.
        assertTrue(ShadowLog.getLogsForTag("ExceptionHandler").get(0).msg.contains("sin memoria"));
        dialog("aaa");
    }
}
