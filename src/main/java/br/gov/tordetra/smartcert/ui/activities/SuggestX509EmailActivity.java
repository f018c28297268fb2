/*
 * Shows one e-mail address and ends with a result whichever button is pressed. onCreate reads the
 * extra into a field, puts it on screen and wires both buttons; each listener sets the result and
 * then finishes.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;

/**
 * Offers the e-mail address found in the certificate (extra "emailX509") as the recovery e-mail.
 * Using it returns RESULT_OK with the same address under "emailX509"; cancelling or Back returns
 * RESULT_CANCELED.
 */
public class SuggestX509EmailActivity extends BaseActivity {

    /**
     * Read once in onCreate; confirming returns this value, not the TextView's text.
     */
    private String emailX509;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_x509_email);

        // A missing extra gives null, which confirming returns as it stands.
        emailX509 = getIntent().getStringExtra("emailX509");

        TextView tvEmail = findViewById(R.id.tvEmail);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);

        tvEmail.setText(emailX509);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("emailX509", emailX509);
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Left empty: this screen listens for no broadcasts.
     */
    @Override
    protected void setUpBroadcastReceiver() {
    }
}
