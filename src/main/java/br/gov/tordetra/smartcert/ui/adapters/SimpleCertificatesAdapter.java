/*
 * Shows certificate cards in a RecyclerView with at most one highlighted position. On each bind,
 * the certificate is looked up again by the id of the list entry, and that looked-up instance is
 * drawn. The list entry itself is passed to the selection call. selectItem stores the index and
 * rebinds every row.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.CertificateCardViewHolder;

import java.util.List;

public class SimpleCertificatesAdapter extends RecyclerView.Adapter<CertificateCardViewHolder> {

	private List<Certificate> certificates;
	private Context context;

	/**
	 * NO_POSITION (-1) matches no row, so nothing is highlighted until selectItem is called.
	 */
	private int selectedPosition = RecyclerView.NO_POSITION;

	public SimpleCertificatesAdapter(Context context, List<Certificate> certificates) {
		this.context = context;
		this.certificates = certificates;
	}

	@Override
	public CertificateCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CertificateCardViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_certificate_card_item, parent, false));
	}

	@Override
	public void onBindViewHolder(CertificateCardViewHolder holder, int position) {

		Certificate certFromList = certificates.get(position);
		// This runs a lookup for every bind, so the card reflects the certificate found by id
		// rather than the list object's fields.
		Certificate storedCertificate = Certificate.findById(Certificate.class, certFromList.getId());
		holder.bind(context, storedCertificate, position);
		// The selection call receives the list entry, not the looked-up instance bound above.
		holder.select(context, position == selectedPosition, certificates.get(position));
	}

	public void selectItem(int position) {
		selectedPosition = position;
		// Rebinding everything clears the previous highlight; passing NO_POSITION removes the
		// highlight entirely.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return certificates.size();
	}

	public Certificate getCertificate(int position) {
		return certificates.get(position);
	}
}
