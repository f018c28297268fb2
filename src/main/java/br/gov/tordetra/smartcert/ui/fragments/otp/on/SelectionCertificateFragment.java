/*
 * Shows the user's certificates in a horizontal list and reports the tapped one to the parent
 * fragment through the Listener interface. Building the view starts a secure web-service task
 * tagged CERTIFICATES_SELECTION_FRAGMENT. The receiver for that action runs showCertificates on an
 * OK result and shows an update prompt or an error otherwise; it is registered in onResume and
 * unregistered in onPause. showCertificates runs ListCertificateTask and reconciles the locally
 * stored PIN-checked certificates with the service's list. It can then narrow them to an ni from
 * the arguments, auto-select a lone certificate, fill the adapter and open the PIN check screen.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.on;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.CheckPinActivity;
import br.gov.tordetra.smartcert.ui.adapters.CertificatesAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.ListCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class SelectionCertificateFragment extends BaseFragment {

    private RecyclerView listCertificates;
    private CertificatesAdapter adapter;
    private BroadcastReceiver receiverCertificates;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_access_key, container, false);
        setupPopups(v);
        prepareRecyclerView(v);
        getActivity().setTitle(R.string.fragment_otp_title);

        return v;
    }

    private void prepareRecyclerView(View v) {

        listCertificates = v.findViewById(R.id.listCertificates);
        listCertificates.setItemAnimator(new DefaultItemAnimator());
        listCertificates.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // View type 0 keeps no recycled views, so each item view is built fresh instead of being
        // reused.
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listCertificates.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplication(), listCertificates,
                new RecyclerClickListener() {

                    @Override
                    public void onClick(View view, int position) {
                        try {

                            // The tapped item is looked up again in the database by its
                            // installation value with LIKE, and the first row found is passed on.
                            // The adapter position is forwarded unchanged.
                            List<Certificate> list = Certificate.findWithQuery(Certificate.class, "SELECT * FROM certificate WHERE installation LIKE ?", adapter.getCertificate(position).installation);
                            // If the parent does not implement Listener, the cast throws
                            // ClassCastException, which the catch below absorbs, so the tap does
                            // nothing.
                            Listener listener = (Listener) getParentFragment();
                            listener.onCertificateSelection(list.get(0), position);
                        } catch (ClassCastException e) {
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

        // The action string matches the IntentFilter registered in setUpBroadcastReceiver, whose
        // receiver calls showCertificates when the result is OK.
        performSecureWSTask("CERTIFICATES_SELECTION_FRAGMENT");
    }

    private void showCertificates() {

        final String ni;
        Bundle b = getArguments();

        // ni takes precedence over login_hint. With neither key, or with no arguments, ni stays
        // empty and no filtering is done. For example, arguments {login_hint: X} give ni = X.
        String valorNi = "";
        if (b != null) {
            if (b.containsKey("ni")) {
                valorNi = b.getString("ni", "");
            } else if (b.containsKey("login_hint")) {
                valorNi = b.getString("login_hint", "");
            }
        }
        // Copied into a final local so the anonymous task below can capture it.
        ni = valorNi;

        new ListCertificateTask(getContext()) {

            @Override
            protected void onPostExecute(TaskResult<List<Certificate>> taskResult) {
                // A screen left while the task ran has nothing to show the result on.
                if (!isAdded()) {
                    return;
                }

                // Starts from the locally stored certificates whose PIN was checked. The service's
                // list is only used to confirm and update them.
                List<Certificate> certificatesComPinConferido = Certificate.listWithPinChecked();
                List<Certificate> certificates = null;
                Boolean showCheckPinPopup = false;
                if (taskResult.isSuccessful()) {
                    certificates = taskResult.getResult();
                    if (certificates.size() > 0) {
                        // Limpa da lista os certificados órfãos
                        final ObfuscateKeyInstallation obfuscateKey = new ObfuscateKeyInstallation(SelectionCertificateFragment.this.getContext());
                        // Iterates over a copy, so entries can be removed from the original list
                        // inside the loop without a ConcurrentModificationException.
                        for (final Certificate c : new ArrayList<>(certificatesComPinConferido)) {
                            try {

                                // Iterables.find throws NoSuchElementException in two cases: no
                                // service certificate shares this installation, or the local key
                                // store lacks an entry for c. That exception is what drops c from
                                // the list.
                                Certificate certificadoWs = Iterables.find(certificates, certificado -> certificado.installation.equals(c.installation) && obfuscateKey.hasEntryAndroidKeyStore(c));

                                // Atualiza localmente na base de dados local o campo de checagem do PIN
                                c.checagemPinNecessaria = certificadoWs.checagemPinNecessaria;
                                // Persists the service's PIN-check flag, so later queries such as
                                // listWithPinCheckRequired see it.
                                c.save();

                                // Marca flag para levantar o popup mais adiante na tela se algum certificado tiver que troca o PIN
                                if (c.isPinCheckRequired()) {
                                    showCheckPinPopup = true;
                                }
                            } catch (NoSuchElementException e) {

                                // Se o certificado não está na lista retornada pelo serviço então removemos da lista de exibição
                                certificatesComPinConferido.remove(c);
                            }
                        }
                    } else {
                        // An empty list from the service clears every local candidate.
                        certificatesComPinConferido = new ArrayList<>();
                    }
                    // Runs only when the task succeeds. On failure, the local list is used without
                    // reconciliation.
                    showPrincipal();
                }

                List<Certificate> certificadosFiltrados;
                if (!ni.equals("")) {
                    // When an ni is given, a direct database query on ni replaces the reconciled
                    // list.
                    certificadosFiltrados = Certificate.findWithQuery(Certificate.class, "SELECT * FROM CERTIFICATE WHERE ni=?", ni);
                    if (certificadosFiltrados != null && certificadosFiltrados.isEmpty()) {
                        String msg = "Nenhum certificado encontrado para o ni: " + ni + ".";

                        // The message names the document kind by the ni's length. A length that
                        // matches neither constant keeps the generic ni wording.
                        if (ni.length() == Ni.NI_TYPE_CPF_LEN) {
                            msg = "Nenhum certificado encontrado para o cpf: " + ni + ".";
                        } else if (ni.length() == Ni.NI_TYPE_CNPJ_LEN) {
                            msg = "Nenhum certificado encontrado para o cnpj: " + ni + ".";
                        }
                        // The error's action button leaves the screen by a back press.
                        setErrorActionText("Voltar");
                        setErrorAction(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().onBackPressed();
                            }
                        });
                        showError(msg);
                    }
                    certificatesComPinConferido = certificadosFiltrados;
                }

                // A single candidate is reported to the parent at once with position 0, so the
                // host can move on without a tap.
                if (certificatesComPinConferido.size() == 1) {
                    // caso seja apenas 1 certificado em comum então o mesmo já vem selecionado por padrão
                    Certificate certificadoSozinho = certificatesComPinConferido.get(0);

                    Listener listener = (Listener) getParentFragment();
                    listener.onCertificateSelection(certificadoSozinho, 0);
                }

                // With no candidates, the previous adapter, if there is one, stays in place.
                if (certificatesComPinConferido.size() > 0 ) {

                    adapter = new CertificatesAdapter(getActivity(), certificatesComPinConferido);
                    listCertificates.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                // Set above only when a reconciled certificate still requires a PIN check.
                if (showCheckPinPopup) {

                    Toast.makeText(getActivity(), getString(R.string.message_certificate_pin_check_required), Toast.LENGTH_LONG).show();
                    showCheckPinPopup();
                }
            }
        }.execute();
    }

    private void showCheckPinPopup() {

        // Queries the database again instead of reusing the loop's flag, so the activity opens
        // only if some stored certificate requires the check.
        List<Certificate> certificadosComPinCheckRequired = Certificate.listWithPinCheckRequired();
        if (certificadosComPinCheckRequired != null && certificadosComPinCheckRequired.size() > 0) {

            Intent i = new Intent(getActivity(), CheckPinActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
        receiverCertificates = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The Results value sent with the broadcast selects the reaction, and OK loads the
                // list.
                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case OK:
                        showCertificates();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String err = context.getResources().getString(R.string.error_refreshing_certificates);
                        showError(err);
                        break;
                }
            }

        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverCertificates,
                new IntentFilter("CERTIFICATES_SELECTION_FRAGMENT"));
    }

    @Override
    public void onResume() {

        super.onResume();
        // Registered each time the screen resumes and removed in onPause, so broadcasts sent while
        // the screen is paused do not reach this fragment.
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverCertificates);
    }

    /**
     * Implemented by the parent fragment. The cast to it happens at call time through
     * getParentFragment.
     */
    interface Listener {

        void onCertificateSelection(Certificate cert, int position);
    }


}
