/*
 * Retrofit interface that posts signing data for a device as the request body and reads a reply of
 * the same model type; the access-token variant has its own path and model.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.SignData;
import br.gov.tordetra.smartcert.models.SignDataTokenCertificate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SignWS {

	@POST("dispositivos/{device}/assinar") 
	Call<SignData> sign(
    		@Path("device") Long idDevice,
			@Body SignData signData);

	@POST("dispositivos/{device}/assinar/access-token")
	Call<SignDataTokenCertificate> signTokenCertificate(
			@Path("device") Long idDevice,
			@Body SignDataTokenCertificate signData);

}
