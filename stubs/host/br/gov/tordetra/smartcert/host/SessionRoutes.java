package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's signature sessions (ws/SessionWS and CertificateWS.signatureSessionList): an
 * application a certificate's holder allowed to sign for a while. The sessions of a certificate
 * are listed to any device holding it, and one of them revoked with that certificate's PIN (x-pin)
 * or access token (x-access-token). Authorizing routes and tests open() sessions. State is kept
 * here and emptied by ApiServer.reset().
 */
public final class SessionRoutes {

    /** A signature session of one certificate (models.SessoesAssinaturaDTO). */
    public static final class SessionRecord {
        public long id;
        public CertificateRecord certificate;
        public String application;
        public String deviceName;
        public Date authorized;
        public Date expiration;

        Map<String, Object> toJson() {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("idAutorizacao", id);
            json.put("nomeAplicacao", application);
            json.put("nomeDispositivo", deviceName);
            json.put("dataAutorizacao", format.format(authorized));
            json.put("dataExpiracao", format.format(expiration));
            return json;
        }
    }

    private static final List<SessionRecord> sessions = new ArrayList<>();
    private static long nextId = 1;

    private SessionRoutes() {
    }

    /** Forgets every session (ApiServer.reset). */
    static synchronized void clear() {
        sessions.clear();
        nextId = 1;
    }

    /** The sessions still open, oldest first. */
    public static synchronized List<SessionRecord> sessions() {
        return new ArrayList<>(sessions);
    }

    /** Opens a session for the application on the certificate, from now on the server's clock for the given time. */
    public static SessionRecord open(ApiServer server, CertificateRecord certificate, String application, String deviceName, long millis) {
        SessionRecord session = new SessionRecord();
        session.certificate = certificate;
        session.application = application;
        session.deviceName = deviceName;
        session.authorized = new Date(server.now());
        session.expiration = new Date(server.now() + millis);
        synchronized (SessionRoutes.class) {
            session.id = nextId++;
            sessions.add(session);
        }
        return session;
    }

    static void addTo(ApiServer server) {
        // the open sessions of the caller's certificate
        server.route("GET", API + "dispositivos/{device}/certificados/{certificate}/sessoes-assinatura", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = CertificateManagementRoutes.certificate(server, device, call.path.get("certificate"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (SessionRecord session : sessions()) {
                if (session.expiration.getTime() > server.now() && CertificateManagementRoutes.same(session.certificate, certificate)) {
                    list.add(session.toJson());
                }
            }
            return list;
        });

        ApiServer.Handler pin = call -> revoke(server, call, false);
        ApiServer.Handler accessToken = call -> revoke(server, call, true);
        server.route("DELETE", API + "dispositivos/{device}/sessao-assinatura/{sessionId}", pin);
        server.route("DELETE", API + "dispositivos/{device}/sessao-assinatura/{sessionId}/access-token", accessToken);
    }

    /** Revokes a session of a certificate the caller holds, checking that installation's PIN or access token. */
    private static Object revoke(ApiServer server, ApiServer.Call call, boolean accessToken) throws Failure {
        DeviceRecord device = call.caller("device");
        for (SessionRecord session : sessions()) {
            if (String.valueOf(session.id).equals(call.path.get("sessionId"))) {
                for (CertificateRecord certificate : server.certificates(device.id)) {
                    if (CertificateManagementRoutes.same(session.certificate, certificate)) {
                        CertificateManagementRoutes.checkSecret(certificate, call, accessToken, "x-pin");
                        synchronized (SessionRoutes.class) {
                            sessions.remove(session);
                        }
                        return null;
                    }
                }
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Sessão não encontrada.");
    }
}
