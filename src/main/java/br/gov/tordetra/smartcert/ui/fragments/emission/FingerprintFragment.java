/*
 * Offers to protect the certificate PIN with a fingerprint. The Yes button encrypts the Listener's
 * PIN under the key alias SmartCertKeyName with RSA through RxFingerprint. On an authenticated
 * scan, it stores the result in the certificate's encryptedPIN and saves it. The Continue button
 * instead clears encryptedPIN, saves, and completes at once; Yes completes only when the sensor
 * stream finishes. Both buttons first check the Listener's certificate and call erroPin when it is
 * null.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;

import com.mtramin.rxfingerprint.EncryptionMethod;
import com.mtramin.rxfingerprint.RxFingerprint;
import com.mtramin.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

public class FingerprintFragment extends BaseFragment {

	private Button btnContinue;
	private Button btnYes;
	/**
	 * Resolved in onCreateView from the host activity, then the parent fragment.
	 */
	private Listener listener;
	// The sensor's subscription, disposed when the fragment is destroyed.
	private Disposable fingerprintDisposable;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setUpBroadcastReceiver() {
		// We don't need to listen to a re-triable broadcast event in this fragment.
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_intro_fingerprint, container, false);
        this.setupPopups(view);

		this.btnYes = view.findViewById(R.id.btnYes);
		// listener is read at click time, after onCreateView has assigned it a few lines below.
		this.btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FingerprintFragment.this.listener.getCertificate() != null) {
                    FingerprintFragment.this.fingerprint();
                } else {
                    FingerprintFragment.this.listener.erroPin();
                }
			}
		});

		if (this.getActivity() != null && this.getActivity() instanceof Listener)
            this.listener = (Listener) this.getActivity();
		else if (this.getParentFragment() != null && this.getParentFragment() instanceof Listener)
            this.listener = (Listener) this.getParentFragment();

        this.btnContinue = view.findViewById(R.id.btnContinue);
        this.btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FingerprintFragment.this.listener.getCertificate() != null) {
                    // Declining the fingerprint clears any previously stored encrypted PIN before
                    // saving.
                    FingerprintFragment.this.listener.getCertificate().encryptedPIN = null;
                    FingerprintFragment.this.listener.getCertificate().save();
                    FingerprintFragment.this.listener.onFingerprintCompleted();
                } else {
					FingerprintFragment.this.listener.erroPin();
				}
			}
		});

		return view;
	}

    private void fingerprint() {
		// encryptedPIN is written only on AUTHENTICATED. FAILED and HELP just show a message and
		// leave the subscription open for another scan.
		fingerprintDisposable = RxFingerprint.encrypt(EncryptionMethod.RSA, this.getActivity(), "SmartCertKeyName", this.listener.getPIN())
				.subscribeWith(new DisposableObserver<FingerprintEncryptionResult>() {
                    @Override
                    public void onNext(FingerprintEncryptionResult result) {
                        switch (result.getResult()) {
                            case FAILED:
                                FingerprintFragment.this.showError(FingerprintFragment.this.getString(R.string.error_fingerprint_not_recognized));
                                break;
                            case HELP:
                                FingerprintFragment.this.showError(result.getMessage());
                                break;
                            case AUTHENTICATED:
                                FingerprintFragment.this.listener.getCertificate().encryptedPIN = result.getEncrypted();
                                FingerprintFragment.this.listener.getCertificate().save();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error shows its message but never calls onFingerprintCompleted, so
                        // the flow stays on this screen.
                        e.printStackTrace();
                        FingerprintFragment.this.showError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Only a completed stream advances the flow; a stream ended by onError
                        // does not.
                        FingerprintFragment.this.listener.onFingerprintCompleted();
                    }
                });
	}

	@Override
	public void onDestroy() {
		// Null when Yes was never pressed; disposing cancels a scan still in progress.
		if (fingerprintDisposable != null) {
			fingerprintDisposable.dispose();
		}
		super.onDestroy();
	}

	/**
	 * getPIN supplies the plain PIN to encrypt. getCertificate may return null, which both buttons
	 * route to erroPin.
	 */
	public interface Listener {
		String getPIN();

		Certificate getCertificate();

		void onFingerprintCompleted();

		void erroPin();
	}

}
