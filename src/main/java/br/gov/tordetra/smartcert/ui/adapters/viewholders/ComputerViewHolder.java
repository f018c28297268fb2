/*
 * Binds a computer's name and authorization date to a list row and switches its highlight
 * background.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.utils.Dates;

public class ComputerViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView dateAuth;
    public View containerView;

    public ComputerViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.txtName);
        dateAuth = itemView.findViewById(R.id.txtDateAuth);
        containerView = itemView.findViewById(R.id.containerView);
    }

    public void bind(Context context, Computer computer) {
        name.setText(computer.name);
        // The text_date_authorization label is joined straight to the date, and no separator is
        // added here, so any spacing must come from the string resource. The date uses the default
        // pattern from Dates.
        dateAuth.setText(context.getString(R.string.text_date_authorization)+Dates.formatUsingDefaultPattern(computer.dateReg));
    }

    /**
     * The selected state sets the highlight background; false removes it.
     */
    public void select(Context context, boolean selected){
        if(selected) {
            containerView.setBackgroundResource(R.drawable.bg_computador_selected);
        } else {
            containerView.setBackgroundResource(0);
        }
    }
}
