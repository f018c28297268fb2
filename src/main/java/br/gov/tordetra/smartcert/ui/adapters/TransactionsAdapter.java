/*
 * Shows transactions in a RecyclerView and supports appending. Appends are reported as single-item
 * insertions instead of full rebinds. add and addAll write to the same list the adapter reads
 * from, and getItems exposes that list.
 */
package br.gov.tordetra.smartcert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Trans;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.TransactionViewHolder;

import java.util.List;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionViewHolder> {

	private List<Trans> transactions;
	private Context context;

    public TransactionsAdapter(Context context, List<Trans> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        holder.bind(context, transactions.get(position));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

	public List<Trans> getItems() {
		// Returns the backing list itself, so changes made through it are not announced to the
		// RecyclerView unless the caller notifies.
		return transactions;
	}

	public void add(Trans trans) {
		transactions.add(trans);
		// After appending, the new item's index is size - 1; for example, with 3 items the list
		// grows to 4 and position 3 is reported.
		notifyItemInserted(transactions.size() - 1);
	}

	public void addAll(List<Trans> list) {
		// Each item is reported separately, so adding n transactions sends n insert notifications
		// at consecutive positions.
		for (Trans trans: list) {
			add(trans);
		}
	}
}
