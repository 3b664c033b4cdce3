/*
 * Callback for image loads: a Bitmap on success, otherwise an error message.
 */
package mx.bravato.settaxista.network;

import android.graphics.Bitmap;

public interface HttpRequestImageCallback {

    void onSuccess(Bitmap image);

    void onError(String errorMessage);

}
