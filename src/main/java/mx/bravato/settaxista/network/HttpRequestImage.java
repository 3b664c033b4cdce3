package mx.bravato.settaxista.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image counterpart of HttpRequest; the result arrives later through the callback.
 */
public class HttpRequestImage {

    /**
     * Obtener la imagen de una URL como Bitmap
     * @param context Contexto para la cola de Volley
     * @param url URL de la imagen
     * @param callback Recibe el Bitmap o el mensaje de error
     */
    public static void getImage(Context context, String url, final HttpRequestImageCallback callback) {
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap image) {
                callback.onSuccess(image);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("HttpRequestImage Volley error: " + error);
            }
        });
        HttpRequest.getRequestQueue(context).add(imageRequest);
    }
}
