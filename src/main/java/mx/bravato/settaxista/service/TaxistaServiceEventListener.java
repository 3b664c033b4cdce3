/*
 * Callbacks through which screens registered with the service learn about trip changes from the
 * server and about socket errors.
 */
package mx.bravato.settaxista.service;

import mx.bravato.settaxista.models.Viaje;

public interface TaxistaServiceEventListener {

    void onViajeAceptado(int status, Viaje viaje);
    void onViajeIniciado(Viaje viaje);
    void onViajeFinalizado(Viaje viaje);
    void onViajeCancelado(Viaje viaje);
    void onViajeActualizado(Viaje viaje);
    void onTaxiLibreIniciado(Viaje viaje);

    void onTaxistaServiceError(int errorCode);

}
