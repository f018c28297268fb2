/*
 * Hostname verifier that keeps a RestService reference but answers each check by returning the
 * platform default HttpsURLConnection verifier's result for that host and session.
 */
package br.gov.tordetra.smartcert.ws;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class RestServiceHostnameVerifier implements HostnameVerifier {

    final RestService restService;

    RestServiceHostnameVerifier(RestService restService) {
        this.restService = restService;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
