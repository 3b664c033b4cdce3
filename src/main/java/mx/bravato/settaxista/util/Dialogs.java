package mx.bravato.settaxista.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialogs with a title, a message and an accept button, as LoginActivity.showAlertDialog
 * builds them.
 */
public class Dialogs {

    /**
     * Mostrar un mensaje con el mensaje de error
     * @param activity Activity sobre la que se muestra el AlertDialog
     * @param title Titulo del AlertDialog
     * @param message Mensaje del AlertDialog
     */
    public static void showAlertDialog(Activity activity, String title, String message) {
        // Nothing to show on once the screen was left
        if(activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
            .setMessage(message);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Mostrar un mensaje con el titulo y mensaje de los recursos string
     */
    public static void showAlertDialog(Activity activity, int title, int message) {
        showAlertDialog(activity, activity.getString(title), activity.getString(message));
    }
}
