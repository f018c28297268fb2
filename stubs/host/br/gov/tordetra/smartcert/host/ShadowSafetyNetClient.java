package br.gov.tordetra.smartcert.host;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow for Play services' SafetyNet client, which has no Play services to ask on this
 * machine. attest(nonce, apiKey) answers with Attestations' JWS over the nonce, as Play services
 * does for an intact phone; without an API key it fails as Play services does. The rest of the
 * client is the library's. Named in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        final String jws = Attestations.attest(nonce, RuntimeEnvironment.getApplication().getPackageName());
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        // zza is the library's (obfuscated, 17.0.0) name of the attestation result that the response wraps
        response.setResult(new SafetyNetApi.zza() {
            @Override
            public String getJwsResult() {
                return jws;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return Tasks.forResult(response);
    }
}
