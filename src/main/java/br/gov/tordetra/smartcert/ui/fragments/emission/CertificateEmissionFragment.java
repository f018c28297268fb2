/*
 * Hosts a four-page ViewPager that walks the user through emitting a certificate: the emission
 * form, the PIN page, email review and email redefinition. Child pages report back through the
 * Listener and delegate interfaces this fragment implements, and it moves the pager in response.
 * Two fields carry the shared state. emission comes from the form, and certificate comes from a
 * successful emission. Children read both back through getEmission, getPIN, getCertificate and
 * onGetCertificateId. After emission it may register a fingerprint token, and then it always goes
 * on to email review. Keeping or redefining the email ends the flow through the host activity's
 * Listener.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.TermoDigital;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.AddTokenCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.fragments.email.EmailDefinitionControllerFragment;
import br.gov.tordetra.smartcert.ui.fragments.email.EmailReviewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CertificateEmissionFragment extends BaseFragment implements
        EmitCertificateFragment.Listener,
        PinFragment.Listener,
        FingerprintFragment.Listener,
        EmailReviewFragment.EmailReviewDelegate,
        EmailDefinitionControllerFragment.EmailDefinitionControllerDelegate {

  /**
   * Page indexes; they must match the order in which PagerAdapter adds its fragments.
   */
  public static final int EMIT_CERTIFICATE = 0;
  public static final int EMIT_CERTIFICATE_PIN = 1;
  public static final int EMAIL_REVIEW = 2;
  public static final int EMAIL_DEFINITION_CONTROLLER = 3;

  private PagerAdapter adapter;
  private ViewPager viewPager;

  private Certificate.Emission emission;
  private Certificate certificate;
  private EmailReviewFragment.EmailReviewDelegate emailReviewDelegate;
  private EmailDefinitionControllerFragment.EmailDefinitionControllerDelegate emailDefinitionControllerDelegate;
  /**
   * Set by a child through setFingerprintEnabled; it decides whether onEmissionSuccessful
   * registers a token with AddTokenCertificateTask.
   */
  private boolean isFingerprintEnabled = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_controller_emit_certificate, container, false);
    getActivity().setTitle(getResources().getString(R.string.fragment_certificates_title));
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assigned here because the PagerAdapter, built later in onViewCreated, passes these delegates
    // to newInstance; both refer to this fragment.
    this.emailReviewDelegate = this;
    this.emailDefinitionControllerDelegate = this;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupPopups(view);
    setUpToolBar();

    viewPager = getView().findViewById(R.id.viewPager);
    // The child fragment manager makes the pages children of this fragment, which is why
    // getChildFragmentManager().getFragments() finds them later.
    adapter = new PagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {
      }

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      public void onPageSelected(int position) {
        // Blocks reaching the PIN page before the form is filled. For example, with emission null
        // a swipe to page 1 snaps back to page 0.
        if (position == EMIT_CERTIFICATE_PIN && emission == null) {
          viewPager.setCurrentItem(EMIT_CERTIFICATE, true);
        }
      }
    });
  }

  // region FRAGMENTS

  public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * Filled once per adapter; FragmentPagerAdapter calls getItem only for positions that have no
     * existing fragment.
     */
    private List<Fragment> fragments = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
      super(fm);
      fragments.add(new EmitCertificateFragment());
      fragments.add(new PinFragment());
      fragments.add(EmailReviewFragment.newInstance(emailReviewDelegate));
      fragments.add(EmailDefinitionControllerFragment.newInstance(emailDefinitionControllerDelegate));
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }
  }

  @Override
  public void onEmissionFilled(Certificate.Emission emission, CertificadoMobileDTO certificadoMobileDTO, TermoDigital termoDigital) {
    // coleta o PIN escolhido pelo usuário
    this.emission = emission;

    // Searches the attached children instead of the adapter list; if no PinFragment is attached,
    // only emission is stored and the pager stays put.
    for (Fragment f : getChildFragmentManager().getFragments()) {
      if (f instanceof PinFragment) {
        PinFragment pinFragment = (PinFragment) f;
        pinFragment.setNomeCertificado(emission); // armazena o nome do novo certificado
        pinFragment.setupRecoveryPinUI(certificadoMobileDTO);
        pinFragment.setHasTermoTitularidade(termoDigital != null);
        pinFragment.setTermoTitularidade(termoDigital);
        viewPager.setCurrentItem(EMIT_CERTIFICATE_PIN, true);
        return;
      }
    }
  }

  // endregion

  @Override
  public void onFingerprintCompleted() {
    // With no certificate yet this does nothing. Otherwise it seeds the review page with the
    // recovery email and shows page 2.
    if (this.certificate != null) {
      for (Fragment f : getChildFragmentManager().getFragments()) {
        if (f instanceof EmailReviewFragment) {
          ((EmailReviewFragment) f).setup(this.certificate.emailRecuperacao);
          this.viewPager.setCurrentItem(EMAIL_REVIEW, true);
          return;
        }
      }
    }
  }

  @Override
  public void onKeepEmail() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      // The host activity has to implement Listener; the emission flow ends there.
      Listener listener = (Listener) activity;
      if (listener != null) {
        listener.onCertificateEmissionCompleted();
      }
    }
  }

  @Override
  public void onRedefineEmail() {
    this.viewPager.setCurrentItem(EMAIL_DEFINITION_CONTROLLER, true);
  }

  @Override
  public Certificate getCertificate() {
    return this.certificate;
  }

  @Override
  public String getPIN() {
    // Reads emission, so it is only valid after onEmissionFilled has run.
    return emission.pin;
  }

  @Override
  public void onEmissionPINBackSelected() {
    viewPager.setCurrentItem(EMIT_CERTIFICATE, true); // retorna para a primeira tela
  }

  @Override
  public void onEmissionSuccessful(Certificate certificate) {

    // Stored before the checks, so getCertificate returns it even when an error is shown below.
    this.certificate = certificate;
    if (emission == null) {
      showError(getString(R.string.error_missing_certificate_field));
      return;
    }

    // An empty PIN stops the flow here with an error, before any token or save.
    if ("".equals(emission.pin)) {
      showError(getString(R.string.message_error_pin_empty));
      return;
    }

    // When fingerprint is off, the else branch clears encryptedPIN and saves the certificate, then
    // goes straight on to email review.
    if (isFingerprintEnabled) {

      final ObfuscateKeyInstallation cipher = new ObfuscateKeyInstallation(this.getContext());
      GenerateKeyOAuth gen = new GenerateKeyOAuth();

      // The unmasked key and the PIN feed generateHash to build the "desafio" value, which is sent
      // with the PIN and the installation id.
      String key = cipher.unmaskKeyInstallation(certificate);

      HashMap<String, String> params = new HashMap<>();
      params.put("desafio", gen.generateHash(emission.pin, key));
      params.put("pin", emission.pin);
      params.put("instalacao", certificate.installation);

      final Preferences pref = Preferences.instance(getContext());
      (new AddTokenCertificateTask(getContext()) {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          showAguarde(getString(R.string.applying_fingerprint));
        }

        @Override
        protected void onPostExecute(TaskResult<AccessTokenDTO> result) {
          if (result.isSuccessful()) {
            String token = result.getResult().accessToken;
            // The token is encrypted with the installation id before it is stored under that id.
            // The certificate is then marked fingerprint and saved.
            String token_crypt = cipher.cryptTokenCertificate(CertificateEmissionFragment.this.certificate.installation, token);
            pref.setTokenCertificate(CertificateEmissionFragment.this.certificate.installation, token_crypt);
            CertificateEmissionFragment.this.certificate.fingerprint = true;
            CertificateEmissionFragment.this.certificate.save();
            showPrincipal();
          }
          else {
            showError(result);
          }
          // Runs after both success and failure, so the flow reaches email review even if token
          // registration failed.
          onFingerprintCompleted();
        }

      }).execute(params);
    }
    else {
      (getCertificate()).encryptedPIN = null;
      (getCertificate()).save();
      onFingerprintCompleted();
    }
  }

  @Override
  public Certificate.Emission getEmission() {
    return this.emission;
  }

  @Override
  public void erroPin() {
    // Returns to the form without animation and reports the missing field.
    viewPager.setCurrentItem(EMIT_CERTIFICATE);
    showError(getString(R.string.error_missing_certificate_field));
  }

  @Override
  public void onEmailDefinitionCanceled() {
    // Cancelling finishes the flow the same way as a successful definition does.
    Listener listener = (Listener) this.getActivity();
    listener.onCertificateEmissionCompleted();
  }

  @Override
  public long onGetCertificateId() {
    // Requires certificate to be set, which happens in onEmissionSuccessful.
    return certificate.getId();
  }

  @Override
  public void onEmailDefinitionSuccess() {
    Listener listener = (Listener) this.getActivity();
    listener.onCertificateEmissionCompleted();
  }

  @Override
  protected void setUpBroadcastReceiver() {

  }

  @Override
  public void setFingerprintEnabled(boolean isFingerprintEnabled) {
    this.isFingerprintEnabled = isFingerprintEnabled;
  }

  /**
   * Implemented by the host activity and called once, when the email step ends the emission flow.
   */
  public interface Listener {
    void onCertificateEmissionCompleted();
  }
}
