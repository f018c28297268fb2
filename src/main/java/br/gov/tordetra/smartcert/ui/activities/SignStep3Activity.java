/*
 * Final confirmation before signing: shows the chosen file's name and hosts an
 * AuthorizeActionFragment whose approve button ("Assinar") asks for a PIN and whose disapprove
 * button ("Selecionar Outro") does not. Approving with a non-empty PIN calls setOnSign. That shows
 * a wait dialog, checks connectivity, registers a one-shot local receiver for
 * "INTENT_FILTER_RESULT" and starts SignerService with the certificate id, file URI, PIN and
 * fingerprint flag. A result without a fail message opens SignStep4Activity with the signed file
 * and finishes this screen. Disapproving clears the file and either reopens step 2 or just
 * finishes.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.signer.SignerService;
import br.gov.tordetra.smartcert.ui.fragments.AuthorizeActionFragment;
import br.gov.tordetra.smartcert.utils.Strings;

import java.io.File;

public class SignStep3Activity extends BaseActivity implements AuthorizeActionFragment.Listener {

    private TextView txtContent;
    private String filename = "";

    private ProgressDialog progressDialog;
    private Certificate certificate;
    private  SignStep1Activity signStep1Activity;
    private  Uri fileToBeSigned;
    private File resultSignedFile;
    private String nameFileToBeSigned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_step3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.assinaturas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusAssinatura));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_assinatura));
        }

        this.txtContent = findViewById(R.id.txtContent);

        Intent intent = getIntent();
        this.certificate = (Certificate) intent.getSerializableExtra("certificado");
        // The id arrives separately and is put back on the deserialized certificate (0 if the
        // extra is missing), because setOnSign sends getId() to SignerService.
        this.certificate.setId(intent.getLongExtra("idcertificado", 0));
        this.fileToBeSigned = intent.getParcelableExtra("arquivo");
        this.nameFileToBeSigned = intent.getStringExtra("nome");
        String pin = this.certificate.encryptedPIN;

        // The name is stored now and written to the screen in onResume, so the text is set again
        // on every resume.
        setFilename(this.nameFileToBeSigned);

        AuthorizeActionFragment fragment = new AuthorizeActionFragment();
        Bundle b = new Bundle();
        b.putString("ARGUMENT_PIN", pin);
        b.putString("BTN_APPROVE_TEXT", "Assinar");
        b.putString("BTN_DISAPPROVE_TEXT", "Selecionar Outro");
        b.putBoolean("DISAPPROVE_SHOULD_ASK_PIN", false);
        fragment.setArguments(b);
        // The transaction is on the back stack, but onBackPressed still finishes the activity
        // after super pops it.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.containerAction, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        showFilename();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks for SignStep1Activity, through its static field, that the user left from step 3.
        SignStep1Activity.voltar = 2;
        finish();
    }

    private void showFilename() {
        // step3_content_text is a format string that takes the file name as its argument.
        this.txtContent.setText(getString(R.string.step3_content_text, this.filename));
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public void onApprove(String pin) {
        // A null or empty PIN shows an error and does not start signing; this path always passes
        // useFingerprint as false.
        if (Strings.isNullOrEmpty(pin)) {
            showError(getString(R.string.message_error_pin_empty));
        } else {
            setOnSign(pin, false);
        }
    }

    @Override
    public void onDisapprove(String pin) {
        setonSignNewFile();
    }

    @Override
    protected void setUpBroadcastReceiver() {
        //Não é necessário neste fluxo
    }

    
    private void createProgressDialog(){
        showAguarde(getString(R.string.wait_default_message));
    }

    public boolean isOnline(){
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public Certificate getCertificate() {
        return this.certificate;
    }

    public void setOnSign(String pin, boolean useFingerprint) {
        // The wait dialog is shown before the connectivity check, so the offline path goes
        // straight to showError.
        createProgressDialog();
        if (!isOnline()) {
            showError("Sem acesso a internet");
        } else {

            final Intent intent = new Intent(this, SignerService.class);
            intent.putExtra("EXTRA_CERTIFICATE_ID", certificate.getId());
            intent.putExtra("EXTRA_FILE_URI", fileToBeSigned);
            intent.putExtra("EXTRA_PIN", pin);
            intent.putExtra("USE_FINGERPRINT", useFingerprint);

            // A one-element array lets the anonymous receiver update the flag; it records whether
            // an error was shown and blocks moving on to step 4 when it was.
            final boolean[] exibiuMSG = new boolean[]{false};

            final Intent step4Intent = new Intent(this, SignStep4Activity.class);
            // The receiver is registered before startService, so the service's result cannot
            // arrive before something is listening.
            LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    // SignerService sends one result per run, so this receiver ends with it.
                    LocalBroadcastManager.getInstance(SignStep3Activity.this).unregisterReceiver(this);
                    String erro = result.getExtras().getString("RESULT_EXTRA_FAIL");
                    if (!Strings.isNullOrEmpty(erro)) {
                        if (!exibiuMSG[0])  {
                            exibiuMSG[0] = true;
                            showError(erro);
                        }
                    }

                    if (!exibiuMSG[0]) {
                        // Only reached with no fail message; the signed File from SignerService
                        // supplies step 4's name and file extras, and the original URI is passed
                        // along as "fileassinar".
                        resultSignedFile = (File) result.getSerializableExtra("EXTRA_SIGNED_FILE");
                        step4Intent.putExtra("filename", resultSignedFile.getName());
                        step4Intent.putExtra("file", resultSignedFile);
                        step4Intent.putExtra("fileassinar", fileToBeSigned);

                        // CLEAR_TOP removes any activities above an existing SignStep4Activity in
                        // the task instead of stacking another on top.
                        step4Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(step4Intent);

                        finish();
                    }
                }


            }, new IntentFilter("INTENT_FILTER_RESULT"));
            exibiuMSG[0] = false;
            startService(intent);
        }
    }


    /**
     * Clears the pending file state, then counts every stored certificate rather than only
     * PIN-checked ones. For example, with two stored certificates of which one is PIN-checked,
     * step 1 would have auto-forwarded, but here the count is 2 and the screen just finishes. With
     * exactly one, step 2 reopens with it.
     */
    public void setonSignNewFile() {
        this.fileToBeSigned = null;
        this.nameFileToBeSigned = "";
        this.resultSignedFile = null;

        if (Certificate.count(Certificate.class) == 1)  {
            this.certificate = Certificate.first(Certificate.class);
            Intent intent = new Intent(this, SignStep2Activity.class);
            intent.putExtra("certificado", this.certificate);
            intent.putExtra("idcertificado", this.certificate.getId());
            startActivity(intent);
          
            finish();
        }else{
            finish();
        }

    }

}
