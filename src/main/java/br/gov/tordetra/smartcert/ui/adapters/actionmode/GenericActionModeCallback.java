package br.gov.tordetra.smartcert.ui.adapters.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.adapters.GenericActionModeAdapter;

/**
 * Contextual action bar for rows of any adapter that supports selection. Its only action removes
 * the selected rows; what removing means is up to the listener.
 */
public class GenericActionModeCallback implements ActionMode.Callback {

    private GenericActionModeAdapter<?> adapter;
    private Listener listener;

    public GenericActionModeCallback(GenericActionModeAdapter<?> adapter, Listener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.generic_actionmode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The listener reads the selection before finishing the mode clears it.
        if (item.getItemId() == R.id.action_delete) {
            listener.onRemove();
            mode.finish();
        }

        return true;
    }

    /**
     * Runs however the mode ends.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.removeSelection();
        listener.setNullToActionMode();
    }

    public interface Listener {
        void onRemove();
        void setNullToActionMode();
    }
}
