/*
 * Checks that the launcher screen opens the login screen when no session is stored, and otherwise
 * opens the map and starts the service exactly once with ACTION_START and the stored session in
 * "idSesion".
 */
package mx.bravato.settaxista;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.List;

import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends TaxistaTestCase {

    @Test
    public void opensLoginWithoutSessionAndMapWithStoredSession() throws Exception {
        launch(new Intent(app, MainActivity.class));
        startedActivity(LoginActivity.class);

        app.getSharedPreferences("settaxista", Context.MODE_PRIVATE).edit()
                .putString("sessionID", "s-1").putString("taxista", "{\"nombre\":\"Juan\"}").commit();
        launch(new Intent(app, MainActivity.class));
        startedActivity(MapActivity.class);
        List<Intent> services = runStartedServices();
        assertEquals(1, services.size());
        assertEquals(TaxistaService.ACTION_START, services.get(0).getAction());
        assertEquals("s-1", services.get(0).getStringExtra("idSesion"));
    }
}
