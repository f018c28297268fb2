/*
 * Binds a list of certificate request DTOs into RecyclerView rows and highlights at most one row.
 * Each row inflates the same item layout. selectItem stores one index and rebinds every row, so
 * each holder's select call is re-evaluated against that index on the next bind.
 * getCertificateRequest reads from the same list the rows show.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificateRequestDTO;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.CertificateRequestViewHolder;

import java.util.List;

public class CertificateRequestsAdapter extends RecyclerView.Adapter<CertificateRequestViewHolder> {

    private Context context;
    private List<CertificateRequestDTO> certificateRequests;

    /**
     * RecyclerView.NO_POSITION (-1) matches no real position, so no row starts highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public CertificateRequestsAdapter(Context context, List<CertificateRequestDTO> certificateRequests) {
        this.context = context;
        this.certificateRequests = certificateRequests;
    }

    @Override
    public CertificateRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CertificateRequestViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_certificate_request_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CertificateRequestViewHolder holder, final int position) {
        // A recycled holder may still show an earlier highlight, so the selected state is
        // recomputed on every bind and is explicitly false for every row except the stored one.
        holder.select(context, position == selectedPosition);

        holder.bind(certificateRequests.get(position));
    }

    public void selectItem(int position) {
        selectedPosition = position;
        // A full rebind clears the old highlight and draws the new one in one pass; passing
        // NO_POSITION clears all highlights.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return certificateRequests.size();
    }

    public CertificateRequestDTO getCertificateRequest(int position) {
        return certificateRequests.get(position);
    }
}
