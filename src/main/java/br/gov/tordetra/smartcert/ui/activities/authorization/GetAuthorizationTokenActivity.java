/*
 * Gets an authorization request and hands it to certificate selection. A request passed in the
 * launching intent is forwarded on the first resume; otherwise a QR-code scan starts and its text
 * is parsed into a request. The scanning flag stops onResume from opening a second scan while the
 * scanner is up. A cancelled scan leaves through scapeToMainMenu.
 */
package br.gov.tordetra.smartcert.ui.activities.authorization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class GetAuthorizationTokenActivity extends AppCompatActivity {

    private OAuthRequest oAuthRequest = null;
    /**
     * True from the scan launch until onActivityResult, because coming back from the scanner also
     * triggers onResume.
     */
    private boolean scanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_authorization_token);
        loadExtras();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (oAuthRequest != null) {
            proceedWithOAuthRequest(oAuthRequest);
            // Cleared so that a later resume does not forward the same request again.
            oAuthRequest = null;
        } else if (!scanning) {
            scanOAuthToken();
        }
    }

    private void loadExtras() {
        Bundle xtras = getIntent().getExtras();
        if (xtras != null) {
            oAuthRequest = (OAuthRequest) xtras.getSerializable("oAuthRequest");
        }
    }

    private void scanOAuthToken() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt(getString(R.string.qr_code_info));
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);

        scanning = true;
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset before parsing so that a rescan started below, or a later resume, is not blocked.
        scanning = false;

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String oAuthToken = scanResult.getContents();
            if (oAuthToken != null) {
                // Only a scan with contents continues. A null result or null contents, as from a
                // cancelled scan, falls through and leaves the screen.
                handleOAuthRequestFromQrCode(oAuthToken);
                return;
            }
        }

        scapeToMainMenu();
    }

    private void handleOAuthRequestFromQrCode(String oAuthToken) {
        try {
            // Text the constructor rejects raises IllegalArgumentException, handled below.
            OAuthRequest oAuthRequest = new OAuthRequest(oAuthToken, false);
            proceedWithOAuthRequest(oAuthRequest);
        } catch (IllegalArgumentException ex) {
            Log.d("[QR-Code]", "");
            // After reporting the error, the scanner opens again, so the user stays in the scan
            // loop until a valid code is read or the scan is cancelled.
            ErrorHandler.handle(this, getString(R.string.qr_code_autorizacao_invalido));
            // Retornando para scannar novo QrCode
            scanOAuthToken();
        }
    }

    private void proceedWithOAuthRequest(OAuthRequest oAuthRequest) {
        Intent intent = new Intent(this, SelCertForAuthActivity.class);
        intent.putExtra("oAuthRequest", oAuthRequest);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so backing out of selection does not
        // return to the scanner.
        finish();
    }

    private void scapeToMainMenu() {
        // A request that did not come from a QR code returns to the main activity with a cancelled
        // result and START_WITH set to CALLBACK_APP. Any other case just closes this screen.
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

}
