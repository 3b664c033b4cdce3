package mx.bravato.settaxista;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mx.bravato.settaxista.models.Taxista;
import mx.bravato.settaxista.models.Viaje;
import mx.bravato.settaxista.network.HttpRequestCallback;
import mx.bravato.settaxista.network.HttpRequestImage;
import mx.bravato.settaxista.network.HttpRequestImageCallback;
import mx.bravato.settaxista.server.APIClient;
import mx.bravato.settaxista.service.FetchAddressIntentService;
import mx.bravato.settaxista.service.TaxistaService;
import mx.bravato.settaxista.service.TaxistaServiceEventListener;
import mx.bravato.settaxista.util.Dialogs;
import mx.bravato.settaxista.util.GoogleMapDirections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main taxi-driver screen. It shows the map, the driver's position and the buttons for quoting,
 * free-taxi mode and trips, and it reacts to TaxistaService events. currentButtonset decides what
 * btnAction1 and btnAction2 do, and interactionsBlock stops clicks while a request is pending.
 */
public class MapActivity extends FragmentActivity implements
        OnMapReadyCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleApiClient.OnConnectionFailedListener, TaxistaServiceEventListener, GoogleMap.OnCameraChangeListener {

    /**
     * Intent action that opens this screen after a trip was accepted. When it comes with extra
     * "codigo" 2065, onCreate shows the "trip no longer available" alert.
     */
    public static final String ACTION_VIAJE_ACEPTADO = "viaje_aceptado";

    private static final String TAG = "MapActivity";
    /**
     * Request code for the place search. onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_CODE_SEARCH = 11;
    /**
     * Values for currentButtonset, passed to setButtonSet.
     */
    private static final int BUTTONSET_INACTIVO = 1;
    private static final int BUTTONSET_COTIZADO = 2;
    private static final int BUTTONSET_COTIZADO_RUTA = 3;
    private static final int BUTTONSET_ACEPTADO = 4;
    private static final int BUTTONSET_SOLICITADO = 5;
    private static final int BUTTONSET_INICIADO = 6;
    private static final int BUTTONSET_TAXI_LIBRE = 7;

    /**
     * Set in onCreate and cleared in the same screen's onDestroy. getActivity() returns it, so it
     * is null before creation and after destruction, and getTaxista() then cannot read preferences.
     */
    private static MapActivity currentActivity;

    private APIClient apiClient;
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private Viaje currentViajeCotizado;
    private Marker myLocationMarker;
    private Location lastLocation;
    /**
     * While true, onClick ignores every button (logout too) and onViajeActualizado leaves the
     * buttons alone. The cotizar callbacks, the finalizar dialog and the TaxistaService event
     * handlers set it back to false.
     */
    private boolean interactionsBlock = false;
    /**
     * Read by onClick to choose the action of btnAction1 and btnAction2, so it must match what
     * setButtonSet last drew.
     */
    private int currentButtonset = BUTTONSET_INACTIVO;
    /**
     * Markers and routes drawn for a trip, kept here so limpiarDestino can remove them from the
     * map.
     */
    private List<Marker> marcadoresMapa;
    private List<Polyline> rutasMapa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Must be set before setTaxistaInfo(), because getTaxista() reaches preferences through
        // getActivity().
        currentActivity = this;

        rutasMapa = new ArrayList<Polyline>();
        marcadoresMapa = new ArrayList<Marker>();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // The map arrives later in onMapReady. Until then googleMap is null, and setMyLocation
        // does nothing.
        mapFragment.getMapAsync(this);

        // Location fixes can arrive before the map is ready. onMapReady calls setMyLocation(true)
        // so the marker still gets placed.
        startLocationUpdates();

        setTaxistaInfo();

        // Búsqueda viaje recien aceptado (2065: viaje no disponible)
        if (getIntent() != null && ACTION_VIAJE_ACEPTADO.equals(getIntent().getAction())
                && getIntent().getExtras().getInt("codigo") == 2065) {
            Dialogs.showAlertDialog(this, "", "Lo sentimos el viaje ya no se encuentra disponible");
        }

        // Botones taxi inactivo
        setButtonSet(BUTTONSET_INACTIVO);

    }

    // Muestra la información del taxista
    void setTaxistaInfo(){

        // Taxista actual
        final Taxista taxista = getTaxista();

        // Campos de texto
        ((TextView) findViewById(R.id.lblTaxista)).setText(taxista.getNombreCompleto());
        ((TextView) findViewById(R.id.lblSitio)).setText(taxista.getSitioNombre());
        ((TextView) findViewById(R.id.lblNoEconomico)).setText(taxista.getNumeroEconomico());

        // Obtener foto
        final ImageView imgFoto = (ImageView) findViewById(R.id.imgFotoTaxista);

        // The photo loads asynchronously. The ImageView is only made visible once a bitmap
        // arrives; on error it stays as it is and only a log line is written.
        HttpRequestImage.getImage(getBaseContext(), taxista.getFoto(), new HttpRequestImageCallback() {
            @Override
            public void onSuccess(Bitmap image) {
                imgFoto.setImageBitmap(image);
                imgFoto.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "" + message);
            }
        });
    }

    // Inicia conexion google
    void startLocationUpdates() {
        // Reuses the same client if one already exists, so repeated calls only reconnect.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Location updates are requested in onConnected, not here.
        googleApiClient.connect();
    }

    // Coloca el Marker de ubicación actual
    void setMyLocation(boolean moveCamera){
        // Does nothing until both the map and a first fix exist.
        if (googleMap != null && lastLocation != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // The old marker is removed first so only one position marker is ever on the map.
            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }

            myLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation_pin))
                    .position(latLng));

            if (moveCamera) {
                // Zoom 16 is used wherever the camera centres on a point on this screen.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }
    }

    public void mostrarUbicacion(){
        if (lastLocation != null && googleMap != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    }

    // Abrir buscador
    private void openSearchActivity(){
        try {
            // The chosen place comes back in onActivityResult under REQUEST_CODE_SEARCH.
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(this);
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(this, e
                    .getConnectionStatusCode(), 0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Log.e(TAG, "MapActivity > openSearchActivity", e);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    // Cerrar sesión y redirigir a Login
    void cerrarSesion() {
        // Uses the static instance rather than this, so it fails if called after onDestroy.
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.getActivity());
        builder.setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(MapActivity.getActivity(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TOP, and the "action_logout" action, let
                        // LoginActivity tell a logout from a normal launch. finish() then removes
                        // the map screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction(LoginActivity.ACTION_LOGOUT);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Obtener cotización
    private void cotizar(){
        if(lastLocation == null){
            Dialogs.showAlertDialog(this, "Sin Ubicación", "Aún no hemos podido detectar tú ubicación");
        } else {
            // Cambiar a buttonset para procesando cotizacion
            interactionsBlock = true;
            // Argument 2 puts the spinner on btnAction2, the "Cotizar" button. setButtonSet later
            // hides it again.
            setBtnActionProccesing(2);

            // Punto de origen (ubicación del usuario)
            final Location origen = lastLocation;

            // Punto de destino (ubicación del mapa)
            Location destino = new Location("destino");
            // The destination is the camera centre, which is where the fixed ic_destino_pin icon
            // points.
            destino.setLatitude(googleMap.getCameraPosition().target.latitude);
            destino.setLongitude(googleMap.getCameraPosition().target.longitude);

            // Cotizar
            getApiClient().cotizar(origen, destino, new HttpRequestCallback() {
                @Override
                public void onSuccess(Object response) {
                    JSONObject json = (JSONObject) response;
                    try {
                        // Cleared before parsing, so a JSONException still leaves the screen
                        // usable.
                        interactionsBlock = false;
                        int codigo = json.getInt("codigo");

                        // 1000: cotización exitosa
                        if (codigo == 1000) {

                            // Obtener viaje cotizado
                            Viaje viaje = new Viaje(json.getJSONObject("viaje"));
                            // Kept for "Ver Ruta" and "Iniciar". iniciarViaje reads its id, and it
                            // is reset to null when the quote is dropped or started.
                            currentViajeCotizado = viaje;

                            // Mostrar panel de cotización
                            PanelCotizacionFragment panelCotizacion = (PanelCotizacionFragment) getSupportFragmentManager().findFragmentById(R.id.panelCotizacion);
                            // The panel is gone once the screen was left
                            if (panelCotizacion != null)
                                panelCotizacion.show(viaje);

                            // Actualizar botones
                            setButtonSet(BUTTONSET_COTIZADO);

                        // 2011: destino no válido
                        } else if(codigo == 2011){

                            Dialogs.showAlertDialog(getActivity(), "Selecciona Destino", "Mueve el mapa a la ubicación que deseas cotizar");

                            // Regresar a Buttonset Inactivo
                            setButtonSet(BUTTONSET_INACTIVO);

                        } else{
                            Dialogs.showAlertDialog(getActivity(), "Error", "Ocurrió un error inesperado, puede deberse a la conexión a internet");

                            // Regresar a Buttonset Inactivo
                            setButtonSet(BUTTONSET_INACTIVO);
                        }

                    } catch (JSONException e) {

                        Dialogs.showAlertDialog(getActivity(), "Error", "Ocurrió un error inesperado, puede deberse a la conexión a internet");

                        // Regresar a Buttonset Inactivo
                        setButtonSet(BUTTONSET_INACTIVO);
                    }
                }

                @Override
                public void onError(String message) {

                    interactionsBlock = false;

                    Dialogs.showAlertDialog(getActivity(), "Error", "Ocurrió un error inesperado, puede deberse a la conexión a internet.");

                    // Regresar a Buttonset Inactivo
                    setButtonSet(BUTTONSET_INACTIVO);
                }
            });
        }
    }

    // Mostrar Marker del destino y la ruta
    private void marcarDestino(final Viaje viaje){

        // Also called from TaxistaService event handlers, so all map and view changes are posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LatLng destinoLatLng = viaje.getDestinoLatLng();

                // Viaje aceptado: el destino es la ubicación del cliente
                if(viaje.getStatus() == Viaje.STATUS.ACEPTADO){
                    destinoLatLng = viaje.getClienteLatLng();
                }

                // Punto de partida
                LatLng origenLatLng = viaje.getOrigenLatLng();

                // Viaje aceptado: el punto de partida es la ubicación del taxi
                if(viaje.getStatus() == Viaje.STATUS.ACEPTADO){
                    origenLatLng = viaje.getTaxiLatLng();
                }

                // If either end is missing, nothing is drawn and the centre pin stays visible.
                if(destinoLatLng != null && origenLatLng != null){
                    Log.v(TAG, origenLatLng.toString() + "," + destinoLatLng.toString());

                    // Agregar marker destino
                    Marker marcadorDestino = googleMap.addMarker(
                            new MarkerOptions()
                                    .position(destinoLatLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.destino_pin))
                    );

                    // Almacenar el marker del destino
                    MapActivity.this.marcadoresMapa.add(marcadorDestino);

                    // Ocultar el marcador central de destino
                    MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.INVISIBLE);

                    // Cerrar el panel de cotización si se encuentra activo
                    MapActivity.this.hideCotizacion();

                    // Realizar trazado de la ruta
                    MapActivity.this.trazarRuta(origenLatLng, destinoLatLng);
                }
            }
        });
    }

    // Obtener ruta para trazado de la polyline
    private void trazarRuta(LatLng origen, LatLng destino){
        // Asynchronous. The polyline is added only when the response arrives.
        getApiClient().obtenerRuta(origen, destino, new HttpRequestCallback() {
            @Override
            public void onSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    // Only a response with success=true draws a line. A false flag or malformed
                    // JSON draws nothing and gives no message.
                    boolean success = json.getBoolean("success");
                    if(success){
                        String encodedPolyline = json.getString("polyline");

                        // Decodificar polyline
                        List<LatLng> coords = GoogleMapDirections.decodePolyline(encodedPolyline);

                        // Almacenar coordenadas de la polyline
                        PolylineOptions polyOptions = new PolylineOptions();

                        for(int i=0; i < coords.size(); i++){
                            polyOptions.add(coords.get(i));
                        }

                        // Graficar línea
                        Polyline polyline = googleMap.addPolyline(polyOptions);
                        polyline.setColor(getResources().getColor(R.color.darkBlue));
                        // The width is 5 dp in pixels. For example, at density 2.0 it is 10 px.
                        polyline.setWidth(5*getResources().getDisplayMetrics().density);

                        // Almacenar la ruta
                        MapActivity.this.rutasMapa.add(polyline);
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String message) {
                // Logs only when the error carries a message, and the message itself is not
                // logged.
                if(!message.isEmpty()){
                    Log.e(TAG, "MapActivity > trazarRuta");
                }
            }
        });
    }

    // Limpia el marcador del destino y la ruta trazada
    private void limpiarDestino(){

        // Posted to the UI thread because service event handlers call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mostrar el marcador central de destino
                MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.VISIBLE);

                // Quitar los markers del mapa
                for(int i=0; i < MapActivity.this.marcadoresMapa.size(); i++){
                    MapActivity.this.marcadoresMapa.get(i).remove();
                }

                // Quitar las rutas trazadas del mapa
                for(int i=0; i < MapActivity.this.rutasMapa.size(); i++){
                    MapActivity.this.rutasMapa.get(i).remove();
                }
            }
        });
    }

    //Quitar el panel de cotización activo
    private void hideCotizacion(){

        PanelCotizacionFragment panelCotizacion = (PanelCotizacionFragment) getSupportFragmentManager().findFragmentById(R.id.panelCotizacion);

        // The panel may be missing from the layout, or gone once the screen was left
        if(panelCotizacion != null){
            panelCotizacion.hide();
        }
    }

    // Iniciar Viaje cotizado
    private void iniciarViaje(){

        // Prevenir interacción con otros elementos
        interactionsBlock = true;

        // Desactivar marcadores y rutas del mapa
        limpiarDestino();

        // Iniciar
        Intent intent = new Intent(this, TaxistaService.class);
        intent.setAction(TaxistaService.ACTION_INICIAR_VIAJE);

        // Only a quoted trip sends "id_viaje". In BUTTONSET_ACEPTADO the intent carries no id. The
        // id must be read before currentViajeCotizado is nulled below.
        if(this.currentButtonset == BUTTONSET_COTIZADO || this.currentButtonset == BUTTONSET_COTIZADO_RUTA){
            intent.putExtra("id_viaje", this.currentViajeCotizado.getId());

            // Resetear variable del viaje cotizado
            currentViajeCotizado = null;

            hideCotizacion();
        }

        // The result comes back through onViajeIniciado, which clears interactionsBlock.
        startService(intent);
    }

    // Iniciar Taxi Libre
    private void iniciarTaxiLibre(){

        // Confirmar conexión con el servidor
        if(!TaxistaService.isConnected()){
            Dialogs.showAlertDialog(getActivity(), R.string.no_connection_title, R.string.no_connection_message);
        } else {

            // Prevenir interacción con los elementos
            interactionsBlock = true;

            // Boton en modo procesando
            setBtnActionProccesing(1);

            // Iniciar Servicio
            Intent intent = new Intent(this, TaxistaService.class);
            intent.setAction(TaxistaService.ACTION_TAXI_LIBRE);
            // The result comes back through onTaxiLibreIniciado.
            startService(intent);
        }
    }

    // Advertencia taxi libre, después inicia
    private void convertirTaxiLibre(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_convertir_taxi_libre)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        iniciarTaxiLibre();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    // Finalizar viaje actual
    public void finalizarViaje(){

        // Confirmar conexión con el servidor
        if(!TaxistaService.isConnected()){
            Dialogs.showAlertDialog(getActivity(), R.string.no_connection_title, R.string.no_connection_message);
        } else {

            // Pevenir interacciónes con otros elementos hasta confirmar finalizar
            interactionsBlock = true;

            // Cuadro de confirmación
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_finalizar_viaje)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(getActivity(), TaxistaService.class);
                            intent.setAction(TaxistaService.ACTION_FINALIZAR_VIAJE);
                            // The outcome arrives through onViajeFinalizado.
                            startService(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            interactionsBlock = false;
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    interactionsBlock = false;
                }

            });

            builder.create().show();
        }
    }

    // Cancelar viaje actual
    public void cancelarViaje(){

        // Confirmar conexión con el servidor
        if(!TaxistaService.isConnected()){
            Dialogs.showAlertDialog(getActivity(), R.string.no_connection_title, R.string.no_connection_message);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Contenido
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogContentView = inflater.inflate(R.layout.dialog_cancelar_viaje, null);

            final EditText txtMotivo = (EditText) dialogContentView.findViewById(R.id.txtMotivoCancelacion);

            builder.setView(dialogContentView);

            // Acciones
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                // Clicks are blocked only after the driver confirms. Cancelling the dialog changes
                // nothing.
                public void onClick(DialogInterface dialog, int id) {
                    // Prevenir interacción con los elementos
                    interactionsBlock = true;

                    // Iniciar servicio
                    Intent intent = new Intent(getActivity(), TaxistaService.class);
                    intent.setAction(TaxistaService.ACTION_CANCELAR_VIAJE);
                    // The reason is sent as typed and may be an empty string.
                    intent.putExtra("motivo", txtMotivo.getText().toString());
                    startService(intent);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.create().show();
        }
    }

    // Muestra el cuadro del viaje finalizado para enviar el recibo
    public void showDialogViajeFinalizado(final Viaje viaje){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Contenido
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogContentView = inflater.inflate(R.layout.dialog_viaje_finalizado, null);
        final EditText txtEmailRecibo = (EditText) dialogContentView.findViewById(R.id.txtEmailRecibo);
        final TextView lblViajeTotal = (TextView) dialogContentView.findViewById(R.id.lblViajeTotal);

        builder.setView(dialogContentView);

        // Hasta enviar recibo o no no se cerrará el cuadro de dialogo
        builder.setCancelable(false);

        // Total del viaje
        lblViajeTotal.setText("Total: $" + viaje.getTarifaUsuario());

        // Acciones
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String email = txtEmailRecibo.getText().toString();
                // With an empty email the dialog just closes and no receipt request is made.
                if (!email.isEmpty()) {
                    getApiClient().enviarFactura(viaje.getId(), email, new HttpRequestCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            Dialogs.showAlertDialog(getActivity(), "", "El recibo se envió correctamente");
                        }

                        @Override
                        public void onError(String message) {
                            Dialogs.showAlertDialog(getActivity(), "Error","Ocurrió un error inesperado disculpe las molestias");
                        }
                    });
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    // Obtener la instancia de la actividad actual
    public static MapActivity getActivity(){
        return MapActivity.currentActivity;
    }

    // Obtener instancia del cliente de conexión con la API, inicializa si es necesario
    public APIClient getApiClient(){
        // Created on first use, with the session id LoginActivity holds at that moment. Later
        // changes to LoginActivity.sessionID are not picked up by this client.
        if(apiClient == null){
            apiClient = new APIClient(this);
            apiClient.setIdSession(LoginActivity.sessionID);
        }
        return apiClient;
    }

    // Configuración de botones
    public void setButtonSet(int set){

        // Almacenar el buttonset actual
        currentButtonset = set;

        final Button btnAction1 = (Button) findViewById(R.id.btnAction1);
        final Button btnAction2 = (Button) findViewById(R.id.btnAction2);
        // Hides any spinner shown by setBtnActionProccesing, so every set change ends the
        // "processing" look.
        findViewById(R.id.btnAction1Progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnAction2Progress).setVisibility(View.INVISIBLE);

        // BUTTONSET_INICIADO and BUTTONSET_TAXI_LIBRE switch to the active panel and leave the
        // action button texts as they are. A value with no case only updates currentButtonset.
        switch (set){
            case BUTTONSET_INACTIVO:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGeolocate).setVisibility(View.VISIBLE);

                btnAction1.setText("Taximetro");
                btnAction2.setText("Cotizar");
                break;
            case BUTTONSET_COTIZADO:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnGeolocate).setVisibility(View.INVISIBLE);

                btnAction1.setText("Ver Ruta");
                btnAction2.setText("Iniciar");
                break;
            case BUTTONSET_COTIZADO_RUTA:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnGeolocate).setVisibility(View.INVISIBLE);

                btnAction1.setText("Cancelar");
                btnAction2.setText("Iniciar");
                break;
            case BUTTONSET_ACEPTADO:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnGeolocate).setVisibility(View.INVISIBLE);

                btnAction1.setText("Cancelar");
                btnAction2.setText("Iniciar");
                break;
            case BUTTONSET_INICIADO:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.VISIBLE);
                findViewById(R.id.btnConvertirTaxiLibre).setVisibility(View.VISIBLE);
                break;
            case BUTTONSET_TAXI_LIBRE:
                findViewById(R.id.buttonsetInactivo).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonsetActivo).setVisibility(View.VISIBLE);
                findViewById(R.id.btnConvertirTaxiLibre).setVisibility(View.INVISIBLE);
                break;
        }


    }

    // Para deshabilitar botones
    void setBtnActionProccesing(int btnActionNum){
        // Any value other than 1 targets btnAction2.
        if(btnActionNum == 1){
            ((Button) findViewById(R.id.btnAction1)).setText("");
            findViewById(R.id.btnAction1Progress).setVisibility(View.VISIBLE);
        } else{
            ((Button) findViewById(R.id.btnAction2)).setText("");
            findViewById(R.id.btnAction2Progress).setVisibility(View.VISIBLE);
        }
    }

    // Establece el viaje actual y actualiza los botones
    void setCurrentViaje(final Viaje viaje){
        // Called from service event handlers, so the view work is posted to the UI thread. A null
        // trip means there is no active trip.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(viaje == null){

                    // Mostrar botones en modo inactivo
                    setButtonSet(BUTTONSET_INACTIVO);

                } else{
                    // Maps trip status to buttons: finished and cancelled go back to inactive, the
                    // others to their own set. Any other status leaves the screen unchanged.
                    switch(viaje.getStatus()){

                        case Viaje.STATUS.FINALIZADO:

                            // Mostrar el marcador central de destino
                            MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.VISIBLE);

                            // Mostrar botones en modo inactivo
                            setButtonSet(BUTTONSET_INACTIVO);

                            break;

                        case Viaje.STATUS.CANCELADO:

                            // Mostrar el marcador central de destino
                            MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.VISIBLE);

                            // Mostrar botones en modo inactivo
                            setButtonSet(BUTTONSET_INACTIVO);

                            break;

                        case Viaje.STATUS.ACEPTADO:

                            // Actualizar botones
                            setButtonSet(BUTTONSET_ACEPTADO);

                            // Ocultar el marcador central de destino
                            MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.INVISIBLE);

                            break;

                        case Viaje.STATUS.INICIADO:

                            // Actualizar botones
                            setButtonSet(BUTTONSET_INICIADO);

                            // Total del viaje inicial
                            ((TextView) findViewById(R.id.lblViajeTarifa)).setText(Integer.toString(viaje.getTarifaUsuario()));

                            // Ocultar el marcador central de destino
                            MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.INVISIBLE);

                            break;

                        case Viaje.STATUS.TAXIMETRO:

                            // Actualizar botones
                            setButtonSet(BUTTONSET_TAXI_LIBRE);

                            // Mostrar total del viaje
                            ((TextView) findViewById(R.id.lblViajeTarifa)).setText(Integer.toString(viaje.getTarifaUsuario()));

                            // Ocultar el marcador central de destino
                            MapActivity.this.findViewById(R.id.ic_destino_pin).setVisibility(View.INVISIBLE);

                            break;
                    }
                }
            }
        });
    }

    // Redirige a la app de Google Maps con el origen y destino del viaje actual
    private void openGoogleMaps(){

        // Reads the service's current trip. The button is only shown in the active panel, when a
        // trip exists.
        Viaje viaje = TaxistaService.getCurrentViaje();

        String link;
        String origen = viaje.getOrigenLat() + "," + viaje.getOrigenLng();

        // A free-taxi trip has no destination, so only the origin is shown as a query. Otherwise a
        // route from origin to destination is requested.
        if(!viaje.isTaxiLibre()){
            link = "http://maps.google.com/maps?saddr=" + origen;
            link += "&daddr=" + viaje.getDestinoLat() + "," + viaje.getDestinoLng();
        } else{
            link = "http://maps.google.com/maps?q=" + origen;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    // Obtiene información del taxista sesión actual
    public static Taxista getTaxista(){
        // Returns null when no "taxista" entry is stored or it fails to parse. It needs
        // currentActivity to be set.
        SharedPreferences settings = getActivity().getSharedPreferences("settaxista", Context.MODE_PRIVATE);
        Taxista taxista = null;
        try{
            String strTaxista = settings.getString("taxista", null);
            if(strTaxista != null){
                JSONObject json = new JSONObject(strTaxista);
                taxista = new Taxista(json);
            }
        } catch(Exception e){
        }
        return taxista;
    }

    // Obtiene la dirección de una coordenada por medio de FetchAddressIntentService
    private void getMapAddress(Location location){
        // The Handler is created on the calling thread, the UI thread from onCameraChange, so
        // results are delivered there.
        final ResultReceiver resultReceiver  = new ResultReceiver(new Handler()) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // Only resultCode 1 updates the label. Any other code leaves the previous address
                // showing.
                if (resultCode == 1) {

                    final String address = resultData.getString("address");

                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception, such as getActivity() returning null after onDestroy,
                            // is ignored.
                            try{
                                TextView lblMapAddress = (TextView) getActivity().findViewById(R.id.lblMapAddress);
                                lblMapAddress.setText(address);
                            } catch(Exception e){}
                        }
                    });

                }

            }
        };
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("resultReceiver", resultReceiver);
        intent.putExtra("location", location);
        startService(intent);
    }

    // Valida que se tenga conexión al servicio de taxista y la ultima ubicación registrada
    private boolean isLocationConectionActive(){
        boolean connectionActive = false;

        // The connection is checked before the location, so at most one dialog is shown and the
        // connection problem wins.
        if(!TaxistaService.isConnected()){
            Dialogs.showAlertDialog(getActivity(), R.string.no_connection_title, R.string.no_connection_message);
        } else if(lastLocation == null){
            Dialogs.showAlertDialog(this, R.string.dialog_title_nolocation, R.string.dialog_message_nolocation);
        } else{
            connectionActive = true;
        }

        return connectionActive;
    }

    // Eventos del ciclo de vida de la activity
    @Override
    public void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop. onMapReady restores the state from
        // TaxistaService.getCurrentViaje().
        TaxistaService.addEventListener(this);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop() so no event reaches a stopped activity.
        TaxistaService.removeEventListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A newer screen created before this one went stays the current one
        if (MapActivity.currentActivity == this)
            MapActivity.currentActivity = null;
        // Fixes stop coming to this screen
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
        super.onDestroy();
    }

    // Método para obtener resultados de las actividades invocadas
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resultado de busqueda
        if (requestCode == REQUEST_CODE_SEARCH) {

            // A cancelled search (RESULT_CANCELED) does nothing.
            if (resultCode == RESULT_OK) {
                // Resultado de busqueda confirmado
                Place place = PlaceAutocomplete.getPlace(this, data);
                Log.i(TAG, "Place Selected: " + place.getName());

                // Coordenada detectada
                LatLng latLng = place.getLatLng();

                // Mover a la coordenada
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // Ocurrio un error al buscar
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.e(TAG, "Error: Status = " + status.toString());
            }
        }
    }

    // OnMapReadyCallback
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first because setMyLocation and marcarDestino both need it.
        googleMap = map;

        // Mover la camara a la ubicación del usuario
        setMyLocation(true);

        // Recuperar el viaje en ejecucion si existe alguno
        if(TaxistaService.getCurrentViaje() != null){
            final Viaje viaje = TaxistaService.getCurrentViaje();

            // Actualizar botones
            setCurrentViaje(viaje);

            // Obtener ruta del viaje
            if(viaje.getStatus() == Viaje.STATUS.ACEPTADO || viaje.getStatus() == Viaje.STATUS.INICIADO){
                marcarDestino(viaje);
            }
        } else{
            // Por default iniciar con buttonset inactivo
            setButtonSet(BUTTONSET_INACTIVO);
        }

        int hasFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Solicitar el permiso de ubicación si aún no se ha concedido
        if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // Location updates start in onConnected when the permission was already granted, else
            // in onRequestPermissionsResult once it is granted here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // Eventos
        map.setOnCameraChangeListener(this);
    }

    // onClick
    @Override
    public void onClick(View v) {

        // Every button is ignored while a request is pending.
        if (!interactionsBlock) {

            try {
                // Any exception from a handler ends in a generic error dialog, so a click never
                // crashes the screen.
                switch (v.getId()) {

                    // Botón Cerrar Sesión
                    case R.id.btnLogout:
                        cerrarSesion();
                        break;

                    case R.id.btnSearch:
                        openSearchActivity();
                        break;

                    case R.id.btnGeolocate:
                        mostrarUbicacion();
                        break;

                    case R.id.btnAction1:

                        // Validar conexión para poder cancelar o convertir en taxi libre
                        if (isLocationConectionActive()) {
                            switch (currentButtonset) {

                                // Iniciar taxi libre
                                case BUTTONSET_INACTIVO:
                                    iniciarTaxiLibre();
                                    break;

                                // Ver ruta viaje
                                case BUTTONSET_COTIZADO:
                                    hideCotizacion();
                                    // Uses the stored quote. It stays set so "Iniciar" can still
                                    // send its id.
                                    marcarDestino(currentViajeCotizado);
                                    setButtonSet(BUTTONSET_COTIZADO_RUTA);
                                    break;

                                // Ocultar ruta viaje
                                case BUTTONSET_COTIZADO_RUTA:
                                    limpiarDestino();
                                    currentViajeCotizado = null;
                                    setButtonSet(BUTTONSET_INACTIVO);
                                    break;

                                // Cancelar viaje
                                case BUTTONSET_ACEPTADO:
                                    cancelarViaje();
                                    break;
                            }
                        }
                        break;

                    case R.id.btnAction2:

                        // Validar conexión para poder cotizar o iniciar viaje
                        if (isLocationConectionActive()) {
                            switch (currentButtonset) {

                                case BUTTONSET_INACTIVO:
                                    cotizar();
                                    break;

                                case BUTTONSET_COTIZADO:
                                    // Argument 2 puts the spinner on btnAction2, the "Iniciar"
                                    // button.
                                    setBtnActionProccesing(2);
                                    iniciarViaje();
                                    break;

                                case BUTTONSET_COTIZADO_RUTA:
                                    setBtnActionProccesing(2);
                                    iniciarViaje();
                                    break;

                                case BUTTONSET_ACEPTADO:
                                    setBtnActionProccesing(2);
                                    iniciarViaje();
                                    break;
                            }
                        }
                        break;

                    case R.id.btnConvertirTaxiLibre:
                        if (isLocationConectionActive()) convertirTaxiLibre();
                        break;

                    case R.id.btnGoogleMaps:
                        openGoogleMaps();
                        break;

                    case R.id.btnFinalizarViaje:
                        if (isLocationConectionActive()) finalizarViaje();
                        break;

                    case R.id.btnCloseCotizacion:

                        // Ocultar panel cotización
                        hideCotizacion();

                        setButtonSet(BUTTONSET_INACTIVO);

                        // Resetear variable del viaje cotizado
                        currentViajeCotizado = null;
                        break;
                }

            } catch (Exception e) {
                // Mostrar el error
                Dialogs.showAlertDialog(this, "Error", "Ocurrió un error inesperado disculpe las molestias");
            }
        }
    }

    // Permiso de ubicación concedido: iniciar las actualizaciones, también las del servicio
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (googleApiClient.isConnected())
            onConnected(null);
        Intent taxistaServiceIntent = new Intent(this, TaxistaService.class);
        taxistaServiceIntent.putExtra("idSesion", LoginActivity.sessionID);
        taxistaServiceIntent.setAction(TaxistaService.ACTION_START);
        startService(taxistaServiceIntent);
    }

    // OnCameraChangeListener, mover el mapa a otra ubicacion/dirección
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Obtener dirección de donde se posicionó la camara
        Location location = new Location("");
        location.setLatitude(cameraPosition.target.latitude);
        location.setLongitude(cameraPosition.target.longitude);
        // Starts FetchAddressIntentService on every camera change, so moving the map sends one
        // lookup per callback.
        getMapAddress(location);

    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint) {
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Without the permission, no updates are requested and lastLocation stays null until it is
        // granted.
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Fixes come every 10 000 ms, that is 10 s, and no more often.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(10000);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    // GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {

        // Obtener la ubicación actual del usuario
        if (lastLocation == null){

            // Primera vez actualizar la ubicación y mover la cámara a la nueva ubicación
            lastLocation = location;
            setMyLocation(true);

        } else {

            //Solo actualizar la ubicación para futuras peticiones
            lastLocation = location;
            setMyLocation(false);
        }
    }


    // Implementación taxistaServiceEventListener
    @Override
    public void onViajeAceptado(int codigo, final Viaje viaje) {

        // Habilitar interacción con los elementos
        interactionsBlock = false;

        // El viaje ya no se encuentra disponible
        if(codigo == 2065){

            // Mostrar alerta del viaje
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showAlertDialog(getActivity(), "", "Lo sentimos el viaje ya no se encuentra disponible");
                }
            });
        }

        // Obtener viaje activo
        setCurrentViaje(viaje);

        // Mostrar marker del destino y trazar ruta
        marcarDestino(viaje);
    }

    @Override
    public void onViajeIniciado(final Viaje viaje) {

        // Habilitar interacción con los elementos
        interactionsBlock = false;

        // Establecer el viaje actual
        setCurrentViaje(viaje);

        // Mostrar marker del destino y trazar ruta
        marcarDestino(viaje);
    }

    @Override
    public void onTaxiLibreIniciado(Viaje viaje) {

        // Habilitar interacción con los elementos
        interactionsBlock = false;

        setCurrentViaje(viaje);
        // Free-taxi mode has no destination, so any earlier marker and route are removed.
        limpiarDestino();
    }

    @Override
    public void onViajeFinalizado(final Viaje viaje) {

        // Habilitar interacción con los elementos
        interactionsBlock = false;

        // Establecer el viaje actual
        setCurrentViaje(viaje);

        // Desactivar marcadores del destino
        limpiarDestino();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mostrar cuadro para ingresar email de envío de factura
                MapActivity.this.showDialogViajeFinalizado(viaje);
            }
        });
    }

    @Override
    public void onViajeCancelado(final Viaje viaje) {

        // Habilitar interacción con los elementos
        interactionsBlock = false;

        // Establecer el viaje actual
        setCurrentViaje(viaje);

        // Desactivar marcadores del destino
        limpiarDestino();

        // Mostrar mensaje si el viaje fue cancelado por el usuario
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The alert only appears when the client cancelled. A cancel by the driver closes
                // silently.
                if (viaje.isCanceladoPorUsuario()) {
                    Dialogs.showAlertDialog(getActivity(), "Viaje Cancelado", "El usuario ha cancelado el viaje");
                }
            }
        });
    }

    @Override
    public void onViajeActualizado(Viaje viaje) {

        // Validar si los elementos permiten interacción
        if (!interactionsBlock) {
            setCurrentViaje(viaje);
        }
    }

    @Override
    public void onTaxistaServiceError(final int codigo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 2065: viaje no disponible
                if (codigo == 2065) {
                    Dialogs.showAlertDialog(getActivity(), "Viaje no disponible", "El viaje ya no se encuentra disponible");
                }
            }
        });
    }
}
