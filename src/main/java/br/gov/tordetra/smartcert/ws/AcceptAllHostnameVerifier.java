/*
 * Delegates each hostname check to the platform's default HttpsURLConnection verifier and returns
 * its answer unchanged.
 */
package br.gov.tordetra.smartcert.ws;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
