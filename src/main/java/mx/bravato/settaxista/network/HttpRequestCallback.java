/*
 * Receives the outcome of HttpRequest.send: the built response object or an error message.
 */
package mx.bravato.settaxista.network;

public interface HttpRequestCallback {

    void onSuccess(Object response);

    void onError(String errorMessage);

}
