package br.gov.tordetra.smartcert.ui.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignStep4Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Last signing step. It hosts SignStep4Fragment, which shows the signed file's name and offers to
 * share it (before Android 12) or save it where the user chooses, or to sign another file.
 */
public class SignStep4Activity extends BaseActivity implements SignStep4Fragment.Listener {

    private String filename;
    private File resultSignedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_step4);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.assinaturas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusAssinatura));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_assinatura));
        }

        // SignStep3Activity also puts "fileassinar", the original Uri; nothing here needs it.
        Intent intent = getIntent();
        this.filename = intent.getStringExtra("filename");
        this.resultSignedFile = (File) intent.getSerializableExtra("file");

        // A recreated activity gets its fragment back from the fragment manager, but not the name.
        SignStep4Fragment fragment = (SignStep4Fragment) getSupportFragmentManager().findFragmentById(R.id.containerSignStep);
        if (fragment == null) {
            fragment = new SignStep4Fragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.containerSignStep, fragment).commit();
        }
        fragment.setGeneratedFileName(this.filename);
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
     * As in SignStep3Activity: with exactly one certificate, step 2 reopens with it. Otherwise this
     * screen just closes.
     */
    @Override
    public void onSignNewFile() {
        this.resultSignedFile = null;

        if (Certificate.count(Certificate.class) == 1) {
            Certificate certificate = Certificate.first(Certificate.class);
            Intent intent = new Intent(this, SignStep2Activity.class);
            intent.putExtra("certificado", certificate);
            intent.putExtra("idcertificado", certificate.getId());
            startActivity(intent);
        }
        finish();
    }

    /**
     * Same as SignMainFragment.onShare: the signed file goes through the FileProvider named by
     * R.string.name_provider to a chooser. From Android 12 on the fragment offers saving instead.
     */
    @Override
    public void onShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (resultSignedFile != null && resultSignedFile.exists()) {
            if (resultSignedFile.getName().endsWith(".pdf")) {
                intent.setType("application/pdf");
            } else {
                intent.setType("application/*");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            0);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = FileProvider.getUriForFile(this, getString(R.string.name_provider), resultSignedFile);
                    intent.setClipData(ClipData.newRawUri("", uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.btnShare));
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    startActivity(chooser);
                }
            } else {
                Environment.serproidLog("A partir do Android 12 a opção apresentada deverá ser Salvar e não Compartilhar...");
            }
        }
    }

    /**
     * Same as SignMainFragment.onSave: copies the signed file to the document the user created.
     * A null Uri writes nothing; the streams and the descriptor close on success and error alike,
     * and IO errors are logged and shown.
     */
    @Override
    public void onSave(Uri uri) {
        if (uri == null || resultSignedFile == null) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(this.resultSignedFile);
             // Closing them lets the document provider know you're done.
             ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
            byte[] byteArray = new byte[(int) resultSignedFile.length()];
            int offset = 0;
            int count;
            while (offset < byteArray.length && (count = fis.read(byteArray, offset, byteArray.length - offset)) != -1) {
                offset += count;
            }
            fileOutputStream.write(byteArray);
        } catch (IOException e) {
            Environment.serproidLog("Erro ao abrir cache com o conteúdo assinado...");
            showError("Não foi possível salvar o arquivo assinado.");
        }
    }
}
