/*
 * Builds Retrofit proxies for the app's web-service interfaces, and every factory call creates a
 * fresh OkHttp client and Retrofit instance. createClient sets 30-second timeouts, turns off retry
 * on connection failure and installs an IPv4-preferring resolver. It also adds an interceptor that
 * stamps each request with seed, app version and platform headers, plus the stored JWT when
 * authorization is required. enableTls12OnPreLollipop then tries to install a TLS 1.2 socket
 * factory that trusts the bundled BKS store. All services use Config.URL except OAuth, which uses
 * Config.URL_OAUTH.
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestService {
	/**
	 * Passed to every builder call; the interceptor reads Preferences through it and the TLS setup
	 * opens the raw key store with it.
	 */
	private Context context;

	public RestService(Context context) {
		this.context = context;
	}

    private okhttp3.OkHttpClient createClient(final Context context, final Boolean authorizationRequired) {
		// Prefer IPv4 addresses, falling back to all results when none are found
		Dns dns = new Dns() {
			@Override
			public List<InetAddress> lookup(String hostname) throws UnknownHostException {
				// Example: a lookup giving one IPv6 and two IPv4 addresses returns just the two
				// IPv4 ones; a lookup giving only IPv6 returns the original list. Resolution
				// errors from Dns.SYSTEM propagate unchanged.
				List<InetAddress> addresses = new ArrayList<>();
				List<InetAddress> lookup = Dns.SYSTEM.lookup(hostname);

				for (InetAddress address : lookup) {
					if (address instanceof Inet4Address) {
						addresses.add(address);
					}
				}
				if (addresses.isEmpty()) {
					return lookup;
				}
				return addresses;
			}
		};
		return enableTls12OnPreLollipop(context, new okhttp3.OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .hostnameVerifier(getHostnameVerifier())
                .retryOnConnectionFailure(false)
                .dns(dns)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
						// Preferences are read inside the interceptor on every request, so headers
						// carry the current stored values rather than those present when the
						// client was built; header() replaces any existing value with the same
						// name.
						Request.Builder originalRequestBuilder = chain.request().newBuilder();
						originalRequestBuilder.header("Seed", Preferences.instance(context).getSeed());
						originalRequestBuilder.header("x-app-version", Preferences.instance(context).getApplicationVersion());
						originalRequestBuilder.header("x-app-so", "android");

						if (authorizationRequired) {
							originalRequestBuilder.header("Authorization", Preferences.instance(context).getJWT());
						}
						Request request = originalRequestBuilder.build();
						return chain.proceed(request);
                    }
                })).build();
	}

    /**
     * OkHttp's standard verifier, which matches the host against the names in the server
     * certificate.
     */
    private HostnameVerifier getHostnameVerifier() {
		return OkHostnameVerifier.INSTANCE;
	}

    private Retrofit builder(Context context, Boolean authorizationRequired) {
		return builder(context, Config.URL, authorizationRequired);
	}

    private Retrofit builder(Context context, String url, Boolean authorizationRequired) {
		// The registered DateTypeAdapter handles Date fields for both request and response bodies.
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).setDateFormat("dd/MM/yyyy HH:mm:ss").create();
		// Retrofit tries converters in registration order, so String and primitive bodies go
		// through the scalars converter as plain text and everything else falls to Gson.
		return new Retrofit.Builder().baseUrl(url).client(createClient(context, authorizationRequired)).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create(gson)).build();
	}

	private OkHttpClient.Builder enableTls12OnPreLollipop(Context context, OkHttpClient.Builder client) {
		try {
			// The trust managers built from this store decide which server certificates this
			// client accepts.
			KeyStore keyStore = KeyStore.getInstance("BKS");
			keyStore.load(context.getResources().openRawResource(R.raw.store), "KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			// The protocol list on each socket is adjusted afterwards by TLSSocketFactoryCompat.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

			// OkHttp needs the X509 trust manager alongside the factory; the first trust manager
			// from the factory is used.
			client.sslSocketFactory(new TLSSocketFactoryCompat(sslContext.getSocketFactory()), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);

		} catch (Exception exc) {
			// Any failure here, such as an unreadable store or an unknown algorithm, is only
			// logged, and the builder is returned without a custom socket factory, so the client
			// keeps OkHttp's default TLS setup.
			Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
		}

		return client;
	}

	public DeviceWS createDeviceWS() {
		// Nothing is cached: each factory call builds a new Retrofit and a new OkHttp client.
		return builder(context, true).create(DeviceWS.class);
	}

	public DeviceBeforeRegistrationWS createDeviceBeforeRegistration() {
		// The only factory here that passes false, so its requests carry no Authorization header.
		return builder(context, false).create(DeviceBeforeRegistrationWS.class);
	}

	public CertificateWS createCertificateWS() {
		return builder(context, true).create(CertificateWS.class);
	}

	public TransactionWS createTransactionWS() {
		return builder(context, true).create(TransactionWS.class);
	}

	public SessionWS createSessionWS() {
		return builder(context, true).create(SessionWS.class);
	}

	public ComputerWS createComputerWS() {
		return builder(context, true).create(ComputerWS.class);
	}

	public AuthenticationWS createAuthenticationWS(){
		return builder(context, true).create(AuthenticationWS.class);
	}

	public SignWS createSignWS() {
		return builder(context, true).create(SignWS.class);
	}

    public NotificationWS createNotificationWS() {
		return builder(context, true).create(NotificationWS.class);
	}

	public OAuthWS createOAuthWS() {
		// The only factory with a different base URL; it still sends the Authorization header.
		return builder(context, Config.URL_OAUTH, true).create(OAuthWS.class);
	}


}
