/*
 * Declares Retrofit calls that answer pending authentication and signature requests for a device;
 * each method fills the device id and request id into the path and returns an unexecuted Call.
 * Requests from applications sit under aplicativos/assinatura or aplicativos/autenticacao, where
 * POST approves and PUT denies, and the signature path also answers a GET with details. The
 * drivers branch only approves signatures. Every approval exists twice: one posts a PIN answer,
 * the other posts to the same path plus /access-token with an access-token answer.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.Authentication;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface AuthenticationWS {
    /**
     * Same path as the signature approve and deny calls; only the GET verb makes this a read.
     */
    @GET("dispositivos/{dispositivo_id}/aplicativos/assinatura/{autenticacao_id}")
    Call<Authentication> getThirdPartDetails(@Path("dispositivo_id") Long deviceId,
                                             @Path("autenticacao_id") Long authID);

    @POST("dispositivos/{dispositivo_id}/aplicativos/assinatura/{autenticacao_id}")
    Call<Void> authorizeSignThirdPart(@Path("dispositivo_id") Long deviceId,
                                      @Path("autenticacao_id") Long authID,
                                      @Body Authentication.AnswerThirdPartPin answerAuth);

    /**
     * Access-token twin of the call above: the same path ids, an extra /access-token segment and a
     * different body type.
     */
    @POST("dispositivos/{dispositivo_id}/aplicativos/assinatura/{autenticacao_id}/access-token")
    Call<Void> authorizeSignThirdPartAccessToken(@Path("dispositivo_id") Long deviceId,
                                                 @Path("autenticacao_id") Long authID,
                                                 @Body Authentication.AnswerThirdPartAccessToken answerAuth);

    @POST("dispositivos/{dispositivo_id}/aplicativos/autenticacao/{autenticacao_id}")
    Call<Void> authorizeThirdPart(@Path("dispositivo_id") Long deviceId,
                                  @Path("autenticacao_id") Long authID,
                                  @Body Authentication.AnswerThirdPartPin answerAuth);

    @POST("dispositivos/{dispositivo_id}/aplicativos/autenticacao/{autenticacao_id}/access-token")
    Call<Void> authorizeThirdPartAccessToken(@Path("dispositivo_id") Long deviceId,
                                             @Path("autenticacao_id") Long authID,
                                             @Body Authentication.AnswerThirdPartAccessToken answerAuth);

    /**
     * Denial uses PUT on the approval path with an OTP body instead of a PIN or token answer.
     */
    @PUT("dispositivos/{dispositivo_id}/aplicativos/autenticacao/{autenticacao_id}")
    Call<Void> denyAuthThirdPart(@Path("dispositivo_id") Long deviceId,
                                 @Path("autenticacao_id") Long authID,
                                 @Body Authentication.OTP body);

    @PUT("dispositivos/{dispositivo_id}/aplicativos/assinatura/{autenticacao_id}")
    Call<Void> denySignThirdPart(@Path("dispositivo_id") Long deviceId,
                                 @Path("autenticacao_id") Long authID,
                                 @Body Authentication.OTP body);

    /**
     * Retrofit rejects a null path value, so both ids must be non-null for the request to be
     * built.
     */
    @POST("dispositivos/{device}/drivers/assinatura/{auth}")
    Call<Void> authorize(@Path("device") Long deviceId,
                         @Path("auth") Long auth,
                         @Body Authentication.AnswerPin pin);

    @POST("dispositivos/{device}/drivers/assinatura/{auth}/access-token")
    Call<Void> authorizeAccessToken(@Path("device") Long deviceId,
                                    @Path("auth") Long auth,
                                    @Body Authentication.AnswerAccessToken accessToken);
}
