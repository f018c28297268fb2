/*
 * Declares Retrofit calls that take no device id, covering order vouchers, one-time codes, order
 * lookup and registration of a device alongside or after pre-issuance. Each call posts a JSON body
 * and returns an unexecuted Call. Identity travels in the body, in an order reference number in
 * the path, or in an Authorization header passed in by the caller.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.CadastroDispositivoComCertificadoPedidoVoucherDTO;
import br.gov.tordetra.smartcert.models.CertificateRequestsDTO;
import br.gov.tordetra.smartcert.models.CredencialComDispositivoDTO;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.models.PersonalDataDTO;
import br.gov.tordetra.smartcert.models.RequestVoucherDTO;
import br.gov.tordetra.smartcert.models.RequestVoucherInfoDTO;
import br.gov.tordetra.smartcert.models.ResgistrationWithTokenResponseDTO;
import br.gov.tordetra.smartcert.models.SendAuthOtpRequestDTO;
import br.gov.tordetra.smartcert.models.SendAuthOtpResponseDTO;
import br.gov.tordetra.smartcert.models.ValidateOtpRequestDTO;
import br.gov.tordetra.smartcert.models.ValidateOtpResponseDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DeviceBeforeRegistrationWS {
    @Headers("Content-Type: application/json")
    @POST("dispositivos/pedido-voucher/autenticacao")
    Call<RequestVoucherInfoDTO> sendRequestVoucher(@Body RequestVoucherDTO dados);

    @Headers("Content-Type: application/json")
    @POST("dispositivos/otp/validar")
    Call<ValidateOtpResponseDTO> validateOtp(@Body ValidateOtpRequestDTO dados);

    /**
     * The SMS and e-mail senders share request and response types and differ only in the channel
     * segment of the path.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/sms/otp/enviar")
    Call<SendAuthOtpResponseDTO> sendOtpSms(@Body SendAuthOtpRequestDTO dados);

    @Headers("Content-Type: application/json")
    @POST("dispositivos/email/otp/enviar")
    Call<SendAuthOtpResponseDTO> sendOtpEmail(@Body SendAuthOtpRequestDTO dados);

    /**
     * The Authorization header value comes from the caller, and Retrofit leaves the header out
     * when it is null.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/pedido-voucher/pre-emissao-com-cadastro-dispositivo")
    Call<CadastroDispositivoComCertificadoPedidoVoucherDTO> preIssueAndRegistrationWithToken(@Body DispositivoCadastroDTO registration, @Header("Authorization") String authHeader);

    @Headers("Content-Type: application/json")
    @POST("dispositivos/cadastrar-com-credencial-pedido/pedido/{reference_number}")
    Call<ResgistrationWithTokenResponseDTO> registrationWithToken(@Body CredencialComDispositivoDTO registration, @Path("reference_number") Long referenceNumber);

    /**
     * Personal data is sent as a POST body rather than as query parameters, so it stays out of the
     * URL.
     */
    @Headers("Content-Type: application/json")
    @POST("dispositivos/pedidos")
    Call<CertificateRequestsDTO> listRequests(@Body PersonalDataDTO person);
}
