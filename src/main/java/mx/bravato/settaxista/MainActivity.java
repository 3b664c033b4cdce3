/*
 * Entry screen with no layout of its own: it reads the stored session and opens MapActivity, after
 * starting TaxistaService, or LoginActivity, each for a result. onActivityResult clears the
 * session when the returned intent carries a true "logout" extra, routes again on RESULT_OK and
 * finishes otherwise, so leaving the child screen any other way closes this one too. The session
 * id is copied into both this class's and LoginActivity's static field.
 */
package mx.bravato.settaxista;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import mx.bravato.settaxista.server.APIClient;
import mx.bravato.settaxista.service.TaxistaService;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MainActivity";
    private static MainActivity mainActivity;
    public static String sessionID;
    public static final String ACTION_FINISH = "action_finish";
    private APIClient apiClient;
    private boolean isWebSocketConnected = false;
    /**
     * The two request codes differ, but onActivityResult handles both the same way.
     */
    private static final int ACTIVITY_RESULT_LOGIN = 21;
    private static final int ACTIVITY_RESULT_MAP = 22;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getActivity until onDestroy clears it.
        mainActivity = this;

        checkCurrentSesion();
        requestLocationPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume: a resolvable problem shows the Play services dialog with
        // request code 9000, while an unresolvable one finishes this screen.
        checkPlayServices();
    }

    /**
     * Enviar al background Service el intent para iniciarlo
     */
    private void startBackgroundService() {
        Intent taxistaServiceIntent = new Intent(this, TaxistaService.class);
        taxistaServiceIntent.putExtra("idSesion", sessionID);
        taxistaServiceIntent.setAction(TaxistaService.ACTION_START);
        startService(taxistaServiceIntent);
    }

    /**
     * Recuperar la sesion del usuario y taxista de las SharedPreferences
     */
    private void checkCurrentSesion() {
        SharedPreferences settings = getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        // Also copied into LoginActivity's static field so that screen's startBackgroundService
        // sends the same id.
        sessionID = LoginActivity.sessionID = settings.getString("sessionID", null);
        if (sessionID != null) {
            startBackgroundService();
            Intent intent = new Intent(this, MapActivity.class);
            // Started for a result so that leaving the map comes back through onActivityResult.
            startActivityForResult(intent, ACTIVITY_RESULT_MAP);
        }
        else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
        }
    }

    /**
     * Solicitar permiso para acceder a la ubicacion del dispositivo
     */
    private void requestLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Asked only when the permission is currently denied.
        if(permissionCheck == PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},  0);
    }

    /**
     * Instancia del Activity mientras existe
     * @return Instancia del MainActivity
     */
    public static MainActivity getActivity() {
        return mainActivity;
    }

    /**
     * Checar que la version de Google Play Services sea compatible con la aplicacion
     */
    private boolean checkPlayServices() {
        boolean result = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                finish();
            }
            result = false;
        }
        return result;
    }


    /**
     * Borrar los datos de sesion y detener el background Service
     */
    private void cerrarSesion() {
        stopTaxistaService();
        sessionID = null;

        SharedPreferences settings = getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionID", sessionID);
        editor.commit();
    }

    /**
     * Enviar al background Service el intent para detenerlo
     */
    private void stopTaxistaService() {
        Intent taxistaServiceIntent = new Intent(this, TaxistaService.class);
        taxistaServiceIntent.setAction(TaxistaService.ACTION_STOP);
        startService(taxistaServiceIntent);
    }


    public void setWebSocketStatus(boolean isConnected) {
        isWebSocketConnected = isConnected;
    }

    @Override
    public void onDestroy() {
        MainActivity.mainActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logout runs first so the RESULT_OK reroute below reads a cleared session; for example,
        // the map returning RESULT_OK with logout true stops the service and then opens
        // LoginActivity.
        if(data != null && data.getExtras().getBoolean("logout"))
            cerrarSesion();
        // Any other result code, such as the RESULT_CANCELED a back press leaves, finishes this
        // screen as well.
        if(resultCode == RESULT_OK)
            checkCurrentSesion();
        else
            finish();
    }
}
