/*
 * Declares Retrofit calls for authorization through a device: fetching app or browser
 * authorization details, sending a PIN or access-token credential, and denying a browser request.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.AuthorizeAppJSON;
import br.gov.tordetra.smartcert.models.AuthorizeBrowserJSON;
import br.gov.tordetra.smartcert.models.BrowserCredential;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OAuthWS {
    /**
     * The request is form-encoded: each map entry becomes a field with its key and value
     * URL-encoded, and Retrofit rejects a null map, key or value.
     */
    @FormUrlEncoded
    @POST("authorize/dispositivo/{device}/authorization")
    Call<AuthorizeAppJSON> getInfoAppAuthorize(@Path("device") Long deviceId,
                                               @FieldMap Map<String, String> params);

    /**
     * The response body is returned as a String, so the Retrofit instance needs a converter able
     * to produce one.
     */
    @POST("authorize/dispositivo/{device}/login-otp-pin")
    Call<String> sendInfoToAuthorize(@Path("device") Long deviceId,
                                     @Body BrowserCredential.BrowserCredentialPin body);

    @POST("authorize/dispositivo/{device}/login-otp-access-token")
    Call<String> sendInfoToAuthorizeAccessToken(@Path("device") Long deviceId,
                                     @Body BrowserCredential.BrowserCredentialAccessToken body);

    /**
     * The token is sent in the x-token-auth header, the same way denyAuthorize below sends it.
     */
    @GET("authorize/dispositivo/{device}/authorization/info")
    Call<AuthorizeBrowserJSON> getInfoBrowserAuthorize(@Header("x-token-auth") String token,
                                                       @Path("device") Long deviceId);

    @POST("authorize/dispositivo/{device}/authorization/deny")
    Call<Void> denyAuthorize(@Header("x-token-auth") String token,
                             @Path("device") Long deviceId);

}
