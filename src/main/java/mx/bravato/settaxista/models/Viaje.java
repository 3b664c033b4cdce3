/*
 * Models one taxi trip parsed from a JSON object: coordinates, estimates, real measures, times,
 * cancellation data and a numeric status. The constructor fills every field once. Required keys
 * throw when absent, while optional ones keep Java defaults. Those defaults drive the later
 * getters: getTarifaUsuario picks the real or the estimated cost by taxiLibre, and the LatLng
 * getters treat a latitude of 0 as unset. Only canceladoPorUsuario can be changed after
 * construction.
 */
package mx.bravato.settaxista.models;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Viaje {
    /**
     * Trip states as int codes. INACTIVO is 0, so it is also the value status keeps when the JSON
     * status text is not recognised.
     */
    public class STATUS {
        public static final int ACEPTADO = 3;
        public static final int CANCELADO = 7;
        public static final int COTIZADO = 1;
        public static final int FINALIZADO = 6;
        public static final int INACTIVO = 0;
        public static final int INICIADO = 4;
        public static final int SOLICITADO = 2;
        public static final int TAXIMETRO = 5;
    }

    private int id;

    private int idUsuario;
    private int idCliente;
    private int idTaxi;
    private int idTaxista;
    private int idUsuarioCancelacion;

    private boolean taxiLibre;
    private double origenLat;
    private double origenLng;
    private double destinoLat;
    private double destinoLng;
    private double destinoRealLat;
    private double destinoRealLng;

    private double clienteLat;
    private double clienteLng;
    private double taxiLat;
    private double taxiLng;

    private int tiempoEstimado;
    private double costoEstimado;
    private int distanciaEstimada;
    private int tiempoReal;
    private double costoReal;
    private double distanciaReal;

    private Date horaInicio;
    private Date horaFinal;
    private String emailCliente;
    private String motivoCancelacion;

    private int calificacion;
    /**
     * Holds one of the STATUS codes, set once at the end of the constructor.
     */
    private int status;

    private String idSesion;

    private boolean canceladoPorUsuario;


    /**
     * Only id, origen_lat, origen_lng and status are required, because getInt, getDouble and
     * getString throw JSONException when a key is absent. Every other key is guarded by isNull,
     * which is true for both a missing key and a JSON null, so those fields stay 0, false or null.
     */
    public Viaje(JSONObject json) throws JSONException {
        // Parses times as year-month-day hour:minute:second in the default time zone. Text in any
        // other form leaves the Date null, because ParseException is ignored.
        SimpleDateFormat dtmFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        id = json.getInt("id");
        origenLat = json.getDouble("origen_lat");
        origenLng = json.getDouble("origen_lng");
        if(!json.isNull("tiempo_estimado")) tiempoEstimado = json.getInt("tiempo_estimado");
        if(!json.isNull("costo_estimado")) costoEstimado = json.getDouble("costo_estimado");
        if(!json.isNull("destino_lat")) destinoLat = json.getDouble("destino_lat");
        if(!json.isNull("destino_lng")) destinoLng = json.getDouble("destino_lng");
        if(!json.isNull("hora_inicio")) try{
            horaInicio = dtmFormat.parse(json.getString("hora_inicio"));
        }catch(ParseException ex){};
        if(!json.isNull("hora_final")) try{
            horaFinal = dtmFormat.parse(json.getString("hora_final"));
        }catch(ParseException ex){};
        if(!json.isNull("email_cliente")) emailCliente = json.getString("email_cliente");
        // The flag is true only for the integer 1; any other number gives false.
        if(!json.isNull("taxi_libre")) taxiLibre = json.getInt("taxi_libre")==1;
        if(!json.isNull("id_sesion")) idSesion = json.getString("id_sesion");
        if(!json.isNull("id_usuario")) idUsuario = json.getInt("id_usuario");
        if(!json.isNull("id_cliente")) idCliente = json.getInt("id_cliente");
        if(!json.isNull("id_taxi")) idTaxi = json.getInt("id_taxi");
        if(!json.isNull("id_taxista")) idTaxista = json.getInt("id_taxista");
        if(!json.isNull("id_usuario_cancelacion")) idUsuarioCancelacion = json.getInt("id_usuario_cancelacion");
        if(!json.isNull("destino_real_lat")) destinoRealLat = json.getDouble("destino_real_lat");
        if(!json.isNull("destino_real_lng")) destinoRealLng = json.getDouble("destino_real_lng");
        if(!json.isNull("distancia_estimada")) distanciaEstimada = json.getInt("distancia_estimada");
        if(!json.isNull("tiempo_real")) tiempoReal = json.getInt("tiempo_real");
        if(!json.isNull("costo_real")) costoReal = json.getDouble("costo_real");
        // Read as an int and widened into the double field, so a fractional distance loses its
        // decimals.
        if(!json.isNull("distancia_real")) distanciaReal = json.getInt("distancia_real");
        if(!json.isNull("motivo_cancelacion")) motivoCancelacion = json.getString("motivo_cancelacion");
        if(!json.isNull("calificacion")) calificacion = json.getInt("calificacion");
        if(!json.isNull("cliente_lat")) clienteLat = json.getDouble("cliente_lat");
        if(!json.isNull("cliente_lng")) clienteLng = json.getDouble("cliente_lng");
        if(!json.isNull("taxi_lat")) taxiLat = json.getDouble("taxi_lat");
        if(!json.isNull("taxi_lng")) taxiLng = json.getDouble("taxi_lng");
        // True only when the reason equals this exact text, case included. setCanceladoPorUsuario
        // can override it later.
        canceladoPorUsuario = motivoCancelacion!=null && motivoCancelacion.equals("Cancelado por usuario");

        // Matching is exact and case-sensitive. An unlisted value leaves status at 0 (INACTIVO).
        String strStatus = json.getString("status");

        if(strStatus.equals("cotizado")){
            status = STATUS.COTIZADO;
        }else if(strStatus.equals("solicitado")) {
            status = STATUS.SOLICITADO;
        }else if(strStatus.equals("aceptado")) {
            status = STATUS.ACEPTADO;
        }else if(strStatus.equals("iniciado")) {
            // This step depends on taxiLibre having been read above. A started trip becomes
            // TAXIMETRO (5) for a free taxi and INICIADO (4) otherwise.
            if(isTaxiLibre()) {
                status = STATUS.TAXIMETRO;
            }else {
                status = STATUS.INICIADO;
            }
        }else if(strStatus.equals("finalizado")) {
            status = STATUS.FINALIZADO;
        }else if(strStatus.equals("cancelado")) {
            status = STATUS.CANCELADO;
        }
    }

    //Get methods
    public int getId() {
        return id;
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public int getIdCliente() { return idCliente; }

    public String getIdSesion() { return idSesion; }

    public int getIdTaxi() {
        return idTaxi;
    }

    public int getIdTaxista() {
        return idTaxista;
    }

    public int getIdUsuarioCancelacion() {
        return idUsuarioCancelacion;
    }

    public boolean isTaxiLibre() {
        return taxiLibre;
    }

    public double getOrigenLat() {
        return origenLat;
    }

    public double getOrigenLng() {
        return origenLng;
    }

    public double getDestinoLat() {
        return destinoLat;
    }

    public double getDestinoLng() {
        return destinoLng;
    }

    public double getDestinoRealLat() {
        return destinoRealLat;
    }

    public double getDestinoRealLng() {
        return destinoRealLng;
    }

    public int getTiempoEstimado() {
        return tiempoEstimado;
    }

    public double getCostoEstimado() {
        return costoEstimado;
    }

    public int getDistanciaEstimada() {
        return distanciaEstimada;
    }

    public int getTiempoReal() {
        return tiempoReal;
    }

    public double getCostoReal() {
        return costoReal;
    }

    public double getDistanciaReal() {
        return distanciaReal;
    }

    public Date getHoraInicio() {
        return horaInicio;
    }

    public Date getHoraFin() {
        return horaFinal;
    }

    public String getEmailCliente() {
        return emailCliente;
    }

    public String getMotivoCancelacion() {
        return motivoCancelacion;
    }

    public int getCalificacion() {
        return calificacion;
    }

    public int getStatus() {
        return status;
    }

    public double getClienteLat() {
        return clienteLat;
    }

    public double getClienteLng() {
        return clienteLng;
    }

    public double getTaxiLat() {
        return taxiLat;
    }

    public double getTaxiLng() {
        return taxiLng;
    }

    /**
     * Rounds up the real cost for a free taxi and the estimated cost otherwise. For example,
     * costoReal 45.2 gives 46 and costoEstimado 80.0 gives 80. An unset cost gives 0.
     */
    public int getTarifaUsuario() {
        return isTaxiLibre() ? (int)Math.ceil(getCostoReal()) : (int)Math.ceil(getCostoEstimado());
    }

    //Set methods
    public void setCanceladoPorUsuario(boolean canceladoPorUsuario) {
        this.canceladoPorUsuario = canceladoPorUsuario;
    }

    public boolean isCanceladoPorUsuario() {
        return canceladoPorUsuario;
    }

    /**
     * Returns null when the latitude is 0 or below, which covers a coordinate left unset by the
     * constructor. The same rule holds for the three LatLng getters that follow.
     */
    public LatLng getOrigenLatLng() {
        return origenLat > 0 ? new LatLng(origenLat,origenLng) : null;
    }

    public LatLng getDestinoLatLng() {
        return destinoLat > 0 ? new LatLng(destinoLat,destinoLng) : null;
    }

    public LatLng getClienteLatLng() {
        return clienteLat > 0 ? new LatLng(clienteLat,clienteLng) : null;
    }

    public LatLng getTaxiLatLng() {
        return taxiLat > 0 ? new LatLng(taxiLat,taxiLng) : null;
    }
}
