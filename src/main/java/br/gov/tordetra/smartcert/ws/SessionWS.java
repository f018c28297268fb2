/*
 * Retrofit interface that ends a device's signing session with a DELETE; the device and session
 * ids fill the path, and the credential goes as an x-pin or x-access-token header.
 */
package br.gov.tordetra.smartcert.ws;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface SessionWS {

	@DELETE("dispositivos/{device}/sessao-assinatura/{sessionId}")
	Call<Void> revokeSessionWithPin(
    		@Path("device") Long idDevice,
			@Path("sessionId") Long sessionId,
			@Header("x-pin") String pin);

	@DELETE("dispositivos/{device}/sessao-assinatura/{sessionId}/access-token")
	Call<Void> revokeSessionWithAccessToken(
			@Path("device") Long idDevice,
			@Path("sessionId") Long sessionId,
			@Header("x-access-token") String accessToken);
}
