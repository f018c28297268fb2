/*
 * Lets the user choose whether the one-time password goes by SMS or by e-mail and hands that
 * choice back to the screen that started it. loadExtras copies the received data, and setupUI
 * shows a radio only for a contact that is non-null and non-empty, pre-checking SMS when a phone
 * is present. The radio clicks only set chosenEmailChannel. Continue returns RESULT_OK with all
 * received data plus the choice, Back returns RESULT_CANCELED, and both finish the screen.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;

public class SelOtpChannelActivity extends AppCompatActivity {

    private TextView tvFormSalutation;
    private RadioButton rbSms, rbEmail;
    private Button btBack, btContinue;
    private String personName, cpf, birthDate;
    private Long referenceNumber;
    private String phoneNumber, email;
    private Boolean hasCellPhone;
    /**
     * True means e-mail. Seeded from the extras and changed only by a radio click, so continuing
     * without a click returns the received value.
     */
    private boolean chosenEmailChannel;
    private boolean needsRegistration;
    private DispositivoCadastroDTO deviceRegistrationData;
    private boolean isFromWizard;
    private boolean isRequestStatusApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_otp_channel);

        loadExtras();

        setupUI();
    }

    /**
     * Without extras the fields stay at their defaults; referenceNumber and hasCellPhone are then
     * null because they are boxed types.
     */
    private void loadExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.needsRegistration = extras.getBoolean("needsRegistration");
            this.deviceRegistrationData = (DispositivoCadastroDTO) extras.getSerializable("deviceRegistrationData");
            this.personName = extras.getString("personName");
            this.cpf = extras.getString("cpf");
            this.birthDate = extras.getString("birthDate");
            // getLong gives 0 when the key is absent, so once extras exist referenceNumber is
            // never null.
            this.referenceNumber = extras.getLong("referenceNumber");
            this.phoneNumber = extras.getString("phoneNumber");
            this.hasCellPhone = extras.getBoolean("hasCellPhone");
            this.email = extras.getString("email");
            this.chosenEmailChannel = extras.getBoolean("chosenEmailChannel");
            this.isRequestStatusApproved = extras.getBoolean("isRequestStatusApproved");
            this.isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI() {

        tvFormSalutation = findViewById(R.id.tvFormSalutation);
        rbSms = findViewById(R.id.rbSms);
        rbEmail = findViewById(R.id.rbEmail);
        btBack = findViewById(R.id.btBack);
        btContinue = findViewById(R.id.btContinue);

        tvFormSalutation.setText(getString(R.string.sel_otp_channel_form_salutation_text, personName));

        rbSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelOtpChannelActivity.this.onChoiceSMS();
            }
        });

        // Example: a phoneNumber of "" hides the SMS option, leaving only e-mail if an address is
        // present.
        if (this.phoneNumber != null && !this.phoneNumber.isEmpty()) {
            rbSms.setText(getString(R.string.sel_otp_channel_form_channel_sms_text, this.phoneNumber));
            rbSms.setVisibility(View.VISIBLE);
            // SMS is the pre-checked default whenever it is offered; e-mail is never pre-checked.
            rbSms.setChecked(true);
        } else {
            rbSms.setVisibility(View.GONE);
        }

        rbEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelOtpChannelActivity.this.onChoiceEmail();
            }
        });

        if (this.email != null && !this.email.isEmpty()) {
            rbEmail.setText(getString(R.string.sel_otp_channel_form_channel_email_text, this.email));
            rbEmail.setVisibility(View.VISIBLE);
        } else {
            rbEmail.setVisibility(View.GONE);
        }

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelOtpChannelActivity.this.back();
            }
        });

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelOtpChannelActivity.this.handleConfirmChoice();
            }
        });
    }

    private void onChoiceSMS() {
        this.chosenEmailChannel = false;
    }

    private void onChoiceEmail() {
        this.chosenEmailChannel = true;
    }

    /**
     * The returned intent carries no extras, so the caller sees only RESULT_CANCELED. setResult
     * does not start the component named on it.
     */
    private void back() {
        final Intent back = new Intent(this, EnterOtpActivity.class);
        this.setResult(RESULT_CANCELED, back);
        this.finish();
    }

    /**
     * Continue is always accepted; the current flag is returned as is.
     */
    private void handleConfirmChoice() {
        goToEnterOtp();
    }

    /**
     * EnterOtpActivity is not launched here: setResult hands this intent's extras back to the
     * caller. The caller receives them only if it started this screen for a result.
     */
    private void goToEnterOtp() {
        Intent intent = new Intent(this, EnterOtpActivity.class);
        intent.putExtra("needsRegistration", this.needsRegistration);
        intent.putExtra("deviceRegistrationData", this.deviceRegistrationData);
        intent.putExtra("personName", this.personName);
        intent.putExtra("cpf", this.cpf);
        intent.putExtra("birthDate", this.birthDate);
        intent.putExtra("referenceNumber", this.referenceNumber);
        intent.putExtra("phoneNumber", this.phoneNumber);
        intent.putExtra("hasCellPhone", this.hasCellPhone);
        intent.putExtra("email", this.email);
        intent.putExtra("chosenEmailChannel", this.chosenEmailChannel);
        intent.putExtra("isRequestStatusApproved", this.isRequestStatusApproved);
        intent.putExtra("isFromWizard", this.isFromWizard);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

}
