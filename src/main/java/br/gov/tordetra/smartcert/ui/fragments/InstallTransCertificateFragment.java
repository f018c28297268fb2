/*
 * Shows three tabs for one stored certificate (installations, transactions and signature sessions)
 * and lets the user unlink a device or revoke a session. Picking a tab or pulling to refresh calls
 * performSecureWSTask with an action name that matches one of the IntentFilter actions registered
 * in setUpBroadcastReceiver. That action's receiver starts the async task that loads the list when
 * its RESULT extra is OK. Removing a row goes through a selection action mode and then a
 * confirming activity. That activity returns a secret and an access-token flag, which are stored
 * in fields and then used by the unlink or revoke receiver after a second performSecureWSTask
 * call. Receivers are registered in onResume and dropped in onPause.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.models.SessionRevocationRequest;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;
import br.gov.tordetra.smartcert.models.Trans;
import br.gov.tordetra.smartcert.models.Unlink;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.activities.DeviceRemoveActivity;
import br.gov.tordetra.smartcert.ui.activities.RevokeSessionActivity;
import br.gov.tordetra.smartcert.ui.adapters.DevicesAdapter;
import br.gov.tordetra.smartcert.ui.adapters.TransactionsAdapter;
import br.gov.tordetra.smartcert.ui.adapters.actionmode.GenericActionModeCallback;
import br.gov.tordetra.smartcert.ui.adapters.decorators.SimpleDividerItemDecorator;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.SessionsAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.ListDevicesByCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.ListSignatureSessionsByCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.ListTransactionsByCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.RevokeSignatureSessionsTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.asynctasks.UnlinkCertificateFromDeviceTask;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstallTransCertificateFragment extends BaseFragment
        implements GenericActionModeCallback.Listener {

    /**
     * Argument key holding the long id of the certificate that onCreateView loads; the same
     * arguments also carry an int under "position".
     */
    public static final String EXTRA_ID_CERTIFICATE = "EXTRA_ID_CERTIFICATE";
    /**
     * Request codes that onActivityResult uses to tell whether the returning activity was device
     * removal or session revocation.
     */
    private static final int REQUEST_DEVICE_REMOVE = 1010;
    private static final int REQUEST_SESSION_REVOKE = 1011;

    private TabLayout tabLayout;
    private RecyclerView listDefault;
    /**
     * Non-null while the selection action mode is open; tab changes finish it, and
     * setNullToActionMode clears it once the callback ends it.
     */
    private ActionMode actionMode;
    private DevicesAdapter devicesAdapter;
    private SessionsAdapter sessionsAdapter;
    private boolean isRefreshing = false;

    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver receiverInstall = null;
    private BroadcastReceiver receiverTrans = null;
    private BroadcastReceiver receiverUnlink = null;
    private BroadcastReceiver receiverSignatureSessionList = null;
    private BroadcastReceiver receiverRevokeSignatureSession = null;

    private Certificate certificate;
    /**
     * Set by onRemove from the selected device row and read later by unlink to get the device id.
     */
    private Install selectedDevice;
    /**
     * Secret and flag returned by the confirming activity; the unlink and revoke receivers read
     * them once their broadcast arrives.
     */
    private String secret = null;
    private boolean isAccessToken = false;
    private TextView emptyText = null;
    /**
     * HTTP status of the last transactions reply; the scroll listener loads another page only
     * while it is 206.
     */
    private Integer statusCode = 0;
    /**
     * Both are overwritten from the content-range header after each transactions reply; max starts
     * at -1, so the page <= max test fails until the first reply arrives.
     */
    private Long page = 1L, max = -1L;
    /**
     * Session picked in onRemove, whose authorization id the revoke receiver sends.
     */
    private SessoesAssinaturaDTO selectedSession;
    /**
     * Read from the arguments and passed on unchanged to DeviceRemoveActivity.
     */
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_install_trans_certificate, container, false);
        emptyText = view.findViewById(R.id.emptyItem);

        tabLayout = view.findViewById(R.id.tablayout);

        // Tab order sets the indexes 0, 1 and 2 that showValues, onListItemSelect, onRemove and
        // the scroll listener switch on, so reordering these lines changes which list each index
        // loads.
        tabLayout.addTab(tabLayout.newTab().setText("Instalações"));
        tabLayout.addTab(tabLayout.newTab().setText("Transações"));
        tabLayout.addTab(tabLayout.newTab().setText("Sessões"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A selection belongs to the previous tab's adapter, so the action mode is closed
                // before the new tab's list replaces it.
                if (actionMode != null) {
                    actionMode.finish();
                }
                showValues();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        // getArguments() is dereferenced directly, so the fragment must be created with arguments;
        // the certificate found by this id must exist, because its name is read on the next lines.
        Long idCertificate = getArguments().getLong(EXTRA_ID_CERTIFICATE);
        position = getArguments().getInt("position");

        certificate = Certificate.findById(Certificate.class, idCertificate);
        getActivity().setTitle(certificate.name);

        setupPopups(view);
        prepareRecyclerView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolBar();
    }

    private void prepareRecyclerView(View view) {
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the adapter first makes showTransactions build a fresh
                // TransactionsAdapter instead of appending to the old one, so a refresh does not
                // duplicate rows.
                listDefault.setAdapter(null);
                page = 1L;
                showValues();
            }
        });

        listDefault = view.findViewById(R.id.listDefault);
        listDefault.setItemAnimator(new DefaultItemAnimator());
        listDefault.setLayoutManager(new LinearLayoutManager(getContext()));
        listDefault.addItemDecoration(new SimpleDividerItemDecorator(getActivity()));
        // A pool size of 0 for view type 0 keeps no recycled holders of that type, so rows
        // scrolled back into view get newly created holders.
        listDefault.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listDefault.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listDefault, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A plain tap changes the selection only while the action mode is already open; a
                // long press is what starts selecting.
                if (actionMode != null) {
                    onListItemSelect(position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                onListItemSelect(position);
            }
        }));

        listDefault.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the transactions tab is paged, so the other tabs ignore scroll events.
                int selectedTabPosition = Integer.valueOf(tabLayout.getSelectedTabPosition());
                if (selectedTabPosition == 1) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listDefault.getLayoutManager();
                    // True when the last visible index plus one equals the item count; for
                    // example, with 20 rows and index 19 visible, 19 + 1 == 20.
                    boolean onLastItem = (Integer.valueOf(linearLayoutManager.getItemCount())).equals(Integer.valueOf(linearLayoutManager.findLastVisibleItemPosition()) + 1);
                    // Loads the next page only if all of these hold: the last row is shown, the
                    // last reply was 206, page <= max, and no refresh is running. The indicator is
                    // turned on here, so repeated scroll events fire no duplicate requests while
                    // one is pending.
                    if (onLastItem && statusCode == 206 && page <= max && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        // The page counter moves forward before the request because
                        // showTransactions sends the current page value with the certificate id.
                        page++;
                        performSecureWSTask("TRANSACTION_CERTIFICATE_LIST");
                    }
                }
            }

        });
        // Runs the first load while the view is being built, for whichever tab is selected then.
        showValues();
    }

    /**
     * Resets paging to page 1, makes the list visible and starts the request for the selected tab;
     * if no tab is selected the index matches no case and nothing is requested.
     */
    private void showValues() {
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        showList();
        page = 1L;
        switch (selectedTabPosition) {
            case 0:
                showAguarde();
                performSecureWSTask("INSTALL_CERTIFICATE_LIST");
                break;
            case 1:
                showAguarde();
                performSecureWSTask("TRANSACTION_CERTIFICATE_LIST");
                break;
            case 2:
                showAguarde();
                performSecureWSTask("SIGNATURE_SESSION_LIST");
                break;
        }
    }

    /**
     * Each call clears the adapter's selection before toggling the touched row; the resulting
     * selected count then decides whether to open the action mode, finish it or just update its
     * title.
     */
    private void onListItemSelect(int position) {
        boolean hasCheckedItems;
        int selectedTabPosition = tabLayout.getSelectedTabPosition();

        // Device tab: the row for the device the app runs on can be toggled only when the
        // certificate needs a PIN check; otherwise nothing gets selected and an open action mode
        // is finished.
        if (selectedTabPosition == 0) {
            devicesAdapter.removeSelection();

            // Another device's row is always toggled; this device's row only while the
            // certificate's PIN check is pending.
            if (!SmartCert.device().getId().equals(devicesAdapter.getItem(position).device.getId())) {
                devicesAdapter.toggleSelection(position);
            } else if (certificate.isPinCheckRequired()) {
                devicesAdapter.toggleSelection(position);
            }

            hasCheckedItems = devicesAdapter.getSelectedCount() > 0;

            if (hasCheckedItems && actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new GenericActionModeCallback(devicesAdapter, this));
            } else if (!hasCheckedItems && actionMode != null) {
                actionMode.finish();
            }

            if (actionMode != null) {
                actionMode.setTitle(getString(R.string.checked_items, String.valueOf(devicesAdapter.getSelectedCount())));
            }

        } else if (selectedTabPosition == 2) {
            sessionsAdapter.removeSelection();
            sessionsAdapter.toggleSelection(position);
            hasCheckedItems = sessionsAdapter.getSelectedCount() > 0;

            if (hasCheckedItems && actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new GenericActionModeCallback(sessionsAdapter, this));
            } else if (!hasCheckedItems && actionMode != null) {
                actionMode.finish();
            }

            if (actionMode != null) {
                actionMode.setTitle(getString(R.string.checked_session_item_to_revoke, sessionsAdapter.getItem(position).getNomeAplicacao()));
            }

        }

    }

    /**
     * Loads the certificate's signature sessions and replaces the adapter. An empty list and a
     * failed call both show the no-sessions message, and a failure shows no error here. The
     * refresh indicator is stopped in every case.
     */
    private void showSessions() {
        new ListSignatureSessionsByCertificateTask(getContext()) {
            WeakReference<SwipeRefreshLayout> swipe = new WeakReference<>(refreshLayout);

            @Override
            protected void onPostExecute(TaskResult<List<SessoesAssinaturaDTO>> result) {
                listDefault.setAdapter(null);

                if (result.isSuccessful()) {
                    List<SessoesAssinaturaDTO> list = result.getResult();

                    if (list.size() == 0) {
                        showEmptyList(R.string.no_signature_session_message);
                    } else {
                        sessionsAdapter = new SessionsAdapter(InstallTransCertificateFragment.this.getContext(), list);
                        listDefault.setAdapter(sessionsAdapter);
                    }
                    showPrincipal();
                } else {
                    showEmptyList(R.string.no_signature_session_message);
                    showPrincipal();
                }


                swipe.get().setRefreshing(false);
            }
        }.execute(certificate.getId());
    }

    /**
     * Loads the devices where the certificate is installed and shows them newest first. A failure
     * shows the no-installations message and an error, and the refresh indicator is stopped
     * afterwards.
     */
    private void showDevices() {
        new ListDevicesByCertificateTask(getContext()) {
            WeakReference<SwipeRefreshLayout> swipe = new WeakReference<>(refreshLayout);

            @Override
            protected void onPostExecute(TaskResult<List<Install>> result) {
                listDefault.setAdapter(null);

                if (result.isSuccessful()) {
                    List<Install> devices = result.getResult();

                    if (devices.size() == 0) {
                        showEmptyList(R.string.no_installation_message);
                    } else {
                        // Comparing b to a sorts in descending date order; with one install dated
                        // earlier than another, the later one is shown on top.
                        Collections.sort(devices, new Comparator<Install>() {
                            @Override
                            public int compare(Install a, Install b) {
                                return b.date.compareTo(a.date);
                            }
                        });
                        devicesAdapter = new DevicesAdapter(InstallTransCertificateFragment.this.getActivity(), devices);
                        listDefault.setAdapter(devicesAdapter);
                    }
                    showPrincipal();
                } else {
                    showEmptyList(R.string.no_installation_message);
                    showError(result);
                }

                swipe.get().setRefreshing(false);
            }
        }.execute(certificate.getId());
    }

    /**
     * Loads one page of transactions for the certificate. When the list already holds a
     * TransactionsAdapter the rows are appended, which is how scrolling adds pages. Otherwise a
     * new adapter is set.
     */
    private void showTransactions() {
        new ListTransactionsByCertificateTask(getContext()) {
            WeakReference<SwipeRefreshLayout> swipe = new WeakReference<>(refreshLayout);

            @Override
            protected void onPostExecute(TaskResult<List<Trans>> result) {
                if (result.isSuccessful()) {
                    showList();
                    if (listDefault.getAdapter() instanceof TransactionsAdapter) {
                        ((TransactionsAdapter) listDefault.getAdapter()).addAll(result.getResult());
                    } else {
                        TransactionsAdapter adapter = new TransactionsAdapter(InstallTransCertificateFragment.this.getActivity(), result.getResult());
                        listDefault.setAdapter(adapter);
                    }

                    // The header is read as "page/max"; for "2/5", page becomes 2 and max 5, so
                    // while the status is 206 a scroll to the bottom requests page 3.
                    String contentRange = result.getHeaders().get("content-range");

                    CharSequence page = contentRange.subSequence(0, contentRange.indexOf("/"));
                    CharSequence maxPage = contentRange.subSequence((contentRange.indexOf("/") + 1), contentRange.length());

                    InstallTransCertificateFragment.this.page = Long.valueOf(page.toString());
                    InstallTransCertificateFragment.this.max = Long.valueOf(maxPage.toString());
                    // Kept so the scroll listener can tell whether more pages may follow.
                    statusCode = result.getStatusCode();

                    refreshLayout.setRefreshing(false);
                    showPrincipal();
                } else {
                    showEmptyList(R.string.no_transaction_message);
                    showError(result);
                }

                swipe.get().setRefreshing(false);
            }
        }.execute(certificate.getId(), page);
    }

    /**
     * Called from the action mode's remove action. It takes the first selected row of the current
     * tab and opens the matching confirming activity, whose result comes back through
     * onActivityResult.
     */
    @Override
    public void onRemove() {
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        if (selectedTabPosition == 0) {
            selectedDevice = (Install) devicesAdapter.getSelectedItems().get(0);
            Intent intent = new Intent(getActivity(), DeviceRemoveActivity.class);
            // The device screen reads the certificate under "certificado" and the session screen
            // under "certificate"; each key must match what its activity reads.
            intent.putExtra("certificado", certificate);
            intent.putExtra("device", selectedDevice);
            intent.putExtra("position", position);
            startActivityForResult(intent, REQUEST_DEVICE_REMOVE);
        } else if (selectedTabPosition == 2) {
            selectedSession = (SessoesAssinaturaDTO) sessionsAdapter.getSelectedItems().get(0);
            Intent intent = new Intent(getActivity(), RevokeSessionActivity.class);
            intent.putExtra("certificate", certificate);
            intent.putExtra("session", selectedSession);
            startActivityForResult(intent, REQUEST_SESSION_REVOKE);
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled confirmation leaves the selection and stored
     * secret untouched. A confirmed result must carry data with "secret", and optionally
     * "isAccessToken" (default false).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DEVICE_REMOVE) {
                onPINDetected(data.getStringExtra("secret"), data.getBooleanExtra("isAccessToken", false));
            } else if (requestCode == REQUEST_SESSION_REVOKE) {
                onSessionRevoke(data.getStringExtra("secret"), data.getBooleanExtra("isAccessToken", false));
            }
        }
    }

    /**
     * Called by the action mode callback when the mode ends, so the next long press opens a new
     * action mode instead of reusing a finished one.
     */
    @Override
    public void setNullToActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    /**
     * Sends the revocation request for one session with the confirmed secret. On a true result it
     * reloads the sessions list and shows a toast, otherwise it shows the task's error.
     */
    private void revokeSignatureSession(Long idAutorizacao, String secret, boolean isAccessToken) {
        SessionRevocationRequest request = new SessionRevocationRequest();
        request.isAccessToken = isAccessToken;
        request.secret = secret;
        request.sessionId = idAutorizacao;

        new RevokeSignatureSessionsTask(getContext()) {
            @Override
            protected void onPostExecute(TaskResult<Boolean> result) {
                showPrincipal();
                if (result.getResult()) {
                    showSessions();
                    Toast.makeText(InstallTransCertificateFragment.this.getActivity(), R.string.message_success_revoke_session, Toast.LENGTH_SHORT).show();
                } else {
                    showError(result);
                }
            }
        }.execute(request);
    }

    /**
     * Sends the unlink request for the selected device and this certificate. On success it reloads
     * the devices list and, if the removed device is the one the app runs on, tells the host
     * activity through Listener.
     */
    private void unlink(String secret, boolean isAccessToken) {
        Unlink unlink = new Unlink();
        unlink.secret = secret;
        unlink.isAccessToken = isAccessToken;
        unlink.certificate = certificate.getId();
        unlink.device = selectedDevice.device.getId();
        // Copied into a final local so the anonymous task can compare it after the request
        // finishes.
        final Long finalIdMyDevice = unlink.device;

        new UnlinkCertificateFromDeviceTask(getContext()) {
            @Override
            protected void onPostExecute(TaskResult<Boolean> result) {
                showPrincipal();
                if (result.getResult()) {
                    showDevices();
                    Toast.makeText(InstallTransCertificateFragment.this.getActivity(), R.string.message_success_unlink_device, Toast.LENGTH_SHORT).show();
                    if (finalIdMyDevice.equals(SmartCert.device().getId())) {
                        // A host activity that does not implement Listener gets no callback, and
                        // the cast failure is swallowed so the success toast and reload still
                        // happen.
                        try {
                            ((InstallTransCertificateFragment.Listener) InstallTransCertificateFragment.this.getActivity()).onDeleteCertificate(certificate);
                        } catch (ClassCastException e) {
                            // the hosting activity does not implement Listener
                        }
                    }
                } else {
                    showError(result);
                }
            }
        }.execute(unlink);
    }

    /**
     * Builds five receivers that share one pattern: UPDATE_VERSION shows the update prompt, OK
     * moves on to the real request, and anything else shows a no-connection error. The list
     * receivers also show their empty-list message. Each receiver is registered under the action
     * name its performSecureWSTask call uses.
     */
    @Override
    protected void setUpBroadcastReceiver() {
        receiverSignatureSessionList = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results resultadoRequisicao = (Results) intent.getSerializableExtra("RESULT");
                switch (resultadoRequisicao) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        showSessions();
                        break;
                    default:
                        showEmptyList(R.string.no_signature_session_message);
                        String sendErrorMsg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(sendErrorMsg);
                        break;
                }
            }
        };

        receiverInstall = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results resultadoRequisicao = (Results) intent.getSerializableExtra("RESULT");
                switch (resultadoRequisicao) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        showDevices();
                        break;
                    default:
                        showEmptyList(R.string.no_installation_message);
                        String sendErrorMsg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(sendErrorMsg);
                        break;
                }
            }
        };

        receiverTrans = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results resultadoRequisicao = (Results) intent.getSerializableExtra("RESULT");
                switch (resultadoRequisicao) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        showTransactions();
                        break;
                    default:
                        showEmptyList(R.string.no_transaction_message);
                        String sendErrorMsg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(sendErrorMsg);
                        break;
                }
            }
        };

        receiverUnlink = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results resultadoRequisicao = (Results) intent.getSerializableExtra("RESULT");
                switch (resultadoRequisicao) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        // Uses the secret and flag stored by onPINDetected just before the unlink
                        // action was requested.
                        unlink(secret, isAccessToken);
                        break;
                    default:
                        String sendErrorMsg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(sendErrorMsg);
                        break;
                }
            }
        };

        receiverRevokeSignatureSession = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results resultadoRequisicao = (Results) intent.getSerializableExtra("RESULT");
                switch (resultadoRequisicao) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        // selectedSession was set in onRemove before the confirming activity was
                        // opened.
                        revokeSignatureSession(selectedSession.getIdAutorizacao(), secret, isAccessToken);
                        break;
                    default:
                        String sendErrorMsg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(sendErrorMsg);
                        break;
                }
            }
        };
        // New receiver objects are built on each onResume and stored in the fields, so onPause
        // unregisters the same instances registered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverSignatureSessionList, new IntentFilter("SIGNATURE_SESSION_LIST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverInstall, new IntentFilter("INSTALL_CERTIFICATE_LIST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverTrans, new IntentFilter("TRANSACTION_CERTIFICATE_LIST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverUnlink, new IntentFilter("UNLINK_CERTIFICATE_LIST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverRevokeSignatureSession, new IntentFilter("REVOKE_SIGNATURE_SESSION"));
    }

    /**
     * showList and showEmptyList switch between the list and the empty-state text, so only one of
     * them is visible at a time.
     */
    private void showList() {
        listDefault.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyList(int resource) {
        String text = getString(resource);
        emptyText.setText(text);
        listDefault.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means results broadcast while the
        // fragment is paused reach none of these receivers.
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverSignatureSessionList);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverInstall);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverTrans);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverUnlink);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRevokeSignatureSession);
    }

    /**
     * The secret is stored before the request because receiverUnlink reads these fields only when
     * the UNLINK_CERTIFICATE_LIST broadcast arrives.
     */
    public void onPINDetected(String secret, boolean isAccessToken) {
        this.secret = secret;
        this.isAccessToken = isAccessToken;

        performSecureWSTask("UNLINK_CERTIFICATE_LIST");
    }

    /**
     * Same order as onPINDetected: store the secret first, then request the action whose receiver
     * reads it.
     */
    public void onSessionRevoke(String secret, boolean isAccessToken) {
        this.secret = secret;
        this.isAccessToken = isAccessToken;

        performSecureWSTask("REVOKE_SIGNATURE_SESSION");
    }

    /**
     * Lets the host activity learn that the certificate was unlinked from the device the app is
     * running on.
     */
    public interface Listener {
        void onDeleteCertificate(Certificate certificate);
    }

}
