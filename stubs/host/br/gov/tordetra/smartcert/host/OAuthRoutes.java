package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.OAUTH;

import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import org.apache.commons.codec.binary.Base32;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's login authorization endpoints (ws/OAuthWS, below ApiServer.OAUTH): the applications
 * (clients) that may ask for a person's login or signature, and their requests. A site's request
 * (createRequest: an NI, a client and a scope) reaches the phone as a token in a QR code, the
 * clipboard or a link, and the phone reads it (authorization/info); an app's request reaches the
 * phone as an intent and the phone posts it (authorization: client_id, redirect_uri, scope, PKCE
 * challenge), which makes its token (header x-token-auth). The phone approves a request with the
 * certificate's PIN (login-otp-pin) or fingerprint access token (login-otp-access-token) and an
 * OTP, Base64 of the HMAC-SHA256 of the token keyed by the installation secret, and gets the
 * client's redirect with a new code (header x-client-redirect-uri); or denies it
 * (authorization/deny). Without network the phone shows an offline code (offlineCode) that the
 * site checks. State is kept here and emptied by ApiServer.reset(); runs and tests read and seed it.
 */
public final class OAuthRoutes {

    /** An application that may ask for logins, with the one address its answers go to. */
    public static class ClientRecord {
        public String clientId;
        public String name;
        public String description;
        public String uriBase;
        public String redirectUri;
    }

    /** A login or signature request and, once answered, the answer. */
    public static class AuthorizationRecord {
        public String token;
        /** The NI whose certificate must answer; null or empty: any. */
        public String ni;
        public ClientRecord client;
        public String scope;
        public String browser = "Firefox";
        public String system = "Linux";
        public String ip = "127.0.0.1";
        public String state;
        public String codeChallenge;
        public String codeChallengeMethod;
        public Status status = Status.PENDING;
        /** Who answered, with which certificate, credential ("pin" or "access-token") and session period. */
        public long deviceId;
        public String installation;
        public String credential;
        public String period;
        /** The code handed to the client with the redirect. */
        public String code;
        public String redirect;
    }

    public enum Status { PENDING, APPROVED, DENIED }

    /** The session lengths offered for a signature session: label and codigo (models.PeriodDTO), for a CPF and for a CNPJ. */
    static final String[][] PERIODS_PF = {{"1 hora", "1H"}, {"4 horas", "4H"}, {"8 horas", "8H"}};
    static final String[][] PERIODS_PJ = {{"1 hora", "1H"}, {"8 horas", "8H"}, {"24 horas", "24H"}, {"7 dias", "7D"}};

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, ClientRecord> clients = new LinkedHashMap<>();
    private static final Map<String, AuthorizationRecord> requests = new LinkedHashMap<>();

    private OAuthRoutes() {
    }

    /** Forgets every client and request (ApiServer.reset). */
    static synchronized void clear() {
        clients.clear();
        requests.clear();
    }

    /** An application allowed to ask for logins; its answers go to redirectUri. */
    public static synchronized ClientRecord seedClient(String clientId, String name, String redirectUri) {
        ClientRecord client = new ClientRecord();
        client.clientId = clientId;
        client.name = name;
        client.description = "Aplicação " + name;
        client.uriBase = redirectUri.replaceFirst("^(\\w+://[^/?]*).*$", "$1");
        client.redirectUri = redirectUri;
        clients.put(clientId, client);
        return client;
    }

    /** A request a client's site makes for the NI (null or "": any certificate) and scope; its token goes to the phone. */
    public static synchronized AuthorizationRecord createRequest(String ni, String clientId, String scope) {
        ClientRecord client = clients.get(clientId);
        if (client == null) {
            throw new IllegalArgumentException("Cliente desconhecido: " + clientId);
        }
        AuthorizationRecord request = new AuthorizationRecord();
        request.token = newToken();
        request.ni = ni;
        request.client = client;
        request.scope = scope;
        requests.put(request.token, request);
        return request;
    }

    public static synchronized AuthorizationRecord request(String token) {
        return requests.get(token);
    }

    public static synchronized List<AuthorizationRecord> requests() {
        return new ArrayList<>(requests.values());
    }

    /**
     * The offline code for the request's token and the certificate, which the site checks when the
     * user types it: six Base32 (hex alphabet) characters of the HMAC-SHA256 of the token keyed by
     * the installation secret, then the installation number with its check digit (19 x number mod
     * 32), in base 32, times one more than the value of the first character; 0, A, E, I, O and U
     * are written #, W, X, Y, Z and $.
     */
    public static String offlineCode(String token, CertificateRecord certificate) {
        String hmac = disguise(new Base32(true).encodeAsString(hmac(token, certificate.chave)).substring(0, 6).toUpperCase());
        long number = Long.parseLong(certificate.installation);
        long letters = Long.parseLong(Long.toString(number, 32) + Long.toString((19 * number) % 32, 32), 32);
        long factor = Long.parseLong(reveal(hmac.substring(0, 1)), 32) + 1;
        return hmac + disguise(Long.toString(letters * factor, 32).toUpperCase());
    }

    static void addTo(ApiServer server) {
        // an app's request (form: response_type, client_id, scope, redirect_uri, code_challenge[_method], state, login_hint)
        // -> models.AuthorizeAppJSON, and the new request's token in the header x-token-auth
        server.route("POST", OAUTH + "authorize/dispositivo/{device}/authorization", call -> {
            call.caller("device");
            Map<String, String> form = form(call.body);
            AuthorizationRecord request = new AuthorizationRecord();
            synchronized (OAuthRoutes.class) {
                request.client = clients.get(form.get("client_id"));
                if (request.client == null) {
                    throw new Failure(400, "CLIENTE_INVALIDO", "Aplicação não autorizada.");
                }
                if (!request.client.redirectUri.equals(form.get("redirect_uri"))) {
                    throw new Failure(400, "REDIRECT_URI_INVALIDA", "Endereço de retorno não cadastrado para a aplicação.");
                }
                if (!"code".equals(form.get("response_type")) || isEmpty(form.get("scope")) || isEmpty(form.get("code_challenge"))
                        || !Arrays.asList("S256", "plain").contains(form.get("code_challenge_method"))) {
                    throw new Failure(400, "REQUISICAO_INVALIDA", "Requisição de autorização inválida.");
                }
                request.token = newToken();
                request.ni = form.get("login_hint");
                request.scope = form.get("scope");
                request.state = form.get("state");
                request.codeChallenge = form.get("code_challenge");
                request.codeChallengeMethod = form.get("code_challenge_method");
                request.browser = null;
                request.system = "Android";
                requests.put(request.token, request);
            }
            call.reply(200, "x-token-auth", request.token);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("clientName", request.client.name);
            json.put("clientDescription", request.client.description);
            json.put("clientUriBase", request.client.uriBase);
            json.put("scope", request.scope);
            json.put("authToken", request.token);
            return json;
        });

        // header x-token-auth -> models.AuthorizeBrowserJSON, with the session lengths for a signature session
        server.route("GET", OAUTH + "authorize/dispositivo/{device}/authorization/info", call -> {
            call.caller("device");
            AuthorizationRecord request = pending(call.header("x-token-auth"));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("aplicacao", request.client.name);
            json.put("browser", request.browser);
            json.put("so", request.system);
            json.put("ip", request.ip);
            json.put("escopo", request.scope);
            if ("signature_session".equals(request.scope)) {
                json.put("periodosPF", periods(PERIODS_PF));
                json.put("periodosPJ", periods(PERIODS_PJ));
            }
            return json;
        });

        // models.BrowserCredential.BrowserCredentialPin -> the client's redirect with a code, in x-client-redirect-uri
        server.route("POST", OAUTH + "authorize/dispositivo/{device}/login-otp-pin", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.field("instalacao"));
            if (certificate.pin == null || !certificate.pin.equals(call.field("pin"))) {
                throw new Failure(403, "INVALID_PIN", "PIN inválido.");
            }
            approve(call, device, certificate, "pin");
            return null;
        });

        // models.BrowserCredential.BrowserCredentialAccessToken: the same with the fingerprint access token
        server.route("POST", OAUTH + "authorize/dispositivo/{device}/login-otp-access-token", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.field("instalacao"));
            if (certificate.accessToken == null || !certificate.accessToken.equals(call.field("accessToken"))) {
                throw new Failure(403, "ACCESS_TOKEN_INVALIDO", "Token de acesso inválido.");
            }
            approve(call, device, certificate, "access-token");
            return null;
        });

        // header x-token-auth: the person refuses the request
        server.route("POST", OAUTH + "authorize/dispositivo/{device}/authorization/deny", call -> {
            DeviceRecord device = call.caller("device");
            synchronized (OAuthRoutes.class) {
                AuthorizationRecord request = pending(call.header("x-token-auth"));
                request.status = Status.DENIED;
                request.deviceId = device.id;
            }
            return null;
        });
    }

    /** Checks the OTP, the NI and the session length, records the approval and answers the client's redirect with a new code. */
    private static void approve(ApiServer.Call call, DeviceRecord device, CertificateRecord certificate, String credential) throws Failure {
        String redirect;
        synchronized (OAuthRoutes.class) {
            AuthorizationRecord request = pending(call.field("tokenAuth"));
            String otp = Base64.getEncoder().encodeToString(hmac(request.token, certificate.chave));
            if (!otp.equals(call.field("otp"))) {
                throw new Failure(403, "OTP_INVALIDO", "Código de autorização inválido.");
            }
            if (!isEmpty(request.ni) && !request.ni.equals(certificate.ni)) {
                throw new Failure(403, "CREDENCIAL_SEM_PERMISSAO", "O certificado não pertence à pessoa da solicitação.");
            }
            String period = call.field("periodoSignatureSession");
            String[][] offered = !"signature_session".equals(request.scope) ? null
                    : certificate.ni.length() == 11 ? PERIODS_PF : certificate.ni.length() == 14 ? PERIODS_PJ : null;
            if (period != null && (offered == null || Arrays.stream(offered).noneMatch(p -> p[1].equals(period)))) {
                throw new Failure(400, "PERIODO_INVALIDO", "Duração de sessão inválida.");
            }
            request.status = Status.APPROVED;
            request.deviceId = device.id;
            request.installation = certificate.installation;
            request.credential = credential;
            request.period = period;
            request.code = newToken();
            redirect = request.client.redirectUri + (request.client.redirectUri.contains("?") ? "&" : "?")
                    + "code=" + encode(request.code) + (request.state == null ? "" : "&state=" + encode(request.state));
            request.redirect = redirect;
        }
        call.reply(200, "x-client-redirect-uri", redirect);
    }

    /** The device's certificate with this installation. */
    private static CertificateRecord certificate(ApiServer server, DeviceRecord device, String installation) throws Failure {
        for (CertificateRecord certificate : server.certificates(device.id)) {
            if (certificate.installation.equals(installation)) {
                return certificate;
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Certificado não encontrado neste dispositivo.");
    }

    /** The request with this token, when it still waits for an answer. */
    private static synchronized AuthorizationRecord pending(String token) throws Failure {
        AuthorizationRecord request = token == null ? null : requests.get(token);
        if (request == null) {
            throw new Failure(404, "NAO_ENCONTRADO", "Solicitação de autorização não encontrada.");
        }
        if (request.status != Status.PENDING) {
            throw new Failure(410, "SOLICITACAO_EXPIRADA", "Solicitação de autorização já respondida.");
        }
        return request;
    }

    private static List<Map<String, String>> periods(String[][] periods) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] period : periods) {
            Map<String, String> json = new LinkedHashMap<>();
            json.put("label", period[0]);
            json.put("codigo", period[1]);
            list.add(json);
        }
        return list;
    }

    private static byte[] hmac(String token, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getMimeDecoder().decode(secret), "HmacSHA256"));
            return mac.doFinal(token.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String disguise(String text) {
        return text.replace('0', '#').replace('A', 'W').replace('E', 'X').replace('I', 'Y').replace('O', 'Z').replace('U', '$');
    }

    private static String reveal(String text) {
        return text.replace('#', '0').replace('W', 'A').replace('X', 'E').replace('Y', 'I').replace('Z', 'O').replace('$', 'U');
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
