package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.utils.Dates;

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    private TextView txtName;
    private TextView txtDate;
    public View containerView;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        txtName = itemView.findViewById(R.id.txtName);
        txtDate = itemView.findViewById(R.id.txtDate);
        containerView = itemView.findViewById(R.id.containerView);
    }

    public void bind(Install install) {
        txtName.setText(install.device.name);
        // With no date, the field is emptied, so a recycled row shows no other install's date.
        if (install.date!=null){
            txtDate.setText(Dates.formatUsingDefaultPattern(install.date));
        } else {
            txtDate.setText("");
        }
    }

    /**
     * The unselected state resets to opaque white, so recycled rows lose the selection colour.
     */
    public void select(Context context, boolean selected){
        if(selected) {
            containerView.setBackgroundColor(context.getResources().getColor(R.color.colorListSelection));
        } else {
            containerView.setBackgroundColor(Color.WHITE);
        }
    }
}
