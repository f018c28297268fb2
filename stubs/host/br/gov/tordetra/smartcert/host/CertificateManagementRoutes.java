package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.Call;
import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's endpoints for managing a certificate installed on the caller (ws/CertificateWS and
 * the certificate paths of ws/DeviceWS): removal, the PIN check and the fingerprint access token
 * (a challenge that is the HMAC of the PIN under the installation secret, as security/GenerateKeyOAuth
 * computes it), the recovery e-mail with its 4-character code, the PIN-recovery e-mail, and the
 * devices the same certificate is installed on, one of which can be unlinked with the PIN or the
 * access token. The e-mails the server sends go to outbox(). A certificate installed on several
 * devices is one CertificateRecord per device; seedInstallation joins them. State is kept here and
 * emptied by ApiServer.reset().
 */
public final class CertificateManagementRoutes {

    /** An e-mail the server sent: a verification code (kind VERIFICACAO) or the PIN-recovery link (RECUPERACAO_PIN). */
    public static final class Mail {
        public final String to;
        public final String kind;
        public final long certificateId;
        public final String code;

        Mail(String to, String kind, long certificateId, String code) {
            this.to = to;
            this.kind = kind;
            this.certificateId = certificateId;
            this.code = code;
        }
    }

    /** A pending recovery e-mail change: the e-mail and the code sent to it. */
    private static final class EmailRequest {
        final long certificateId;
        final String email;
        final String code;

        EmailRequest(long certificateId, String email, String code) {
            this.certificateId = certificateId;
            this.email = email;
            this.code = code;
        }
    }

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();
    private static final List<Mail> outbox = new ArrayList<>();
    private static final Map<String, EmailRequest> emailRequests = new HashMap<>();
    /** Installation id -> the installations of the same certificate (absent: only itself). */
    private static final Map<Long, List<CertificateRecord>> installations = new HashMap<>();
    private static final Map<Long, Date> installedAt = new HashMap<>();
    /** Installations unlinked from their device, which that device may still delete. */
    private static final List<CertificateRecord> unlinked = new ArrayList<>();

    private CertificateManagementRoutes() {
    }

    /** Forgets every e-mail, request and installation link (ApiServer.reset). */
    static synchronized void clear() {
        outbox.clear();
        emailRequests.clear();
        installations.clear();
        installedAt.clear();
        unlinked.clear();
    }

    /** The e-mails sent so far, oldest first. */
    public static synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The same certificate installed on another device, with the same PIN and e-mails, installed at the given time. */
    public static CertificateRecord seedInstallation(ApiServer server, CertificateRecord certificate, DeviceRecord other, Date date) {
        CertificateRecord copy = server.seedCertificate(other.id, certificate.name, certificate.ni);
        copy.pin = certificate.pin;
        copy.emailX509 = certificate.emailX509;
        copy.emailRecuperacao = certificate.emailRecuperacao;
        copy.expiration = certificate.expiration;
        synchronized (CertificateManagementRoutes.class) {
            List<CertificateRecord> group = group(certificate);
            group.add(copy);
            installations.put(copy.id, group);
            installedAt.put(copy.id, date);
        }
        return copy;
    }

    /** True when both are installations of the same certificate. */
    static synchronized boolean same(CertificateRecord a, CertificateRecord b) {
        return group(a).contains(b);
    }

    private static List<CertificateRecord> group(CertificateRecord certificate) {
        return installations.computeIfAbsent(certificate.id, id -> new ArrayList<>(Collections.singletonList(certificate)));
    }

    /** The caller's installation whose id is in the path parameter, else 404. */
    static CertificateRecord certificate(ApiServer server, DeviceRecord device, String id) throws Failure {
        for (CertificateRecord certificate : server.certificates(device.id)) {
            if (String.valueOf(certificate.id).equals(id)) {
                return certificate;
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Certificado não encontrado neste dispositivo.");
    }

    /** Refuses (401 INVALID_PIN) a PIN that is not the certificate's. */
    static void checkPin(CertificateRecord certificate, String pin) throws Failure {
        if (certificate.pin == null || !certificate.pin.equals(pin)) {
            throw new Failure(401, "INVALID_PIN", "PIN inválido.");
        }
    }

    /** Refuses (401) an access token that is not the one issued for the certificate. */
    static void checkAccessToken(CertificateRecord certificate, String token) throws Failure {
        if (certificate.accessToken == null || !certificate.accessToken.equals(token)) {
            throw new Failure(401, "CREDENTIALS_401", "Token de acesso inválido.");
        }
    }

    /** PIN or access token, as the header of the path's form names it. */
    static void checkSecret(CertificateRecord certificate, Call call, boolean accessToken, String pinHeader) throws Failure {
        if (accessToken) {
            checkAccessToken(certificate, call.header("x-access-token"));
        } else {
            checkPin(certificate, call.header(pinHeader));
        }
    }

    /** Base64 of HMAC-SHA256(message) keyed by the Base64 secret (GenerateKeyOAuth.generateHash). */
    static String hmac(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * TokenCertificadoJSON: the caller's installation in "instalacao", its PIN, and "desafio", the
     * HMAC of the PIN under that installation's secret (403 when it does not verify; 401 for a wrong PIN).
     */
    private static CertificateRecord checkChallenge(ApiServer server, Call call) throws Failure {
        DeviceRecord device = call.caller("device");
        String pin = call.field("pin");
        for (CertificateRecord certificate : server.certificates(device.id)) {
            if (certificate.installation.equals(call.field("instalacao"))) {
                if (pin == null || certificate.chave == null || !hmac(certificate.chave, pin).equals(call.field("desafio"))) {
                    throw new Failure(403, "DESAFIO_INVALIDO", "Desafio inválido.");
                }
                checkPin(certificate, pin);
                return certificate;
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Instalação não encontrada neste dispositivo.");
    }

    private static String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        }
        return code.toString();
    }

    static void addTo(ApiServer server) {
        // removes the installation from the caller; one already unlinked from it is gone too
        server.route("DELETE", API + "dispositivos/{device}/certificados/{certificate}", call -> {
            DeviceRecord device = call.caller("device");
            synchronized (CertificateManagementRoutes.class) {
                for (CertificateRecord certificate : unlinked) {
                    if (certificate.deviceId == device.id && String.valueOf(certificate.id).equals(call.path.get("certificate"))) {
                        unlinked.remove(certificate);
                        return null;
                    }
                }
            }
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            server.removeCertificate(certificate.id);
            TransactionRoutes.record(server, certificate, TransactionRoutes.CERTIFICADO_REMOVIDO, device.name);
            return null;
        });

        // a pending PIN check cleared by the right PIN
        server.route("POST", API + "dispositivos/{device}/checagem-pin", call -> {
            checkChallenge(server, call).pinCheckRequired = false;
            return null;
        });

        // a token that stands for the PIN, kept by the phone for fingerprint use -> {"accessToken"}
        server.route("POST", API + "dispositivos/{device}/access-token-sem-expiracao", call -> {
            CertificateRecord certificate = checkChallenge(server, call);
            certificate.accessToken = UUID.randomUUID().toString();
            return Collections.singletonMap("accessToken", certificate.accessToken);
        });

        // {"email", "pin"} or {"email", "accessToken"} -> {"id"} of the request; the code goes to that e-mail
        Handler editEmail = (call, accessToken) -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            if (accessToken) {
                checkAccessToken(certificate, call.field("accessToken"));
            } else {
                checkPin(certificate, call.field("pin"));
            }
            String email = call.field("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Failure(412, "EMAIL_INVALIDO", "E-mail inválido.");
            }
            String id = UUID.randomUUID().toString();
            String code = newCode();
            synchronized (CertificateManagementRoutes.class) {
                emailRequests.put(id, new EmailRequest(certificate.id, email, code));
                outbox.add(new Mail(email, "VERIFICACAO", certificate.id, code));
            }
            return Collections.singletonMap("id", id);
        };
        server.route("POST", API + "dispositivos/{device}/certificados/{certificate}/email-recuperacao", call -> editEmail.answer(call, false));
        server.route("POST", API + "dispositivos/{device}/certificados/{certificate}/email-recuperacao/access-token", call -> editEmail.answer(call, true));

        // EmailVerificationCodeDTO: the code sent for the request and its HMAC under the installation secret
        server.route("PUT", API + "dispositivos/{device}/certificados/{certificate}/email-recuperacao/verificar", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            String code = call.field("codigoVerificacao");
            synchronized (CertificateManagementRoutes.class) {
                EmailRequest request = emailRequests.get(call.field("idSolicitacao"));
                if (request == null || request.certificateId != certificate.id || !request.email.equals(call.field("email"))) {
                    throw new Failure(412, "VERIFICACAO_EMAIL_EXPIRADA", "Solicitação de verificação de e-mail expirada.");
                }
                if (code == null || !request.code.equalsIgnoreCase(code) || !hmac(certificate.chave, code).equals(call.field("hmacCodigoVerificacao"))) {
                    throw new Failure(401, "CODIGO_INVALIDO", "Código de verificação inválido.");
                }
                emailRequests.remove(call.field("idSolicitacao"));
                for (CertificateRecord installation : group(certificate)) {
                    installation.emailRecuperacao = request.email;
                }
            }
            TransactionRoutes.record(server, certificate, TransactionRoutes.VINCULACAO_EMAIL_CERTIFICADO, device.name);
            return null;
        });

        // the PIN-recovery e-mail, to the recovery e-mail
        server.route("PUT", API + "dispositivos/{device}/certificados/{certificate}/enviar-email-recuperacao", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            if (certificate.emailRecuperacao == null || certificate.emailRecuperacao.isEmpty()) {
                throw new Failure(412, "EMAIL_NAO_DEFINIDO", "Não há e-mail de recuperação definido.");
            }
            synchronized (CertificateManagementRoutes.class) {
                outbox.add(new Mail(certificate.emailRecuperacao, "RECUPERACAO_PIN", certificate.id, null));
            }
            return null;
        });

        // the devices the caller's certificate is installed on, as models.Install
        server.route("GET", API + "dispositivos/{device}/certificados/{certificate}/dispositivos", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            List<Map<String, Object>> list = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            synchronized (CertificateManagementRoutes.class) {
                for (CertificateRecord installation : group(certificate)) {
                    DeviceRecord holder = server.device(installation.deviceId);
                    if (holder == null || !server.certificates(holder.id).contains(installation)) {
                        continue;
                    }
                    Map<String, Object> json = new LinkedHashMap<>();
                    Map<String, Object> dispositivo = new LinkedHashMap<>();
                    dispositivo.put("id", holder.id);
                    dispositivo.put("nome", holder.name);
                    json.put("dispositivo", dispositivo);
                    json.put("data", format.format(installedAt.computeIfAbsent(installation.id, id -> new Date(server.now()))));
                    list.add(json);
                }
            }
            return list;
        });

        // unlinks the certificate from one of its devices, with the PIN (X-PIN) or the access token
        Handler unlink = (call, accessToken) -> {
            DeviceRecord device = call.caller("id");
            CertificateRecord certificate = certificate(server, device, call.path.get("certificate"));
            checkSecret(certificate, call, accessToken, "X-PIN");
            synchronized (CertificateManagementRoutes.class) {
                for (CertificateRecord installation : group(certificate)) {
                    if (String.valueOf(installation.deviceId).equals(call.path.get("deviceUnlink"))
                            && server.certificates(installation.deviceId).contains(installation)) {
                        server.removeCertificate(installation.id);
                        unlinked.add(installation);
                        DeviceRecord holder = server.device(installation.deviceId);
                        TransactionRoutes.record(server, certificate, TransactionRoutes.CERTIFICADO_REMOVIDO_DISPOSITIVO_REMOTO, holder.name);
                        return null;
                    }
                }
            }
            throw new Failure(404, "NAO_ENCONTRADO", "O certificado não está instalado nesse dispositivo.");
        };
        server.route("DELETE", API + "dispositivos/{id}/certificados/{certificate}/dispositivos/{deviceUnlink}", call -> unlink.answer(call, false));
        server.route("DELETE", API + "dispositivos/{id}/certificados/{certificate}/dispositivos/{deviceUnlink}/access-token", call -> unlink.answer(call, true));
    }

    /** A route answered in a PIN form and an access-token form. */
    interface Handler {
        Object answer(Call call, boolean accessToken) throws Exception;
    }
}
