package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's endpoints for the requests pushed to the phone (ws/NotificationWS, ws/AuthenticationWS):
 * a computer's signing request (tipo assinatura_driver) and an app's login or signing request
 * (autenticacao_aplicativo, assinatura_aplicativo). A run creates one with requestSignature,
 * requestAppLogin or requestAppSignature: the server keeps it with a one-time code ("otp") and
 * pushes both to the device. The app asks for the status of the requests it holds, reads an app
 * signing request's title and text, and approves (with the certificate's PIN, as typed, or its
 * access token) or denies. An answer must come from the device the request was pushed to, carry
 * the push's otp and find the request waiting and unexpired. State is kept here and emptied by
 * ApiServer.reset(); runs and tests read it.
 */
public final class NotificationRoutes {

    public static final String DRIVER_SIGNATURE = "assinatura_driver";
    public static final String APP_LOGIN = "autenticacao_aplicativo";
    public static final String APP_SIGNATURE = "assinatura_aplicativo";
    /** How long a request waits for its answer (server clock). */
    public static final long VALIDITY = 5 * 60 * 1000L;

    /** models.NotificationStatus.Status. */
    public enum Status { AGUARDANDO, AUTORIZADO, RECUSADO }

    /** A request pushed to one device. certificateId: the one asked for (driver) or the one that answered (app). */
    public static class RequestRecord {
        public long id;
        public String type;
        public long deviceId;
        public Long certificateId;
        public Long computerId;
        public String application;
        public String ni;
        public String title;
        public String description;
        public String otp;
        public long expiresAt;
        public Status status = Status.AGUARDANDO;
    }

    private static final Map<Long, RequestRecord> requests = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long nextId = 1;

    private NotificationRoutes() {
    }

    /** Forgets every request (ApiServer.reset). */
    static synchronized void clear() {
        requests.clear();
        nextId = 1;
    }

    public static synchronized RequestRecord request(long id) {
        return requests.get(id);
    }

    /** A paired computer asks to sign with one of its device's certificates; pushed as assinatura_driver. */
    public static RequestRecord requestSignature(ApiServer server, ComputerRoutes.ComputerRecord computer, long certificateId, String application) {
        RequestRecord request = newRequest(server, DRIVER_SIGNATURE, computer.deviceId, application);
        request.certificateId = certificateId;
        request.computerId = computer.id;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("idCertificado", String.valueOf(certificateId));
        data.put("idMaquina", String.valueOf(computer.id));
        return send(server, request, data);
    }

    /** An app asks the holder of a certificate of this NI to approve a login; pushed as autenticacao_aplicativo. */
    public static RequestRecord requestAppLogin(ApiServer server, long deviceId, String application, String ni) {
        return send(server, appRequest(server, APP_LOGIN, deviceId, application, ni), null);
    }

    /** An app asks the holder of a certificate of this NI to sign what title and description tell; pushed as assinatura_aplicativo. */
    public static RequestRecord requestAppSignature(ApiServer server, long deviceId, String application, String ni, String title, String description) {
        RequestRecord request = appRequest(server, APP_SIGNATURE, deviceId, application, ni);
        request.title = title;
        request.description = description;
        return send(server, request, null);
    }

    private static RequestRecord appRequest(ApiServer server, String type, long deviceId, String application, String ni) {
        RequestRecord request = newRequest(server, type, deviceId, application);
        request.ni = ni;
        return request;
    }

    private static RequestRecord newRequest(ApiServer server, String type, long deviceId, String application) {
        RequestRecord request = new RequestRecord();
        request.type = type;
        request.deviceId = deviceId;
        request.application = application;
        request.otp = String.format("%06d", random.nextInt(1000000));
        request.expiresAt = server.now() + VALIDITY;
        return request;
    }

    /** The push's data: tipo, idSolicitacao, nomeAplicativo, otp (and ni for an app's request). */
    private static Map<String, String> data(RequestRecord request) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("tipo", request.type);
        data.put("idSolicitacao", String.valueOf(request.id));
        data.put("nomeAplicativo", request.application);
        data.put("otp", request.otp);
        if (request.ni != null) {
            data.put("ni", request.ni);
        }
        return data;
    }

    /** Keeps the request under a new id and pushes it, with the type's own data, to its device's push id. */
    private static RequestRecord send(ApiServer server, RequestRecord request, Map<String, String> data) {
        String pushId = server.device(request.deviceId).pushId;
        synchronized (NotificationRoutes.class) {
            request.id = nextId++;
            requests.put(request.id, request);
        }
        Map<String, String> push = data(request);
        if (data != null) {
            push.putAll(data);
        }
        server.push(pushId, push);
        return request;
    }

    static void addTo(ApiServer server) {
        // statuses of the caller's requests of each type: ?id=1&id=2 -> [{"id", "expirado", "status"}]
        for (String type : new String[] {DRIVER_SIGNATURE, APP_LOGIN, APP_SIGNATURE}) {
            server.route("GET", API + "dispositivos/{device}/" + path(type), call -> {
                DeviceRecord device = call.caller("device");
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : call.queries("id")) {
                    RequestRecord request = find(device, type, id);
                    if (request != null) {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("id", request.id);
                        json.put("expirado", server.now() > request.expiresAt);
                        json.put("status", request.status.name());
                        list.add(json);
                    }
                }
                return list;
            });
        }

        // an app's signing request as models.Authentication: {"id", "type", "titulo", "descricao"}
        server.route("GET", API + "dispositivos/{device}/aplicativos/assinatura/{id}", call -> {
            RequestRecord request = existing(call.caller("device"), APP_SIGNATURE, call.path.get("id"));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", request.id);
            json.put("type", request.type);
            json.put("titulo", request.title);
            json.put("descricao", request.description);
            return json;
        });

        // a computer's signing request: {"autoriza", "otp", "certificado_pin"} or, on .../access-token, {"autoriza", "otp", "accessToken"}
        server.route("POST", API + "dispositivos/{device}/drivers/assinatura/{id}", call -> {
            answerDriver(server, call, false);
            return null;
        });
        server.route("POST", API + "dispositivos/{device}/drivers/assinatura/{id}/access-token", call -> {
            answerDriver(server, call, true);
            return null;
        });

        // an app's request: approved by POST {"certificado_id", "otp", "certificado_pin"} (or "accessToken" on .../access-token), denied by PUT {"otp"}
        for (String type : new String[] {APP_LOGIN, APP_SIGNATURE}) {
            server.route("POST", API + "dispositivos/{device}/" + path(type) + "/{id}", call -> {
                approveApp(server, call, type, false);
                return null;
            });
            server.route("POST", API + "dispositivos/{device}/" + path(type) + "/{id}/access-token", call -> {
                approveApp(server, call, type, true);
                return null;
            });
            server.route("PUT", API + "dispositivos/{device}/" + path(type) + "/{id}", call -> {
                RequestRecord request = waiting(server, call, type);
                answer(request, Status.RECUSADO);
                return null;
            });
        }
    }

    private static String path(String type) {
        return DRIVER_SIGNATURE.equals(type) ? "drivers/assinatura"
                : APP_LOGIN.equals(type) ? "aplicativos/autenticacao" : "aplicativos/assinatura";
    }

    private static void answerDriver(ApiServer server, ApiServer.Call call, boolean accessToken) throws Failure {
        RequestRecord request = waiting(server, call, DRIVER_SIGNATURE);
        if (!"true".equals(call.field("autoriza"))) {
            answer(request, Status.RECUSADO);
            return;
        }
        CertificateRecord certificate = null;
        for (CertificateRecord candidate : server.certificates(request.deviceId)) {
            if (request.certificateId != null && candidate.id == request.certificateId) {
                certificate = candidate;
            }
        }
        checkSecret(call, certificate, accessToken);
        answer(request, Status.AUTORIZADO);
    }

    private static void approveApp(ApiServer server, ApiServer.Call call, String type, boolean accessToken) throws Failure {
        RequestRecord request = waiting(server, call, type);
        CertificateRecord certificate = null;
        for (CertificateRecord candidate : server.certificates(request.deviceId)) {
            if (String.valueOf(candidate.id).equals(call.field("certificado_id")) && candidate.ni != null && candidate.ni.equals(request.ni)) {
                certificate = candidate;
            }
        }
        if (certificate == null) {
            throw new Failure(403, "CERTIFICADO_INVALIDO", "O certificado não atende a esta solicitação.");
        }
        checkSecret(call, certificate, accessToken);
        synchronized (NotificationRoutes.class) {
            request.certificateId = certificate.id;
        }
        answer(request, Status.AUTORIZADO);
    }

    /** Refuses (403) a PIN or access token that is not the certificate's. */
    private static void checkSecret(ApiServer.Call call, CertificateRecord certificate, boolean accessToken) throws Failure {
        if (accessToken) {
            if (certificate == null || certificate.accessToken == null || !certificate.accessToken.equals(call.field("accessToken"))) {
                throw new Failure(403, "ACCESS_TOKEN_INVALIDO", "Token de acesso inválido.");
            }
        } else if (certificate == null || certificate.pin == null || !certificate.pin.equals(call.field("certificado_pin"))) {
            throw new Failure(403, "INVALID_PIN", "PIN inválido.");
        }
    }

    /** The caller's request named in the path, still waiting, unexpired, answered with its otp. */
    private static RequestRecord waiting(ApiServer server, ApiServer.Call call, String type) throws Failure {
        RequestRecord request = existing(call.caller("device"), type, call.path.get("id"));
        synchronized (NotificationRoutes.class) {
            if (request.status != Status.AGUARDANDO) {
                throw new Failure(409, "DESAFIO_JA_RESPONDIDO", "Esta solicitação já foi respondida.");
            }
        }
        if (server.now() > request.expiresAt) {
            throw new Failure(410, "SOLICITACAO_EXPIRADA", "A solicitação expirou.");
        }
        if (!request.otp.equals(call.field("otp"))) {
            throw new Failure(403, "OTP_INVALIDO", "Código da solicitação inválido.");
        }
        return request;
    }

    private static RequestRecord existing(DeviceRecord device, String type, String id) throws Failure {
        RequestRecord request = find(device, type, id);
        if (request == null) {
            throw new Failure(404, "NAO_ENCONTRADO", "Solicitação não encontrada.");
        }
        return request;
    }

    private static synchronized RequestRecord find(DeviceRecord device, String type, String id) {
        try {
            RequestRecord request = requests.get(Long.valueOf(id));
            return request != null && request.deviceId == device.id && request.type.equals(type) ? request : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static synchronized void answer(RequestRecord request, Status status) {
        request.status = status;
    }
}
