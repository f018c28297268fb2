/*
 * Lists signature sessions and tracks which positions are selected for an action mode. The
 * selection is a sparse map from adapter position to true. onBindViewHolder paints each row from
 * it, and the GenericActionModeAdapter methods read, change or reset it.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;
import br.gov.tordetra.smartcert.ui.adapters.GenericActionModeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SessionsAdapter extends RecyclerView.Adapter<SessionViewHolder> implements GenericActionModeAdapter<SessoesAssinaturaDTO> {

    private List<SessoesAssinaturaDTO> signatureSessions;
    private Context context;
    /**
     * Only true values are stored, because selectView deletes on false, so size() equals the
     * selected count. Keys are positions, so they stop matching items if the list changes.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public SessionsAdapter(Context context, List<SessoesAssinaturaDTO> signatureSessions) {
        this.context = context;
        this.signatureSessions = signatureSessions;
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SessionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.viewholder_session_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        holder.select(context, this.mSelectedItemsIds.get(position));
        holder.bind(signatureSessions.get(position));
    }

    @Override
    public int getItemCount() {
        return signatureSessions.size();
    }

    @Override
    public void removeSelection() {
        // Swapping in an empty map and notifying redraws every row as unselected. selectView and
        // toggleSelection do not notify, so their change shows only when the row is next bound.
        mSelectedItemsIds = new SparseBooleanArray();
        SessionsAdapter.this.notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    @Override
    public List<SessoesAssinaturaDTO> getSelectedItems() {
        List<SessoesAssinaturaDTO> items = new ArrayList<>(mSelectedItemsIds.size());
        // Keys come out in ascending order, so selecting positions 4 and then 1 returns items 1
        // and 4, in that order.
        for (int i = 0; i < mSelectedItemsIds.size(); i++) {
            items.add(this.signatureSessions.get(mSelectedItemsIds.keyAt(i)));
        }
        return items;
    }

    @Override
    public void selectView(int position, boolean value) {
        if ( value )
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    public void toggleSelection(int position) {
        // get returns false for an absent position, so the first toggle of a row selects it.
        selectView( position, !mSelectedItemsIds.get(position) );
    }

    @Override
    public SessoesAssinaturaDTO getItem(int i) {
        return this.signatureSessions.get(i);
    }
}
