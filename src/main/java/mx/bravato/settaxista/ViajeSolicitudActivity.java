/*
 * Shows an incoming trip request with its details text, a photo fetched asynchronously and an
 * alert sound that repeats until dismissed. The driver's choice is written to
 * TaxistaService.solicitudRespuesta before finishing, the back key is ignored, and onDestroy turns
 * a still pending answer into a rejection. The replay thread and stopAudio synchronize on the
 * activity, so a replay never starts a released player.
 */
package mx.bravato.settaxista;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mx.bravato.settaxista.network.HttpRequestImage;
import mx.bravato.settaxista.network.HttpRequestImageCallback;
import mx.bravato.settaxista.service.TaxistaService;

public class ViajeSolicitudActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Current instance; onDestroy compares against it to tell whether a newer request screen has
     * replaced this one.
     */
    private static ViajeSolicitudActivity activity;
    private MediaPlayer audioTrack;
    private static final String LOG_TAG = "ViajeSolicitudActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_viaje_solicitud);
        playAudio();

        TextView txtDetalles = (TextView) findViewById(R.id.txtDetallesSolicitud);
        txtDetalles.setText(getIntent().getStringExtra("detalles"));

        final ImageView imgFoto = (ImageView) findViewById(R.id.imgFoto);
        String imgUrl = "http://admin.example/uploads/" + getIntent().getStringExtra("foto");
        // On failure the photo is left as laid out; it is made visible only when a bitmap arrives.
        HttpRequestImage.getImage(this.getBaseContext(), imgUrl, new HttpRequestImageCallback() {
            @Override
            public void onSuccess(Bitmap image) {
                imgFoto.setImageBitmap(image);
                imgFoto.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Instancia del Activity mientras existe esta actividad
     * @return Instancia del ViajeSolicitudActivity
     */
    public static ViajeSolicitudActivity getActivity() {
        return activity;
    }

    /**
     * Reproducir el audio de la solicitud y repetirlo cada que termina
     */
    void playAudio() {
        audioTrack = MediaPlayer.create(this, R.raw.taxi_crazy);
        audioTrack.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // A new thread waits one second before replaying, so each repeat follows a pause
                // without blocking the completion callback.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            // Same lock as the synchronized stopAudio, so the null check and start
                            // cannot interleave with release; once stopAudio has run, a pending
                            // replay finds null and does nothing.
                            synchronized (ViajeSolicitudActivity.this) {
                                if (audioTrack != null)
                                    audioTrack.start();
                            }
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                });
                thread.start();
            }
        });
        audioTrack.start();
    }

    /**
     * Detener la repoduccion del audio
     */
    synchronized void stopAudio() {
        if(audioTrack != null) {
            // Released and nulled under the lock, so calling this again, as onDestroy does after a
            // button press, does nothing.
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnAceptar) {
            // The answer is set before finish so onDestroy finds it no longer pending and keeps
            // it.
            TaxistaService.solicitudRespuesta = TaxistaService.SOLICITUD_STATUS_ACEPTADO;
            stopAudio();
            finish();
        }
        if(v.getId() == R.id.btnCancelar) {
            TaxistaService.solicitudRespuesta = TaxistaService.SOLICITUD_STATUS_RECHAZADO;
            stopAudio();
            finish();
        }
    }

    /**
     * Left empty so back does nothing and the driver has to accept or decline.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onDestroy(){
        // A screen closed without an answer declines; an answer given stays. A screen already
        // replaced by a newer one leaves the newer one's request alone.
        if(ViajeSolicitudActivity.activity == this) {
            if(TaxistaService.solicitudRespuesta == TaxistaService.SOLICITUD_STATUS_PENDIENTE)
                TaxistaService.solicitudRespuesta = TaxistaService.SOLICITUD_STATUS_RECHAZADO;
            ViajeSolicitudActivity.activity = null;
        }
        // The sound is stopped for every instance, whether or not it was replaced.
        stopAudio();
        super.onDestroy();
    }
}
