package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.activities.easyemission.AskInstallCertificateActivity;
import br.gov.tordetra.smartcert.ui.fragments.emission.AuthComputerFragment;
import br.gov.tordetra.smartcert.ui.fragments.emission.CertificateEmissionFragment;
import br.gov.tordetra.smartcert.ui.fragments.emission.RegisterDeviceFragment;

/**
 * First-run host, opened while no certificate is stored. It shows the intro screen, whose first
 * access button starts the easy-emission path in wizard mode, or, with START_WITH set to
 * ISSUANCE_BY_CREDENTIAL, issuance by request credentials. A finished issuance offers to pair a
 * computer and then opens GeralActivity in a new task.
 */
public class TutorialActivity extends BaseActivity implements
        RegisterDeviceFragment.Listener,
        CertificateEmissionFragment.Listener,
        AuthComputerFragment.Listener {

    /**
     * Extra whose int value selects the first screen. Any value other than ISSUANCE_BY_CREDENTIAL
     * shows the intro.
     */
    public static final String START_WITH = "START_WITH";

    public static final int ISSUANCE_BY_CREDENTIAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // A recreated activity keeps the fragment its manager restored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getInt(START_WITH) == ISSUANCE_BY_CREDENTIAL) {
                showFragment(new CertificateEmissionFragment());
            } else {
                showFragment(new RegisterDeviceFragment());
            }
        }
    }

    /**
     * Left empty: the hosted fragments register their own receivers.
     */
    @Override
    protected void setUpBroadcastReceiver() {
    }

    /**
     * Each step replaces the previous one without a back stack entry, so Back leaves the tutorial.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentPanel, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The issuance fragment's toolbar shows an up arrow.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Intro: first access. The tutorial stays below the easy-emission screens, so Back returns to
     * the intro.
     */
    @Override
    public void onDeviceRegistered() {
        Intent intent = new Intent(this, AskInstallCertificateActivity.class);
        intent.putExtra("isFromWizard", true);
        startActivity(intent);
    }

    @Override
    public void onCertificateEmissionCompleted() {
        showFragment(new AuthComputerFragment());
    }

    /**
     * Called after a computer is paired and by "not now".
     */
    @Override
    public void onComputerAuthorizationCompleted() {
        Intent intent = new Intent(this, GeralActivity.class);
        // Clearing the task means Back cannot return to the tutorial.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
