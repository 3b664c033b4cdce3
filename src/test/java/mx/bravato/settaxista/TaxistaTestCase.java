package mx.bravato.settaxista;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dispatch.DispatchServer;
import mx.bravato.settaxista.network.HttpRequest;
import mx.bravato.settaxista.server.APIClient;
import mx.bravato.settaxista.service.FetchAddressIntentService;
import mx.bravato.settaxista.service.TaxistaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app: the dispatch stand-in up, the location permission granted, started
 * services run as the system would, and the app's static state cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxistaTestCase {

    static final double LAT = 19.4326;
    static final double LNG = -99.1332;

    protected DispatchServer server;
    protected Application app;
    protected ServiceController<TaxistaService> service;
    /** What the device's geocoder finds at any point. */
    protected final List<Address> addresses = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUpPhone() throws Exception {
        server = DispatchServer.start();
        // Frames come with the clock, as on a phone, not one after the other at once
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDownPhone() throws Exception {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (Exception alreadyGone) {
            }
        }
        if (service != null)
            service.withIntent(new Intent(TaxistaService.ACTION_STOP)).startCommand(0, 0).destroy();
        for (Class<?> c : new Class<?>[]{TaxistaService.class, LoginActivity.class, MainActivity.class, MapActivity.class, ViajeSolicitudActivity.class, HttpRequest.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                if (field.get(null) instanceof Thread)
                    ((Thread) field.get(null)).interrupt();
                if (field.getType() == int.class)
                    field.setInt(null, 0);
                else if (field.getType() == boolean.class)
                    field.setBoolean(null, false);
                else
                    field.set(null, null);
            }
        }
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        activities.add(controller);
        return controller.setup().get();
    }

    /** Waits for the app to start that activity and returns its intent, passing over others. */
    protected Intent startedActivity(Class<? extends Activity> activityClass) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(activityClass.getSimpleName() + " to be started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
                    found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the services the app started, as the system would, in the order they were started. */
    protected List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started.add(intent);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(TaxistaService.class.getName())) {
                if (service == null)
                    service = Robolectric.buildService(TaxistaService.class).create();
                service.withIntent(i).startCommand(0, 0);
            } else {
                IntentServiceController<FetchAddressIntentService> lookup = Robolectric.buildIntentService(FetchAddressIntentService.class, i).create();
                Field geocoder = FetchAddressIntentService.class.getDeclaredField("geocoder");
                geocoder.setAccessible(true);
                shadowOf((Geocoder) geocoder.get(lookup.get())).setFromLocation(addresses);
                lookup.handleIntent().destroy();
            }
        }
        return started;
    }

    /** Runs the main looper a frame at a time until the condition holds, for at most ten seconds. */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            frame();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + (ShadowDialog.getLatestDialog() == null ? ""
                        : "; the last dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
            Thread.sleep(20);
        }
    }

    /** The texts a view and its children show, one a line. */
    protected static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Waits for the dialog on top to show the text, and returns it. */
    protected AlertDialog dialog(String text) throws Exception {
        waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets a frame's time pass on the main looper: what is due runs, the screen is drawn. */
    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertAt(double lat, double lng, LatLng latLng) {
        assertEquals(lat, latLng.latitude, 1E-5);
        assertEquals(lng, latLng.longitude, 1E-5);
    }

    /** Quotes a trip to the point 2 km north of the driver; the panel shows it. */
    protected MapActivity quote(MapActivity map) throws Exception {
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.018, LNG), 16));
        tap(map, R.id.btnAction2);
        waitFor("the quote", () -> text(map, R.id.btnAction2).equals("Iniciar"));
        return map;
    }

    /** Taps the accept button of the dialog showing the text; the services it starts run. */
    protected void confirm(String text) throws Exception {
        dialog(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        runStartedServices();
        frame();
    }

    /** The activity is closed as the system would close it. */
    protected void close(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity)
                controller.pause().stop().destroy();
        }
    }

    /** A tap on the view; the services it starts run. */
    protected void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        frame();
        runStartedServices();
        frame();
    }

    /** The map the screen's map fragment hands over. */
    protected static GoogleMap googleMap(MapActivity map) {
        final GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> googleMap[0] = m);
        frame();
        return googleMap[0];
    }

    /** What the passenger's app or the dispatcher's panel sends to the dispatch server. */
    protected static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(APIClient.URL + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The device's GPS gets a fix. */
    protected void moveTo(double lat, double lng) {
        frame();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        frame();
    }

    /** The messages the app sent over the WebSocket after the first count. */
    protected List<JSONObject> sentSince(int count) {
        synchronized (server.mensajes) {
            return new ArrayList<>(server.mensajes.subList(count, server.mensajes.size()));
        }
    }

    /** The last message the app sent over the WebSocket with that operation, or null. */
    protected JSONObject lastSent(String operacion) {
        synchronized (server.mensajes) {
            for (int i = server.mensajes.size() - 1; i >= 0; i--) {
                if (server.mensajes.get(i).optString("operacion").equals(operacion))
                    return server.mensajes.get(i);
            }
        }
        return null;
    }

    /** The driver types a user and a password and taps the login button. */
    protected static void tryLogin(LoginActivity login, String usuario, String password) {
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Opens the app from the launcher and logs in as the stand-in's driver: the service starts,
     * the map opens, the phone is at LAT, LNG and the WebSocket is logged in.
     */
    protected MapActivity loginToMap() throws Exception {
        launch(new Intent(app, MainActivity.class));
        LoginActivity login = launch(startedActivity(LoginActivity.class));
        tryLogin(login, "jperez", "taxi2024");
        MapActivity map = launch(startedActivity(MapActivity.class));
        runStartedServices();
        frame();
        int sent = server.mensajes.size();
        moveTo(LAT, LNG);
        waitFor("the driver online at LAT, LNG", () -> TaxistaService.getWebSocketConnection() != null
                && TaxistaService.isConnected() && sentSince(sent).stream().anyMatch(m -> m.optDouble("posicion_lat") == LAT));
        return map;
    }
}
