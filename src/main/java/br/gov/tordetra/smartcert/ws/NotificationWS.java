/*
 * Declares Retrofit GET calls that read the status of driver signature, app signature and app
 * authentication notifications for a device. Each kind can be read one at a time, with the id in
 * the path, or as a batch, with a list of ids in the query.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.NotificationStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NotificationWS {
    /**
     * Retrofit repeats the query key for each list element, so ids 4 and 7 become id=4&id=7; null
     * elements are skipped and an empty list adds nothing.
     */
    @GET("dispositivos/{device}/drivers/assinatura")
    Call<List<NotificationStatus>> getStatusDriverNotifications(@Path("device") Long device,
                                                     @Query("id") List<Long> ids);

    /**
     * Reads a single status from the drivers/autenticacao path.
     */
    @GET("dispositivos/{device}/drivers/autenticacao/{notification}")
    Call<NotificationStatus> getStatusDriverNotification(@Path("device") Long device,
                                               @Path("notification") Long id);

    @GET("dispositivos/{device}/aplicativos/assinatura/{notification}")
    Call<NotificationStatus> getStatusSignNotification(@Path("device") Long device,
                                                       @Path("notification") Long id);

    @GET("dispositivos/{device}/aplicativos/assinatura")
    Call<List<NotificationStatus>> getStatusSignNotifications(@Path("device") Long device,
                                           @Query("id") List<Long> ids);

    @GET("dispositivos/{device}/aplicativos/autenticacao/{notification}")
    Call<NotificationStatus> getStatusAuthNotification(@Path("device") Long device, @Path("notification") Long id);

    @GET("dispositivos/{device}/aplicativos/autenticacao")
    Call<List<NotificationStatus>> getStatusAuthNotifications(@Path("device") Long device,
                                                              @Query("id") List<Long> ids);
}
