/*
 * Holds one shared Retrofit instance, built by initialize, and every create method except
 * createOAuthWS reuses it. createClient sets 30-second read and connect timeouts, allows retry on
 * connection failure and adds an interceptor that attaches seed, Authorization, app version and
 * platform headers to every request. TLS setup uses a TLS 1.2 context that trusts the bundled BKS
 * store, wrapped in TLSSocketFactoryCompat, and falls back to defaults after logging.
 * createOAuthWS builds a fresh Retrofit on the OAuth base path on each call.
 */
package br.gov.tordetra.smartcert.ws;

import android.content.Context;
import android.util.Log;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.utils.DateTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class WebServices {
	
	/**
	 * Null until initialize runs, so the create methods throw NullPointerException if called
	 * earlier.
	 */
	private static Retrofit retrofit;
	/**
	 * Kept so createOAuthWS can build its own client after initialize.
	 */
	private static Context context;

	public static void initialize(Context context) {
		WebServices.context = context;
		retrofit = builder(context);
	}
	
	public static OkHttpClient createClient(final Context context) {
		// No write timeout is set here, so OkHttp's default applies to writes.
		return enableTls12OnPreLollipop(context, new OkHttpClient.Builder()
				.readTimeout(30, TimeUnit.SECONDS)
				.connectTimeout(30, TimeUnit.SECONDS)
				.hostnameVerifier(getHostnameVerifier())
				.retryOnConnectionFailure(true)
				.addInterceptor(new Interceptor() {
					public Response intercept(Chain chain) throws IOException {
						// Values are read from Preferences on each request, and the Authorization
						// header is added to every request, including OAuth ones.
						Request newRequest  = chain.request().newBuilder()
								.header("Seed", Preferences.instance(context).getSeed())
								.header("Authorization", Preferences.instance(context).getJWT())
								.header("x-app-version", Preferences.instance(context).getApplicationVersion())
								.header("x-app-so", "android")
								.build();
						return chain.proceed(newRequest);
					}
				})).build();
	}

	private static HostnameVerifier getHostnameVerifier() {
			return OkHostnameVerifier.INSTANCE;
	}



	private static Retrofit builder(Context context) {
		// Interface paths are relative and resolve under this base path, which Retrofit requires
		// to end with a slash.
		return builder(context, "https://api.smartcert.example/smartcert-api/api/");
	}

	private static Retrofit builder(Context context, String url) {
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).setDateFormat("dd/MM/yyyy HH:mm:ss").create();
		return new Retrofit.Builder().baseUrl(url).client(createClient(context)).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create(gson)).build();
	}

	public static OkHttpClient.Builder enableTls12OnPreLollipop(Context context, OkHttpClient.Builder client) {
			try {
				KeyStore keyStore = KeyStore.getInstance("BKS");
					// The trust managers built from this store decide which server certificates
					// are accepted.
					keyStore.load(context.getResources().openRawResource(R.raw.store), "KEYSTORE_PASSWORD".toCharArray());

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(keyStore);

					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
					sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

					client.sslSocketFactory(new TLSSocketFactoryCompat(sslContext.getSocketFactory()), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
				}
				catch (Exception exc) {
					// On any failure the builder is returned without a custom socket factory, so
					// OkHttp's default TLS setup stays in place.
					Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
				}

				return client;

	}

	public static DeviceWS createDeviceWS() {
		return retrofit.create(DeviceWS.class);
	}
	
	public static CertificateWS createCertificateWS() {
		return retrofit.create(CertificateWS.class);
	}

	public static TransactionWS createTransactionWS() {
		return retrofit.create(TransactionWS.class);
	}
	
	public static ComputerWS createComputerWS() {
		return retrofit.create(ComputerWS.class);
	}
	
	public static AuthenticationWS createAuthenticationWS(){
		return retrofit.create(AuthenticationWS.class);
	}
	
	public static SignWS createSignWS() {
		return retrofit.create(SignWS.class);
	}
	
	public static NotificationWS createNotificationWS() {
		return retrofit.create(NotificationWS.class);
	}

    public static OAuthWS createOAuthWS() {
        // Builds a new Retrofit and a new OkHttp client on each call from the stored context, so
        // initialize must have run first.
        return builder(context, "https://api.smartcert.example/smartcert-api/oauth-api/").create(OAuthWS.class);
    }
}
