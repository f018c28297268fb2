/*
 * Declares Retrofit calls for the device record itself: registering and updating it, linking and
 * unlinking it from certificates, and refreshing its push id, token and attestation. It also reads
 * server time and handles legacy or combined registration. The methods only build unexecuted
 * Calls, and several declare the checked TimeoutException, which forces their callers to catch or
 * rethrow it at compile time.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.AgoraDTO;
import br.gov.tordetra.smartcert.models.AtestadoAteDTO;
import br.gov.tordetra.smartcert.models.AttestationDTO;
import br.gov.tordetra.smartcert.models.CadastroDispositivoComCertificadoDTO;
import br.gov.tordetra.smartcert.models.CadastroLegadoDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.EmissaoComDispositivoDTO;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.models.JwtJSON;
import br.gov.tordetra.smartcert.models.PushIdDTO;

import java.util.List;
import java.util.concurrent.TimeoutException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DeviceWS {
    @POST("dispositivos")
    Call<Device.Registration> register(@Body Device device);

    /**
     * Lists the installations of one certificate, nested under a device's path.
     */
    @GET("dispositivos/{device}/certificados/{certificate}/dispositivos")
    Call<List<Install>> listByCertificate(@Path("device") Long deviceId,
                                          @Path("certificate") Long certificateId);

    @PUT("dispositivos/{device}")
    Call<Device> update(@Path("device") Long deviceId, @Body Device device);

    /**
     * Three ids fill the path in order: the leading device, the certificate and the device to
     * remove. The PIN travels in the X-PIN header, not in a body.
     */
    @DELETE("dispositivos/{id}/certificados/{certificate}/dispositivos/{deviceUnlink}")
    Call<Void> unlink(@Path("id") Long id,
                      @Path("certificate") Long certificateId,
                      @Path("deviceUnlink") Long deviceId,
                      @Header("X-PIN") String pin);

    /**
     * Same path plus /access-token, with the token in an x-access-token header in place of the
     * PIN.
     */
    @DELETE("dispositivos/{id}/certificados/{certificate}/dispositivos/{deviceUnlink}/access-token")
    Call<Void> unlinkAccessToken(@Path("id") Long id,
                      @Path("certificate") Long certificateId,
                      @Path("deviceUnlink") Long deviceId,
                      @Header("x-access-token") String accessToken);

    @PUT("dispositivos/{device}/atualizar-push-id")
    Call<Void> updatePushId(@Path("device") Long deviceId, @Body PushIdDTO push_id);

    /**
     * The push id goes in the x-push-id header, and Retrofit drops the header if the value is
     * null.
     */
    @GET("dispositivos/{idDispositivo}/renovar-token")
    Call<JwtJSON> requestJwt(@Path("idDispositivo") Long id, @Header("x-push-id") String pushId) throws TimeoutException;

    @PUT("dispositivos/{idDispositivo}/renovar-atestado")
    Call<AtestadoAteDTO> renewAttestation(@Path("idDispositivo") Long id, @Body AttestationDTO body) throws TimeoutException;

    @GET("dispositivos/timestamp/agora")
    Call<AgoraDTO> requestTimestamp() throws TimeoutException;

    @POST("dispositivos/cadastrar")
    Call<CadastroDispositivoComCertificadoDTO> cadastrar(@Body EmissaoComDispositivoDTO body);

    @PUT("dispositivos/{idDispositivo}/atualizar-cadastro-legado")
    Call<AtestadoAteDTO> updateLegacy(@Path("idDispositivo") Long id, @Body CadastroLegadoDTO body) throws TimeoutException;
}
