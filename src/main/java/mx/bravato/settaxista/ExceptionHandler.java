package mx.bravato.settaxista;

import android.app.Activity;
import android.util.Log;

import mx.bravato.settaxista.util.Dialogs;

/**
 * Base for uncaught-exception handlers that log the throwable, show an alert on the Activity the
 * subclass provides and hand the throwable on to the handler that was there before.
 */
public abstract class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "ExceptionHandler";
    /** The handler before this one, which ends the app once the dialog is asked for. */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(LOG_TAG, "" + e.getMessage());

        try {
            Dialogs.showAlertDialog(getActivity(), "aa", "aaa");
        } finally {
            if (defaultHandler != null)
                defaultHandler.uncaughtException(t, e);
        }

    }

    /**
     * Read when the exception arrives, so it must return the Activity on which the dialog should
     * appear at that moment.
     */
    abstract Activity getActivity();

}
