/*
 * Shows the recovery e-mail saved on a certificate, with buttons to define another one or go back,
 * both passed to the delegate. Each run of setupUI reloads the certificate using the delegate's
 * id. Whenever a delegate and certificate exist, the stored e-mail replaces whatever setup passed
 * in, and the texts are then filled for either the defined or the not-defined case.
 */
package br.gov.tordetra.smartcert.ui.fragments.email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;

public class EmailViewFragment extends BaseFragment {

    private static final String DEFINED_EMAIL = "DEFINED_EMAIL";

    private String email;

    private TextView tvEmailViewTitle;
    private TextView tvEmailViewDescription;
    private TextView tvEmail;
    private TextView tvEmailViewAlert;
    private Button btnDefineAnotherEmail;
    private Button btnBack;

    public interface EmailViewDelegate {
        void onRedefineEmail();
        void onBack();
        long onGetCertificateId();
    }

    public EmailViewDelegate delegate;

    public EmailViewFragment() { }

    public static EmailViewFragment newInstance(EmailViewDelegate delegate) {
        EmailViewFragment fragment = new EmailViewFragment();
        fragment.delegate = delegate;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_view, container, false);

        tvEmailViewTitle = view.findViewById(R.id.tvEmailViewTitle);
        tvEmailViewDescription = view.findViewById(R.id.tvEmailViewDescription);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvEmailViewAlert = view.findViewById(R.id.tvEmailViewAlert);
        btnDefineAnotherEmail = view.findViewById(R.id.btnDefineAnotherEmail);
        btnBack = view.findViewById(R.id.btnBack);

        // Listeners are attached only when a delegate is present; without one the buttons do
        // nothing.
        if (delegate != null ) {
            btnDefineAnotherEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onRedefineEmail();
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onBack();
                }
            });

        }

        setupUI();
        return view;
    }

    /**
     * Needs the views from onCreateView to exist. The given address is only kept when there is no
     * delegate or no certificate is found.
     */
    public void setup(String email) {
        this.email = email;
        setupUI();
    }

    private void setupUI() {
        // When no certificate is found, the current email field is kept, which is the value from
        // setup or null on the first build.
        if (delegate != null) {
            Certificate certificado = Certificate.findById(Certificate.class, delegate.onGetCertificateId());
            if (certificado != null) {
                this.email = certificado.emailRecuperacao;
            }
        }

        // Title, description, alert and button label all follow this one check. The alert reuses
        // the review screen's email_review_alert text, and the empty case clears the address line.
        if (email != null && !email.isEmpty()) {

            tvEmailViewTitle.setText(R.string.email_view_title);
            tvEmailViewDescription.setText(R.string.email_view_description);
            tvEmail.setText(email);
            tvEmailViewAlert.setText(R.string.email_review_alert);
            btnDefineAnotherEmail.setText(R.string.button_define_another_email_title);

        } else {

            tvEmailViewTitle.setText(R.string.email_not_defined_title);
            tvEmailViewDescription.setText(R.string.email_not_defined_description);
            tvEmail.setText("");
            tvEmailViewAlert.setText(R.string.email_not_defined_alert);
            btnDefineAnotherEmail.setText(R.string.button_define_email_title);

        }
    }

    /**
     * Empty because this screen reacts to no broadcasts.
     */
    @Override
    protected void setUpBroadcastReceiver() {

    }
}
