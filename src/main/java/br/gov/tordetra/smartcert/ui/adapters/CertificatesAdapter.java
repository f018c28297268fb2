/*
 * Shows certificate cards in a RecyclerView and tracks a multi-selection keyed by adapter
 * position. toggleSelection and selectView change that set and rebind all rows. onBindViewHolder
 * reads the set to draw each card's selected state, and getSelectedItems maps the stored positions
 * back to certificates. The selection refers to positions rather than certificates, so if the list
 * changes while a selection is held, keys can point to other items or past the end of the list.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.CertificateCardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CertificatesAdapter extends RecyclerView.Adapter<CertificateCardViewHolder> {

	private List<Certificate> certificates;
	private Context context;
	/**
	 * Holds only true values, because deselecting deletes the key; size() therefore equals the
	 * number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	public CertificatesAdapter(Context context, List<Certificate> certificates) {
		this.certificates = certificates;
		this.context = context;
	}

	@Override
	public CertificateCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CertificateCardViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_certificate_card_item, parent, false));
	}

	@Override
	public void onBindViewHolder(CertificateCardViewHolder holder, int position) {
		holder.bind(context, certificates.get(position), position);
		// SparseBooleanArray.get returns false for an absent key, so unselected rows get false
		// here.
		holder.select(context, mSelectedItemsIds.get(position), certificates.get(position));
	}

	@Override
	public int getItemCount() {
		return certificates.size();
	}

	public void toggleSelection(int position) {
		// An absent position reads as false, so the first toggle stores true and the second
		// deletes the key.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		// Replacing the array drops every key at once, and the full rebind then redraws all cards
		// as unselected.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);

		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public List<Certificate> getSelectedItems() {
		List<Certificate> items = new ArrayList<Certificate>(mSelectedItemsIds.size());
		// keyAt walks the keys in ascending order, so the result follows list order; for example,
		// selecting positions 4 and then 1 yields the certificates at 1 and then 4.
		for (int i = 0; i < mSelectedItemsIds.size(); i++) {
			items.add(certificates.get(mSelectedItemsIds.keyAt(i)));
		}

		return items;
	}

	public Certificate getCertificate(int position) {
    	return certificates.get(position);
    }

	public int getPosition(Certificate certificate) {
		// indexOf matches by equals and returns -1 when the certificate is not in the list.
		return certificates.indexOf(certificate);
	}
}
