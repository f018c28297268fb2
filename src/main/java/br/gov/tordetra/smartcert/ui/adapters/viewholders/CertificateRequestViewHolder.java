/*
 * Shows one certificate request in a list row and switches the row's background between the normal
 * and selected drawables.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificateRequestDTO;

public class CertificateRequestViewHolder extends RecyclerView.ViewHolder {

    private TextView tvTemplate;
    private TextView tvRequestDate;
    private TextView tvRequestNumber;
    private TextView tvEmail;
    private TextView tvStatus;
    private View containerView;

    public CertificateRequestViewHolder(View itemView) {
        super(itemView);
        containerView = itemView.findViewById(R.id.containerView);
        tvTemplate = itemView.findViewById(R.id.tvTemplate);
        tvRequestDate = itemView.findViewById(R.id.tvRequestDate);
        tvRequestNumber = itemView.findViewById(R.id.tvRequestNumber);
        tvEmail = itemView.findViewById(R.id.tvEmail);
        tvStatus = itemView.findViewById(R.id.tvStatus);
    }

    public void bind(CertificateRequestDTO certificateRequestDTO) {
        // A null request leaves the row untouched, so a recycled row keeps the previous request's
        // text.
        if (certificateRequestDTO != null) {
            // The template label is fixed Portuguese text chosen by the getPJ flag, not a string
            // resource.
            if (certificateRequestDTO.getPJ()) {
                tvTemplate.setText("Pessoa Jurídica");
            } else {
                tvTemplate.setText("Pessoa Física");
            }
            tvRequestDate.setText(certificateRequestDTO.getBeautifulDate());

            // getReferenceNumber must not be null here, because toString is called on it directly.
            tvRequestNumber.setText(certificateRequestDTO.getReferenceNumber().toString());

            tvEmail.setText(certificateRequestDTO.getEmail());

            tvStatus.setText(certificateRequestDTO.getStatus());
        }
    }

    public void select(Context context, boolean selected){
        if(selected) {
            // Both branches set a drawable, so the selection look never carries over to a recycled
            // row.
            containerView.setBackground(context.getDrawable(R.drawable.bg_certificate_request_selected_item));
        } else {
            containerView.setBackground(context.getDrawable(R.drawable.bg_certificate_request_item));
        }
    }
}
