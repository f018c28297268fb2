/*
 * Drives a four-step signing flow in a pager: choose a certificate, choose a file, enter the
 * secret and sign, then share or save the result. Each step fragment calls back into this host,
 * which stores the choice in a field and advances the pager. A page-change listener pushes the
 * user back one step whenever a page is reached before its prerequisite field is set. Signing has
 * two phases: onSign starts a secure web-service task tagged SIGN_FILE_SERVICE, and its OK
 * broadcast triggers signFile, which starts SignerService. The service's result broadcast then
 * either shows an error or stores the signed file and opens step four. Both receivers exist only
 * between onResume and onPause.
 */
package br.gov.tordetra.smartcert.ui.fragments.sign;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.signer.SignerService;
import br.gov.tordetra.smartcert.ui.activities.ZoomOutPageTransformer;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.utils.FileUtils;
import br.gov.tordetra.smartcert.utils.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignMainFragment extends BaseFragment implements SignStep1Fragment.Listener, SignStep2Fragment.Listener, SignStep3Fragment.Listener, SignStep4Fragment.Listener {

    /**
     * Indexes follow the order in which StepsPagerAdapter adds the step fragments.
     */
    private static final int PAGE_STEP1 = 0;
    private static final int PAGE_STEP2 = 1;
    private static final int PAGE_STEP3 = 2;
    private static final int PAGE_STEP4 = 3;

    private ViewPager viewPager;
    private SignStep1Fragment step1 = new SignStep1Fragment();
    private SignStep2Fragment step2 = new SignStep2Fragment();
    private SignStep3Fragment step3 = new SignStep3Fragment();
    private SignStep4Fragment step4 = new SignStep4Fragment();
    private Certificate chosenCertificate;
    private Uri fileToBeSigned;
    private String nameFileToBeSigned;
    private boolean swipe = false;
    private File resultSignedFile;
    private BroadcastReceiver receiver = null;
    private BroadcastReceiver signReceiver = null;
    /**
     * The secret and fingerprint choice from step three are held here until the web-service result
     * arrives and signFile puts them into the service intent.
     */
    private String secret = null;
    private Boolean usefingerPrint = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_sign, container , false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewPager = getView().findViewById(R.id.viewPager);
        setupPopups(getView());
        setUpToolBar();
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAdapter(new StepsPagerAdapter(getChildFragmentManager()));
        // Resets the flow before any shared-file arguments are read. With exactly one stored
        // certificate, it also picks that certificate and starts at step two.
        onSignNewFile();
        getActivity().setTitle(getString(R.string.assinaturas));
        // A file shared into the app arrives as EXTRA_STREAM. Storing it here lets certificate
        // selection jump straight to step three.
        if (getArguments() != null && getArguments().size()>0){

            fileToBeSigned = getArguments().getParcelable(Intent.EXTRA_STREAM);
            nameFileToBeSigned           = FileUtils.getFileName(getActivity(),fileToBeSigned);
            step3.setFilename(nameFileToBeSigned);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // The checks run in step order, and each sends the pager back one page. For
                // example, jumping to step 4 with no signed file goes to step 3, and that new
                // selection checks its own prerequisite again.
                if (position == PAGE_STEP2 && chosenCertificate == null) {

                    viewPager.setCurrentItem(PAGE_STEP1, true);
                }

                if (position == PAGE_STEP3 && fileToBeSigned == null) {

                    viewPager.setCurrentItem(PAGE_STEP2, true);
                }

                if (position == PAGE_STEP4 && resultSignedFile == null) {

                    viewPager.setCurrentItem(PAGE_STEP3, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    public void onCertificateSelection(Certificate certificate) {

        if (certificate != null) {
            if (certificate.hasEmail()) {
                chosenCertificate = certificate;

                // When a file was already given, the file step is skipped.
                if (fileToBeSigned != null){

                    viewPager.setCurrentItem(PAGE_STEP3);
                }else{

                    viewPager.setCurrentItem(PAGE_STEP2);
                }

            } else {

                showError(getString((R.string.message_email_no_defined)));
            }
        }
    }


    @Override
    public void onFileSelection(Uri fileSelected,String filenameSelected) {

        fileToBeSigned = fileSelected;
        nameFileToBeSigned = filenameSelected;
        Environment.serproidLog("SignMainFragment.onFileSelection - Selecionado: " + filenameSelected);
        step3.setFilename(filenameSelected);
        viewPager.setCurrentItem(PAGE_STEP3);

    }

    @Override
    public void onSign(String secret,Boolean usefingerPrint) {

        // Only requests the web-service task. Signing itself waits for the OK broadcast handled by
        // the receiver set up in setUpBroadcastReceiver.
        performSecureWSTask("SIGN_FILE_SERVICE");
        this.secret = secret;
        this.usefingerPrint = usefingerPrint;
    }
    private void signFile() {

        // The wait dialog is shown first. On the offline branch, showError follows it; otherwise
        // the result receiver calls showPrincipal.
        createProgressDialog();

        if (!isOnline()) {

            showError("Sem acesso a internet");
        } else {

            Intent intent = new Intent(getActivity(), SignerService.class);
            // The service receives the certificate as a database id and the file as a URI, not as
            // the objects themselves.
            intent.putExtra("EXTRA_CERTIFICATE_ID", chosenCertificate.getId());
            intent.putExtra("EXTRA_FILE_URI", fileToBeSigned);
            intent.putExtra("EXTRA_PIN", secret);
            intent.putExtra("USE_FINGERPRINT", usefingerPrint);
            Log.e("KeyTest", "signFile chamar IntentSignerService...");
            getActivity().startService(intent);

        }

    }

    @Override
    protected void setUpBroadcastReceiver() {

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case OK:
                        signFile();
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
        signReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                final boolean[] handled = {false};
                // A non-empty RESULT_EXTRA_FAIL means signing failed. Otherwise the broadcast is
                // read for the signed File under EXTRA_SIGNED_FILE.
                String fail = intent.getExtras().getString("RESULT_EXTRA_FAIL");
                // The wait dialog is closed for both outcomes.
                showPrincipal();
                if(!Strings.isNullOrEmpty(fail) && handled[0] == false) {
                    handled[0] = true;
                    setErrorActionText("Voltar");
                    showError(fail);
                }else if(handled[0] == false){
                    // Setting resultSignedFile before the jump satisfies the page listener's check
                    // for step four.
                    resultSignedFile = (File)intent.getSerializableExtra("EXTRA_SIGNED_FILE");
                    step4.setGeneratedFileName(resultSignedFile.getName());
                    //Shows next step page
                    viewPager.setCurrentItem(PAGE_STEP4, false);
                }
            }

        };

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(receiver, new IntentFilter("SIGN_FILE_SERVICE"));


        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(signReceiver, new IntentFilter("INTENT_FILTER_RESULT"));
    }


    @Override
    public void onResume() {
        super.onResume();
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are removed together, matching the pair registered in
        // setUpBroadcastReceiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signReceiver);
    }

    @Override
    public void onSignAnotherFile() {

        onSignNewFile();
    }

    @Override
    public Certificate getCertificate() {
        return chosenCertificate;
    }

    @Override
    public void onShare() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (resultSignedFile != null && resultSignedFile.exists()) {
            if(resultSignedFile.getName().endsWith(".pdf")) {
                intent.setType("application/pdf");
            }else {
                intent.setType("application/*");
            }
            // Sharing is offered only below API level S. On newer versions, only a log entry is
            // written.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The permission request is asynchronous, so the check below sees only a grant
                    // that already exists when this runs.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            0);
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The file is exposed through the FileProvider authority named in resources.
                    // Read access is granted to every app that can handle the chooser.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getString(R.string.name_provider), resultSignedFile);
                    intent.setClipData(ClipData.newRawUri("", uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, "Compartilhar");
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    startActivity(chooser);
                }
            }else {
                Environment.serproidLog("A partir do Android 10 a opção apresentada deverá ser Salvar e não Compartilhar...");
            }
        }


    }

    @Override
    public void onSave(Uri uri) {
        // The streams and the descriptor close on success and error alike.
        try (FileInputStream fis = new FileInputStream (this.resultSignedFile)) {
            // The whole signed file is read into one array sized by its length, then written to
            // the document the user chose.
            byte[] byteArray = new byte[(int) resultSignedFile.length()];
            fis.read(byteArray);
            // With a null URI, nothing is written.
            if (uri != null ) {
                // Closing them lets the document provider know you're done.
                try (ParcelFileDescriptor pfd = getContext().getContentResolver().
                        openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor())) {

                    fileOutputStream.write(byteArray);
                }
            }
        } catch (IOException e) {
            // IO errors are logged and shown, so the user knows the file was not saved.
            Environment.serproidLog("Erro ao abrir cache com o conteúdo assinado...");
            showError("Não foi possível salvar o arquivo assinado.");
        }
    }

    @Override
    public void onSignNewFile() {

        fileToBeSigned = null;
        nameFileToBeSigned = "";
        resultSignedFile = null;

        // With exactly one stored certificate, it is chosen automatically and the flow starts at
        // the file step. Zero or several certificates start the flow at the certificate step.
        if (Certificate.count(Certificate.class) == 1) {

            chosenCertificate = Certificate.first(Certificate.class);
            viewPager.setCurrentItem(PAGE_STEP2);
        } else {

            viewPager.setCurrentItem(PAGE_STEP1);
        }
    }

    private void createProgressDialog() {

        showAguarde(getString(R.string.message_wait_signing_file));
    }

    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active network exists and is connected or connecting.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Serves the four prebuilt step fragments by position, so the step fields above are the live
     * pages.
     */
    private class StepsPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public StepsPagerAdapter(FragmentManager fm) {

            super(fm);
            fragments.add(step1);
            fragments.add(step2);
            fragments.add(step3);
            fragments.add(step4);
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }

        @Override
        public int getCount() {

            return fragments.size();
        }

    }


}
