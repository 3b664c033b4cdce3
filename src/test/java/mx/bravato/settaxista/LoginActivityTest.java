/*
 * Drives the login screen through the shared TaxistaTestCase phone and checks four paths. A right
 * password stores the session and opens the map with the driver's data. A wrong password, empty
 * fields and bad server replies each show a dialog and leave the form usable. A stored session
 * skips the form, and logout clears the session and stops the service. Each test shares the base
 * class's server, app and service fields, and the base class resets static state between tests.
 */
package mx.bravato.settaxista;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends TaxistaTestCase {

    @Test
    public void rightPasswordOpensMapWithDriver() throws Exception {
        MapActivity map = loginToMap();
        SharedPreferences prefs = app.getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        // The session kept in preferences must be the one the service sent in its last
        // taxista_login message over the WebSocket.
        assertEquals(prefs.getString("sessionID", null), lastSent("taxista_login").getString("sesion"));
        assertTrue(prefs.getString("taxista", "").contains("Sitio Reforma"));
        String shown = texts(map.findViewById(android.R.id.content));
        // texts() ends each TextView with a newline, so the name, site and unit code must sit in
        // three consecutive TextViews in this order.
        assertTrue(shown, shown.contains("Juan Pérez Gómez\nSitio Reforma\nECO-0457"));
        // The photo arrives after the rest of the screen, so frames are run until its view turns
        // visible.
        waitFor("the driver's photo", () -> map.findViewById(R.id.imgFotoTaxista).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = launch(new Intent(app, LoginActivity.class));
        tryLogin(login, "jperez", "otra");
        dialog("Usuario y contraseña incorrectos");
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        // A refusal must store no session.
        assertNull(app.getSharedPreferences("settaxista", Context.MODE_PRIVATE).getString("sessionID", null));

        // The screen is left before the answer comes: nothing shows and nothing fails
        LoginActivity left = launch(new Intent(app, LoginActivity.class));
        tryLogin(left, "jperez", "otra");
        // The activity is destroyed while its login request is still on its way.
        close(left);
        // Fifty frames with 20 ms sleeps between them give the reply time to arrive and its
        // callback to run against the closed screen. The test only fails if something throws.
        for (int i = 0; i < 50; i++) {
            frame();
            Thread.sleep(20);
        }
    }

    @Test
    public void emptyFieldsAndBadRepliesKeepTheForm() throws Exception {
        LoginActivity login = launch(new Intent(app, LoginActivity.class));
        tryLogin(login, "jperez", "");
        // The dialog is dismissed so the next dialog() call sees a new dialog rather than this
        // one.
        dialog("Campos Vacios").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two rounds: null becomes an HTTP 500 with no body, and the other is a 200 that carries
        // only a code. Both must end in the generic error dialog.
        for (final String reply : new String[]{null, "{\"codigo\":1000}"}) {
            server.http.createContext("/api/v2/loginTaxista", exchange -> {
                byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells the HTTP server that no body follows, which is what an
                // empty reply needs.
                exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            try {
                tryLogin(login, "jperez", "taxi2024");
                dialog("Ocurrió un error inesperado").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
                assertFalse(login.isFinishing());
            } finally {
                // The path is removed each round, because the next round registers a handler on
                // the same path again.
                server.http.removeContext("/api/v2/loginTaxista");
            }
        }
    }

    @Test
    public void storedSessionForwardsToMapAndLogoutClearsIt() throws Exception {
        MapActivity map = loginToMap();
        // Captured now, before the second start, so the test can check that this same lock is
        // released at the end.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        LoginActivity again = launch(new Intent(app, LoginActivity.class));
        // With a session already stored, the login screen finishes itself and forwards to the map.
        assertTrue(again.isFinishing());
        startedActivity(MapActivity.class);
        runStartedServices();

        map.findViewById(R.id.btnLogout).performClick();
        dialog("¿Deseas cerrar sesión?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        assertTrue(map.isFinishing());
        LoginActivity login = launch(startedActivity(LoginActivity.class));
        // The login screen opened by logout carries ACTION_LOGOUT and, unlike the launch above,
        // stays open.
        assertEquals(LoginActivity.ACTION_LOGOUT, login.getIntent().getAction());
        assertFalse(login.isFinishing());
        assertNull(app.getSharedPreferences("settaxista", Context.MODE_PRIVATE).getString("sessionID", null));
        List<Intent> services = runStartedServices();
        // The last service intent started is the stop request.
        assertEquals(TaxistaService.ACTION_STOP, services.get(services.size() - 1).getAction());
        assertNull(TaxistaService.getWebSocketConnection());
        // Started twice, the service held one wake lock, let go once it is destroyed
        service.destroy();
        // Cleared so tearDownPhone does not stop and destroy the service a second time.
        service = null;
        assertFalse(wakeLock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
