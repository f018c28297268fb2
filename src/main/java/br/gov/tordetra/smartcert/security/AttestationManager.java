/*
 * Coordinates device attestation with the server calls that depend on it, reporting each outcome
 * as a local broadcast whose action is the caller's view name and through an optional
 * AttestationManagerCallback. A secure task needs a device already marked reliable, fetches the
 * server time, and reuses the stored attestation while that time is before attestedUntil.
 * Otherwise an Attester runs, this class receives its token as the delegate, and
 * RenewAttestationTask renews attestedUntil. The legacy path attests, registers device details
 * with UpdateLegacyTask and then marks the device reliable. Context and callback are held weakly
 * and replaced by the fragment and activity overloads.
 */
package br.gov.tordetra.smartcert.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AtestadoAteDTO;
import br.gov.tordetra.smartcert.models.CadastroLegadoDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Refresher;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.RenewAttestationTask;
import br.gov.tordetra.smartcert.ui.asynctasks.RetrieveTimestampTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.asynctasks.UpdateLegacyTask;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ws.Config;

import com.scottyab.rootbeer.RootBeer;

import java.lang.ref.WeakReference;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

public class AttestationManager implements AttesterDelegate {

    /**
     * A weak reference does not keep the context from being collected; once it is gone,
     * retrieveCurrentTimestamp and attesterDidPeformAttestation do nothing.
     */
    private WeakReference<Context> contextWeakReference;
    private RetrieveTimestampTask.RetrieveTimestampCallback retrieveTimestampCallback;
    /**
     * Null until a callback-taking overload runs; while null, errors appear as a Toast and success
     * is silent.
     */
    private WeakReference<AttestationManagerCallback> attestationManagerCallbackWeakReference;
    private String callBackView;

    public AttestationManager(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * Stores the activity's base context, not the activity itself.
     */
    public AttestationManager(Activity activity) {
        contextWeakReference = new WeakReference<>(activity.getBaseContext());
    }

    /**
     * Attests only for an existing device never marked reliable; the flow continues through
     * attesterDidPeformAttestation into performUpdateLegacy.
     */
    public void checkNeedsUpdateLegacy(){
        Device device = SmartCert.device();
        Context context = contextWeakReference.get();
        if (device!=null && !Preferences.instance(context).getHasEverBeenReliable()) {
            Attester attester = new Attester(context, AttestationManagerAction.UPDATE_LEGACY, this);
            attester.performAttestation();
        }
    }

    /**
     * Context and callback set here stay in place for later calls, including the overloads that
     * take no fragment or activity.
     */
    public void performSecureWSTask(String callBackView, BaseFragment fragment, AttestationManagerCallback callback){
        this.contextWeakReference = new WeakReference<>(fragment.getContext());
        attestationManagerCallbackWeakReference = new WeakReference<>(callback);
        retrieveCurrentTimestamp(callBackView);
    }

    public void performSecureWSTask(String callBackView, BaseActivity activity, AttestationManagerCallback callback){
        contextWeakReference = new WeakReference<>(activity.getBaseContext());
        attestationManagerCallbackWeakReference = new WeakReference<>(callback);
        retrieveCurrentTimestamp(callBackView);
    }

    /**
     * Uses whatever context and callback a constructor or earlier call left in place.
     */
    public void performSecureWSTask(String callBackView){
        retrieveCurrentTimestamp(callBackView);
    }

    /**
     * Attests with REFRESH_ATTESTATION_TOKEN; the delegate stores the token and then reports
     * success.
     */
    public void refreshAttestationToken(){
        Context context = contextWeakReference.get();
        Attester attester = new Attester(context,AttestationManagerAction.REFRESH_ATTESTATION_TOKEN,this);
        attester.performAttestation();
    }

    public void refreshAttestationToken(BaseActivity activity, AttestationManagerCallback callback){
        this.contextWeakReference = new WeakReference<>(activity.getBaseContext());
        this.attestationManagerCallbackWeakReference = new WeakReference<>(callback);
        refreshAttestationToken();
    }

    public void refreshAttestationToken(BaseFragment fragment, AttestationManagerCallback callback){
        this.contextWeakReference = new WeakReference<>(fragment.getContext());
        this.attestationManagerCallbackWeakReference = new WeakReference<>(callback);
        refreshAttestationToken();
    }

    private void retrieveCurrentTimestamp(String callBackView){
        Environment.serproidLog("AttestationManager ->  retrieveCurrentTimestamp");
        Context context = contextWeakReference.get();
        this.callBackView = callBackView;
        // A device never marked reliable fails at once with the legacy-recovery message, without
        // contacting the server.
        if (context != null && !Preferences.instance(context).getHasEverBeenReliable()){
        	String attestationError = context.getString(R.string.attestation_legacy_recovery_is_required);
        	continuePerformWSTask(context, callBackView, Results.COMMUNICATION_PROBLEM, attestationError);
        }else {
            // With a collected context nothing is broadcast and no callback runs.
            if (context != null) {
                retrieveTimestampCallback = new RetrieveTimestampTask.RetrieveTimestampCallback() {

                    @Override
                    public void onRetrieveFinished(Results result,String attestationError) {
                        continuePerformWSTask(context, callBackView, result, attestationError);
                    }
                };
                // Whatever result the task reports continues in continuePerformWSTask.
                new RetrieveTimestampTask(context, retrieveTimestampCallback).execute();
            }
        }
    }

    /**
     * Without a registered callback the error shows as a long Toast; with one whose target was
     * collected, nothing is shown.
     */
    private void handlePerformError(String errorMessage){
        if (contextWeakReference == null) return;
        Context context = contextWeakReference.get();
        if (attestationManagerCallbackWeakReference == null){
            Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }else{
            AttestationManagerCallback attestationManagerCallback = attestationManagerCallbackWeakReference.get();
            if (attestationManagerCallback!=null){
                attestationManagerCallback.onPerformFinished(false,errorMessage);
            }
        }
    }

    /**
     * Success goes only to a registered, still reachable callback, with an empty message.
     */
    private void handlePerformSuccessful(){
        if (attestationManagerCallbackWeakReference==null) return;
        AttestationManagerCallback attestationManagerCallback = attestationManagerCallbackWeakReference.get();
        if (attestationManagerCallback!=null){
            attestationManagerCallback.onPerformFinished(true, "");
        }
    }

    private void continuePerformWSTask(Context context,String callBackView,Results result,String errorMessage){
        Environment.serproidLog("AttestationManager ->  continuePerformWSTask");
        if (result==Results.OK) {
            AttestationManagerAction action = AttestationManagerAction.PERFORM_SECURE_WSTASK;
            // The comparison is strict: last timestamp 5000 with attestedUntil 6000 reuses the
            // attestation, but 6000 with 6000 attests again.
            Long attestedUntil = Preferences.instance(context).getAttestedUntil();
            // Reuse the current attestation while it is still valid; otherwise attest again.
            if (Preferences.instance(context).getLastTimeStamp()<attestedUntil){
                intentToWSTaskView(context, callBackView, result, errorMessage);
            }else{
                // The view name travels on the Attester and returns in
                // attesterDidPeformAttestation, which passes it to performSecureTask.
                Attester attester = new Attester(context, action, this);
                attester.setCallbackView(callBackView);
                attester.performAttestation();
            }
        }else{
            // A failed timestamp result skips attestation and reaches the view with its error.
            intentToWSTaskView(context,callBackView,result,errorMessage);
        }
    }

    /**
     * Broadcasts the outcome under the caller's view name, then notifies the callback. On OK the
     * JWT is regenerated before the broadcast is sent, so receivers can read the new value from
     * Preferences.
     */
    private void intentToWSTaskView(Context context,String callBackView,Results result,String errorMessage){
    	Environment.serproidLog("AttestationManager ->  intentToWSTaskView");
        Intent intentValidPresent = new Intent(callBackView);
        intentValidPresent.putExtra(Refresher.RESULT, result);
        if (result == Results.OK) updateJWT(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentValidPresent);
        if (result==Results.OK){
            handlePerformSuccessful();
        }else{
            handlePerformError(errorMessage);
        }
    }


    /**
     * Regenerates and stores the JWT only once the device has ever been reliable; otherwise the
     * stored JWT stays as it was.
     */
    private void updateJWT(Context context){
        ObfuscateKeyInstallation installation = new ObfuscateKeyInstallation(context);
        Environment.serproidLog("AttestationManager ->  pré updateJWT");
        if (Preferences.instance(context).getHasEverBeenReliable()) {
            String jwt = "";
            try {
                jwt = installation.generateJWT(context,null);
            } catch (JoseException e) {
            }
            Preferences.instance(context).setJWT(jwt);
        }
        Environment.serproidLog("AttestationManager ->  pós updateJWT");

    }

    private String generateJWT(Context context) {
        Long lastTimeStamp = Preferences.instance(context).getLastTimeStamp();
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(Config.JWT_ISSUER);
        claims.setAudience(Config.JWT_AUDIENCE);
        claims.setSubject(SmartCert.device().getId().toString());
        claims.setIssuedAt(NumericDate.fromMilliseconds((lastTimeStamp-1000)));
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        try {
            ObfuscateKeyInstallation installation = new ObfuscateKeyInstallation(context);
            jws.setKey(installation.getDevicePrivateKey());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            jws.setHeader("typ","JWT");
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On failure an error string from resources is stored in place of a token and still passed on,
     * so the PERFORM_SECURE_WSTASK and UPDATE_LEGACY follow-ups run with it.
     */
    @Override
    public void attesterDidPeformAttestation(Boolean success, AttestationManagerAction action, String attestationToken,String callbackView) {
        Environment.serproidLog("AttestationManager ->  attesterDidPeformAttestation");
        Context context = contextWeakReference.get();
        if (context!=null) {
            if (success) {
                Preferences.instance(context).setAttestationToken(attestationToken);
            } else {
                Preferences.instance(context).setAttestationToken(context.getString(R.string.attestation_safetynet_attest_error));
            }

            switch (action) {
                case PERFORM_SECURE_WSTASK:
                    performSecureTask(callbackView,Preferences.instance(context).getAttestationToken());
                    break;
                // Reports success whatever the attestation outcome; the stored token records which
                // it was.
                case REFRESH_ATTESTATION_TOKEN:
                    handlePerformSuccessful();
                    break;
                case UPDATE_LEGACY:
                    performUpdateLegacy(Preferences.instance(context).getAttestationToken());
                    break;
            }
        }
    }

    /**
     * Sends the token to the server to renew attestedUntil. The context is read once and kept by
     * the task; a 406 status maps to UPDATE_VERSION and other failures to COMMUNICATION_PROBLEM,
     * each with the task's error message.
     */
    private void performSecureTask(final String callBackView, String attestationToken){
        final Context context = contextWeakReference.get();
        RenewAttestationTask task = new RenewAttestationTask(context) {
            @Override
            protected void onPostExecute(TaskResult<AtestadoAteDTO> result) {
                Environment.serproidLog("AttestationManager ->  performSecureTask -> onPostExecute");
                if (context!=null) {
                    if (result.isSuccessful()) {
                        // The renewed attestedUntil lets later secure tasks skip attestation until
                        // the server time reaches it.
                        Long atestadoAte = result.getResult().getAtestadoAte();
                        Preferences.instance(context).setAttestedUntil(atestadoAte);
                        intentToWSTaskView(context, callBackView, Results.OK, null);
                    } else {
                        String attestationError = result.getErrorMessage(context);
                        if (result.getStatusCode() == 406) {
                            intentToWSTaskView(context, callBackView, Results.UPDATE_VERSION, attestationError);
                        } else {
                            intentToWSTaskView(context, callBackView, Results.COMMUNICATION_PROBLEM, attestationError);
                        }
                    }
                }
            }
        };
        task.execute(attestationToken);
    }

    /**
     * Registers the device's name, public key in PEM form, push id, platform, attestation token,
     * RootBeer root check and stored JWT with the server. Needs a non-null device, which
     * checkNeedsUpdateLegacy checks before attesting.
     */
    private void performUpdateLegacy(String attestationToken){
        Device device = SmartCert.device();
        Context context = contextWeakReference.get();
        Preferences.instance(context).setAttestationToken(attestationToken);
        String deviceName = device.name;
        String pushId = Preferences.instance(context).getPushId();
        ObfuscateKeyInstallation installation = new ObfuscateKeyInstallation(context);
        String devicePublicKeyAsPEM = installation.getDevicePublicKeyAsPem();
        RootBeer rootBeer = new RootBeer(context);
        Boolean rooted = rootBeer.isRooted();
        String jwt = Preferences.instance(context).getJWT().substring(4);
        CadastroLegadoDTO cadastroLegadoDTO = new CadastroLegadoDTO(deviceName, devicePublicKeyAsPEM, pushId, "ANDROID", attestationToken, rooted, jwt);
        UpdateLegacyTask task = new UpdateLegacyTask(context){
            @Override
            protected void onPostExecute(TaskResult<AtestadoAteDTO> result) {
                if (context!=null) {
                    if (result.isSuccessful()) {
                        Long atestadoAte = result.getResult().getAtestadoAte();
                        Preferences.instance(context).setAttestedUntil(atestadoAte);
                        // Marking the device reliable opens the secure-task path and JWT
                        // regeneration, and stops checkNeedsUpdateLegacy from attesting again.
                        Preferences.instance(context).setHasEverBeenReliable(true);
                        handlePerformSuccessful();
                    } else {
                        // A fixed message replaces the server's error here and goes to the
                        // callback or a Toast.
                        String errorMessage = context.getString(R.string.attestation_renew_error);
                        handlePerformError(errorMessage);
                    }
                }
            }
        };
        task.execute(cadastroLegadoDTO);
    }

    /**
     * Receives the final outcome of a secure task, token refresh or legacy update; the message is
     * empty on success.
     */
    public interface AttestationManagerCallback {
        public void onPerformFinished(Boolean success, String message);
    }
}
