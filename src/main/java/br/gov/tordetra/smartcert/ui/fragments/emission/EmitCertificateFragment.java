/*
 * Collects a reference number, access code and password, validates them, and obtains a pre-issued
 * certificate by one of two paths. With no registered device, submitForm goes to
 * preIssueWithRegister. That method sends device data and the credentials in a single
 * CadastrarTask, then stores the returned device. With a registered device, the inherited
 * performSecureWSTask is started under the action EMIT_CERTIFICATE_FRAGMENT, and the receiver
 * registered in onResume calls preIssue when the broadcast result is OK. Both paths end by
 * building a Certificate.Emission, keeping it in the emission field and passing it, with the
 * certificate and digital term, to the Listener.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.CadastroDispositivoComCertificadoDTO;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.models.DispositivoDTO;
import br.gov.tordetra.smartcert.models.EmissaoCertificado;
import br.gov.tordetra.smartcert.models.EmissaoComDispositivoDTO;
import br.gov.tordetra.smartcert.models.PreEmissaoDTO;
import br.gov.tordetra.smartcert.models.TermoDigital;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.CadastrarTask;
import br.gov.tordetra.smartcert.ui.asynctasks.EmitirPreCertificadoTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.utils.Strings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scottyab.rootbeer.RootBeer;

public class EmitCertificateFragment extends BaseFragment {
    public static int SALVAR_TERMO_REQUEST_PERMISSION = 5;
    private TextInputLayout accessCodeTextInputLayout;

    private Button btnForgotCredentials;

	/**
	 * Set only when a pre-issue succeeds on either path; it stays null until then, and getEmission
	 * returns it as is.
	 */
	private Certificate.Emission emission;

    private TextInputEditText etReferenceNumber;
    private TextInputEditText etAccessCode;
	private TextInputEditText etPassword;
	private TextInputLayout referenceNumberTextInputLayout;
	private TextInputLayout passwordTextInputLayout;
    private Button btnNext;

	/**
	 * Resolved in onCreateView from the host activity, then the parent fragment; it stays null if
	 * neither implements Listener.
	 */
	private Listener listener;
	/**
	 * Created anew in each onResume and unregistered in onPause, so it listens only while the
	 * fragment is resumed.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_intro_emit_certificate, container, false);
        this.setupPopups(view);
        this.btnNext = view.findViewById(R.id.button_next);
        this.btnForgotCredentials = view.findViewById(R.id.button_forgot_credentials);
        this.etAccessCode = view.findViewById(R.id.etAccessCode);
        this.etReferenceNumber = view.findViewById(R.id.etReferenceNumber);
        this.etPassword = view.findViewById(R.id.etPassword);
        this.accessCodeTextInputLayout = view.findViewById(R.id.accessCodeTextInputLayout);
        this.referenceNumberTextInputLayout = view.findViewById(R.id.referenceNumberTextInputLayout);
		this.passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout);

		// The activity takes precedence; a parent fragment implementing Listener is used only when
		// the activity does not.
		if (this.getActivity() != null && this.getActivity() instanceof Listener)
            this.listener = (Listener) this.getActivity();
		else if (this.getParentFragment() != null && this.getParentFragment() instanceof Listener)
            this.listener = (Listener) this.getParentFragment();

        // Each field gets a DelayedTextWatcher wrapping its own validate method, so errors show up
        // while the user edits rather than only on submit.
        this.etReferenceNumber.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
			@Override
			public void run() {
				EmitCertificateFragment.this.validateReferenceNumber();
			}
		}));

        this.etAccessCode.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                EmitCertificateFragment.this.validateAccessCode();
            }
        }));

        this.etPassword.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
			@Override
			public void run() {
				EmitCertificateFragment.this.validatePassword();
			}
		}));

        // This second watcher is added only to the reference number and access code; the password
        // field has just its validation watcher.
        this.etReferenceNumber.addTextChangedListener(new ClearTextTextWatcher(getActivity(), this.etReferenceNumber));
        this.etAccessCode.addTextChangedListener(new ClearTextTextWatcher(getActivity(), this.etAccessCode));

        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmitCertificateFragment.this.submitForm();
            }
        });

        this.btnForgotCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmitCertificateFragment.this.launchSCDSCredentialsURL();
            }
        });

		// No registered device yet: refresh the attestation token
		if (SmartCert.device() == null) {
            // preIssueWithRegister later reads the attestation token from Preferences, so this
            // refresh is started as soon as an unregistered device opens the form.
            this.attestationManager.refreshAttestationToken();
        }

		return view;
	}

    /**
     * Hands a fixed web address to whatever app handles ACTION_VIEW; if no app can, startActivity
     * throws ActivityNotFoundException.
     */
    private void launchSCDSCredentialsURL() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://portal.example/credenciais"));
        this.startActivity(intent);
	}

	/**
	 * Checks the fields in screen order and stops at the first failure, so only that field gets
	 * focus and an error. For example, an empty reference number plus a short password shows only
	 * the reference number error.
	 */
	public void submitForm() {
		if (!this.validateReferenceNumber())
			return;

		if (!this.validateAccessCode())
			return;

		if (!this.validatePassword())
			return;

		this.handleCredential();
	}

	/**
	 * Both checks use trimmed text, so "  abc1234 " counts as 7 characters and fails the
	 * 8-character minimum. setErrorEnabled(false) clears an earlier error once the value passes.
	 */
	private boolean validateAccessCode() {

		if ("".equals(this.etAccessCode.getText().toString().trim())) {
			this.accessCodeTextInputLayout.setError(this.getString(R.string.please_inform_access_code));
			this.etAccessCode.requestFocus();
			return false;
		}

        if (this.etAccessCode.getText().toString().trim().length() < 8) {
            this.accessCodeTextInputLayout.setError(this.getString(R.string.error_missing_certificate_access_code));
            this.etAccessCode.requestFocus();
            return false;
        }

        this.accessCodeTextInputLayout.setErrorEnabled(false);
		return true;
	}

	/**
	 * Emptiness is tested on trimmed text but length on the raw text, so spaces count toward the
	 * allowed 8 to 12 characters. A 13-character value fails here.
	 */
	private boolean validatePassword() {
		if ("".equals(this.etPassword.getText().toString().trim())) {
			this.passwordTextInputLayout.setError(this.getString(R.string.please_inform_certificate_password));
			this.etPassword.requestFocus();
			return false;
		}

		if (this.etPassword.getText().toString().length() < 8 || this.etPassword.getText().toString().length() > 12) {
			this.passwordTextInputLayout.setError(this.getString(R.string.error_missing_certificate_password));
			this.etPassword.requestFocus();
			return false;
		}

		this.passwordTextInputLayout.setErrorEnabled(false);
		return true;
	}

	/**
	 * Only presence is checked here, with no length or format rule.
	 */
	private boolean validateReferenceNumber() {
		if ("".equals(this.etReferenceNumber.getText().toString().trim())) {
			this.referenceNumberTextInputLayout.setError(this.getString(R.string.please_inform_reference_number));
			this.etReferenceNumber.requestFocus();
			return false;
		} else {
			this.referenceNumberTextInputLayout.setErrorEnabled(false);
		}
		return true;
	}

    /**
     * SmartCert.device() picks the path. When it is null, registration and the issue request go
     * together in one call. Otherwise the secure task runs, and its outcome arrives later through
     * the receiver listening on the same action name.
     */
    private void handleCredential() {
        // Se não está registrado chama o fluxo do cadastro de dispositivo
        if (SmartCert.device() == null) {
            this.preIssueWithRegister();
        } else {
            this.performSecureWSTask("EMIT_CERTIFICATE_FRAGMENT");
        }
    }

    /**
     * Gathers the device identity and the three credentials: push id, public key as PEM,
     * attestation token, platform and the root-check result. It sends them as one
     * EmissaoComDispositivoDTO.
     */
    private void preIssueWithRegister() {
        // The wait state is shown before the push id check, then replaced by the registering
        // message in onPreExecute.
        this.showAguarde();

        // Dados do Dispositivo
        Preferences preferences = Preferences.instance(this.getContext());
        String pushId = preferences.getPushId();
        ObfuscateKeyInstallation obfuscateKeyDevice = new ObfuscateKeyInstallation(this.getContext());
        String key64 = obfuscateKeyDevice.getDevicePublicKeyAsPem();
        String attestationToken = preferences.getAttestationToken();
        String plataforma = "ANDROID";
        Boolean hasSuperUserPrivileges = (new RootBeer(getActivity())).isRooted();
        String accessCode = this.etAccessCode.getText().toString();
        Long referenceNumber = Long.valueOf(this.etReferenceNumber.getText().toString());
        String password = this.etPassword.getText().toString();

        // A missing push id stops here, before any request is sent, and replaces the wait state
        // with an error.
        if (Strings.isNullOrEmpty(pushId)) {
            this.showError(this.getString(R.string.message_error_no_token));
            return;
        }

        DispositivoCadastroDTO registerDevice = DispositivoCadastroDTO.create(pushId, key64, plataforma,
                attestationToken, hasSuperUserPrivileges);
        EmissaoCertificado emissao = new EmissaoCertificado(accessCode, password, referenceNumber);
        EmissaoComDispositivoDTO emissaoDispositivo = new EmissaoComDispositivoDTO(emissao, registerDevice);

        new CadastrarTask(this.getContext()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                EmitCertificateFragment.this.showAguarde(EmitCertificateFragment.this.getString(R.string.message_registering_device));
            }

            @Override
            protected void onPostExecute(TaskResult<CadastroDispositivoComCertificadoDTO> taskResult) {
                if (taskResult.isSuccessful()) {
                    EmitCertificateFragment.this.showPrincipal();

                    // The id, name and attestation expiry come from the response. The public key
                    // is read again locally, and pushId and the root flag are the values captured
                    // before the request.
                    DispositivoDTO dispositivo = taskResult.getResult().getCadastroDispositivo().dispositivo;
                    Long idDisp = dispositivo.idDisp;
                    String nome = dispositivo.nome;
                    Long atestadoAte = dispositivo.atestadoAte;
                    String key64 = (new ObfuscateKeyInstallation(EmitCertificateFragment.this.getContext())).getDevicePublicKeyAsPem();
                    CertificadoMobileDTO certificado = taskResult.getResult().certificado;
                    TermoDigital termoDigital = taskResult.getResult().termoDigital;

                    // These preference writes happen before the device is stored and before the
                    // listener is notified.
                    Preferences.instance(EmitCertificateFragment.this.getContext()).setAttestedUntil(atestadoAte);
                    Preferences.instance(EmitCertificateFragment.this.getContext()).setPushIdUpdated(true);
                    Preferences.instance(EmitCertificateFragment.this.getContext()).setHasEverBeenReliable(true);

                    // Stores the newly registered device through Device.create using the values
                    // gathered above.
                    EmitCertificateFragment.this.createDevice(idDisp, nome, key64, pushId, hasSuperUserPrivileges, atestadoAte);
                    EmitCertificateFragment.this.emission = EmitCertificateFragment.this.formatEmissionData(accessCode, referenceNumber, password, certificado);

                    EmitCertificateFragment.this.listener.onEmissionFilled(EmitCertificateFragment.this.emission, certificado, termoDigital);
                } else {
                    EmitCertificateFragment.this.showError(taskResult);
                }
            }
        }.execute(emissaoDispositivo);
    }
	
	/**
	 * Runs after the secure check succeeds for an already registered device.
	 */
	private void preIssue() {
		// Reads the fields when the OK broadcast arrives, not when the form was submitted, so any
		// edits made in between are what gets sent.
		String accessCode = this.etAccessCode.getText().toString();
		Long referenceNumber = Long.valueOf(this.etReferenceNumber.getText().toString());
		String password = this.etPassword.getText().toString();

        EmissaoCertificado emissao = new EmissaoCertificado(accessCode, password, referenceNumber);

        new EmitirPreCertificadoTask(this.getActivity()) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
                EmitCertificateFragment.this.showAguarde(EmitCertificateFragment.this.getString(R.string.message_registering_pre_certificado));
			}

			@Override
			protected void onPostExecute(TaskResult<PreEmissaoDTO> taskResult) {
				// Same success handling as the registration path, minus the device and preference
				// steps.
				if (taskResult.isSuccessful()) {
                    EmitCertificateFragment.this.showPrincipal();
					CertificadoMobileDTO certificado = taskResult.getResult().certificado;
					TermoDigital termoDigital = taskResult.getResult().termoDigital;
                    EmitCertificateFragment.this.emission = EmitCertificateFragment.this.formatEmissionData(accessCode, referenceNumber, password,
							certificado);

                    EmitCertificateFragment.this.listener.onEmissionFilled(EmitCertificateFragment.this.emission, certificado, termoDigital);
				} else {
                    EmitCertificateFragment.this.showError(taskResult);
				}
			}
		}.execute(emissao);
	}

	/**
	 * Wraps Device.create. hasSuperUserPrivileges is a primitive here, so the Boolean passed from
	 * preIssueWithRegister is unboxed.
	 */
	public void createDevice(Long idDisp, String nome, String pub, String pushId, boolean hasSuperUserPrivileges,
			Long atestadoAte) {
		Device.create(idDisp, nome, pub, pushId, hasSuperUserPrivileges, atestadoAte);
	}

	/**
	 * Name and ni come from the certificate when one is given, else both stay null; the fifth
	 * argument is always an empty string. For example, a null certificate gives
	 * createEmission(null, code, ref, pwd, "", null).
	 */
	public Certificate.Emission formatEmissionData(String accessCode, Long referenceNumber, String password,
			CertificadoMobileDTO certificado) {
		String name = null;
		String ni = null;

		if (certificado != null) {
			name = certificado.getName();
			ni = certificado.getNi();
		}

		return Certificate.createEmission(name, accessCode, referenceNumber, password, "", ni);
	}

	public Certificate.Emission getEmission() {
		return this.emission;
	}

	@Override
	protected void setUpBroadcastReceiver() {
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// OK continues to preIssue, and UPDATE_VERSION shows the update prompt. Any other
				// Results value is reported as a connection error.
				Results result = (Results) intent.getSerializableExtra("RESULT");

				switch (result) {
				case OK:
					EmitCertificateFragment.this.preIssue();
					break;

				case UPDATE_VERSION:
					EmitCertificateFragment.this.showUpdate();
					break;

				default:
					String message = context.getResources().getString(R.string.message_error_no_connection);
					EmitCertificateFragment.this.showError(message);
				}
			}
		};

		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(receiver,
				new IntentFilter("EMIT_CERTIFICATE_FRAGMENT"));
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setUpBroadcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(receiver);
	}

	/**
	 * Implemented by the host activity or parent fragment. It receives the emission, certificate
	 * and digital term after a successful pre-issue on either path.
	 */
	public interface Listener {
		void onEmissionFilled(Certificate.Emission emission, CertificadoMobileDTO certificado,
				TermoDigital termoDigital);
	}

}
