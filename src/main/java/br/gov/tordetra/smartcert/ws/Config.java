package br.gov.tordetra.smartcert.ws;

/**
 * Endpoint constants. URL and URL_OAUTH are assembled from the server address and the two context
 * strings; the address is https://HOST/ unless the system property "smartcert.server" names another.
 */
public class Config {
    public static final String HOST = "id.example";
    public static final String SCDS_RESET_CREDENTIALS_URL = "https://certs.example/credenciais";
    public static final String CONTEXT = "smartcert-api/api/";
    public static final String CONTEXT_OAUTH = "smartcert-api/oauth-api/";

    public static final String SERVER = System.getProperty("smartcert.server", "https://" + HOST + "/");
    public static final String URL = SERVER + CONTEXT;
    public static final String URL_OAUTH = SERVER + CONTEXT_OAUTH;

    public static final String JWT_AUDIENCE = "neoid_api_p";
    public static final String JWT_ISSUER = "neoid_app_p";

    public static final String NEC_END_POINT = "https://liveness.example:8044";
    public static final String NEC_TOKEN_PATH = "https://liveness.example:8080/auth/realms/example_prod/protocol/openid-connect/token";
    public static final String NEC_GROUP = "YOUR_NEC_GROUP";
    public static final String NEC_CLIENT_ID = "YOUR_NEC_CLIENT_ID";
    public static final String NEC_CLIENT_SECRET = "YOUR_NEC_CLIENT_SECRET";
    public static final String NEC_LICENCE_PATH = "1651br.gov.serpro.smartcert.prod.lic";
}
