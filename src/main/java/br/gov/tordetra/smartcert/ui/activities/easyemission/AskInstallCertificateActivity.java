package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;

public class AskInstallCertificateActivity extends BaseActivity {

    private Button btnInstall;

    private Button btnHelp;

    private boolean isFromWizard;

    private boolean isFromCreation = true;

    private boolean isRecreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_install_certificate);
        // Set again in onCreate so that each new instance runs the one-time setup in onStart. An
        // instance recreated from saved state has redirected already.
        isFromCreation = true;
        isRecreated = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs only on the first onStart after onCreate, so returning from the install screen
        // neither redirects again nor rebuilds the listeners.
        if (isFromCreation) {
            isFromCreation = false;

			/* captura informações recebidas via parâmetros */
            this.loadExtras();

			/* verifica se deve redirecionar automaticamente para a tela de instalação */
            if (!isFromWizard && !isRecreated) {
                // Without the wizard flag the install screen opens at once, and this screen stays
                // beneath it for the back button.
                this.goToInstallCertificate();
            }

            /* prepara interface */
            this.setupUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Lê o indicador isFromWizard dos parâmetros, quando existirem.
     */
    private void loadExtras() {
        final Bundle parameters = this.getIntent().getExtras();

        if (parameters != null) {
            // A missing key reads as false, so that launch redirects straight to the install
            // screen.
            isFromWizard = parameters.getBoolean("isFromWizard");
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
    }

    private void setupUI() {
        btnInstall = findViewById(R.id.button_first_access);
        btnHelp = findViewById(R.id.button_whats);

        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToInstallCertificate();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHelp();
            }
        });

        btnInstall.setEnabled(true);
    }

    private void goToInstallCertificate() {
        //Ao iniciar processo de instalação iniciar tela para informar dados pessoais
        Intent intent = new Intent(this, EnterPersonalDataActivity.class);
        // Passes the same flag on to the next screen.
        intent.putExtra("isFromWizard", isFromWizard);
        startActivity(intent);
    }

    private void goToHelp() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/digital-id"));
        startActivity(myIntent);
    }

}
