package br.gov.tordetra.smartcert.ui.adapters.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.adapters.ComputersAdapter;

/**
 * Contextual action bar for selected computers. Its only action revokes them.
 */
public class ComputersActionModeCallback implements ActionMode.Callback {

    private ComputersAdapter adapter;
    private Listener listener;

    public ComputersActionModeCallback(ComputersAdapter adapter, Listener listener) {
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
        // The listener runs before the mode ends, so it still sees the selected computers;
        // finishing clears the selection.
        if (item.getItemId() == R.id.action_delete) {
            listener.onRevokeComputer();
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
        void onRevokeComputer();
        void setNullToActionMode();
    }
}
