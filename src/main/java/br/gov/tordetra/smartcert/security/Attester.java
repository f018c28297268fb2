package br.gov.tordetra.smartcert.security;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;

import java.lang.ref.WeakReference;

/**
 * Holds context and delegate weakly; if the delegate is collected, the outcome is dropped.
 */
public class Attester {
    private WeakReference<Context> contextWeakReference;
    private WeakReference<AttesterDelegate> delegateWeakReference;
    private AttestationManagerAction currentAction;
    private String callbackViewName;
    private String devicePublicKeyAsPem;

    public Attester(Context context, AttestationManagerAction action, AttesterDelegate delegate) {
        callbackViewName = null;
        contextWeakReference = new WeakReference<>(context);
        delegateWeakReference = new WeakReference<>(delegate);
        currentAction = action;
        ObfuscateKeyInstallation installation = new ObfuscateKeyInstallation(context);
        devicePublicKeyAsPem = installation.getDevicePublicKeyAsPem();
    }
    /**
     * The view name is handed back to the delegate unchanged. It stays null unless set, as for
     * token refresh and legacy update.
     */
    public void setCallbackView(String callbackName){
        this.callbackViewName = callbackName;
    }

    // No attestation is requested; the delegate is always told it failed.
    public void performAttestation() {
    	AttesterDelegate delegate = delegateWeakReference.get();
    	if (delegate != null) {
    		delegate.attesterDidPeformAttestation(false, currentAction, null, callbackViewName);
    	}
   }

    private OnFailureListener requestAttestationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            Context context = contextWeakReference.get();
            AttesterDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.attesterDidPeformAttestation(false, currentAction, null, callbackViewName);
            }
        }
    };

}
