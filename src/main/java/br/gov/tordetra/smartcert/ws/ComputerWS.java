/*
 * Declares Retrofit calls over a device's maquinas collection: GET lists the computers, POST
 * submits one and receives an Authorization, and DELETE removes one by id.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.Authorization;
import br.gov.tordetra.smartcert.models.Computer;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ComputerWS {
    @GET("dispositivos/{device}/maquinas")
    Call<List<Computer>> list(@Path("device") Long deviceId);

    @POST("dispositivos/{device}/maquinas")
    Call<Authorization> authorize(@Path("device") Long deviceId,
                                  @Body Computer computer);

    /**
     * Both path ids are required; the Void result leaves success to the HTTP status.
     */
    @DELETE("dispositivos/{device}/maquinas/{computer}")
    Call<Void> delete(@Path("device") Long deviceId, @Path("computer") Long computerId);
}
