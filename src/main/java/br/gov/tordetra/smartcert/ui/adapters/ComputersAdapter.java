/*
 * Lists computers in a RecyclerView with a multi-selection keyed by adapter position.
 * toggleSelection and selectView update the set and rebind every row, and onBindViewHolder reads
 * it to draw each row's selected state. getSelectedItems turns the stored positions back into
 * computers, in ascending position order. removeSelection starts an empty set.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.ComputerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ComputersAdapter extends RecyclerView.Adapter<ComputerViewHolder> {

	private Context context;
	private List<Computer> computers;
	/**
	 * Only true values are kept, because deselecting deletes the key, so size() gives the selected
	 * count directly.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	public ComputersAdapter(Context context, List<Computer> computers) {
		this.context = context;
		this.computers = computers;
	}

	@Override
	public ComputerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ComputerViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_computer_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ComputerViewHolder holder, int position) {
		// get(position) defaults to false, so rows that were never selected bind as unselected.
		holder.select(context, mSelectedItemsIds.get(position));
		holder.bind(context, computers.get(position));
	}

	@Override
	public int getItemCount() {
		return computers.size();
	}

	public void toggleSelection(int position) {
		// For a position that is not stored, get returns false, so this call selects it; for a
		// stored position, it deselects by deleting the key.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);

		// Every change triggers a full rebind, not a single-item update.
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public List<Computer> getSelectedItems() {
		List<Computer> items = new ArrayList<Computer>(mSelectedItemsIds.size());
		for (int i = 0; i < mSelectedItemsIds.size(); i++) {
			// Positions are used as list indices, so a key past the current list size throws
			// IndexOutOfBoundsException.
			items.add(computers.get(mSelectedItemsIds.keyAt(i)));
		}

		return items;
	}
}
