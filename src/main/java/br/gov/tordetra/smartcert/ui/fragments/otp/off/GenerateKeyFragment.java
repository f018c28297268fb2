/*
 * Shows one chosen certificate as a styled card together with the access key derived for it. The
 * certificate arrives either from the arguments "certificate" and "tokenAuth", read during
 * onCreateView, or from the parent through the public setChosenCertificate. Both paths run
 * displayCertificate and then displayToken. displayCertificate sets the card's name, background,
 * warning badges and validity date from the certificate's state, and displayToken builds the key
 * text with GenerateKeyOAuth. The toolbar is hidden when the fragment is nested in a parent and
 * becomes the action bar when it stands alone.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.off;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.utils.Dates;

public class GenerateKeyFragment extends BaseFragment {

    private TextView txtKey;
    /**
     * Root of the inflated layout, kept so the card lookups in the display methods work after
     * onCreateView.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment parentFragment = getParentFragment();
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();

        // Nested inside a parent (the key pager), the parent owns the title bar, so this toolbar
        // is hidden.
        if (parentFragment != null) {
            Toolbar toolbar = getView().findViewById(R.id.toolbar);

            toolbar.setVisibility(View.GONE);
        } else {
            Toolbar toolbar = getView().findViewById(R.id.toolbar);

            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.fragment_otp_title);

            // Standalone use installs this toolbar as the action bar with an up arrow.
            compatActivity.setSupportActionBar(toolbar);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_generate_key, container, false);
        txtKey = view.findViewById(R.id.text_key);

        setupPopups(view);

        getActivity().setTitle(R.string.fragment_otp_title);

        // Fills the card at once when the fragment was created with a certificate in its
        // arguments.
        this.setChosenCertificate();

        return view;
    }

    @Override
    protected void setUpBroadcastReceiver() {}

    /**
     * Called by the parent after a selection; it writes into view and txtKey, so onCreateView must
     * have run first.
     */
    public void setChosenCertificate(final Certificate certificate, final String tokenAuth, final int position) {
        displayCertificate(certificate);
        displayToken(certificate, tokenAuth);
    }

    private void setChosenCertificate() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("certificate")) {
                Certificate certificate = (Certificate) arguments.getSerializable("certificate");
                Integer position = arguments.getInt("position");
                String tokenAuth = arguments.getString("tokenAuth");

                displayCertificate(certificate);
                displayToken(certificate, tokenAuth);
            }
        }
    }

    private void displayCertificate(final Certificate certificate) {
        setupCertificateName(certificate);
        colorCertificate(certificate);
        putBadge(certificate);
        putMessageValidate(certificate);
    }

    private void setupCertificateName(final Certificate certificate) {
        View cardViewCertificate = view.findViewById(R.id.card_view);
        TextView name = cardViewCertificate.findViewById(R.id.txtName);

        name.setText(certificate.name);
    }

    private void displayToken(final Certificate certificate, final String tokenAuth) {
        GenerateKeyOAuth generateOAuth = new GenerateKeyOAuth();
        ObfuscateKeyInstallation obfuscation = new ObfuscateKeyInstallation(getContext());
        // The token comes from tokenAuth and the certificate's unmasked installation key. Its
        // first character, the majorKey, feeds generateKey together with the installation. The
        // shown text is the token followed by that key: a token "7abc" gives majorKey "7" and text
        // "7abc" plus the key. The token must be non-empty, or substring throws
        // StringIndexOutOfBoundsException.
        final String token = generateOAuth.generateTokenInstallation(tokenAuth, obfuscation.unmaskKeyInstallation(certificate));
        final String majorKey = token.substring(0, 1);
        final String key = generateOAuth.generateKey(certificate.installation, majorKey);

        txtKey.setText(token.concat(key));
    }

    private void colorCertificate(Certificate certificate) {
        View cardViewCertificate = view.findViewById(R.id.card_view);

        // Only a usable certificate gets a colour: not expired, no PIN check pending and email
        // defined. Its NI length then picks bg_certificado_azul for CPF, bg_certificado_roxo for
        // CNPJ and bg_certificado_cinza otherwise. Any failed condition also gives
        // bg_certificado_cinza.
        if (!certificate.isExpired() && !certificate.isPinCheckRequired() && certificate.isEmailDefined()) {
            if (certificate.ni.length() == Ni.NI_TYPE_CPF_LEN)
                cardViewCertificate.setBackgroundResource(R.drawable.bg_certificado_azul);
            else if (certificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN)
                cardViewCertificate.setBackgroundResource(R.drawable.bg_certificado_roxo);
            else
                cardViewCertificate.setBackgroundResource(R.drawable.bg_certificado_cinza);
        } else
            cardViewCertificate.setBackgroundResource(R.drawable.bg_certificado_cinza);
    }

    private void putBadge(Certificate certificate) {
        View cardViewCertificate = view.findViewById(R.id.card_view);

        TextView txtWarning = cardViewCertificate.findViewById(R.id.txtWarning);
        ImageView icFingerPrint = cardViewCertificate.findViewById(R.id.ic_fingerprint);
        ImageView icCertExpiring = cardViewCertificate.findViewById(R.id.ic_certificate_warning);
        ImageView icCertExpired = cardViewCertificate.findViewById(R.id.ic_certificate_expired);
        ImageView icCertEmail = cardViewCertificate.findViewById(R.id.ic_certificate_email);
        ImageView icCheckPin = cardViewCertificate.findViewById(R.id.ic_check_pin);
        ImageView icEmailNoDefined = cardViewCertificate.findViewById(R.id.ic_email_no_defined);

        // The warning starts hidden, and each failing check below overwrites its text, so the last
        // one wins in the order email, expiring, expired, PIN check. Example: an expired
        // certificate that also needs a PIN check shows both icons but the check_pin_necessary
        // text.
        txtWarning.setVisibility(View.INVISIBLE);

        if (certificate.isEmailDefined()) {
            icEmailNoDefined.setVisibility(View.GONE);
        } else {
            icEmailNoDefined.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.email_no_defined);
            txtWarning.setVisibility(View.VISIBLE);
        }

        if (certificate.periodOfExpired()) {
            icCertExpiring.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.expiring_soon);
            txtWarning.setVisibility(View.VISIBLE);
        } else
            icCertExpiring.setVisibility(View.GONE);

        if (certificate.isExpired()) {
            icCertExpired.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.certificate_expired);
            txtWarning.setVisibility(View.VISIBLE);
        } else
            icCertExpired.setVisibility(View.GONE);

        if (certificate.isPinCheckRequired()) {
            icCheckPin.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.check_pin_necessary);
            txtWarning.setVisibility(View.VISIBLE);
        } else
            icCheckPin.setVisibility(View.GONE);

        // hasEmail and isEmailDefined are separate checks; this icon depends only on hasEmail.
        if (certificate.hasEmail())
            icCertEmail.setVisibility(View.VISIBLE);
        else
            icCertEmail.setVisibility(View.GONE);

        if (certificate.fingerprint)
            icFingerPrint.setVisibility(View.VISIBLE);
        else
            icFingerPrint.setVisibility(View.GONE);
    }

    private void putMessageValidate(final Certificate certificate) {
        View cardViewCertificate = view.findViewById(R.id.card_view);
        TextView date = cardViewCertificate.findViewById(R.id.txtExpiration);

        // Expired certificates get the text_expired label and valid ones text_validity, each
        // followed by the expiration date in the default date-only pattern.
        if (certificate.isExpired())
            date.setText(getString(R.string.text_expired) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        else
            date.setText(getString(R.string.text_validity) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
    }
}
