/*
 * Lets a driver sign in and keeps the session in the "settaxista" SharedPreferences, where
 * "sessionID" and the JSON "taxista" record together decide whether a session exists. onCreate
 * either clears the session for a logout intent or checks for a stored one. iniciarSesion posts
 * the credentials through the shared APIClient and, on success, stores both values, then reuses
 * checkCurrentSesion to start TaxistaService and open MapActivity. The current instance, the
 * session id and the driver are kept in static fields so other classes can read them, and
 * onDestroy clears the instance so late callbacks skip their dialogs.
 */
package mx.bravato.settaxista;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import mx.bravato.settaxista.models.Taxista;
import mx.bravato.settaxista.network.HttpRequestCallback;
import mx.bravato.settaxista.server.APIClient;
import mx.bravato.settaxista.service.TaxistaService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, View.OnLayoutChangeListener {

    public static final String TAG = "LoginActivity";
    public static final String ACTION_LOGOUT = "action_logout";
    /**
     * Set in onCreate and cleared in onDestroy; getTaxista and showAlertDialog reach the
     * preferences and the dialog context through it.
     */
    public static LoginActivity activity;
    /**
     * Static and shared with MainActivity, which also writes it; startBackgroundService sends it
     * to the service as the "idSesion" extra.
     */
    public static String sessionID;
    public static Taxista taxista;
    /**
     * Static, so one client serves every instance of this screen; getApiClient builds it on first
     * use.
     */
    private static APIClient apiClient;
    /**
     * True while a login request is in flight, so further clicks send nothing; only resetLoginForm
     * clears it, and every failure path calls it.
     */
    private boolean blockBtnIniciarSesion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;

        // Each layout change of the wrapper runs onLayoutChange, which resizes the logo to the
        // height available.
        findViewById(R.id.contentWrapper).addOnLayoutChangeListener(this);

        requestLocationPermission();

        // A logout intent only clears the session and leaves the form on screen; any other launch
        // may skip the form when a session is already stored.
        if(getIntent() != null && ACTION_LOGOUT.equals(getIntent().getAction()))
            cerrarSesion();
        else
            checkCurrentSesion();

    }

    /**
     * Recuperar la sesion del usuario y taxista de las SharedPreferences
     */
    private void checkCurrentSesion() {
        SharedPreferences settings = getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        sessionID = settings.getString("sessionID", null);
        // Both a stored session id and a driver record that parses are needed; if either is
        // missing the login form stays on screen.
        if (sessionID != null && LoginActivity.getTaxista() != null) {
            // The service is started with the session id before the map opens.
            startBackgroundService();
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing removes the login screen, so going back from the map does not return to
            // it.
            finish();
        }
    }

    /**
     * Evento al dar click al boton iniciar sesion, hace una peticion al servicio de login
     */
    private void iniciarSesion() {
        if (!blockBtnIniciarSesion) {
            String username = ((EditText) findViewById(R.id.txtUsuario)).getText().toString();
            String password = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
            // An empty user or password only shows a warning; the button is not locked and no
            // request is sent.
            if (!username.isEmpty() && !password.isEmpty()) {
                blockBtnIniciarSesion = true;
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.btnLogin).setVisibility(View.INVISIBLE);
                getApiClient().login(username, password, new HttpRequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            JSONObject json_response = (JSONObject) response;
                            // Only codigo 1000 takes the saving path; any other code resets the
                            // form and reports wrong credentials, and a missing field ends in the
                            // JSONException branch.
                            if (json_response.getInt("codigo") == 1000) {
                                JSONObject json_sesion = json_response.getJSONObject("sesion");
                                sessionID = json_sesion.getString("idSesion");

                                //Guardar el sessionID y datos del taxista en las SharedPreferences
                                SharedPreferences settings = getSharedPreferences("settaxista", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("sessionID", sessionID);
                                editor.putString("taxista", json_sesion.getJSONObject("taxista").toString());
                                // Both values are written before checkCurrentSesion reads them
                                // back from the same preferences, so it finds the new session and
                                // driver and moves on to the map.
                                editor.commit();

                                checkCurrentSesion();
                                finish();
                            }
                            else {
                                resetLoginForm();
                                showAlertDialog("Inicio de Sesión", "Usuario y contraseña incorrectos");
                            }
                        } catch (JSONException ignore) {
                            resetLoginForm();
                            showAlertDialog("Error", "Ocurrió un error inesperado");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        resetLoginForm();
                        showAlertDialog("Error", "Ocurrió un error inesperado");
                    }
                });
            }
            else {
                showAlertDialog("Campos Vacios", "Los campos usuario y contraseña no pueden estar vacios");
            }
        }
    }


    /**
     * Borrar los datos de sesion y detener el background Service
     */
    private void cerrarSesion() {
        // The stop intent goes out first; the stored session id is then cleared.
        stopTaxistaService();
        sessionID = null;

        SharedPreferences settings = getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Storing null for "sessionID" makes the next getString return its null default, so
        // checkCurrentSesion treats the driver as logged out; the "taxista" entry is left as it
        // was.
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

    /**
     * Enviar al background Service el intent para iniciarlo
     */
    private void startBackgroundService() {
        Intent taxistaServiceIntent = new Intent(this, TaxistaService.class);
        taxistaServiceIntent.putExtra("idSesion", LoginActivity.sessionID);
        taxistaServiceIntent.setAction(TaxistaService.ACTION_START);
        startService(taxistaServiceIntent);
    }

    /**
     * Habilitar al usuario para ingresar sus datos y dar click al boton iniciar sesion nuevamente
     */
    void resetLoginForm() {
        // Undoes the lock set in iniciarSesion, hiding the progress bar and showing the button so
        // the driver can try again.
        blockBtnIniciarSesion = false;
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
    }

    /**
     * Mostrar un mensaje con el mensaje de error
     * @param title Titulo del AlertDialog
     * @param message Mensaje del AlertDialog
     */
    void showAlertDialog(String title, String message) {
        // Nothing to show on once the screen was left
        if(getActivity() == null)
            return;
        // Built on the static instance; the positive button's listener does nothing, so pressing
        // it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
            .setMessage(message);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Solicitar permiso para acceder a la ubicacion del dispositivo
     */
    private void requestLocationPermission() {
        // Asked on every creation, whether or not the permission was already granted; the answer
        // is not handled in this class.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},  0);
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
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            result = false;
        }
        return result;
    }

    /**
     * Obtener el objeto Taxista de las SharedPreferences
     * @return El objeto Taxista, nulo si no existe
     */
    public static Taxista getTaxista() {
        // Reads through the static instance rather than a parameter, so it reflects whichever
        // login screen is current.
        SharedPreferences settings = getActivity().getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        // Reset first so a missing entry returns null instead of an earlier driver; any exception
        // from JSON parsing or the Taxista constructor also ends in null.
        taxista = null;
        try {
            String strTaxista = settings.getString("taxista", null);
            if(strTaxista != null) {
                JSONObject jsonTaxista = new JSONObject(strTaxista);
                taxista = new Taxista(jsonTaxista);
            }
        } catch (Exception ignore) {
            taxista = null;
        }
        return taxista;
    }

    APIClient getApiClient() {
        // Created from the base context of the first instance that asks, then reused by later
        // ones.
        if (apiClient == null)
            apiClient = new APIClient(getBaseContext());
        return apiClient;
    }

    /**
     * Instancia del Activity mientras existe
     * @return Instancia del LoginActivity
     */
    public static LoginActivity getActivity() {
        return activity;
    }

    @Override
    public void onDestroy() {
        // Cleared so showAlertDialog, reached from a login callback that arrives late, returns
        // without building a dialog.
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the login button is handled; clicks on other views are ignored.
        if(v.getId() == R.id.btnLogin)
            iniciarSesion();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView img_logo = (ImageView) v.findViewById(R.id.imgLogo);
        ViewGroup.LayoutParams params = img_logo.getLayoutParams();

        // Worked example: at density 2.0, maxHeight is 700 px and dinamicSize is bottom minus 460;
        // bottom 600 gives a 140 px logo, bottom 400 gives 0, and bottom 800 leaves the logo at
        // its natural size.
        int maxHeight = (int) (350 * metrics.density);   //350dp
        int dinamicSize = bottom - (int) (230 * metrics.density);

        // Below 350dp the logo height is the wrapper's bottom edge minus 230dp, floored at 0 so it
        // never goes negative.
        if(bottom < maxHeight)
            params.height = Math.max(dinamicSize, 0);
        else if(dinamicSize < 0)
            params.height = 0;
        else
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        img_logo.setLayoutParams(params);
    }
}
