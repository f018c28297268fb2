/*
 * Lists the certificate requests handed over by the previous screen and lets the user pick one
 * before going on to OTP entry. onCreate reads the extras, binds the views and then fills the
 * list, in that order because the list setup needs both the bound RecyclerView and the received
 * requests. A tap selects the row in the adapter, stores the chosen request and re-runs updateUI.
 * Continue then starts EnterOtpActivity with the received data plus the chosen request's fields.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificateRequestDTO;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.adapters.CertificateRequestsAdapter;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import java.util.List;

public class SelCertificateRequestActivity extends BaseActivity {

    /**
     * Received from the starting intent and forwarded unchanged under the same keys.
     */
    private String personName, cpf, birthDate;
    /**
     * Null when the extra is missing; then no adapter is set and the list stays empty.
     */
    private List<CertificateRequestDTO> certificateRequests;

    private RecyclerView listCertificateRequests;
    private Button btContinue, btBack;
    private CertificateRequestsAdapter adapter;
    /**
     * Stays null until a row is tapped; Continue is enabled only while it is set.
     */
    private CertificateRequestDTO selectedCertificateRequest;
    private boolean needsRegistration;
    private DispositivoCadastroDTO deviceRegistrationData;
    private boolean isFromWizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sel_certificate_request);

        loadExtras();
        setupUI();
        prepareRecyclerView(listCertificateRequests);
    }

    /**
     * Sets up a vertical list, wires row taps to selection and then attaches the adapter. The
     * parameter shadows the field, but both hold the view bound in setupUI.
     */
    private void prepareRecyclerView(RecyclerView listCertificateRequests) {
        listCertificateRequests.setItemAnimator(new DefaultItemAnimator());
        listCertificateRequests.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Caps the pool for view type 0 at zero, so rows scrolled off screen are discarded and
        // rebuilt instead of reused.
        listCertificateRequests.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listCertificateRequests.addOnItemTouchListener(new RecyclerTouchListener(getApplication(), listCertificateRequests, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    adapter.selectItem(position);
                    // The request read back at the tapped position is what goToEnterOtp later
                    // forwards.
                    selectedCertificateRequest = adapter.getCertificateRequest(position);
                    btContinue.requestFocus();
                    updateUI();

                } catch (ClassCastException e) {
                }

            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        showCertificateRequests();
    }

    /**
     * With no extras every field keeps its default: null strings and list, false flags.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.needsRegistration = extras.getBoolean("needsRegistration");
            this.deviceRegistrationData = (DispositivoCadastroDTO) extras.getSerializable("deviceRegistrationData");
            this.personName = extras.getString("personName");
            this.cpf = extras.getString("cpf");
            this.birthDate = extras.getString("birthDate");
            // The serialized list is cast without checking its element type.
            this.certificateRequests = (List<CertificateRequestDTO>) extras.getSerializable("certificateRequests");
            this.isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI() {

        listCertificateRequests = findViewById(R.id.listCertificateRequests);
        btContinue = findViewById(R.id.btContinue);
        btBack = findViewById(R.id.btBack);


        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCertificateRequestSelected();
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    /**
     * Called after the list is shown and after each tap, so Continue tracks the current selection.
     */
    private void updateUI() {
        if (selectedCertificateRequest == null) {
            btContinue.setEnabled(false);
        } else {
            btContinue.setEnabled(true);
        }
    }

    private void showCertificateRequests() {
        // A missing or empty list skips the adapter, and updateUI then leaves Continue disabled
        // because nothing can be selected.
        if (this.certificateRequests != null && this.certificateRequests.size() > 0) {
            this.adapter = new CertificateRequestsAdapter(this, this.certificateRequests);
            listCertificateRequests.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        }
        updateUI();
    }

    /**
     * This screen listens for no broadcasts, so the hook is left empty.
     */
    @Override
    protected void setUpBroadcastReceiver() {
    }

    /**
     * Without a selection Continue does nothing, which also keeps goToEnterOtp from reading a null
     * request.
     */
    private void handleCertificateRequestSelected() {
        if (selectedCertificateRequest != null) {
            goToEnterOtp();
        }
    }

    /**
     * Forwards the received values under their original keys, plus the selected request's
     * reference number, phone, cell-phone flag and e-mail, and its approval as
     * isRequestStatusApproved. This screen is not finished, so going back from OTP entry returns
     * to the list.
     */
    private void goToEnterOtp() {
        Intent intent = new Intent(this, EnterOtpActivity.class);
        intent.putExtra("needsRegistration", this.needsRegistration);
        intent.putExtra("deviceRegistrationData", this.deviceRegistrationData);
        intent.putExtra("personName", this.personName);
        intent.putExtra("cpf", this.cpf);
        intent.putExtra("birthDate", this.birthDate);
        intent.putExtra("referenceNumber", this.selectedCertificateRequest.getReferenceNumber());
        intent.putExtra("phoneNumber", this.selectedCertificateRequest.getPhoneNumber());
        intent.putExtra("hasCellPhone", this.selectedCertificateRequest.getHasCellPhone());
        intent.putExtra("email", this.selectedCertificateRequest.getEmail());
        intent.putExtra("isFromWizard", this.isFromWizard);

        intent.putExtra("isRequestStatusApproved", this.selectedCertificateRequest.isApproved());

        this.startActivity(intent);
    }

    /**
     * Finishes without a result, returning to the screen below it on the back stack.
     */
    private void back() {
        this.finish();
    }

}
