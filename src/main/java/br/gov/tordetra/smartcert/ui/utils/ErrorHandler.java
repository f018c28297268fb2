/*
 * Shows error messages as long toasts, either from a task result or from a plain message, and
 * falls back to a generic unknown-error string.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.content.Context;
import android.widget.Toast;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.utils.Strings;

public class ErrorHandler {

    public static void handle (Context context, TaskResult<?> result ) {
        // A server error wins even when the result also carries errors, and a result with neither
        // still gets the unknown-error toast.
        if ( result.isServerError() ) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.generic_server_error),
                    Toast.LENGTH_LONG).show();

        } else if (result.hasErrors()) {
            Toast.makeText(context, result.getErrorMessage(context), Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context,
                    context.getString(R.string.generic_unknown_error), Toast.LENGTH_LONG)
                    .show();
        }
    }

    public static void handle (Context context, String errorMessage){
        // A null or empty message shows the generic unknown-error text, not a blank toast.
        if(Strings.isNullOrEmpty(errorMessage)){
            Toast.makeText(context, context.getString(R.string.generic_unknown_error), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
