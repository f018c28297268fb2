/*
 * Retrofit interface that fetches one page of a device's transactions for a certificate, with the
 * page number sent as a query parameter.
 */
package br.gov.tordetra.smartcert.ws;

import br.gov.tordetra.smartcert.models.Trans;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TransactionWS {
	@GET("dispositivos/{device}/transacoes/{certificate}") 
	Call<List<Trans>> listByCertificate(@Path("device") Long idDevice, @Path("certificate") Long idCertificate, @Query("page") Long page);
}
