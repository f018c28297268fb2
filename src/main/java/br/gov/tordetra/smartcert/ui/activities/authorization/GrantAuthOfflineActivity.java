/*
 * Shows a one-time code for granting authorization without a network connection, next to the
 * certificate it was derived from. The certificate id and the request arrive as intent extras,
 * read in onCreate. onResume then either renders the card and code, or shows an error whose action
 * returns to the main activity. The code joins a token built from the request's token and the
 * certificate's unmasked installation key with a key built from the certificate's installation
 * value.
 */
package br.gov.tordetra.smartcert.ui.activities.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.customs.CertificateCard;

public class GrantAuthOfflineActivity extends BaseActivity {

    private OAuthRequest oAuthRequest;
    private Certificate certificate;

    private TextView otpTextView;
    private CertificateCard certificateCard;

    /**
     * Empty because this screen listens for no broadcasts.
     */
    @Override
    protected void setUpBroadcastReceiver() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_auth_offline);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the code is computed again each time the screen comes back to
        // the foreground.
        updateUI();
    }

    @Override
    public void onBackPressed() {
        // super closes this activity first. The main activity is then started as a fresh task.
        super.onBackPressed();
        scapeToMainMenu();
    }

    private void setupUI(){
        loadExtras();
        certificateCard = findViewById(R.id.card_view);
        otpTextView = findViewById(R.id.text_key);

    }

    private void updateUI() {
        // Both extras must have resolved. A missing certificate row or request shows the error
        // instead of a code.
        if ( (certificate != null)  && (oAuthRequest != null)) {
            certificateCard.setCertificate(certificate);
            otpTextView.setText(genereteOtp(certificate, oAuthRequest.getTokenAuth()));
            certificateCard.setVisibility(View.VISIBLE);
            otpTextView.setVisibility(View.VISIBLE);
        } else {
            setErrorActionText("Voltar");
            setErrorAction(new Runnable() {
                @Override public void run() { scapeToMainMenu(); }
            });
            showError(getString(R.string.access_auth_off_otp_error));
        }
    }

    private void loadExtras() {
        Bundle xtras = getIntent().getExtras();
        if (xtras != null) {
            Long id = xtras.getLong("certificateId");
            if (id != null) {
                certificate = Certificate.findById(Certificate.class, id);
            }
            oAuthRequest = (OAuthRequest) xtras.getSerializable("oAuthRequest");
        }
    }

    private String genereteOtp(Certificate certificate, String tokenAuth) {
        GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
        String token = generateKeyOAuth.generateTokenInstallation(tokenAuth,
                new ObfuscateKeyInstallation(this).unmaskKeyInstallation(certificate));
        // The first character of the installation token is passed to generateKey. The result is
        // the token followed by that key.
        String firstCharacter = token.substring(0, 1);
        return token.concat(generateKeyOAuth.generateKey(certificate.installation, firstCharacter));
    }

    private void scapeToMainMenu() {
        Intent intent = new Intent(this, GeralActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task with the main activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
