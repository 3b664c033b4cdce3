/*
 * Sends one configurable HTTP request through Volley and turns the response body into an object of
 * a class named by the caller. The caller sets context, url, method and optional header and
 * parameter maps, then calls send. send starts a thread that builds the listeners and adds a
 * StringRequest to a single process-wide queue. On success the named class is built reflectively
 * from the body text. Failures of either kind reach the caller as an error string.
 */
package mx.bravato.settaxista.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final String TAG = HttpRequest.class.getSimpleName();
    protected Context context;
    /**
     * Stays GET unless setRequestMethod is given another Volley Request.Method code.
     */
    protected int requestMethod = Request.Method.GET;
    protected String url;
    protected Map<String, String> httpHeaders;
    protected Map<String, String> httpParams;
    /** One queue, and its dispatcher threads, for every request and image the app sends. */
    private static RequestQueue requestQueue;


    public HttpRequest() {}

    /** The app's request queue, made on the first call. */
    static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(int requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> headers) {
        this.httpHeaders = headers;
    }

    public Map<String, String> getHttpParams() {
        return httpParams;
    }

    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = httpParams;
    }

    /**
     * Returns at once. url, requestMethod and context are read when the thread runs, so they must
     * be set before send. responseClass must be a fully qualified class name with a public
     * constructor taking one String. callback may be null, in which case the outcome is dropped.
     */
    public void send(final HttpRequestCallback callback, final String responseClass) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Respuesta de Volley
                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body text is passed to that constructor; for example,
                            // "org.json.JSONObject" parses the body into a JSONObject that is
                            // handed to onSuccess.
                            Class c = Class.forName(responseClass);
                            Constructor cons = c.getConstructor(String.class);
                            Object object = cons.newInstance(response);

                            if(callback != null)
                                callback.onSuccess(object);

                        } catch (ClassNotFoundException ex) {
                            if(callback != null)
                                callback.onError("Unknown response type");

                        } catch (NoSuchMethodException ex) {
                            if(callback != null)
                                callback.onError(ex.getMessage());

                        } catch (IllegalAccessException ex) {
                            if(callback != null)
                                callback.onError(ex.getMessage());

                        } catch (InvocationTargetException ex) {
                            if(callback != null)
                                callback.onError(ex.getMessage());

                        } catch (InstantiationException ex) {
                            if(callback != null)
                                callback.onError(ex.getMessage());
                        }
                    }
                };

                // Error de Volley
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null) {
                            // When the server sent a body, the message becomes "HttpRequest Volley
                            // error: " plus that body decoded in the default charset. Without one,
                            // as on a timeout or with no connection, the message is just the
                            // prefix.
                            String errorMessage = "";
                            if(error.networkResponse != null
                                    && error.networkResponse.data != null) {
                                byte[] bytes = error.networkResponse.data;
                                errorMessage += (": " + new String(bytes));
                            }

                            callback.onError("HttpRequest Volley error" + errorMessage);
                        }
                    }
                };

                // Crear la conexion y enviar la solicitud
                RequestQueue queue = getRequestQueue(context);
                StringRequest stringRequest = new StringRequest(
                        requestMethod,
                        url,
                        responseListener,
                        errorListener
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Volley calls this when it builds the body, so it reads the outer map at
                        // that moment, not when send was called. A null map gives an empty one.
                        // Volley sends these parameters only for methods that carry a body, such
                        // as POST and PUT.
                        return getHttpParams() != null ? getHttpParams() : new HashMap<String, String>();
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Headers follow the same pattern: the outer map at dispatch time, or an
                        // empty map when none is set.
                        return getHttpHeaders() != null ? getHttpHeaders() : new HashMap<String, String>();
                    }
                };
                queue.add(stringRequest);
            }
        }).start();
    }
}
