/*
 * Describes, as Retrofit calls, the certificate endpoints under one device: the certificate
 * collection itself, its recovery e-mail, token and PIN checks, signature sessions and a
 * token-driven issuance flow keyed by an order reference number. Each method only builds an
 * unexecuted Call whose path segments come from its Long or String arguments. Bodies are
 * serialized by the converter configured on the Retrofit instance, and a fixed Content-Type header
 * declares JSON on most calls.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.EditEmailDTO;
import br.gov.tordetra.smartcert.models.EmailVerificationCodeDTO;
import br.gov.tordetra.smartcert.models.EmissaoCertificado;
import br.gov.tordetra.smartcert.models.FacialBiometricsDTO;
import br.gov.tordetra.smartcert.models.IssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.models.PreEmissaoDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceAuthorizationDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;
import br.gov.tordetra.smartcert.models.TokenCertificadoJSON;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CertificateWS {
    @GET("dispositivos/{device}/certificados")
    Call<List<Certificate>> list(@Path("device") Long deviceId);

    @POST("dispositivos/{device}/certificados")
    Call<Certificate> create(@Path("device") Long deviceId,
                             @Body Certificate.Emission emission);

    @DELETE("dispositivos/{device}/certificados/{certificate}")
    Call<Void> remove(@Path("device") Long deviceId,
                      @Path("certificate") Long certificateId);

    /**
     * There is no body parameter, so the PUT goes out with an empty body while the fixed header
     * still declares JSON.
     */
    @PUT("dispositivos/{device}/certificados/{certificate}/enviar-email-recuperacao")
    @Headers("Content-Type: application/json")
    Call<Void> sendRecoveryEmail(@Path("device") Long deviceId,
                                 @Path("certificate") Long certificateId);

    /**
     * Sends an EmailVerificationCodeDTO to the verificar sub-path of the same recovery e-mail
     * resource.
     */
    @PUT("dispositivos/{device}/certificados/{certificate}/email-recuperacao/verificar")
    @Headers("Content-Type: application/json")
    Call<Void> sendEmailVerificationCode(@Path("device") Long deviceId,
                                         @Path("certificate") Long certificateId,
                                         @Body EmailVerificationCodeDTO body);

    /**
     * Changes the recovery e-mail after a PIN answer; the access-token variant below posts to the
     * same path plus /access-token and returns the same response type.
     */
    @POST("dispositivos/{device}/certificados/{certificate}/email-recuperacao")
    @Headers("Content-Type: application/json")
    Call<EditEmailDTO.EditEmailResponseDTO> editEmail(@Path("device") Long deviceId,
                                         @Path("certificate") Long certificateId,
                                         @Body EditEmailDTO.EditEmailPinDTO body);

    @POST("dispositivos/{device}/certificados/{certificate}/email-recuperacao/access-token")
    @Headers("Content-Type: application/json")
    Call<EditEmailDTO.EditEmailResponseDTO> editEmailAccessToken(@Path("device") Long deviceId,
                                                    @Path("certificate") Long certificateId,
                                                    @Body EditEmailDTO.EditEmailAccessTokenDTO body);

    @Headers("Content-Type: application/json")
    @POST("dispositivos/{device}/access-token-sem-expiracao")
    Call<AccessTokenDTO> tokenCertificate(@Path("device") Long deviceId,
                                          @Body TokenCertificadoJSON body);

    /**
     * The installation argument is a String, and Retrofit percent-encodes it before placing it in
     * the path.
     */
    @POST("dispositivos/{device}/chave/instalacao/{installation}")
    Call<Void> createKey(@Path("device") Long deviceId,
                         @Path("installation") String installation);

    /**
     * Uses the same TokenCertificadoJSON body type as tokenCertificate but returns no body, so
     * success is read from the status alone.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/{device}/checagem-pin")
    Call<Void> checkPin(@Path("device") Long deviceId,
                        @Body TokenCertificadoJSON body);

    @GET("dispositivos/{device}/certificados/{certificate}/sessoes-assinatura")
    @Headers("Content-Type: application/json")
    Call<List<SessoesAssinaturaDTO>> signatureSessionList(@Path("device") Long deviceId,
                                                          @Path("certificate") Long certificateId);

    /**
     * Unlike the device-keyed calls around it, this one takes the Authorization header value from
     * its caller on each call; Retrofit omits the header when the value is null.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/{dispositivo_id}/certificados/pre-emissao")
    Call<PreEmissaoDTO> createPreEmissao(@Path("dispositivo_id") Long dispositivoId,
                                         @Body EmissaoCertificado body,
                                         @Header("Authorization") String authHeader);

    /**
     * The body comes first in the parameter list; Retrofit binds by annotation, not position, so
     * the order only matters to callers.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/{device_id}/pedido/{reference_number}/validar/biometria/instalacao")
    Call<PreIssuanceAuthorizationDTO> validateBiometricData(@Body FacialBiometricsDTO body, @Path("device_id") Long dispositivoId, @Path("reference_number") Long referenceNumber);

    @Headers("Content-Type: application/json")
    @POST("dispositivos/{device_id}/pedido/{reference_number}/pre-instalacao-certificado")
    Call<PreEmissaoDTO> preIssueWithToken(@Path("device_id") Long dispositivoId,
                                          @Path("reference_number") Long referenceNumber,
                                          @Body PreIssuanceWithTokenDTO body);

    /**
     * Shares the pedido/{reference_number} prefix with the two calls above and is the only one of
     * them that returns a Certificate.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/{device_id}/pedido/{reference_number}/instalar-certificado")
    Call<Certificate> issueWithToken(@Path("device_id") Long deviceId,
                           @Path("reference_number") Long referenceNumber,
                           @Body IssuanceWithTokenDTO body);
}
