/*
 * Shows one signature session row (application, device, authorization date and expiration date)
 * and paints its selection state.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;

public class SessionViewHolder extends RecyclerView.ViewHolder {

    /**
     * These public views are looked up once in the constructor from the row layout's ids.
     */
    public View containerView;

    public TextView applicationNameTextView;
    public TextView deviceNameTextView;
    public TextView authorizationDateTextView;
    public TextView expirationDateTextView;

    public SessionViewHolder(View itemView) {
        super(itemView);
        containerView = itemView.findViewById(R.id.containerView);
        applicationNameTextView = itemView.findViewById(R.id.txtApplicationName);
        deviceNameTextView = itemView.findViewById(R.id.txtDeviceName);
        authorizationDateTextView = itemView.findViewById(R.id.txtAuthorizationDate);
        expirationDateTextView = itemView.findViewById(R.id.txtExpirationDate);
    }

    public void bind(SessoesAssinaturaDTO signatureSessionDTO) {
        // A null DTO skips binding and leaves the previous row's text in place. The dates are
        // shown exactly as the DTO's strings, with no formatting.
        if (signatureSessionDTO != null) {
            this.applicationNameTextView.setText(signatureSessionDTO.getNomeAplicacao());
            this.deviceNameTextView.setText(signatureSessionDTO.getNomeDispositivo());
            this.authorizationDateTextView.setText(signatureSessionDTO.getDataAutorizacao());
            this.expirationDateTextView.setText(signatureSessionDTO.getDataExpiracao());
        }
    }

    public void select(Context context, boolean selected){
        // The unselected branch resets to opaque white, so a recycled row loses the selection
        // colour. SessionsAdapter calls this on every bind.
        if(selected) {
            containerView.setBackgroundColor(context.getResources().getColor(R.color.colorListSelection));
        } else {
            containerView.setBackgroundColor(Color.WHITE);
        }
    }
}
