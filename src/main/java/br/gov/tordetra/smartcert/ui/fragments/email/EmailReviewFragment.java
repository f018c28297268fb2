/*
 * Shows the e-mail chosen for a certificate and lets the user keep it or pick another, passing
 * both choices to the delegate. setupUI switches every text between a "defined" and a "not
 * defined" wording depending on whether an e-mail is set. It runs once when the view is built and
 * again each time setup supplies an address.
 */
package br.gov.tordetra.smartcert.ui.fragments.email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;

public class EmailReviewFragment extends BaseFragment {

    private static final String DEFINED_EMAIL = "DEFINED_EMAIL";

    private String email;

    private TextView tvEmailReviewTitle;
    private TextView tvEmailReviewDescription;
    private TextView tvEmail;
    private TextView tvEmailReviewAlert;
    private Button btnDefineAnotherEmail;
    private Button btnKeepEmail;

    public interface EmailReviewDelegate {
        void onRedefineEmail();
        void onKeepEmail();
    }

    public EmailReviewDelegate delegate;

    public EmailReviewFragment() { }

    public static EmailReviewFragment newInstance(EmailReviewDelegate delegate) {
        EmailReviewFragment fragment = new EmailReviewFragment();
        fragment.delegate = delegate;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_review, container, false);

        tvEmailReviewTitle = view.findViewById(R.id.tvEmailReviewTitle);
        tvEmailReviewDescription = view.findViewById(R.id.tvEmailReviewDescription);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvEmailReviewAlert = view.findViewById(R.id.tvEmailReviewAlert);
        btnDefineAnotherEmail = view.findViewById(R.id.btnDefineAnotherEmail);
        btnKeepEmail = view.findViewById(R.id.btnKeepEmail);

        // Without a delegate the buttons get no listeners, so taps do nothing.
        if (delegate != null ) {
            btnDefineAnotherEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onRedefineEmail();
                }
            });

            btnKeepEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onKeepEmail();
                }
            });
        }

        setupUI();
        return view;
    }

    /**
     * Must be called after onCreateView, because setupUI writes to the views found there; a null
     * or empty address selects the not-defined texts.
     */
    public void setup(String email) {
        this.email = email;
        setupUI();
    }

    private void setupUI() {
        // One check drives all six texts, so the title, description, alert and both button labels
        // always agree with the e-mail state; in the empty case the address line is cleared.
        if (email != null && !email.isEmpty()) {

            tvEmailReviewTitle.setText(R.string.email_review_title);
            tvEmailReviewDescription.setText(R.string.email_review_description);
            tvEmail.setText(email);
            tvEmailReviewAlert.setText(R.string.email_review_alert);
            btnKeepEmail.setText(R.string.button_keep_email_title);
            btnDefineAnotherEmail.setText(R.string.button_define_another_email_title);

        } else {

            tvEmailReviewTitle.setText(R.string.email_not_defined_title);
            tvEmailReviewDescription.setText(R.string.email_not_defined_description);
            tvEmail.setText("");
            tvEmailReviewAlert.setText(R.string.email_not_defined_alert);
            btnKeepEmail.setText(R.string.button_keep_email_not_defined_title);
            btnDefineAnotherEmail.setText(R.string.button_define_email_title);

        }
    }

    /**
     * Left empty because this screen handles no broadcasts.
     */
    @Override
    protected void setUpBroadcastReceiver() {

    }
}
