/*
 * Renders one certificate as a selectable card. The constructor inflates the card layout into this
 * view and caches its children. setCertificate copies the certificate's fields into local state,
 * picks a colour appearance, then redraws the background, the name, the date line and the badges.
 * The badge checks share one warning text line, so the last check that fires decides its message.
 * setSelected picks its background from the appearance chosen in setCertificate, so a certificate
 * must be set first for the colour to match.
 */
package br.gov.tordetra.smartcert.ui.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.utils.Dates;

import java.util.Date;

public class CertificateCard extends LinearLayout
{
    private View containerView;

    private TextView txtExpiration;

    private TextView txtName;

    private TextView txtWarning;

    private ImageView fingerprintBadge;

    private ImageView alertBadge;

    private ImageView expiredBadge;

    private ImageView emailBadge;

    private ImageView checkPinBadge;

    private ImageView emailNoDefinedBadge;

    /**
     * Default colour until setCertificate replaces it; setSelected reads this value to pick the
     * plain or selected variant.
     */
    private Appearance appearance = Appearance.eCPF;

    //Propriedades mapeadas do Modelo Certificate
    private String alias;
    private Date notAfter = new Date();
    /**
     * These defaults are never drawn on their own: setupCard runs only from setCertificate, which
     * overwrites every one of them first.
     */
    private boolean isEmailDefined = true;
    private boolean isExpirationNear = false;
    private boolean isExpired = false;

    private boolean isAuthByBio = false;
    private boolean isPinCheckRequired = false;

    public CertificateCard(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflating with this card as root attaches the layout's children to the card, so
        // bindLayout's lookups find them inside this view.
        bindLayout(inflate(context, R.layout.certificate_card, this));
    }

    public CertificateCard(Context context)
    {
        // Delegates with null attributes, for cards created in code rather than from XML.
        this(context, null);
    }

    private void bindLayout(View view)
    {
        containerView = view.findViewById(R.id.vhCertCardItem);

        //Valores bindados
        txtExpiration = view.findViewById(R.id.txtExpiration);
        txtName = view.findViewById(R.id.txtName);
        txtWarning = view.findViewById(R.id.txtWarning);

        //Visuais que dependem de logica
        fingerprintBadge =  view.findViewById(R.id.ic_fingerprint);
        alertBadge = view.findViewById(R.id.ic_certificate_warning);
        expiredBadge = view.findViewById(R.id.ic_certificate_expired);
        emailBadge = view.findViewById(R.id.ic_certificate_email);
        checkPinBadge = view.findViewById(R.id.ic_check_pin);
        emailNoDefinedBadge = view.findViewById(R.id.ic_email_no_defined);
    }

    /**
     * The certificate supplies the display fields and also the appearance, so an expired
     * certificate, one needing a PIN check, or one without email gets the grey background even
     * when its NI is CPF or CNPJ.
     */
    public void setCertificate(Certificate certificate)
    {
        //Setando os campos que faltam
        this.alias = certificate.name;
        this.notAfter = certificate.expiration;
        this.isEmailDefined = certificate.isEmailDefined();
        this.isExpirationNear = certificate.periodOfExpired();
        this.isExpired = certificate.isExpired();

        this.isAuthByBio = certificate.fingerprint;
        this.isPinCheckRequired = certificate.isPinCheckRequired();

        appearance = Appearance.getFromCertificate(certificate);

        setupCard();
    }

    private void setupCard()
    {
        setupAppearance();
        setupAlias();
        setupNotAfter();
        setupBadges();
    }

    private void setupAppearance()
    {
        int resourceId;

        switch (appearance)
        {
            case eCPF:
                resourceId = R.drawable.bg_certificado_azul;
                break;
            case eCNPJ:
                resourceId = R.drawable.bg_certificado_roxo;
                break;
            default:
                resourceId = R.drawable.bg_certificado_cinza;
        }

        containerView.setBackgroundResource(resourceId);
    }

    private void setupAlias()
    {
        txtName.setText(alias);
    }

    private void setupNotAfter()
    {
        // Label strings come from the context returned by SmartCert.getSerproIDContext, not from
        // this view's own context.
        Context commonContext = SmartCert.getSerproIDContext();

        // Expired certificates show the expired label and other certificates the validity label;
        // both use the same date-only format, e.g. the expired label, a space, then the formatted
        // notAfter.
        if (isExpired) {
            txtExpiration.setText(commonContext.getString(R.string.text_expired) + " " + Dates.formatUsingDefaultOnlyDatePattern(notAfter));
        } else {
            txtExpiration.setText(commonContext.getString(R.string.text_validity) + " " + Dates.formatUsingDefaultOnlyDatePattern(notAfter));
        }
    }

    private void setupBadges()
    {
        // The warning starts hidden, and INVISIBLE keeps its space, so with no matching check the
        // card height does not change.
        txtWarning.setVisibility(INVISIBLE);
        // Each later check overwrites the warning text. The effective priority is PIN check, then
        // expired, then expiring soon, then missing email. For example, an expired certificate
        // without email shows only the expired message, though both badges appear.
        setupAuthByBioBadge();
        setupEmailDefinedBadge();
        setupExpirationNearBadge();
        setupExpiredBadge();
        setupPinRequiredBadge();
    }

    private void setupAuthByBioBadge()
    {
        if (isAuthByBio) {
            fingerprintBadge.setVisibility(VISIBLE);
        } else {
            fingerprintBadge.setVisibility(GONE);
        }
    }
    
    private void setupEmailDefinedBadge()
    {
        // Exactly one of the two email icons is visible: the defined icon or the not-defined icon.
        if (isEmailDefined) {
            emailNoDefinedBadge.setVisibility(GONE);
            emailBadge.setVisibility(VISIBLE);
        } else {
            emailNoDefinedBadge.setVisibility(VISIBLE);
            emailBadge.setVisibility(GONE);
            txtWarning.setText(R.string.email_no_defined);
            txtWarning.setVisibility(VISIBLE);
        }
    }
    
    private void setupExpirationNearBadge()
    {
        if (isExpirationNear) {
            alertBadge.setVisibility(VISIBLE);
            txtWarning.setText(R.string.expiring_soon);
            txtWarning.setVisibility(VISIBLE);
        } else {
            alertBadge.setVisibility(GONE);
        }
    }
    
    private void setupExpiredBadge()
    {
        if (isExpired) {
            expiredBadge.setVisibility(VISIBLE);
            txtWarning.setText(R.string.certificate_expired);
            txtWarning.setVisibility(VISIBLE);
        } else  {
            expiredBadge.setVisibility(GONE);
        }
    }
    
    private void setupPinRequiredBadge()
    {
        if (isPinCheckRequired) {
            checkPinBadge.setVisibility(VISIBLE);
            txtWarning.setText(R.string.check_pin_necessary);
            txtWarning.setVisibility(VISIBLE);
        } else {
            checkPinBadge.setVisibility(GONE);
        }
    }

    /**
     * Chooses the selected or plain drawable for the current appearance. INVALID and the default
     * branch give the same grey pair.
     */
    @Override
    public void setSelected(boolean isSelected)
    {
        int resourceId;

        switch (appearance)
        {
            case eCPF:
                resourceId = isSelected ? R.drawable.bg_certificado_azul_selecao : R.drawable.bg_certificado_azul;
                break;
            case eCNPJ:
                resourceId = isSelected ? R.drawable.bg_certificado_roxo_selecao : R.drawable.bg_certificado_roxo;
                break;
            case INVALID:
                resourceId = isSelected? R.drawable.bg_certificado_cinza_selecao : R.drawable.bg_certificado_cinza;
                break;
            default:
                resourceId = isSelected? R.drawable.bg_certificado_cinza_selecao : R.drawable.bg_certificado_cinza;
                break;
        }

        containerView.setBackgroundResource(resourceId);
    }

    public enum Appearance
    {
        eCPF("eCPF"),
        eCNPJ("eCNPJ"),
        INVALID("INVALID");

        private String description;

        Appearance(String description) {
            this.description = description;
        }

        /**
         * Any of expired, PIN check required or no email gives INVALID, whatever the NI. Otherwise
         * the NI type name decides: CPF gives eCPF, CNPJ gives eCNPJ and anything else gives
         * INVALID. The Ni object is built from certificate.ni before these checks, in every case.
         */
        public static Appearance getFromCertificate(Certificate certificate)
        {
            Ni ni = new Ni(certificate.ni);

            Appearance appearance;

            if (certificate.isExpired() || certificate.isPinCheckRequired() || !certificate.isEmailDefined())
            {
                appearance = INVALID;
            }
            else
            {
                if (ni.getTypeName().equals(Ni.NI_TYPE_CPF))
                    return Appearance.eCPF;
                else if (ni.getTypeName().equals(Ni.NI_TYPE_CNPJ))
                    return Appearance.eCNPJ;
                else
                    return Appearance.INVALID;
            }

            return appearance;
        }
    }
}
