/*
 * Lists the user's stored certificates in a horizontal RecyclerView and reports the one chosen to
 * the parent fragment through Listener. prepareRecyclerView wires the list and calls
 * performSecureWSTask with the action string "CERTIFICATES_ACCESS_KEY_FRAGMENT", which is also the
 * action the local receiver listens on. The receiver answers a broadcast either with showUpdate or
 * with showCertificates. showCertificates runs ListCertificateTask and filters the database list
 * against the task result. It can narrow the list to an "ni" or "login_hint" argument, selects the
 * certificate itself when exactly one remains, and fills the adapter. The receiver is registered
 * in onResume and unregistered in onPause, so it only gets broadcasts while the fragment is
 * resumed.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.off;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.adapters.CertificatesAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.ListCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class AccessKeyFragment extends BaseFragment {

    private RecyclerView listCertificates;
    private BroadcastReceiver receiverCertificates;
    /**
     * Stays null until showCertificates finds at least one certificate; the click handler reads
     * certificates from it by adapter position.
     */
    private CertificatesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Keeps the same fragment instance, with its fields, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_key, container, false);

        setupPopups(view);
        prepareRecyclerView(view);

        return view;
    }

    private void prepareRecyclerView(View view) {
        listCertificates = view.findViewById(R.id.listCertificates);

        listCertificates.setItemAnimator(new DefaultItemAnimator());
        listCertificates.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // A pool size of 0 for view type 0 means item views of that type are never kept for reuse,
        // so each one is freshly bound.
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listCertificates.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplication(), listCertificates, new RecyclerClickListener() {
            @Override
            public void onClick(View view, final int position) {
                List<Certificate> certificates = null;

                try {
                    String sql = "SELECT * FROM certificate WHERE installation LIKE ?";

                    // Re-reads the row from the database by the installation of the clicked item,
                    // and the first match is passed on. With no % or _ in the value, LIKE matches
                    // the same rows as equality.
                    certificates = Certificate.findWithQuery(Certificate.class, sql, adapter.getCertificate(position).installation);

                    ((Listener) getParentFragment()).onCertificateSelection(certificates.get(0), position);
                } catch (ClassCastException ignored) {

                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Starts the work whose result is expected on the action the receiver registers for.
        performSecureWSTask("CERTIFICATES_ACCESS_KEY_FRAGMENT");
    }

    private void showCertificates() {
        Bundle arguments = getArguments();
        String niArgument = "";

        // "ni" wins over "login_hint" when both are present; null arguments or neither key leave
        // "", which means no filtering by NI below.
        if (arguments != null) {
            if (arguments.containsKey("ni"))
                niArgument = arguments.getString("ni", "");
            else if (arguments.containsKey("login_hint"))
                niArgument = arguments.getString("login_hint", "");
        }

        final String ni = niArgument;

        new ListCertificateTask(getContext()) {
            @Override
            protected void onPostExecute(TaskResult<List<Certificate>> taskResult) {
                // The full database list is read first and then pruned, so only certificates that
                // also exist locally can be shown.
                List<Certificate> certificatesDB = Certificate.listAll(Certificate.class);
                List<Certificate> certificatesWS;

                // If the task failed, this block is skipped and the database list stays
                // unfiltered.
                if (taskResult.isSuccessful()) {
                    certificatesWS = taskResult.getResult();
                    if (certificatesWS.size() > 0) {

                        final ObfuscateKeyInstallation obfuscate = new ObfuscateKeyInstallation(AccessKeyFragment.this.getContext());

                        for (Iterator<Certificate> iterator = certificatesDB.iterator(); iterator.hasNext(); ) {
                            final Certificate certificate = iterator.next();
                            try {
                                // Iterables.find throws NoSuchElementException when no element
                                // matches. A local certificate is therefore kept only if the web
                                // service returned the same installation and the key store has an
                                // entry for it. Example: local A and B with the service returning
                                // only A leaves A, or nothing if A has no key store entry.
                                Iterables.find(certificatesWS, new Predicate<Certificate>() {
                                    @Override
                                    public boolean apply(@Nullable Certificate input) {
                                        return input.installation.equals(certificate.installation)
                                                && obfuscate.hasEntryAndroidKeyStore(certificate);
                                    }
                                });

                            } catch (NoSuchElementException e) {
                                iterator.remove();
                            }
                        }

                    } else
                        certificatesDB = new ArrayList<>();

                    showPrincipal();
                }

                // Caso seja informado algum nro de NI, busca direto no banco
                if (!ni.equals("")) {
                    // A non-empty NI replaces the list with a fresh query by that NI, so it does
                    // not depend on the pruning above.
                    certificatesDB = Certificate.findWithQuery(Certificate.class, "SELECT * FROM CERTIFICATE WHERE ni=?", ni);

                    if (certificatesDB != null && certificatesDB.isEmpty()) {
                        String messageNone = "Nenhum certificado encontrado para o ni: " + ni + ".";

                        // The message names the document type by length: CPF length, CNPJ length,
                        // or the generic NI wording for any other length.
                        if (ni.length() == Ni.NI_TYPE_CPF_LEN)
                            messageNone = "Nenhum certificado encontrado para o cpf: " + ni + ".";
                        else if (ni.length() == Ni.NI_TYPE_CNPJ_LEN)
                            messageNone = "Nenhum certificado encontrado para o cnpj: " + ni + ".";

                        setErrorActionText("Voltar");

                        // The error's action button goes back, leaving this screen when there is
                        // nothing to choose.
                        setErrorAction(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().onBackPressed();
                            }
                        });

                        showError(messageNone);
                    }
                }

                // Caso seja apenas um certificado, fluxo será direcionado para pagina de geração de OTP.
                if (certificatesDB.size() == 1) {
                    // Exactly one certificate is handed to the parent at position 0 at once; the
                    // code still goes on to fill the adapter below.
                    Certificate certificate = certificatesDB.get(0);

                    ((Listener) getParentFragment()).onCertificateSelection(certificate, 0);
                }

                // On an empty list the previous adapter stays in place and showPrincipal is not
                // called from here.
                if (certificatesDB.size() > 0) {
                    adapter = new CertificatesAdapter(getActivity(), certificatesDB);
                    listCertificates.setAdapter(adapter);

                    adapter.notifyDataSetChanged();

                    showPrincipal();
                }
            }
        }.execute();
    }

    @Override
    protected void setUpBroadcastReceiver() {
        receiverCertificates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // UPDATE_VERSION shows the update prompt; any other Results value reloads the
                // certificate list.
                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        showCertificates();
                        break;
                }
            }
        };

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter("CERTIFICATES_ACCESS_KEY_FRAGMENT");
        bManager.registerReceiver(receiverCertificates, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume creates and registers a new receiver, which replaces the one unregistered in
        // onPause.
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverCertificates);
    }

    /**
     * Implemented by the parent fragment, as MainKeyFragment does. If the parent does not
     * implement it, the ClassCastException in the click handler drops the click.
     */
    interface Listener {
        void onCertificateSelection(Certificate certificate, int position);
    }
}
