package br.gov.tordetra.smartcert.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's API server (ws/*WS): an HTTP server on 127.0.0.1 at a free port, in
 * memory. Each area adds its endpoints with route() (DeviceRoutes, CertificateRoutes, ...) and
 * answers from the request and the state kept here: devices and their public keys, certificate
 * installations and the installation secret ("chave") issued for each, and the pushes sent to the
 * phones (pushes(), delivered by Host). Every request is refused with 406 when its x-app-version is
 * older than the minimum version; a route that names its caller refuses (401/403) a JWT that does
 * not verify against that device's public key, or against this server's own key for the JWTs it
 * issued itself (registration, renewal, legacy devices). State is read and seeded by runs and tests.
 */
public class ApiServer {

    /** Path of the API and of the OAuth API below the server address (ws/Config.CONTEXT, CONTEXT_OAUTH). */
    public static final String API = "smartcert-api/api/";
    public static final String OAUTH = "smartcert-api/oauth-api/";
    /** How long an attestation accepted by renovar-atestado or atualizar-cadastro-legado holds. */
    public static final long ATTESTATION_VALIDITY = 60 * 60 * 1000L;
    /** The package whose attestations are accepted. */
    public static final String PACKAGE = "br.gov.tordetra.smartcert";
    /** The claims the app puts in its JWT (ws/Config.JWT_ISSUER, JWT_AUDIENCE). */
    static final String JWT_ISSUER = "neoid_app_p";
    static final String JWT_AUDIENCE = "neoid_api_p";

    /** Answers one request; a returned object is sent as JSON (null: empty 200), a Failure as {code, msg}. */
    public interface Handler {
        Object answer(Call call) throws Exception;
    }

    /** A refusal: HTTP status and the {code, msg} body the app's TaskResult reads. */
    public static class Failure extends Exception {
        final int status;
        final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A phone known to the server. publicKey is null for a legacy device until it updates. */
    public static class DeviceRecord {
        public long id;
        public String name;
        public String pushId;
        public String platform;
        public Boolean rooted;
        public PublicKey publicKey;
        public long attestedUntil;
    }

    /** A certificate installed on one device, with the installation secret issued for it. */
    public static class CertificateRecord {
        public long id;
        public long deviceId;
        public String name;
        public String ni;
        public String ac = "AC Local";
        public String emailX509;
        public String emailRecuperacao;
        public Date expiration = new Date(System.currentTimeMillis() + 365L * 86400000L);
        /** A decimal number: the offline code (security/GenerateKeyOAuth.generateKey) reads it as one. */
        public String installation = String.valueOf(1000000000L + (UUID.randomUUID().getMostSignificantBits() >>> 1) % 9000000000L);
        public String chave;
        public boolean pinCheckRequired;
        /** The PIN chosen at issuance, and the access token issued for fingerprint use (null: none). */
        public String pin;
        public String accessToken;

        /** The JSON of models.Certificate. The secret travels only by push. */
        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("nome", name);
            json.put("ni", ni);
            json.put("ac", ac);
            json.put("nomeResponsavel", name);
            json.put("emailX509", emailX509);
            json.put("emailRecuperacao", emailRecuperacao);
            json.put("dataExpiracao", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(expiration));
            json.put("idInstalacao", installation);
            json.put("expirado", expiration.before(new Date()));
            json.put("checagemPinNecessaria", pinCheckRequired);
            return json;
        }
    }

    /** A push sent to the phone holding the push id "to". */
    public static class Push {
        public final String to;
        public final Map<String, String> data;
        public boolean delivered;

        Push(String to, Map<String, String> data) {
            this.to = to;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];

    private final Map<Long, DeviceRecord> devices = new LinkedHashMap<>();
    private final Map<Long, CertificateRecord> certificates = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    /** One line per request: "PUT dispositivos/1/atualizar-push-id 200". */
    private final List<String> requests = new ArrayList<>();
    private long nextId;
    private long clockOffset;
    private String minimumVersion;

    public ApiServer() throws IOException {
        random.nextBytes(secret);
        reset();
        DeviceRoutes.addTo(this);
        CertificateRoutes.addTo(this);
        EasyIssuanceRoutes.addTo(this);
        CertificateManagementRoutes.addTo(this);
        SessionRoutes.addTo(this);
        TransactionRoutes.addTo(this);
        ComputerRoutes.addTo(this);
        SignRoutes.addTo(this);
        IssuanceRoutes.addTo(this);
        OAuthRoutes.addTo(this);
        NotificationRoutes.addTo(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The server address, as ws/Config.SERVER expects it: http://127.0.0.1:port/ */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Forgets every device, certificate, push and request; the clock and minimum version go back to normal. */
    public synchronized void reset() {
        devices.clear();
        certificates.clear();
        pushes.clear();
        requests.clear();
        nextId = 1;
        clockOffset = 0;
        minimumVersion = "0";
        CertificateManagementRoutes.clear();
        SessionRoutes.clear();
        TransactionRoutes.clear();
        ComputerRoutes.clear();
        Requests.reset();
        EasyIssuanceRoutes.clear();
        OAuthRoutes.clear();
        NotificationRoutes.clear();
    }

    /** Requests whose x-app-version is older than this (dotted numbers) get 406. */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** The server's clock ("agora"), which advanceClock moves ahead of the machine's. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** A registered device whose key is known (the PEM the app sends as identificadorPublico). */
    public synchronized DeviceRecord seedDevice(String name, String pushId, String publicKeyPem) throws Failure {
        DeviceRecord device = seedLegacyDevice(name, pushId);
        device.publicKey = publicKey(publicKeyPem);
        return device;
    }

    /** A device registered before attestation: no key; it authenticates with issueToken's JWT. */
    public synchronized DeviceRecord seedLegacyDevice(String name, String pushId) {
        DeviceRecord device = new DeviceRecord();
        device.id = nextId++;
        device.name = name;
        device.pushId = pushId;
        device.platform = "ANDROID";
        devices.put(device.id, device);
        return device;
    }

    /** A certificate installed on the device, with a new installation secret. */
    public synchronized CertificateRecord seedCertificate(long deviceId, String name, String ni) {
        CertificateRecord certificate = new CertificateRecord();
        certificate.id = nextId++;
        certificate.deviceId = deviceId;
        certificate.name = name;
        certificate.ni = ni;
        certificate.chave = newSecret();
        certificates.put(certificate.id, certificate);
        return certificate;
    }

    public synchronized DeviceRecord device(long id) {
        return devices.get(id);
    }

    public synchronized List<CertificateRecord> certificates(long deviceId) {
        List<CertificateRecord> list = new ArrayList<>();
        for (CertificateRecord certificate : certificates.values()) {
            if (certificate.deviceId == deviceId) {
                list.add(certificate);
            }
        }
        return list;
    }

    /** Forgets one installation of a certificate (removal, unlinking). */
    public synchronized void removeCertificate(long id) {
        certificates.remove(id);
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A JWT of this server for the device (HS256 with its own key), as registration hands out. */
    public synchronized String issueToken(long deviceId) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(JWT_ISSUER);
        claims.setAudience(JWT_AUDIENCE);
        claims.setSubject(String.valueOf(deviceId));
        claims.setIssuedAt(org.jose4j.jwt.NumericDate.fromMilliseconds(now()));
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(new HmacKey(secret));
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        jws.setHeader("typ", "JWT");
        try {
            return jws.getCompactSerialization();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an endpoint. path is below the server address (API + ...), with {name} for a path segment. */
    public synchronized void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path.split("/"), handler));
    }

    /** Puts a push in the outbox for the phone holding pushId. */
    synchronized void push(String pushId, Map<String, String> data) {
        pushes.add(new Push(pushId, data));
    }

    /** A new installation secret: 32 random bytes, Base64 (the HMAC key of security/GenerateKeyOAuth). */
    synchronized String newSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The device a JWT speaks for when it verifies (RS256 with that device's key, or HS256 with this server's), else null. */
    synchronized DeviceRecord verify(String jwt) {
        try {
            JwtClaims unverified = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                    .setSkipSignatureVerification().build().processToClaims(jwt);
            DeviceRecord device = devices.get(Long.valueOf(unverified.getSubject()));
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(jwt);
            String algorithm = jws.getAlgorithmHeaderValue();
            Key key = device == null ? null
                    : AlgorithmIdentifiers.RSA_USING_SHA256.equals(algorithm) ? device.publicKey
                    : AlgorithmIdentifiers.HMAC_SHA256.equals(algorithm) ? new HmacKey(secret) : null;
            if (key == null) {
                return null;
            }
            new JwtConsumerBuilder().setVerificationKey(key).setRequireSubject().setExpectedIssuer(JWT_ISSUER)
                    .setExpectedAudience(JWT_AUDIENCE).setRelaxVerificationKeyValidation().build().processToClaims(jwt);
            return device;
        } catch (Exception e) {
            return null;
        }
    }

    /** Refuses (403) a SafetyNet token that Attestations did not sign over this key for an intact phone running the app. */
    void checkAttestation(String token, PublicKey key) throws Failure {
        JwtClaims claims = Attestations.verify(token);
        try {
            if (claims != null && key != null
                    && Arrays.equals(key.getEncoded(), publicKey(new String(Base64.getDecoder().decode(claims.getStringClaimValue("nonce")), StandardCharsets.UTF_8)).getEncoded())
                    && PACKAGE.equals(claims.getStringClaimValue("apkPackageName"))
                    && Boolean.TRUE.equals(claims.getClaimValue("ctsProfileMatch"))
                    && Boolean.TRUE.equals(claims.getClaimValue("basicIntegrity"))) {
                return;
            }
        } catch (Exception e) {
            // a nonce that is not a key is refused below
        }
        throw new Failure(403, "ATESTADO_INVALIDO", "Não foi possível verificar a integridade do dispositivo.");
    }

    /** The key of a PEM "-----BEGIN PUBLIC KEY-----" block (ObfuscateKeyInstallation.getDevicePublicKeyAsPem). */
    static PublicKey publicKey(String pem) throws Failure {
        try {
            String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Failure(400, "CHAVE_INVALIDA", "Chave pública inválida.");
        }
    }

    /** One request to a route: path parameters, headers, body. */
    public final class Call {
        public final Map<String, String> path = new HashMap<>();
        public final String body;
        private final HttpExchange exchange;
        private JsonObject json;
        private int status = 200;

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A query parameter (?name=value), or null. */
        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
            return null;
        }

        /** Every value of a repeated query parameter (?id=1&id=2), in order. */
        public List<String> queries(String name) {
            List<String> values = new ArrayList<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    values.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
            return values;
        }

        /** Answers with this status instead of 200, and with this header added. */
        public void reply(int status, String header, String value) {
            this.status = status;
            exchange.getResponseHeaders().set(header, value);
        }

        /** A string field of the JSON body, or null. */
        public String field(String name) throws Failure {
            if (json == null) {
                try {
                    json = JsonParser.parseString(body).getAsJsonObject();
                } catch (Exception e) {
                    throw new Failure(400, "REQUISICAO_INVALIDA", "Corpo da requisição inválido.");
                }
            }
            JsonElement value = json.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /** The device whose JWT (Authorization: JWT ...) verifies, when it is the one in the path parameter. */
        public DeviceRecord caller(String parameter) throws Failure {
            String authorization = header("Authorization");
            DeviceRecord device = authorization != null && authorization.startsWith("JWT ") ? verify(authorization.substring(4)) : null;
            if (device == null) {
                throw new Failure(401, "NAO_AUTORIZADO", "Dispositivo não autenticado.");
            }
            if (!String.valueOf(device.id).equals(path.get(parameter))) {
                throw new Failure(403, "NAO_AUTORIZADO", "Dispositivo não autorizado.");
            }
            return device;
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        boolean matches(String method, String[] path, Map<String, String> parameters) {
            if (!this.method.equals(method) || segments.length != path.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    parameters.put(segments[i].substring(1, segments[i].length() - 1), URLDecoder.decode(path[i], StandardCharsets.UTF_8));
                } else if (!segments[i].equals(path[i])) {
                    parameters.clear();
                    return false;
                }
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        int status = 200;
        byte[] out = new byte[0];
        try (InputStream in = exchange.getRequestBody()) {
            Call call = new Call(exchange, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Object answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, call);
            }
            status = call.status;
            if (answer != null) {
                out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            out = error(failure.code, failure.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error("UNKNOWN_ERROR", String.valueOf(e));
        }
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path.replaceFirst("^smartcert-api/(oauth-)?api/", "") + " " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private Object answer(String method, String path, Call call) throws Exception {
        if (older(call.header("x-app-version"), minimumVersion)) {
            throw new Failure(406, "VERSAO_APP_INCOMPATIVEL", "Versão do aplicativo incompatível. Atualize o aplicativo.");
        }
        String[] segments = path.split("/");
        for (Route route : routes) {
            if (route.matches(method, segments, call.path)) {
                return route.handler.answer(call);
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Recurso não encontrado: " + method + " " + path);
    }

    private byte[] error(String code, String message) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("msg", message);
        return gson.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    /** True when version (dotted numbers; missing counts as 0) is below minimum: "1.0.0" < "1.2". */
    static boolean older(String version, String minimum) {
        String[] a = (version == null ? "0" : version).split("\\D+");
        String[] b = minimum.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }
}
