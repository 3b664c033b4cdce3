package mx.bravato.settaxista;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import mx.bravato.settaxista.models.Viaje;

/**
 * Quote panel. The visible flag makes show and hide no-ops when the panel is already in the
 * requested state.
 */
public class PanelCotizacionFragment extends Fragment {

    private final static String TAG = "PanelCotizacionFragment";
    public boolean visible = false;

    public PanelCotizacionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_panel_cotizacion, container, false);
        // Starts invisible. It appears only through show.
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Mostrar el fragment y agregar su contenido
     * @param viaje Objeto Viaje con los datos de la cotización
     */
    public void show(Viaje viaje) {
        if(!visible) {
            //Inicializar los datos de la cotizacion
            TextView lblCotizacion = (TextView) this.getView().findViewById(R.id.lblTarifa);
            TextView lblTiempo = (TextView) this.getView().findViewById(R.id.lblTiempo);
            // The cost is rounded up and the time divided by 60 with truncation. For example, 45.2
            // shows 46 and 125 shows 2.
            int costo = (int) Math.ceil(viaje.getCostoEstimado());
            int tiempo = viaje.getTiempoEstimado() / 60;
            lblCotizacion.setText(Integer.toString(costo));
            lblTiempo.setText(Integer.toString(tiempo));

            //Cambiar la opacidad del fragment a 100% y habilitar la interaccion (clicks)
            AlphaAnimation fadeInDetalle = new AlphaAnimation(0.0f, 1.0f);
            fadeInDetalle.setDuration(300);
            fadeInDetalle.setStartOffset(0);
            // Keeps the view at full opacity after the fade-in ends.
            fadeInDetalle.setFillAfter(true);
            this.getView().setClickable(true);
            this.getView().setVisibility(View.VISIBLE);
            this.getView().setAlpha(1.0f);
            this.getView().startAnimation(fadeInDetalle);

            this.visible = true;
        }
    }

    /**
     * Ocultar el fragment
     */
    public void hide() {
        if(visible) {
            //Cambiar la opacidad del fragment a 0% y deshabilitar la interaccion (clicks)
            AlphaAnimation fadeInDetalle = new AlphaAnimation(1.0f, 0.0f);
            fadeInDetalle.setDuration(300);
            fadeInDetalle.setStartOffset(0);
            fadeInDetalle.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view becomes hidden and unclickable only once the fade-out finishes, so
                    // the fade stays visible. A view destroyed before then is left alone.
                    if(getView() == null)
                        return;
                    getView().setVisibility(View.INVISIBLE);
                    getView().setClickable(false);
                    getView().setFocusable(false);
                    getView().setAlpha(0.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Forces a fully shown view so the fade-out always starts from opacity 1.
            this.getView().setVisibility(View.VISIBLE);
            this.getView().setAlpha(1.0f);
            this.getView().startAnimation(fadeInDetalle);

            this.visible = false;
        }
    }


}
