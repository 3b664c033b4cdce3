/*
 * Stand-in for the taxi dispatch server, which can't be had here. It serves the API over HTTPS on
 * 127.0.0.1:443, the photos over HTTP on 127.0.0.1:80 and the drivers' WebSocket over TLS on
 * 127.0.0.1:8080 (stubs/hosts points the app's server names here). Its certificate, for those
 * names, is in dispatch.p12 beside this file, which the build gives the JVM as its trust store.
 * Drivers and passengers come from datos.json beside this file; trips, fares and routes are
 * computed from what the app and the passenger side send. The passenger's app and the
 * dispatcher's panel are its own inputs: POST /pasajero/solicitar, /pasajero/cancelar and
 * /panel/viajeActual.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {

    static final File DIR = new File("stubs/host/dispatch");
    /** The tariff: a flag fall and a price per km; quotes assume this average speed. */
    static final double BANDERAZO = 13.10;
    static final double PRECIO_KM = 7.80;
    static final double VELOCIDAD_KMH = 25;
    /** A destination closer than this to the origin is no destination: codigo 2011. */
    static final double DISTANCIA_MINIMA_M = 100;

    private static DispatchServer instance;

    private final JSONObject taxistas;
    private final JSONObject usuarios;
    /** idSesion: the driver's username. */
    private final Map<String, String> sesiones = new HashMap<>();
    /** idSesion: the driver's open WebSocket. */
    private final Map<String, WebSocket> conexiones = new HashMap<>();
    private final Map<Integer, JSONObject> viajes = new HashMap<>();
    /** idViaje: the idSesion of the driver who quoted, accepted or started it. */
    private final Map<Integer, String> taxistaDeViaje = new HashMap<>();
    private int ultimoIdViaje = 100;

    /** The API's side; a test may put a context of its own on a path to answer it otherwise. */
    public final HttpServer http;

    /** What the drivers' apps sent over the WebSocket, and the receipts sent, in order. */
    public final List<JSONObject> mensajes = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> recibos = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server once for this JVM and returns it. */
    public static synchronized DispatchServer start() throws Exception {
        if (instance == null)
            instance = new DispatchServer();
        return instance;
    }

    private DispatchServer() throws Exception {
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(new File(DIR, "datos.json").toPath()), StandardCharsets.UTF_8));
        taxistas = datos.getJSONObject("taxistas");
        usuarios = datos.getJSONObject("usuarios");

        char[] clave = "dispatch".toCharArray();
        KeyStore certificado = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "dispatch.p12"))) {
            certificado.load(in, clave);
        }
        KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        llaves.init(certificado, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(llaves.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = https;
        http.createContext("/", this::handle);
        http.start();
        HttpServer fotos = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        fotos.createContext("/uploads/", this::handle);
        fotos.start();

        final CountDownLatch started = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 8080)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (DispatchServer.this) {
                    conexiones.values().remove(conn);
                }
            }
            public void onMessage(WebSocket conn, String message) {
                DispatchServer.this.onMessage(conn, message);
            }
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("dispatch: websocket error " + ex);
            }
            public void onStart() {
                started.countDown();
            }
        };
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        started.await();
    }

    //****************
    //HTTP
    //****************

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                File file = new File(new File(DIR, "uploads"), new File(path).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, file.length());
                    exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
                }
            } else {
                JSONObject response;
                synchronized (this) {
                    response = answer(path, form(exchange.getRequestBody()));
                }
                if (response == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
        } catch (Exception ex) {
            System.out.println("dispatch: " + ex);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(InputStream body) throws Exception {
        Map<String, String> params = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        String sesion = p.get("idSesion");
        switch (path) {
            case "/api/v2/loginTaxista": {
                JSONObject cuenta = taxistas.optJSONObject(String.valueOf(p.get("username")));
                if (cuenta == null || !cuenta.getString("password").equals(p.get("password")))
                    return codigo(2001);
                String idSesion = UUID.randomUUID().toString();
                sesiones.put(idSesion, p.get("username"));
                return codigo(1000).put("sesion", new JSONObject()
                        .put("idSesion", idSesion)
                        .put("taxista", cuenta.getJSONObject("taxista")));
            }
            case "/logout":
                return codigo(sesiones.remove(sesion) != null ? 1000 : 2002);
            case "/api/v2/cotizarViajeTaxista": {
                if (!sesiones.containsKey(sesion))
                    return codigo(2002);
                double[] origen = punto(p.get("origen"));
                double[] destino = punto(p.get("destino"));
                if (distancia(origen, destino) < DISTANCIA_MINIMA_M)
                    return codigo(2011);
                JSONObject viaje = nuevoViaje(origen, destino, "cotizado");
                taxistaDeViaje.put(viaje.getInt("id"), sesion);
                return codigo(1000).put("viaje", viaje);
            }
            case "/api/v2/obtenerRuta":
                return new JSONObject().put("success", sesiones.containsKey(sesion))
                        .put("polyline", polyline(punto(p.get("origen")), punto(p.get("destino"))));
            case "/api/v2/enviarEmail": {
                JSONObject viaje = viajes.get(Integer.parseInt(p.get("idViaje")));
                if (!sesiones.containsKey(sesion) || viaje == null)
                    return codigo(2030);
                String recibo = "Recibo del viaje " + viaje.getInt("id") + ": $" + tarifa(viaje) + " a " + p.get("email");
                System.out.println("dispatch: " + recibo);
                recibos.add(recibo);
                return codigo(1000);
            }
            case "/pasajero/solicitar": {
                JSONObject usuario = usuarios.optJSONObject(String.valueOf(p.get("pasajero")));
                if (usuario == null)
                    return codigo(2003);
                JSONObject viaje = nuevoViaje(punto(p.get("origen")), punto(p.get("destino")), "solicitado")
                        .put("id_cliente", usuario.getInt("id"))
                        .put("email_cliente", usuario.getString("email"));
                // Offered to every driver online without a trip under way
                for (Map.Entry<String, WebSocket> conexion : conexiones.entrySet()) {
                    if (viajeEnCurso(conexion.getKey()) == null)
                        enviar(conexion.getValue(), "viaje_solicitado", 1000, viaje, usuario);
                }
                return codigo(1000).put("viaje", viaje);
            }
            case "/pasajero/cancelar": {
                JSONObject viaje = viajes.get(Integer.parseInt(p.get("idViaje")));
                if (viaje == null || !(viaje.getString("status").equals("solicitado") || enCurso(viaje)))
                    return codigo(2065);
                viaje.put("status", "cancelado").put("motivo_cancelacion", "Cancelado por usuario");
                String idSesion = taxistaDeViaje.get(viaje.getInt("id"));
                for (Map.Entry<String, WebSocket> conexion : conexiones.entrySet()) {
                    if (idSesion == null || idSesion.equals(conexion.getKey()))
                        enviar(conexion.getValue(), "usuario_viaje_cancelado", 1000, viaje, null);
                }
                return codigo(1000);
            }
            case "/panel/viajeActual": {
                // The dispatcher sets a trip's status; its driver is told the trip as it now is
                JSONObject viaje = viajes.get(Integer.parseInt(p.get("idViaje")));
                if (viaje == null)
                    return codigo(2030);
                viaje.put("status", p.get("status"));
                WebSocket conexion = conexiones.get(taxistaDeViaje.get(viaje.getInt("id")));
                if (conexion != null)
                    enviar(conexion, "viaje_actual", 1000, viaje, null);
                return codigo(1000).put("viaje", viaje);
            }
        }
        return null;
    }

    //****************
    //WEBSOCKET
    //****************

    private synchronized void onMessage(WebSocket conn, String message) {
        try {
            JSONObject m = new JSONObject(message);
            mensajes.add(m);
            String sesion = m.optString("sesion");
            if (!sesiones.containsKey(sesion)) {
                System.out.println("dispatch: unknown session in " + message);
                return;
            }
            double[] posicion = {m.optDouble("posicion_lat", 0), m.optDouble("posicion_lng", 0)};
            String operacion = m.getString("operacion");
            if (operacion.equals("taxista_login")) {
                conexiones.put(sesion, conn);
                enviar(conn, "taxista_login", 1000, viajeEnCurso(sesion), null);
                return;
            }
            if (operacion.equals("taxista_actualizar_posicion")) {
                JSONObject viaje = viajeEnCurso(sesion);
                if (viaje != null) {
                    mover(viaje, posicion);
                    enviar(conn, operacion, 1000, viaje, null);
                }
                return;
            }
            int idViaje = m.getInt("id_viaje");
            JSONObject viaje = viajes.get(idViaje);
            boolean propio = viaje != null && sesion.equals(taxistaDeViaje.get(idViaje));
            if (operacion.equals("taxista_aceptar_viaje")) {
                if (viaje == null || !viaje.getString("status").equals("solicitado")) {
                    // No longer open for this driver: only its id and origin, marked as closed
                    JSONObject cerrado = new JSONObject().put("id", idViaje).put("status", "cancelado")
                            .put("origen_lat", viaje != null ? viaje.getDouble("origen_lat") : 0)
                            .put("origen_lng", viaje != null ? viaje.getDouble("origen_lng") : 0);
                    enviar(conn, "viaje_aceptado", 2065, cerrado, null);
                    return;
                }
                taxistaDeViaje.put(idViaje, sesion);
                viaje.put("status", "aceptado")
                        .put("cliente_lat", viaje.getDouble("origen_lat")).put("cliente_lng", viaje.getDouble("origen_lng"))
                        .put("taxi_lat", posicion[0]).put("taxi_lng", posicion[1]);
                enviar(conn, "viaje_aceptado", 1000, viaje, null);
            } else if (operacion.equals("taxista_iniciar_viaje") && propio
                    && (viaje.getString("status").equals("cotizado") || viaje.getString("status").equals("aceptado"))) {
                iniciar(viaje, posicion);
                enviar(conn, "taxista_viaje_iniciado", 1000, viaje, null);
            } else if (operacion.equals("taxista_iniciar_taxi_libre")
                    && (idViaje == 0 || propio && viaje.getString("status").equals("iniciado"))) {
                if (idViaje == 0) {
                    viaje = nuevoViaje(posicion, null, "iniciado");
                    taxistaDeViaje.put(viaje.getInt("id"), sesion);
                    iniciar(viaje, posicion);
                }
                viaje.put("taxi_libre", 1);
                enviar(conn, "taxi_libre_iniciado", 1000, viaje, null);
            } else if (operacion.equals("taxista_finalizar_viaje") && propio && enCurso(viaje)) {
                mover(viaje, posicion);
                viaje.put("status", "finalizado").put("hora_final", ahora())
                        .put("destino_real_lat", posicion[0]).put("destino_real_lng", posicion[1]);
                enviar(conn, "taxista_viaje_finalizado", 1000, viaje, null);
            } else if (operacion.equals("taxista_cancelar_viaje") && propio && enCurso(viaje)) {
                viaje.put("status", "cancelado").put("motivo_cancelacion", m.getString("motivo_cancelacion"));
                enviar(conn, "taxista_viaje_cancelado", 1000, viaje, null);
            } else {
                System.out.println("dispatch: refused " + message);
            }
        } catch (Exception ex) {
            System.out.println("dispatch: " + ex + " in " + message);
        }
    }

    /** Sends to a driver's app; one whose socket is closing is told nothing. */
    private static void enviar(WebSocket conn, String operation, int codigo, JSONObject viaje, JSONObject usuario) throws Exception {
        try {
            conn.send(codigo(codigo).put("operation", operation).put("viaje", viaje).put("usuario", usuario).toString());
        } catch (WebsocketNotConnectedException closing) {
        }
    }

    //****************
    //TRIPS
    //****************

    private JSONObject nuevoViaje(double[] origen, double[] destino, String status) throws Exception {
        JSONObject viaje = new JSONObject().put("id", ++ultimoIdViaje).put("status", status)
                .put("origen_lat", origen[0]).put("origen_lng", origen[1]).put("taxi_libre", 0);
        if (destino != null) {
            // Streets are taken as 1.3 times the straight line
            double metros = distancia(origen, destino) * 1.3;
            viaje.put("destino_lat", destino[0]).put("destino_lng", destino[1])
                    .put("distancia_estimada", Math.round(metros))
                    .put("costo_estimado", costo(metros))
                    .put("tiempo_estimado", Math.round(metros / 1000 / VELOCIDAD_KMH * 3600));
        }
        viajes.put(viaje.getInt("id"), viaje);
        return viaje;
    }

    private static void iniciar(JSONObject viaje, double[] posicion) throws Exception {
        viaje.put("status", "iniciado").put("hora_inicio", ahora())
                .put("taxi_lat", posicion[0]).put("taxi_lng", posicion[1])
                .put("distancia_real", 0).put("costo_real", BANDERAZO);
    }

    /** The taxi moved: a started trip adds the distance to its meter. */
    private static void mover(JSONObject viaje, double[] posicion) throws Exception {
        if (viaje.getString("status").equals("iniciado")) {
            double metros = viaje.getDouble("distancia_real")
                    + distancia(new double[]{viaje.getDouble("taxi_lat"), viaje.getDouble("taxi_lng")}, posicion);
            viaje.put("distancia_real", metros)
                    .put("costo_real", costo(metros));
        }
        viaje.put("taxi_lat", posicion[0]).put("taxi_lng", posicion[1]);
    }

    /** The tariff's price for that many metres, rounded to the cent. */
    private static double costo(double metros) {
        return Math.round((BANDERAZO + PRECIO_KM * metros / 1000) * 100) / 100.0;
    }

    private JSONObject viajeEnCurso(String sesion) throws Exception {
        for (Map.Entry<Integer, String> entry : taxistaDeViaje.entrySet()) {
            JSONObject viaje = viajes.get(entry.getKey());
            if (entry.getValue().equals(sesion) && enCurso(viaje))
                return viaje;
        }
        return null;
    }

    private static boolean enCurso(JSONObject viaje) throws Exception {
        return viaje.getString("status").equals("aceptado") || viaje.getString("status").equals("iniciado");
    }

    /** The fare the passenger pays, rounded up as the app shows it. */
    private static long tarifa(JSONObject viaje) throws Exception {
        return (long) Math.ceil(viaje.getInt("taxi_libre") == 1 ? viaje.getDouble("costo_real") : viaje.getDouble("costo_estimado"));
    }

    private static JSONObject codigo(int codigo) throws Exception {
        return new JSONObject().put("codigo", codigo);
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static double[] punto(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Metres between two points on the Earth's surface (haversine). */
    static double distancia(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The route from a to b, first along a's latitude then along b's longitude, encoded. */
    static String polyline(double[] a, double[] b) {
        StringBuilder encoded = new StringBuilder();
        long[] previous = {0, 0};
        for (double[] point : new double[][]{a, {a[0], b[1]}, b}) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(point[i] * 1E5);
                long delta = value - previous[i];
                previous[i] = value;
                long chunks = delta < 0 ? ~(delta << 1) : delta << 1;
                while (chunks >= 0x20) {
                    encoded.append((char) ((0x20 | (chunks & 0x1f)) + 63));
                    chunks >>= 5;
                }
                encoded.append((char) (chunks + 63));
            }
        }
        return encoded.toString();
    }
}
