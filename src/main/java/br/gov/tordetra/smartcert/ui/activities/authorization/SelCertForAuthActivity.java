/*
 * Lets the user pick the certificate that answers an authorization request, listing only
 * certificates whose ni matches the request's ni. On each resume it registers a local receiver,
 * shows the stored certificates at once, and calls performSecureWSTask with the action name the
 * receiver filters on. A broadcast on that action either shows the update prompt or fetches the
 * server list through ListCertTask. The fetched list is merged into storage and filtered again. It
 * is then shown, auto-selected when exactly one remains, or replaced by an error when none remain.
 * A selection opens the online or offline grant screen, depending on network, and finishes.
 */
package br.gov.tordetra.smartcert.ui.activities.authorization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.adapters.CertificatesAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.ListCertTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;
import br.gov.tordetra.smartcert.utils.Tool;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class SelCertForAuthActivity extends BaseActivity implements ListCertTask.ListCertTaskDelegate {

    /**
     * A new receiver is created on each resume and unregistered on each pause, so only one is
     * registered at a time.
     */
    private BroadcastReceiver receiverCertificates;

    private RecyclerView listCertificates;
    private CertificatesAdapter certificatesAdapter;
    private ListCertTask listCertTask;

    /**
     * Must be supplied in the launching intent, because loadExtras logs its source and later steps
     * read its ni without checks.
     */
    private OAuthRequest oAuthRequest = null;
    private Certificate selectedCertificate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_cert_for_auth);
        setupUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpBroadcastReceiver();
        prepareRecyclerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCertificates);
    }

    private void setupUI(){
        loadExtras();
        listCertificates = findViewById(R.id.listCertificates);
        this.setTitle(R.string.fragment_otp_title);
    }

    private void loadExtras() {
        Bundle xtras = getIntent().getExtras();
        if (xtras != null) {
            oAuthRequest = (OAuthRequest) xtras.getSerializable("oAuthRequest");
            Environment.serproidLog("SelCertForAuthActivity.loadExtras().oAuthRequest(" + this.oAuthRequest.getSource() + ")");
        }
    }

    private void prepareRecyclerView(){
        listCertificates.setItemAnimator(new DefaultItemAnimator());
        listCertificates.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // A limit of zero for view type 0 keeps the pool from holding item views for reuse.
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // This runs on every resume; the tap listener is added only on the first run, before the
        // list has an adapter, so one tap selects once.
        if (listCertificates.getAdapter() == null) listCertificates.addOnItemTouchListener(new RecyclerTouchListener(this, listCertificates, new RecyclerClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    // The adapter entry is reloaded by installation, so the stored row is what
                    // gets passed on to the grant screens.
                    Certificate certificate = certificatesAdapter.getCertificate(position);
                    certificate = Certificate.findByInstallation(certificate.installation);
                    onCertificateSelection(certificate, position);

                } catch (ClassCastException ignored) {
                }
            }
            @Override public void onLongClick(View view, int position) {}
        }));

        String ni = oAuthRequest.getNi();

        // The cached list fills the screen while the server round trip runs. It never auto-selects
        // or shows errors, which only showCertList does.
        showCachedCertList(ni);
        // This name must match the IntentFilter in setUpBroadcastReceiver for the result to reach
        // this screen.
        performSecureWSTask("AUTHORIZATION_OAUTH_SEL_CERT");
    }

    private void showCachedCertList(String ni) {
        List<Certificate> certificates = Certificate.listAll(Certificate.class);
        // Retorna lista filtrada apenas pelos certificados que batem com ni requisitado
        certificates = filterByNi(certificates, ni);
        certificatesAdapter = new CertificatesAdapter(SelCertForAuthActivity.this, certificates);
        listCertificates.setAdapter(certificatesAdapter);
        certificatesAdapter.notifyDataSetChanged();
    }

    private void showCertList(List<Certificate> certificates, String ni) {
        // Retorna lista filtrada apenas pelos certificados que batem com ni requisitado
        certificates = filterByNi(certificates, ni);
        certificatesAdapter = new CertificatesAdapter(SelCertForAuthActivity.this, certificates);
        listCertificates.setAdapter(certificatesAdapter);
        certificatesAdapter.notifyDataSetChanged();
        int size = certificates.size();
        // Zero matches shows an error, exactly one is chosen without a tap, and two or more wait
        // for the user.
        switch (size) {
            case 0:
                setErrorActionText("Voltar");
                setErrorAction(new Runnable() {
                    @Override public void run() { scapeToMainMenu(); }
                });
                // An empty ni means no filter was applied, so zero matches means there are no
                // certificates at all. Otherwise the message names the ni's type and formatted
                // value.
                if (ni.isEmpty()) {
                    showError(getString(R.string.message_auth_nocerts));
                } else {
                    Ni nii = new Ni(ni);
                    String message = String.format(getString(R.string.message_auth_cert_nomatch), nii.getTypeName(), nii.getFormattedValue());
                    showError(message);
                }
                break;

            case 1:
                Certificate certificate = certificates.get(0);
                onCertificateSelection(certificate, 0);
                break;

        }
    }

    private void onCertificateSelection(Certificate certificate, int position) {
        selectedCertificate = certificate;
        // Without a network connection, the offline screen shows a locally computed code instead
        // of calling the server.
        if (!Tool.isNetworkAvailable(this)) {
            grantAuthOffline();
        } else {
            grantAuth();
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
        receiverCertificates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                // UPDATE_VERSION prompts for an app update, and any other result goes on to fetch
                // certificates.
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        requestCertificates();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCertificates, new IntentFilter("AUTHORIZATION_OAUTH_SEL_CERT"));
    }

    private void requestCertificates() {
        listCertTask = new ListCertTask(this);
        listCertTask.execute();
    }

    /**
     * Merges a server list into storage and returns the surviving local rows. A local certificate
     * whose installation is absent from the server list is deleted, and a found one gets its
     * recovery email, PIN-check flag and X.509 email copied from the server and saved. Example:
     * local {A, B} and server {A} returns [A] and deletes B. An empty server list returns an empty
     * list without touching storage.
     */
    private List<Certificate> sincCerts(List<Certificate> certificates) {
        List<Certificate> localCertificates = Certificate.listAll(Certificate.class);
        if (certificates.size() > 0) {
            new ObfuscateKeyInstallation(this);
            // Loops over a copy because certificates missing from the server are removed from
            // localCertificates inside the loop.
            for (final Certificate localCert : new ArrayList<>(localCertificates)) {
                try {
                    // Iterables.find throws NoSuchElementException when nothing matches, which
                    // sends that certificate to the delete branch.
                    Certificate serverCert = Iterables.find(certificates, new Predicate<Certificate>() {
                        @Override
                        public boolean apply(@Nullable Certificate certificate) {
                            return certificate.installation.equals(localCert.installation);
                        }
                    });

                    // sincronizar informacoes que podem ser alteradas pelo servidor
                    if (serverCert.emailRecuperacao != localCert.emailRecuperacao) {
                        localCert.emailRecuperacao = serverCert.emailRecuperacao;
                        Certificate.save(localCert);
                    }

                    if (serverCert.isPinCheckRequired() != localCert.isPinCheckRequired()) {
                        localCert.checagemPinNecessaria = serverCert.checagemPinNecessaria;
                        Certificate.save(localCert);
                    }

                    // Atualizar o email assim que identificada a alteracao
                    if (serverCert.emailX509 != localCert.emailX509) {
                        localCert.emailX509 = serverCert.emailX509;
                        Certificate.save(localCert);
                    }
                } catch (NoSuchElementException ex) {
                    Certificate.delete(localCert);
                    localCertificates.remove(localCert);
                }
            }
        } else {
            localCertificates = new ArrayList<>();
        }
        return localCertificates;
    }

    private List<Certificate> filterByNi(List<Certificate> certificates, final String ni) {
        // A null or empty ni returns the input list unfiltered.
        if ( (ni == null) || ni.isEmpty() ) {
            return certificates;
        }
        try {
            return Lists.newArrayList(Iterables.filter(certificates, new Predicate<Certificate>() {
                @Override
                public boolean apply(Certificate certificado) {
                    // Matching is exact string equality on ni.
                    return certificado.ni.equals(ni);
                }
            }));
        } catch (java.util.NoSuchElementException ex) {
            return new ArrayList<>();
        }

    }

    @Override
    public void listCertTaskWillStart() {
        showAguarde(getString(R.string.sinc_certificates_message));
    }

    @Override
    public void listCertTaskDidComplete(TaskResult<List<Certificate>> result) {
        showPrincipal();
        String ni = oAuthRequest.getNi();
        List<Certificate> certificates;
        // A null or failed result falls back to all stored certificates, without merging.
        if ( (result != null) && result.isSuccessful() ) {
            certificates = sincCerts(result.getResult());
        } else {
            certificates = Certificate.listAll(Certificate.class);
        }
        showCertList(certificates, ni);
    }

    @Override
    public void listCertTaskDidCancel() {
        showPrincipal();
        String ni = oAuthRequest.getNi();
        List<Certificate> localCertificates = Certificate.listAll(Certificate.class);
        showCertList(localCertificates, ni);
    }

    private void grantAuthOffline() {
        Intent intent = new Intent(this, GrantAuthOfflineActivity.class);
        intent.putExtra("oAuthRequest", oAuthRequest);
        // The grant screens look the certificate up by this id. After finish, the selection exists
        // only in these extras.
        intent.putExtra("certificateId", selectedCertificate.getId());
        startActivity(intent);
        finish();
    }

    private void grantAuth() {
        Intent intent = new Intent(this, GrantAuthActivity.class);
        intent.putExtra("oAuthRequest", oAuthRequest);
        intent.putExtra("certificateId", selectedCertificate.getId());
        startActivity(intent);
        finish();
    }

    private void scapeToMainMenu() {
        // Same exit as the QR-scanning screen: a request not from a QR code goes back to the main
        // activity with a cancelled result, and any other case just closes.
        if ( (oAuthRequest != null) && !oAuthRequest.getSource().equals("qrcode")) {
            Intent intent = new Intent(this, GeralActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putInt("activity_result", Activity.RESULT_CANCELED);
            b.putString("code", "canceled");
            b.putString("msg", "");
            b.putInt("START_WITH", GeralActivity.CALLBACK_APP);
            intent.putExtras(b);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen; it goes through scapeToMainMenu instead.
        scapeToMainMenu();
    }

}
