/*
 * Shows the digital term, a Base64-encoded PDF received in the intent, and lets the user save it,
 * continue to issuance or leave the flow. onCreate reads the extras and binds the views before
 * loadTerm, which needs both term.pdf and the PDFView. Saving runs in two steps: handleSaveTerm
 * opens the system document creator under CREATE_FILE, and onActivityResult writes the decoded
 * bytes to the returned URI. Back does not pop this screen; it clears the task and starts either
 * the wizard screen or the certificate list.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.FakeTerm;
import br.gov.tordetra.smartcert.models.TermoDigital;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;

public class SignTermActivity extends BaseActivity {

    private String personName, issuanceToken;
    private PDFView pdfView;
    private TermoDigital term;
    private CertificadoMobileDTO certificadoMobileDTO;
    private String termFileName;
    private Long referenceNumber;
    private boolean isFromWizard;

    private Button btContinue, btSave, btBack;

    /**
     * Request code that onActivityResult matches to recognise the document-creation result.
     */
    private static final int CREATE_FILE = 1;

    /**
     * Fixed at false; when true, loadExtras replaces the received term with the one from FakeTerm.
     */
    private boolean byPassTerm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_term);
        loadExtras();
        setupUI();
        // The term extra is required here, because its pdf field is read directly.
        loadTerm(this.term.pdf);
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.personName = extras.getString("personName");
            this.issuanceToken = extras.getString("issuanceToken");
            // getLong yields 0 when the key is absent, so referenceNumber stays null only when
            // there are no extras at all. In that case handleSaveTerm cannot build a file name.
            this.referenceNumber = extras.getLong("referenceNumber");
            this.certificadoMobileDTO = (CertificadoMobileDTO) extras.getSerializable("certificate");
            this.term = (TermoDigital) extras.getSerializable("term");
            this.isFromWizard = extras.getBoolean("isFromWizard");
            if (byPassTerm) {
                this.term = new TermoDigital(new FakeTerm().getPdf());
            }
        }
    }


    private void setupUI() {
        pdfView = findViewById(R.id.pdfView);

        btContinue = findViewById(R.id.btContinue);
        btSave = findViewById(R.id.btSave);
        btBack = findViewById(R.id.btBack);

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToIssuance();
            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSaveTerm();
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scapeToCallerActivity();
            }
        });
    }

    /**
     * Calls showAguarde before decoding; showTerm calls showPrincipal only from the render
     * callback, after the first render.
     */
    private void loadTerm(String termBase64) {
        this.showAguarde(getString(R.string.show_term_waiting));
        showTerm(termBase64);
    }


    private void showTerm(String termBase64) {
        byte[] termPdf = Base64.decode(termBase64, Base64.DEFAULT);
        // onInitiallyRendered fires once the document first renders; the page count is not used.
        pdfView.fromBytes(termPdf).onRender(new OnRenderListener() {
            @Override
            public void onInitiallyRendered(int nbPages) {
                SignTermActivity.this.showPrincipal();
            }
        }).load();
    }

    private URI cacheTerm(String base64) throws IOException {
        byte[] pdf = Base64.decode(base64, Base64.DEFAULT);
        File file;
        String tempFileName = UUID.randomUUID().toString() + ".pdf";
        File.createTempFile(tempFileName, null, getCacheDir());
        file = new File(getCacheDir(), tempFileName);

        FileOutputStream outputStream;
        outputStream = new FileOutputStream(file, false);
        outputStream.write(pdf);
        outputStream.close();

        return file.toURI();
    }

    private void handleSaveTerm() {
        // Names the suggested file after the reference number, for example 1234 becomes
        // "1234.pdf"; the user can still change it in the picker.
        this.termFileName = this.referenceNumber.toString() + ".pdf";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, this.termFileName);
        // The chosen location arrives in onActivityResult under CREATE_FILE; nothing is written
        // here.
        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Other request codes go only to the superclass. The result code is not checked: a
        // returned URI is written to, and no data or no URI means nothing is saved.
        if (requestCode == CREATE_FILE) {
            if (resultData != null) {
                Uri resultUri = resultData.getData();
                if (resultUri != null) {
                    // Salva o pdf.
                    // Writes the same decoded bytes that are displayed. Both are closed on every
                    // path, and an IOException is logged and shown.
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(resultUri, "w");
                         FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                        fileOutputStream.write(Base64.decode(term.pdf, Base64.DEFAULT));
                    } catch (IOException e) {
                        Environment.serproidLog("Erro ao abrir cache com o conteúdo assinado...");
                        showError();
                    }
                }

            }
        }
    }

    /**
     * Forwards the data to IssueWithTokenActivity, including the term it was given; this screen
     * stays on the back stack.
     */
    private void goToIssuance() {
        Intent intent = new Intent(this, IssueWithTokenActivity.class);
        intent.putExtra("personName", this.personName);
        intent.putExtra("issuanceToken", this.issuanceToken);
        intent.putExtra("referenceNumber", this.referenceNumber);
        intent.putExtra("certificate", this.certificadoMobileDTO);
        intent.putExtra("term", this.term);
        intent.putExtra("isFromWizard", this.isFromWizard);
        this.startActivity(intent);
    }

    private void scapeToCallerActivity() {
        Intent backTo;
        // The wizard path returns to AskInstallCertificateActivity; otherwise GeralActivity opens
        // on its certificate list.
        if (this.isFromWizard) {
            backTo = new Intent(this, AskInstallCertificateActivity.class);
        } else {
            backTo = new Intent(this, GeralActivity.class);
            backTo.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
        }

        // NEW_TASK with CLEAR_TASK drops every activity in the current task, this one included, so
        // Back from the destination does not return into this flow.
        backTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(backTo);
    }


    /**
     * This screen listens for no broadcasts, so the hook is empty.
     */
    @Override
    protected void setUpBroadcastReceiver() {

    }

}
