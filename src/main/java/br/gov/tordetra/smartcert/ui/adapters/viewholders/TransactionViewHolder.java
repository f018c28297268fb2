/*
 * Binds one Trans record to a recycled list row. The constructor looks up six text views once, and
 * bind fills them for each item the adapter shows. The device, app and contato values are
 * optional: each appears with a localized label, or its view is hidden. The date and the time are
 * both cut from one formatted timestamp.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Trans;
import br.gov.tordetra.smartcert.utils.Dates;
import br.gov.tordetra.smartcert.utils.Strings;

public class TransactionViewHolder extends RecyclerView.ViewHolder {

    private TextView type;
    private TextView date;
    private TextView hour;
    private TextView device;
    private TextView app;
    private TextView email;

    public TransactionViewHolder(View v) {
        super(v);
        type = v.findViewById(R.id.txtType);
        date = v.findViewById(R.id.txtDate);
        hour = v.findViewById(R.id.txtHour);
        device = v.findViewById(R.id.txtDevice);
        app = v.findViewById(R.id.txtApp);
        email = v.findViewById(R.id.txtEmail);
    }

    /**
     * The date and hour both come from the same formatted value of transaction.date.
     */
    public void bind(Context context, Trans transaction){

        // Row views are reused between items, so a field hidden for an earlier item must be made
        // visible again before this item decides.
        device.setVisibility(View.VISIBLE);
        app.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        // Each optional line reads as the label resource, a space, then the value. A null or empty
        // value hides the line with GONE, so it takes no space.
        if(!Strings.isNullOrEmpty(transaction.device))
            device.setText(context.getString(R.string.text_device) + " ".concat(transaction.device));
        else
            device.setVisibility(View.GONE);

        if (!Strings.isNullOrEmpty(transaction.app))
            app.setText(context.getString(R.string.text_app) + " ".concat(transaction.app));
        else
            app.setVisibility(View.GONE);

        if (!Strings.isNullOrEmpty(transaction.contato))
            email.setText(context.getString(R.string.text_email) + " ".concat(transaction.contato));
        else
            email.setVisibility(View.GONE);

        // Characters 0 to 9 become the date text and characters 11 to 18 the time text; index 10
        // is skipped. The formatted string must be at least 19 characters long, or substring
        // throws StringIndexOutOfBoundsException.
        date.setText(Dates.formatUsingDefaultPattern(transaction.date).substring(0, 10));
        hour.setText(Dates.formatUsingDefaultPattern(transaction.date).substring(11, 19));
        type.setText(transaction.type);
    }
}
