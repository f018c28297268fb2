/*
 * Runs one SafetyNet attestation for the device and hands the result to an AttesterDelegate,
 * together with the action and view name set before the request. The device public key is read in
 * the constructor and sent as the nonce. Context and delegate are held weakly; if the delegate has
 * been collected, the result is dropped.
 */
package br.gov.tordetra.smartcert.security;

import android.content.Context;

import br.gov.tordetra.smartcert.R;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public class Attester {
    private WeakReference<Context> contextWeakReference;
    private WeakReference<AttesterDelegate> delegateWeakReference;
    private AttestationManagerAction currentAction;
    private String callbackViewName;
    private String devicePublicKeyAsPem;

    /**
     * The public key PEM is read here once and reused by performAttestation.
     */
    public Attester(Context context, AttestationManagerAction action, AttesterDelegate delegate) {
        callbackViewName = null;
        contextWeakReference = new WeakReference<>(context);
        delegateWeakReference = new WeakReference<>(delegate);
        currentAction = action;
        ObfuscateKeyInstallation installation = new ObfuscateKeyInstallation(context);
        devicePublicKeyAsPem = installation.getDevicePublicKeyAsPem();
    }
    /**
     * AttestationManager sets this for PERFORM_SECURE_WSTASK; without it the delegate receives
     * null as the view name.
     */
    public void setCallbackView(String callbackName){
        this.callbackViewName = callbackName;
    }

    /**
     * Requests a SafetyNet attestation whose nonce is the device public key (PEM, UTF-8). The JWS
     * token goes to the delegate on success; a failed request goes through
     * requestAttestationFailureListener.
     */
    public void performAttestation() {
        // The context must still be reachable here, as it supplies both the SafetyNet client and
        // the API key string.
        Context context = contextWeakReference.get();
        SafetyNet.getClient(context)
                .attest(devicePublicKeyAsPem.getBytes(StandardCharsets.UTF_8), context.getString(R.string.google_api_key))
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        AttesterDelegate delegate = delegateWeakReference.get();
                        if (delegate != null) {
                            delegate.attesterDidPeformAttestation(true, currentAction, response.getJwsResult(), callbackViewName);
                        }
                    }
                })
                .addOnFailureListener(requestAttestationFailureListener);
    }

    /**
     * A failed request reports false with a null token, the same action and the same view name.
     */
    private OnFailureListener requestAttestationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            AttesterDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.attesterDidPeformAttestation(false, currentAction, null, callbackViewName);
            }
        }
    };

}
