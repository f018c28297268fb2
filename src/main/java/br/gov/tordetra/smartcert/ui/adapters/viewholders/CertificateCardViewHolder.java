/*
 * Fills one certificate card with the name, a validity line, a background picked from the
 * certificate's state and ni length, and badge icons with a single warning text. When the given
 * certificate has an id, bind reloads the stored record and runs the three fill steps on that
 * copy, so the card shows persisted state rather than the passed object. select swaps in a
 * selection variant of the same background rule. It acts only for a selected card, so an
 * unselected card keeps whatever bind set.
 */
package br.gov.tordetra.smartcert.ui.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.utils.Dates;

public class CertificateCardViewHolder extends RecyclerView.ViewHolder {

    private TextView txtExpiration;
    private TextView txtName;
    private TextView txtWarning;
    private ImageView fingerprint;
    private ImageView alert;
    private ImageView expired;
    private ImageView email;
    private ImageView checkPinImage;
    private ImageView emailNoDefined;
    private View containerView;

    public CertificateCardViewHolder(View itemView) {
        super(itemView);
        containerView = itemView.findViewById(R.id.vhCertCardItem);
        txtExpiration = itemView.findViewById(R.id.txtExpiration);
        txtName = itemView.findViewById(R.id.txtName);
        txtWarning = itemView.findViewById(R.id.txtWarning);
        fingerprint = itemView.findViewById(R.id.ic_fingerprint);
        alert = itemView.findViewById(R.id.ic_certificate_warning);
        expired = itemView.findViewById(R.id.ic_certificate_expired);
        email = itemView.findViewById(R.id.ic_certificate_email);
        checkPinImage = itemView.findViewById(R.id.ic_check_pin);
        emailNoDefined = itemView.findViewById(R.id.ic_email_no_defined);
    }

    public void bind(Context context, Certificate certificate, int position) {
        txtName.setText(certificate.name);

        Long id = certificate.getId();
        // A certificate without an id is shown as passed. With an id, findById loads the stored
        // copy, which must exist because the fill steps dereference it.
        if (id == null){
            this.putMessageValidate(context, certificate);
            colorCertificate(certificate);
            putBadge(certificate);
        }
        else{
            Certificate storedCertificate = Certificate.findById(Certificate.class, id);
            this.putMessageValidate(context, storedCertificate);
            colorCertificate(storedCertificate);
            putBadge(storedCertificate);
        }
    }

    private void colorCertificate(Certificate certificate) {
        // A blocking state (expired, PIN check pending or no email) makes the card cinza before ni
        // is checked. Otherwise NI_TYPE_CPF_LEN picks azul, NI_TYPE_CNPJ_LEN picks roxo, and any
        // other length gives cinza. select repeats this rule with the _selecao drawables, so the
        // two must change together.
        if (certificate.isExpired() || certificate.isPinCheckRequired()|| !certificate.isEmailDefined()){
            containerView.setBackgroundResource(R.drawable.bg_certificado_cinza);
        } else{
            if(certificate.ni.length()==Ni.NI_TYPE_CPF_LEN){
                containerView.setBackgroundResource(R.drawable.bg_certificado_azul);
            } else{
                if(certificate.ni.length()==Ni.NI_TYPE_CNPJ_LEN){
                    containerView.setBackgroundResource(R.drawable.bg_certificado_roxo);
                } else {
                    containerView.setBackgroundResource(R.drawable.bg_certificado_cinza);
                }
            }
        }
    }

    private void putBadge(Certificate certificate) {
        // Starting invisible clears any warning left on a recycled card. The checks below
        // overwrite txtWarning in turn, so the last match wins: a PIN check beats expired, expired
        // beats expiring soon, and expiring soon beats a missing email. For example, an expired
        // card with no email shows the expired text but both icons.
        txtWarning.setVisibility(View.INVISIBLE);
        if(certificate.isEmailDefined()){
            emailNoDefined.setVisibility(View.GONE);
        } else {
            emailNoDefined.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.email_no_defined);
            txtWarning.setVisibility(View.VISIBLE);
        }

        if(certificate.periodOfExpired()){
            alert.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.expiring_soon);
            txtWarning.setVisibility(View.VISIBLE);
        } else {
            alert.setVisibility(View.GONE);
        }

        if(certificate.isExpired()){
            expired.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.certificate_expired);
            txtWarning.setVisibility(View.VISIBLE);
        } else {
            expired.setVisibility(View.GONE);
        }

        if(certificate.isPinCheckRequired()){
            checkPinImage.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.check_pin_necessary);
            txtWarning.setVisibility(View.VISIBLE);
        }else {
            checkPinImage.setVisibility(View.GONE);
        }

        // hasEmail is checked apart from isEmailDefined, so the email icon and the missing-email
        // icon are set independently.
        if(certificate.hasEmail()){
            email.setVisibility(View.VISIBLE);
        } else {
            email.setVisibility(View.GONE);
        }

        if(certificate.fingerprint){
            fingerprint.setVisibility(View.VISIBLE);
        } else {
            fingerprint.setVisibility(View.GONE);
        }
    }

    private void putMessageValidate(Context context, Certificate certificate) {
        // Only the label differs between the two branches: text_expired or text_validity, then a
        // space and the expiration date in the default date-only pattern.
        if(certificate.isExpired()){
            txtExpiration.setText(context.getString(R.string.text_expired)+" "+
                    Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        } else{
            txtExpiration.setText(context.getString(R.string.text_validity)+" "+
                    Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }
    }

    public void select(Context context, boolean selected, Certificate certificate){
        if(selected) {
            if (certificate.isExpired() || certificate.isPinCheckRequired()|| !certificate.isEmailDefined()) {
                containerView.setBackgroundResource(R.drawable.bg_certificado_cinza_selecao);
            } else {
                if (certificate.ni.length() == Ni.NI_TYPE_CPF_LEN) {
                    containerView.setBackgroundResource(R.drawable.bg_certificado_azul_selecao);
                } else {
                    if (certificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN) {
                        containerView.setBackgroundResource(R.drawable.bg_certificado_roxo_selecao);
                    } else {
                        containerView.setBackgroundResource(R.drawable.bg_certificado_cinza_selecao);
                    }
                }
            }
        }
    }
}
