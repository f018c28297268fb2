/*
 * Lists the certificates whose PIN has been checked and sends the chosen one on to the next
 * signing step. With exactly one such certificate it skips the choice, starts SignStep2Activity
 * and finishes at once. Otherwise a row tap starts SignStep3Activity when fileToBeSigned is set,
 * or SignStep2Activity when it is null. Both steps receive the certificate under "certificado" and
 * its id under "idcertificado". The static voltar is reset to 0 on creation, and SignStep3Activity
 * sets it to 2 when the user goes back.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.adapters.SimpleCertificatesAdapter;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;
import br.gov.tordetra.smartcert.utils.FileUtils;

import java.util.List;

public class SignStep1Activity extends BaseActivity {

    /**
     * Shared across activities through its static field: reset to 0 in onCreate here and set to 2
     * by SignStep3Activity on back.
     */
    public static  int voltar;
    private RecyclerView listCertificates;
    private SimpleCertificatesAdapter adapter;
    private  Uri fileToBeSigned;
    private Certificate certificate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.assinaturas);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusAssinatura));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_assinatura));

        }
       
        prepareRecyclerView();
        // Runs after prepareRecyclerView, so it is reset even when the single-certificate path has
        // already called finish.
        voltar = 0;
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // Não é necessário neste fluxo
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }



    /**
     * Runtime permissions exist only from API 23, so below that, or with a null context or
     * permission list, the result is true. Otherwise it returns false at the first permission not
     * granted, and an empty list gives true.
     */
    public static boolean hasPermissions(@Nullable Context context, @Nullable String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If any of the three is missing, all three are requested together under request code 1, and
     * the grant result arrives asynchronously.
     */
    public void verifyPermissionStorage() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_DOCUMENTS,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareRecyclerView() {
        listCertificates = findViewById(R.id.listCertificates);
        listCertificates.setItemAnimator(new DefaultItemAnimator());
        listCertificates.setLayoutManager(new LinearLayoutManager(this));
        // A pool size of 0 for view type 0 stops rows from being recycled, so each row gets a
        // fresh view.
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0,0);

        final List<Certificate> certificates = Certificate.listWithPinChecked();
        adapter = new SimpleCertificatesAdapter(this, certificates);
        listCertificates.setAdapter(adapter);
        // One certificate skips the list: step 2 starts and this screen closes. With zero, the
        // empty list is still shown with a tap listener that has nothing to hit.
        if(certificates.size()==1){
            this.certificate = certificates.get(0);
            startStep2(this.certificate);
            finish();
        }else {
            listCertificates.addOnItemTouchListener(new RecyclerTouchListener(this, listCertificates,
                    new RecyclerClickListener() {
                        @Override
                        public void onClick(View view, int position) {
                            try {
                                if (fileToBeSigned != null) {
                                    startStep3(adapter.getCertificate(position), fileToBeSigned);
                                } else {

                                    startStep2(adapter.getCertificate(position));
                                }

                            } catch (ClassCastException e) {
                            }
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                            // Do nothing
                        }
                    }));
        }
    }

    private void startStep2(final Certificate certificate) {
        Intent intent = new Intent(this, SignStep2Activity.class);
        intent.putExtra("certificado", certificate);
        // The id travels as its own extra because the receiving step restores it with setId after
        // deserializing the certificate, as SignStep3Activity does.
        intent.putExtra("idcertificado", certificate.getId());
        startActivity(intent);

    }

    private void startStep3(final Certificate certificate, final Uri file) {
        Intent intent = new Intent(this, SignStep3Activity.class);
        intent.putExtra("certificado", certificate);
        intent.putExtra("idcertificado", certificate.getId());
        intent.putExtra("arquivo", file);
        // The display name is resolved here through FileUtils.getFileName and shown by
        // SignStep3Activity in its content text.
        intent.putExtra("nome", FileUtils.getFileName(this, file));
        startActivity(intent);

    }
}
