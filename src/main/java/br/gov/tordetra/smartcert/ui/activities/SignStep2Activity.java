package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignStep2Fragment;

/**
 * Second signing step. It hosts SignStep2Fragment to pick the file and opens step 3 with the
 * certificate, the file and its name.
 */
public class SignStep2Activity extends BaseActivity implements SignStep2Fragment.Listener {

    private Certificate certificate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.assinaturas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusAssinatura));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_assinatura));
        }

        Intent intent = getIntent();
        this.certificate = (Certificate) intent.getSerializableExtra("certificado");
        // Restores the id from its own extra, as SignStep3Activity does.
        this.certificate.setId(intent.getLongExtra("idcertificado", 0));

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.containerSignStep, new SignStep2Fragment()).commit();
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // Não é necessário neste fluxo
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Step 3 gets the certificate, its id, the file and its display name, and this screen closes.
     * Choosing another file in step 3 opens step 2 again (one certificate) or returns to step 1.
     */
    @Override
    public void onFileSelection(Uri fileSelected, String filenameSelected) {
        Intent intent = new Intent(this, SignStep3Activity.class);
        intent.putExtra("certificado", this.certificate);
        intent.putExtra("idcertificado", this.certificate.getId());
        intent.putExtra("arquivo", fileSelected);
        intent.putExtra("nome", filenameSelected);
        // The picker's read grant goes along with the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        finish();
    }
}
