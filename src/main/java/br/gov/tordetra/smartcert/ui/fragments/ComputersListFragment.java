/*
 * Shows the computers authorized for this account and lets the user add one by scanning a QR code
 * or revoke selected ones. Each load or revoke starts with performSecureWSTask and an action
 * string, and the receiver registered for that same string in setUpBroadcastReceiver continues the
 * work. On OK, a load runs ComputerListTask, fills a new adapter and replaces the local Computer
 * table. A revoke instead runs one RevokeComputerTask per selected computer, and each success
 * reloads the list. Long-press selection drives an ActionMode whose callback reports back through
 * the Listener methods. The receivers exist only between onResume and onPause.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.adapters.ComputersAdapter;
import br.gov.tordetra.smartcert.ui.adapters.actionmode.ComputersActionModeCallback;
import br.gov.tordetra.smartcert.ui.asynctasks.ComputerListTask;
import br.gov.tordetra.smartcert.ui.asynctasks.RevokeComputerTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

public class ComputersListFragment extends BaseFragment implements ComputersActionModeCallback.Listener {

    private FloatingActionButton btnAuthorizeComputer;
    private RecyclerView listComputers;
    private ComputersAdapter adapter;
    private ActionMode actionMode;

    private boolean isTaskRunning = false;

    private BroadcastReceiver receiverComputer = null;
    private BroadcastReceiver receiverRevoke = null;

    private ProgressDialog progressDialog;

    private Button btAddComputer;
    private SwipeRefreshLayout refreshLayout;
    private List<Computer> computers = null;

    private TextView emptyItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as isTaskRunning,
        // computers and adapter outlive the recreated view.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.computers_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_authorize_computer) {
            readQRCode();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUpToolBar();

        // isTaskRunning survives recreation because the instance is retained, so a revoke still in
        // flight gets its waiting screen back on the new activity.
        if (isTaskRunning) {
            showRevokingProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_computers_list, container, false);
        btAddComputer = (Button) view.findViewById(R.id.btAddComputer);
        btAddComputer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readQRCode();
            }
        });
        setupPopups(view);
        // Handed to the base class as the error action, so acting on an error leaves this screen
        // by going back.
        setErrorAction(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });
        prepareRecyclerView(view);

        getActivity().setTitle(getResources().getString(R.string.fragment_computers_title));

        emptyItem = (TextView) view.findViewById(R.id.emptyItem);

        return view;
    }

    private void prepareRecyclerView(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set by hand so the spinner also covers reloads started programmatically, which
                // is why showComputers stops it in every outcome.
                refreshLayout.setRefreshing(true);
                // The same action string that receiverComputer listens for, so an OK result leads
                // to showComputers.
                performSecureWSTask("COMPUTERS_LIST_FRAGMENT");
            }
        });

        listComputers = (RecyclerView) view.findViewById(R.id.listComputers);
        listComputers.setItemAnimator(new DefaultItemAnimator());
        listComputers.setLayoutManager(new LinearLayoutManager(getContext()));
        // A pool size of zero for view type 0 means rows of that type are never kept for reuse, so
        // each bound row gets a freshly created view.
        listComputers.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listComputers.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                listComputers, new RecyclerClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A plain tap changes the selection only while selection mode is active; otherwise
                // it does nothing.
                if (actionMode != null) {
                    onListItemSelect(position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // A long press always toggles, so it is how selection mode starts.
                onListItemSelect(position);
            }
        }));

        // Loads the list as soon as the view exists, so each recreated view fetches fresh data.
        performSecureWSTask("COMPUTERS_LIST_FRAGMENT");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (actionMode != null) {
            // Ending selection mode on stop means a returning user never sees stale checked rows.
            actionMode.finish();
        }
    }

    /**
     * Toggles one row, then keeps the ActionMode in step with the count: the first checked row
     * starts it, and unchecking the last one finishes it. With two rows checked, the title is
     * checked_items formatted with "2".
     */
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
                    new ComputersActionModeCallback(adapter, this));
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.checked_items,
                    String.valueOf(adapter.getSelectedCount())));
        }
    }

    @Override
    public void setNullToActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super. A null content with RESULT_CANCELED shows a toast. A null content
        // with any other result code is ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String result = scanResult.getContents();
            if (result != null) {
                handleComputerInfo(result);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), getResources().getString(R.string.qr_code_cancelled), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void handleComputerInfo(String codeQR) {
        // Computer.from yields null when the scanned text does not describe a computer, which
        // shows the invalid-pairing error.
        Computer computer = Computer.from(codeQR);

        if (computer != null) {
            // The host activity must implement OnComputerAuthorizationRequestListener, or this
            // cast throws ClassCastException.
            OnComputerAuthorizationRequestListener listener =
                    (OnComputerAuthorizationRequestListener) getActivity();
            listener.onComputerAuthorizationRequest(computer);
        } else {
            showError(getString(R.string.qr_code_pareamento_invalido));
        }
    }

    private void showRevokingProgressDialog() {
        showAguarde();
    }

    private void readQRCode() {
        // forSupportFragment sends the scan result to this fragment's onActivityResult, not the
        // activity's, and only QR codes are accepted.
        IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(ComputersListFragment.this);
        scanIntegrator.setPrompt(getString(R.string.qr_code_info));
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanIntegrator.initiateScan();
    }

    /**
     * Implemented by the host activity to take over authorizing a computer parsed from a scanned
     * code.
     */
    public interface OnComputerAuthorizationRequestListener {
        String EXTRA_COMPUTER_KEY = "EXTRA_COMPUTER_KEY";
        void onComputerAuthorizationRequest(Computer computer);
    }

    @Override
    public void onRevokeComputer() {
        refreshLayout.setRefreshing(true);
        // receiverRevoke listens for this action string and calls revokeComputers on OK, which
        // iterates the computers field set just below.
        performSecureWSTask("REVOKE_COMPUTER_LIST");

        computers = adapter.getSelectedItems();
    }

    private void revokeComputers() {
        // Starts one independent task per selected computer. For three selected computers, three
        // tasks run, and each success triggers its own list reload.
        for (Computer computer : computers) {
            new RevokeComputerTask(getContext()) {
                @Override
                protected void onPreExecute() {
                    ComputersListFragment.this.showRevokingProgressDialog();
                    // Kept in step with the waiting screen so that onActivityCreated can show it
                    // again after recreation.
                    ComputersListFragment.this.isTaskRunning = true;
                }

                @Override
                protected void onPostExecute(TaskResult<Void> result) {

                    if (result.isSuccessful()) {
                        ComputersListFragment.this.showPrincipal();
                        ComputersListFragment.this.performSecureWSTask("COMPUTERS_LIST_FRAGMENT");
                    } else {
                        ComputersListFragment.this.showError(result);
                    }
                    ComputersListFragment.this.isTaskRunning = false;
                }
            }.execute(computer);
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {

        receiverComputer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The outcome arrives as a serialized Results value under the "RESULT" extra.
                Results result = (Results) intent.getSerializableExtra("RESULT");

                // UPDATE_VERSION asks for an app update, OK fetches the list, and any other value
                // shows the refresh error.
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        showComputers();
                        break;
                    default:
                        String contentText = context.getResources().getString(R.string.error_refreshing_computers);
                        showError(contentText);
                        break;
                }
            }
        };

        receiverRevoke = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Results result = (Results) intent.getSerializableExtra("RESULT");

                // Same dispatch as receiverComputer, except that OK proceeds to the actual
                // revocation of the stored selection.
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        revokeComputers();
                        break;
                    default:
                        String contentText = context.getResources().getString(R.string.error_refreshing_computers);
                        showError(contentText);
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiverComputer,
                        new IntentFilter("COMPUTERS_LIST_FRAGMENT"));

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiverRevoke,
                        new IntentFilter("REVOKE_COMPUTER_LIST"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are created fresh on each resume and removed in onPause, so results broadcast
        // while the fragment is paused are not handled.
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverComputer);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRevoke);
    }

    private void showComputers() {
        new ComputerListTask(this.getContext()) {
            @Override
            protected void onPostExecute(TaskResult<List<Computer>> result) {
                if (result.isSuccessful()) {
                    // A null list from the task is treated as empty, so the adapter and the save
                    // loop always get a list.
                    List<Computer> computers = result.getResult();
                    if (computers == null) {
                        computers = new ArrayList<>();
                    }
                    // A new adapter is built on each successful load, which also drops any
                    // previous selection.
                    adapter = new ComputersAdapter(ComputersListFragment.this.getActivity(),
                            computers);
                    adapter.notifyDataSetChanged();
                    listComputers.setAdapter(adapter);

                    // Porque é uma lista que sempre será renovada como um WS podemos simplesmente deletar todos
                    Computer.deleteAll(Computer.class);

                    // Salvando os computadores no banco local.
                    for (Computer computer : computers) {
                        Computer.save(computer);
                    }

                }
                // An empty list hides the RecyclerView and shows the empty-item text. If no load
                // has ever succeeded, adapter is null and the list stays visible.
                if(adapter != null && adapter.getItemCount() == 0){
                    listComputers.setVisibility(View.GONE);
                    emptyItem.setVisibility(View.VISIBLE);
                } else {
                    listComputers.setVisibility(View.VISIBLE);
                    emptyItem.setVisibility(View.GONE);
                }

                // A failed load says so rather than leaving the old or empty list unexplained.
                if (result.isSuccessful()) {
                    ComputersListFragment.this.showPrincipal();
                } else {
                    ComputersListFragment.this.showError(result);
                }
                // The field, not the layout the task began with: a view recreated meanwhile
                // holds the spinner to stop.
                ComputersListFragment.this.refreshLayout.setRefreshing(false);
            }
        }.execute(getActivity());
    }
}
