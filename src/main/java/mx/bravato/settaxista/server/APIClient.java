/*
 * Builds one HttpRequest per server call, each a POST of form parameters to a path under URL,
 * handed to the caller's HttpRequestCallback with org.json.JSONObject named as the response type.
 * The Context given at construction is set on every request, and getUUID also uses it to read the
 * device's ANDROID_ID, which login sends as the token. After login, setIdSession must be called
 * before cotizar, enviarFactura or obtenerRuta, because those copy the stored session id into
 * their idSesion parameter. logout instead takes its session id as an argument.
 */
package mx.bravato.settaxista.server;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import mx.bravato.settaxista.network.HttpRequest;
import mx.bravato.settaxista.network.HttpRequestCallback;

public class APIClient {

    public static final String URL = "https://panel.dispatch.example";
    private Context context;
    /**
     * Session id that cotizar, enviarFactura and obtenerRuta send as idSesion; it stays null until
     * setIdSession is called.
     */
    private String idSession;

    public APIClient(Context context) {
        this.context = context;
    }

    public void setIdSession(String idSession) {
        this.idSession = idSession;
    }

    public void login(String username, String password, HttpRequestCallback callback) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContext(context);
        httpRequest.setUrl(URL + "/api/v2/loginTaxista");
        httpRequest.setRequestMethod(Request.Method.POST);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("os", "android");
        // The token is the device's ANDROID_ID read by getUUID, not a value issued by the server.
        params.put("token", this.getUUID());
        httpRequest.setHttpParams(params);
        httpRequest.send(callback, "org.json.JSONObject");
    }

    public void logout(String idSesion, HttpRequestCallback callback) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContext(context);
        // Unlike the other calls, this path is not under /api/v2, and the session id comes from
        // the argument rather than the stored idSession.
        httpRequest.setUrl(URL + "/logout");
        httpRequest.setRequestMethod(Request.Method.POST);
        Map<String, String> params = new HashMap<>();
        params.put("idSesion", idSesion);
        httpRequest.setHttpParams(params);
        httpRequest.send(callback, "org.json.JSONObject");
    }

    public void cotizar(Location origen, Location destino, HttpRequestCallback callback){
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContext(context);
        httpRequest.setUrl(URL + "/api/v2/cotizarViajeTaxista");
        httpRequest.setRequestMethod(Request.Method.POST);
        Map<String, String> params = new HashMap<>();
        // Each point is sent as one "lat,lng" string built by concatenating doubles, e.g. latitude
        // 19.43 and longitude -99.13 give "19.43,-99.13".
        params.put("origen", origen.getLatitude() + "," + origen.getLongitude());
        params.put("destino", destino.getLatitude() + "," + destino.getLongitude());
        params.put("idSesion", idSession);
        httpRequest.setHttpParams(params);
        httpRequest.send(callback, "org.json.JSONObject");
    }

    public void enviarFactura(int idViaje, String email, HttpRequestCallback callback) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContext(context);
        httpRequest.setUrl(URL + "/api/v2/enviarEmail");
        httpRequest.setRequestMethod(Request.Method.POST);
        Map<String, String> params = new HashMap<>();
        params.put("idViaje", Integer.toString(idViaje));
        params.put("email", email);
        params.put("idSesion", idSession);
        httpRequest.setHttpParams(params);
        httpRequest.send(callback, "org.json.JSONObject");
    }

    public void obtenerRuta(LatLng origen, LatLng destino, HttpRequestCallback callback){
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContext(context);
        httpRequest.setUrl(URL + "/api/v2/obtenerRuta");
        httpRequest.setRequestMethod(Request.Method.POST);
        Map<String, String> params = new HashMap<>();
        // LatLng exposes fields rather than getters, but the resulting "lat,lng" strings have the
        // same format as in cotizar.
        params.put("origen", origen.latitude + "," + origen.longitude);
        params.put("destino", destino.latitude + "," + destino.longitude);
        params.put("idSesion", idSession);
        httpRequest.setHttpParams(params);
        httpRequest.send(callback, "org.json.JSONObject");
    }

    public String getUUID() {
        // Reads the secure setting through the stored Context's ContentResolver on every call; the
        // value is not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
