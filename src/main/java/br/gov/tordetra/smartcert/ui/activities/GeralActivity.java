/*
 * Hosts the app's main screen for users who already have a certificate and routes each way of
 * starting it. A start with an action carries either a shared file or an OAuth authorization
 * request. A START_WITH extra is acted on at the next resume. A plain start runs the permission,
 * push-token, update and rating checks and may open a screen named in "acao". Screens are
 * fragments swapped in through navigateToFragment, and the static backPress counter tracks how
 * many were pushed above the starting ones so onBackPressed knows when to finish. The fragment
 * listener callbacks push further screens or start the authorization and emission activities.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.notifications.TokenUpdaterService;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ui.activities.authorization.GetAuthorizationTokenActivity;
import br.gov.tordetra.smartcert.ui.activities.easyemission.EnterPersonalDataActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.RemoveCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.AuthorizeComputerFragment;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.fragments.CertificatesListFragment;
import br.gov.tordetra.smartcert.ui.fragments.ComputersListFragment;
import br.gov.tordetra.smartcert.ui.fragments.InstallTransCertificateFragment;
import br.gov.tordetra.smartcert.ui.fragments.MenuPrincipalFragment;
import br.gov.tordetra.smartcert.ui.fragments.NotificationsListFragment;
import br.gov.tordetra.smartcert.ui.fragments.emission.CertificateEmissionFragment;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignMainFragment;
import br.gov.tordetra.smartcert.ws.UpdateService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeralActivity extends BaseActivity implements
        ComputersListFragment.OnComputerAuthorizationRequestListener,
        AuthorizeComputerFragment.OnComputerAuthorizationListener,
        CertificatesListFragment.Listener,
        CertificateEmissionFragment.Listener,
        InstallTransCertificateFragment.Listener {


    /**
     * Extra key for an int naming an action to run on the next resume; handleStartWithExtra acts
     * on the four codes below and ignores any other value.
     */
    public static final String START_WITH = "START_WITH";

    public static final int ISSUANCE_BY_BIO = 1001;
    public static final int ISSUANCE_BY_CREDENTIAL = 1002;
    public static final int LIST_CERTIFICATE = 1003;
    public static final int CALLBACK_APP = 1004;
    /**
     * CALLBACK_APP_RESULT holds the result code to return; the other three keys are copied, under
     * the same names and only when present, into the result intent that callBackApp hands back.
     */
    public static final String CALLBACK_APP_RESULT = "activity_result";
    public static final String CALLBACK_APP_REDIRECT_URI = "redirect_uri";
    public static final String CALLBACK_APP_CODE = "code";
    public static final String CALLBACK_APP_MSG = "msg";

    /**
     * Counts screens pushed above the starting ones: each push from navegar or a listener adds
     * one, and each back press above zero removes one. setupUI and callBackApp reset it to zero.
     * Being static, it is shared by every instance of this activity.
     */
    public static int backPress;
    /**
     * Set when the storage permission is granted; onResume, which runs after the permission dialog
     * closes, consumes it by opening the sign screen.
     */
    private boolean permissionOK = false;
    private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 2;
    private boolean isTablet = false;
    private boolean thereAreNews = false;
    /**
     * Pending authorization request; proceedWithOAuthRequest hands it to
     * GetAuthorizationTokenActivity and clears it.
     */
    private OAuthRequest oAuthRequest = null;
    /**
     * Assigned in setupUI; navigateToFragment uses it, so no navigation can run before setupUI.
     */
    private FragmentManager fm;
    /**
     * Class name of the last fragment pushed, used as the name of its back-stack entry.
     */
    private String backStateName;
    private String firstFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Environment.serproidLog("*** GeralActivity.onCreate");
        Environment.showTaskInfo();


        // Without a stored certificate the user is sent to the tutorial in a fresh task, and this
        // activity finishes without building its UI.
        if (!hasCertificates()) {
            Intent tutorialActivity = new Intent(this, TutorialActivity.class);
            tutorialActivity.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            startActivity(tutorialActivity);
            finish();
        }

        else {

            setContentView(R.layout.activity_geral);

            setupUI();

            Intent intent = this.getIntent();

            // An explicit start from inside the app carries no action. A start with any action
            // goes to handleStartFromApp and skips the checks below, and an action it doesn't
            // recognise does nothing more.
            if (intent.getAction() != null) {
                handleStartFromApp(intent);
            }
            else {
                Bundle extras = intent.getExtras();
                // A START_WITH start is left to onResume, which runs after onCreate, so the checks
                // below run only on a plain start.
                if (extras == null || !extras.containsKey(START_WITH)) {
                    Environment.serproidLog("*** GeralActivity.onCreate - Verifications...");
                    this.requestPostNotificationsPermission();
                    this.requestCloudMessagingToken();
                    this.checkUpdates();
                    this.askForRate();
                    // MainActivityNeoId names the screen to open in "acao", one of navegar's cases.
                    if (extras != null && extras.containsKey("acao")) {
                        navegar(extras.getString("acao"));
                    }
                }
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Environment.serproidLog("*** GeralActivity.onStart");
        Environment.showTaskInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Environment.serproidLog("*** GeralActivity.onResume");
        Environment.showTaskInfo();
        // The grant recorded in onRequestPermissionsResult is acted on here once and then cleared,
        // so a later resume goes back to checking for START_WITH.
        if (permissionOK) {
            navegar("assinatura");
            permissionOK = false;
        } else {
            handleStartWithExtra();
        }

    }

    /**
     * A later start of this single-top activity (START_WITH from the authorization screens)
     * arrives here; onResume reads it through getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Environment.serproidLog("*** GeralActivity.onPause");
        Environment.showTaskInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Environment.serproidLog("*** GeralActivity.onStop");
        Environment.showTaskInfo();
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // Sobrescrevendo para impedir o uso
    }

    private void setupUI() {
        // The tablet layout is the one that contains tabletPanel; its presence decides where
        // navigateToFragment puts each screen.
        isTablet = (findViewById(R.id.tabletPanel) != null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.degrade));
        }

        // The starting screens pushed below are not counted, so a back press while only they are
        // shown finishes the activity.
        backPress = 0;
        fm = getSupportFragmentManager();
        MenuPrincipalFragment menuPrincipalFragment = new MenuPrincipalFragment();

        // The menu always goes into contentPanel, even on a tablet, and is added to the back stack
        // like any other screen.
        this.navigateToFragment(menuPrincipalFragment, isTablet);
        firstFragment = menuPrincipalFragment.getClass().getName();

        if (isTablet) {
            SignMainFragment signMainFragment = new SignMainFragment();
            this.navigateToFragment(signMainFragment, isTablet);
            firstFragment = SignMainFragment.class.getName();
        }
    }

    private void handleStartFromApp(Intent intent) {

        String action = intent.getAction();

        if (action != null) {

            Environment.serproidLog("*** GeralActivity.handleStartFromApp - action: " + action);

            // A file shared into the app opens the sign screen. Any other action is read as an
            // OAuth request, first from the data URI and, without one, from a client_id extra.
            if (Intent.ACTION_SEND.equals(action)) {
                handleSignFile(intent);
            }
            else {
                Uri authorizeUri = intent.getData();

                if (authorizeUri != null) {
                    // If OAuthRequest can't be built from the URI, the exception is dropped, no
                    // authorization screen starts and the menu stays shown; the client_id branch
                    // below behaves the same way.
                    try {
                        Environment.serproidLog("Detectado o fluxo de Authorize web-app");
                        oAuthRequest = new OAuthRequest(authorizeUri);
                        this.proceedWithOAuthRequest();
                    } catch (Exception e) {
                    }
                }
                else if (intent.hasExtra("client_id")) {
                    try {
                        Environment.serproidLog("Detectado o fluxo de Authorize app-app");
                        oAuthRequest = new OAuthRequest(intent.getExtras());
                        this.proceedWithOAuthRequest();
                    } catch (Exception e) {
                    }
                }

            }

        }
    }

    private void handleStartWithExtra() {

        Bundle extras = this.getIntent().getExtras();
        Environment.serproidLog("*** GeralActivity.handleStartWithExtra");
        if (extras != null && extras.containsKey(START_WITH)) {

            int startWith = extras.getInt(START_WITH);

            Environment.serproidLog("*** GeralActivity.handleStartWithExtra - START_WITH: " + startWith);

            // Removing the extra keeps a later resume with the same intent from repeating the
            // action. The bundle read above is a copy from getExtras, so it still holds the values
            // for the switch and for callBackApp.
            this.getIntent().removeExtra(START_WITH);

            switch (startWith) {
                case ISSUANCE_BY_BIO:
                    onIssuanceByBio();
                    break;
                case ISSUANCE_BY_CREDENTIAL:
                    onIssuanceByCredentials();
                    break;
                case LIST_CERTIFICATE:
                    // LIST_CERTIFICATE goes through navegar, so it counts as one pushed screen.
                    navegar("certificado");
                    break;
                case CALLBACK_APP:
                    callBackApp(extras);
                    break;
            }

        }

    }

    private void requestCloudMessagingToken() {
        final GeralActivity currentActivity = this;

        if (!this.isFinishing()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token request is reported to Crashlytics and leaves the
                            // stored push id as it was.
                            if (!task.isSuccessful()) {
                                Exception e = task.getException();
                                String msg = (e != null && e.getMessage() != null) ? e.getMessage() : "";

                                FirebaseCrashlytics.getInstance().recordException(new Exception("Erro obtendo push_id: " + msg));
                                Environment.serproidLog("Erro obtendo push_id: " + msg);

                                return;
                            }
                            //armazena o token, se houver, para uso posterior
                            String pushId = task.getResult();

                            Preferences.instance(currentActivity).setPushId(pushId);
                            // Marking the new id as not updated makes checkNeedsUpdatePushId start
                            // TokenUpdaterService for it whenever a device is registered.
                            Preferences.instance(currentActivity).setPushIdUpdated(false);

                            Environment.serproidLog("GeralActivity - Obtido Novo Push Id: " + pushId);
                        }
                    });
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Erro obtendo push_id: Não foi possível solicitar o push_id por falta de contexto."));
            Environment.serproidLog("Erro obtendo push_id: Não foi possível solicitar o push_id por falta de contexto.");
        }
    }

    private void checkUpdates() {
        // Only a user flagged as having ever been reliable gets the update service, the PIN check
        // and the push-id update; anyone else gets only the legacy check.
        if (Preferences.instance(this).getHasEverBeenReliable()) {
            UpdateService.init(this);
            this.showCheckPinPopup();
            this.checkNeedsUpdatePushId();
        }
        else {
            this.checkNeedsUpdateLegacy();
        }
    }

    private void checkNeedsUpdatePushId() {
        // The service starts only when a device is registered and the stored push id is not yet
        // marked updated.
        if (SmartCert.device() != null) {
            if (!Preferences.instance(this).getPushIdUpdated()) {
                Intent serviceTokenUpdater = new Intent(this, TokenUpdaterService.class);
                startService(serviceTokenUpdater);
            }
        }
    }

    private void showNewsPopup() {
        // The dialog appears only while news exists and hasn't been acknowledged; the acknowledge
        // button stores that in Preferences, so later calls show nothing.
        if (!Preferences.instance(this).areNewsUnderstood() && thereAreNews) {
            final Dialog dialogNews = new Dialog(this);
            dialogNews.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogNews.setContentView(R.layout.popup_news);
            dialogNews.findViewById(R.id.layout_entendi_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Preferences.instance(GeralActivity.this).understandNews();
                    dialogNews.dismiss();
                }
            });

            TextView versaoTextView = dialogNews.findViewById(R.id.versaoTextView);
            versaoTextView.setText(" ");
            dialogNews.show();
        }
    }

    private void showCheckPinPopup() {
        // Redirecionando para as tarefas insconclusas
        List<Certificate> certificates = Certificate.listWithPinCheckRequired();
        // Any certificate still requiring a PIN check opens CheckPinActivity on top of this
        // screen; a null or empty list opens nothing.
        if (certificates != null && certificates.size() > 0) {
            Intent it = new Intent(this, CheckPinActivity.class);
            startActivity(it);
        }
    }

    private void handleSignFile(Intent intent) {
        Fragment fragment = new SignMainFragment();
        Bundle params = new Bundle();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        params.putParcelable(Intent.EXTRA_STREAM, uri);
        fragment.setArguments(params);
        // The sign screen replaces the menu without a back-stack entry and without changing
        // backPress.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentPanel, fragment).commit();
    }

    private boolean hasCertificates() {
        return Certificate.count(Certificate.class) > 0;
    }

    public void requestWritePermission() {
        // From Android 12 (S) on, no request is made, so permissionOK stays false and onResume
        // never opens the sign screen through this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void requestPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so a
            // negative value means the permission is not held.
            if (perm < 0)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionOK = true;
                } else {
                    Toast.makeText(this, "Permissão para selecionar arquivo negada. Para selecionar arquivo, favor permitir acesso!", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getString(R.string.message_post_notifications_not_granted), Toast.LENGTH_LONG).show();
                }

            }

        }
    }

    public void navegar(String action) {
        BaseFragment nextFragment = null;

        // The sign and access-key screens need at least one certificate whose PIN has been
        // checked; with none, an error is shown and nothing is pushed.
        List<Certificate> certificados = Certificate.listWithPinChecked();

        switch (action)
        {
            // Each screen sets its own status bar colour, using the same window setup as setupUI.
            case "assinatura":
                if (certificados.size() == 0)
                {
                    this.showError(getString(R.string.message_certificate_pin_check_required));
                    return;
                }

                nextFragment = new SignMainFragment();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.setStatusBarColor(getResources().getColor(R.color.statusAssinatura));
                }
                break;

            case "dispositivo":
                nextFragment = new ComputersListFragment();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.setStatusBarColor(getResources().getColor(R.color.statusDispositivos));
                }
                break;

            case "certificado":
                nextFragment = new CertificatesListFragment();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.setStatusBarColor(getResources().getColor(R.color.statusCertificados));
                }
                break;

            case "notificacao":
                nextFragment = new NotificationsListFragment();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.setStatusBarColor(getResources().getColor(R.color.statusNotificacoes));
                }
                break;

            case "chave de acesso":
                if (certificados.size() == 0) {
                    this.showError(getString(R.string.message_certificate_pin_check_required));
                    return;
                }

                // The access-key flow takes its request from the clipboard and leaves for another
                // activity, so it returns before backPress is counted. A clipboard without a
                // readable request still starts GetAuthorizationTokenActivity, only without the
                // request extra.
                this.oAuthRequest = this.retrieveRequestFromClipboard();
                this.proceedWithOAuthRequest();

                return;
        }

        // Worked example on a phone: from the menu, "certificado" raises backPress from 0 to 1 and
        // pushes the list. Back lowers it to 0 and pops the list, and a second back finds 0 and
        // finishes.
        backPress++;

        this.navigateToFragment(nextFragment, isTablet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button is handled as a back press, so backPress stays in step.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // finish is only requested here; the platform back handling below still runs in both
        // cases.
        if (backPress < 1) {
            finish();
        } else {
            backPress--;
        }
        super.onBackPressed();
    }

    /**
     * Returns false and changes nothing for a null fragment; otherwise the fragment replaces the
     * panel's content and is added to the back stack.
     */
    public boolean navigateToFragment( Fragment frag, boolean tabletView) {
        boolean success = false;

        if(frag != null) {
            success = true;
            backStateName = frag.getClass().getName();

            // On a tablet every screen except the menu goes into the side panel, so the menu stays
            // visible in contentPanel.
            if(tabletView && !frag.getClass().equals(MenuPrincipalFragment.class)) {
                fm.beginTransaction()
                        .replace(R.id.tabletPanel, frag)
                        .addToBackStack(backStateName)
                        .commit();
            } else {
                // commitAllowingStateLoss lets this transaction run even after the activity's
                // state has been saved, where commit would throw; a transaction committed then can
                // be lost if the activity is recreated.
                fm.beginTransaction()
                        .replace(R.id.contentPanel, frag)
                        .addToBackStack(backStateName)
                        .commitAllowingStateLoss();
            }
        }

        return success;
    }

    private Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment currentFragment = null;
        if (fragments != null) {
            // The index follows setupUI, which adds the menu first and, on a tablet, the sign
            // screen second.
            if (isTablet) {
                currentFragment = fragments.get(1);
            } else {
                currentFragment = fragments.get(0);
            }
        }
        return currentFragment;
    }


    /**
     * Certificates Emission Listener
     */

    @Override
    public void onCertificateEmissionCompleted() 
    {
        // onBackPressed pops the emission screen and releases the count its opening added. The
        // platform fragment manager holds none of these fragments, so its pop changes nothing.
        getFragmentManager().popBackStack();
        this.onBackPressed();
    }


    /**
     * Listeners in/from fragments
     */

    @Override
    public void onComputerAuthorization(boolean autorizado) {
        // The authorization outcome is not read: a fresh computer list is pushed on top either way
        // and counted like any other screen.
        Fragment fragment = new ComputersListFragment();
        backPress++;
        this.navigateToFragment(fragment, isTablet);
    }

    @Override
    public void onDeleteCertificate(Certificate certificate) {

        new RemoveCertificateTask(this) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showAguarde(getString( R.string.message_removing_certificate));
            }

            @Override
            protected void onPostExecute(TaskResult<Void> result) {
                // The local record is deleted only after the removal task succeeds, so a failed
                // removal keeps the certificate and shows the error instead.
                if ( result.isSuccessful() ) {
                    // Excluir certificado localmente
                    Certificate.delete(certificate);
                    showPrincipal(); // Redirecionar para o menu principal ao apagar um certificado.
                } else {
                    showError(result);
                }
            }
        }.execute(certificate);

    }

    @Override
    public void onComputerAuthorizationRequest(Computer computer) {
        Fragment autorizarComputadorFragment = new AuthorizeComputerFragment();
        Bundle data = new Bundle();
        // The chosen computer reaches the fragment as a serializable argument.
        data.putSerializable("EXTRA_COMPUTER_KEY",computer);
        autorizarComputadorFragment.setArguments(data);
        backPress++;
        this.navigateToFragment(autorizarComputadorFragment, isTablet);
    }

    @Override
    public void onCertificateSelected(Certificate certificate, int position) {
        Fragment fragment = new InstallTransCertificateFragment();
        Bundle data = new Bundle();
        // The certificate is passed by its database id plus its list position, not as an object.
        data.putLong("EXTRA_ID_CERTIFICATE", certificate.getId());
        data.putInt("position", position);
        fragment.setArguments(data);
        backPress++;
        this.navigateToFragment(fragment, isTablet);
    }

    @Override
    public void onEmitCertificateRequest() {
        this.onIssuanceByBio();
    }

    private void onIssuanceByBio() {
        // Biometric issuance runs in its own activity, so backPress is not changed.
        Intent enterPersonalDataActivityIntent = new Intent(this, EnterPersonalDataActivity.class);
        enterPersonalDataActivityIntent.putExtra("isFromWizard", false);
        this.startActivity(enterPersonalDataActivityIntent);
    }

    private void onIssuanceByCredentials() {
        CertificateEmissionFragment certificateEmissionFragment = new CertificateEmissionFragment();
        // Credential issuance is a fragment here, so it is counted; onCertificateEmissionCompleted
        // later pops it.
        backPress++;
        this.navigateToFragment(certificateEmissionFragment, isTablet);
    }

    private OAuthRequest retrieveRequestFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        String clipboardText = "";

        // Only the first clip item is read. A non-text item makes getText return null, and both
        // caught exceptions end in a null result.
        if (clipboard.hasPrimaryClip()) {
            try {
                ClipData.Item clipboardItem = clipboard.getPrimaryClip().getItemAt(0);
                clipboardText = clipboardItem.getText().toString();
                if (!clipboardText.isEmpty()) {
                    OAuthRequest request = new OAuthRequest(clipboardText, true);
                    // The clipboard is cleared only after a request is built, so the same text
                    // isn't used twice; text that fails to parse stays on the clipboard.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, null));
                    return request;
                }
            }
            catch (NullPointerException ex) {
                // ignorado
            }
            catch (IllegalArgumentException ex) {
                // ignorado
            }
        }

        return null;
    }

    private void proceedWithOAuthRequest() {
        Intent intent = new Intent(this, GetAuthorizationTokenActivity.class);

        // The field is consumed here, so a later call can't resend the same request.
        if (oAuthRequest != null) {
            intent.putExtra("oAuthRequest", oAuthRequest);
            oAuthRequest = null;
        }

        Environment.serproidLog("*** Indo para GetAuthorizationTokenActivity...");

        this.startActivity(intent);
    }

    private void callBackApp(final Bundle extras) {
        // The result is sent after a 200 ms delay on the timer's thread; runOnUiThread moves
        // setResult and finish back to the main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A missing result code reads as 0, which is RESULT_CANCELED; only the
                        // strings that are not null are copied into the result.
                        int activityResult = extras.getInt(CALLBACK_APP_RESULT);
                        String redirectUri = extras.getString(CALLBACK_APP_REDIRECT_URI);
                        String code = extras.getString(CALLBACK_APP_CODE);
                        String msg = extras.getString(CALLBACK_APP_MSG);
                        Intent i = new Intent();
                        if (redirectUri != null) {
                            i.putExtra(CALLBACK_APP_REDIRECT_URI, redirectUri);
                        }
                        if (code != null) {
                            i.putExtra(CALLBACK_APP_CODE, code);
                        }
                        if (msg != null) {
                            i.putExtra(CALLBACK_APP_MSG, msg);
                        }
                        setResult(activityResult, i);
                        Environment.serproidLog("*** callBackApp: redirectUri("+redirectUri+")" );
                        // backPress is static, so it is zeroed before this instance finishes.
                        backPress = 0;
                        finish();
                    }
                });
                // Ends the timer's thread once its only task has run.
                timer.cancel();
            }
        }, 200 );

    }
}
