/*
 * Builds a taxi driver record from a JSON object and exposes its fields read-only, plus a full
 * name made by joining nombre and apellidos.
 */
package mx.bravato.settaxista.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Taxista {

    protected String nombre;
    protected String licencia;
    protected String apellidos;
    protected String telefono;
    protected String sitioNombre;
    protected int sitioNumero;
    protected String foto;
    protected String numeroEconomico;


    /**
     * Reads the keys in the order written. The first missing or mistyped key raises JSONException,
     * which is caught silently, so fields read before it keep their values and later ones stay
     * null or 0.
     */
    public Taxista(JSONObject json) {
        try {
            nombre = json.getString("nombre");
            licencia = json.getString("licencia");
            apellidos = json.getString("apellidos");
            telefono = json.getString("telefono");
            sitioNombre = json.getString("sitio_nombre");
            sitioNumero = json.getInt("sitio_numero");
            foto = json.getString("foto");
            numeroEconomico = json.getString("numero_economico");

        } catch (JSONException ex) {

        }
    }

    //Get methods
    public String getNombre() {
        return nombre;
    }

    public String getLicencia() {
        return licencia;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getSitioNombre() {
        return sitioNombre;
    }

    public int getSitioNumero() {
        return sitioNumero;
    }

    public String getFoto() { return foto; }

    public String getNumeroEconomico() { return numeroEconomico; }

    /**
     * Joins the two parts with one space, so nombre "A" and apellidos "B C" give "A B C". A null
     * part is printed as "null".
     */
    public String getNombreCompleto() {
        return nombre + " " + apellidos;
    }
}
