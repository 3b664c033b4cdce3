package mx.bravato.settaxista;

import android.app.Activity;
import android.util.Log;

import mx.bravato.settaxista.util.Dialogs;

/**
 * Base for uncaught-exception handlers that log the throwable and show an alert on the Activity
 * the subclass provides.
 */
public abstract class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "ExceptionHandler";

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(LOG_TAG, e.getMessage());

        Dialogs.showAlertDialog(getActivity(), "aa", "aaa");

    }

    /**
     * Read when the exception arrives, so it must return the Activity on which the dialog should
     * appear at that moment.
     */
    abstract Activity getActivity();

}
