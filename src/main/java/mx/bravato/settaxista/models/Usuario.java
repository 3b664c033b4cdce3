/*
 * Builds an app user from a JSON object and exposes its fields read-only. TIPO holds the two user
 * kinds as int codes.
 */
package mx.bravato.settaxista.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Usuario {
    public class TIPO {
        public static final int TAXISTA = 0;
        public static final int CLIENTE = 1;
    }

    protected int tipo;
    protected int id;
    protected String usuario;
    protected String nombre;
    protected String apellidos;
    protected String foto;
    protected String email;


    /**
     * Any missing or mistyped key throws JSONException to the caller. tipo is never read from the
     * JSON, so a new instance reports 0, which is the value of TIPO.TAXISTA.
     */
    public Usuario(JSONObject json) throws JSONException {
        id = json.getInt("id");
        usuario = json.getString("username");
        nombre = json.getString("nombre");
        apellidos = json.getString("apellidos");
        foto = json.getString("foto");
        email = json.getString("email");
    }

    //Get methods

    public int getId() { return id; }

    public String getUsuario() { return usuario; }

    public String getNombre() { return nombre; }

    public String getApellidos() { return apellidos; }

    public String getEmail() { return email; }

    public String getFoto() { return foto; }

    public int getTipo() { return tipo; }

    /**
     * Joins nombre and apellidos with one space.
     */
    public String getNombreCompleto() {
        return nombre + " " + apellidos;
    }
}
