package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;
import static br.gov.tordetra.smartcert.host.ApiServer.ATTESTATION_VALIDITY;

import br.gov.tordetra.smartcert.host.ApiServer.Call;
import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;
import br.gov.tordetra.smartcert.host.Requests.Issued;
import br.gov.tordetra.smartcert.host.Requests.Request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's issuance endpoints for request credentials (reference number, access code and
 * relationship password of a request in Requests): registration of the phone with pre-issuance
 * (dispositivos/cadastrar), pre-issuance on a registered phone, issuance with a name and PIN
 * (installation on the phone, with a new installation secret; CertificateManagementRoutes hands
 * out the fingerprint's access token for it). A request whose certificate was issued already installs
 * that certificate: its name is the issued one and its PIN must match.
 */
final class IssuanceRoutes {

    /** The least PIN length (Certificate.Emission.PIN_MIN_LENGTH). */
    static final int PIN_MIN_LENGTH = 8;

    private IssuanceRoutes() {
    }

    static void addTo(ApiServer server) {
        // EmissaoComDispositivoDTO: {"emissao": credentials, "dispositivo": DispositivoCadastroDTO} -> CadastroDispositivoComCertificadoDTO
        server.route("POST", API + "dispositivos/cadastrar", call -> {
            JsonObject body = body(call);
            Request request = check(object(body, "emissao"));
            JsonObject dispositivo = object(body, "dispositivo");
            String pem = string(dispositivo, "identificadorPublico");
            server.checkAttestation(string(dispositivo, "atestado"), ApiServer.publicKey(pem));
            DeviceRecord device = server.seedDevice(string(dispositivo, "nome"), string(dispositivo, "pushId"), pem);
            device.platform = string(dispositivo, "plataforma");
            device.rooted = "true".equals(string(dispositivo, "privilegiado"));
            device.attestedUntil = server.now() + ATTESTATION_VALIDITY;

            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", device.id);
            json.put("nome", device.name);
            json.put("atestadoAte", device.attestedUntil);
            Map<String, Object> registration = new LinkedHashMap<>();
            registration.put("dispositivo", json);
            registration.put("dataVinculacao", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(server.now())));
            Map<String, Object> answer = preIssue(request, device);
            answer.put("cadastroDispositivo", registration);
            return answer;
        });

        // EmissaoCertificado (credentials) -> PreEmissaoDTO
        server.route("POST", API + "dispositivos/{dispositivo_id}/certificados/pre-emissao", call -> {
            DeviceRecord device = call.caller("dispositivo_id");
            return preIssue(check(body(call)), device);
        });

        // Certificate.Emission (credentials, nome, pin) of a request pre-issued to the caller -> models.Certificate with its "chave"
        server.route("POST", API + "dispositivos/{device}/certificados", call -> {
            DeviceRecord device = call.caller("device");
            JsonObject body = body(call);
            Request request = check(body);
            if (!request.devices.contains(device.id)) {
                throw new Failure(403, "CREDENCIAL_SEM_PERMISSAO", "Pedido não pré-emitido para este dispositivo.");
            }
            String pin = string(body, "pin");
            Issued issued = request.certificado;
            if (issued == null) {
                String name = string(body, "nome");
                if (name == null || name.trim().isEmpty()) {
                    throw new Failure(400, "REQUISICAO_INVALIDA", "Informe o nome do certificado.");
                }
                if (pin == null || pin.length() < PIN_MIN_LENGTH) {
                    throw new Failure(400, "INVALID_PIN", "O PIN deve ter pelo menos " + PIN_MIN_LENGTH + " caracteres.");
                }
                issued = new Issued();
                issued.nome = name;
                issued.pin = pin;
                issued.emailRecuperacao = request.person.email;
                request.certificado = issued;
                request.status = "EMITIDO";
            } else if (!issued.pin.equals(pin)) {
                throw new Failure(401, "INVALID_PIN", "PIN inválido.");
            }
            request.devices.remove(device.id);
            CertificateRecord certificate = server.seedCertificate(device.id, issued.nome, request.person.cpf);
            certificate.pin = issued.pin;
            certificate.emailX509 = request.person.email;
            certificate.emailRecuperacao = issued.emailRecuperacao;
            Map<String, Object> json = certificate.toJson();
            json.put("chave", certificate.chave);
            return json;
        });
    }

    /** The request the credentials (numeroReferencia, codigoAcesso, senhaRelacionamento) open; 404 or 401 otherwise. */
    private static Request check(JsonObject credentials) throws Failure {
        Request request;
        try {
            request = Requests.find(Long.valueOf(string(credentials, "numeroReferencia")));
        } catch (NumberFormatException e) {
            request = null;
        }
        if (request == null) {
            throw new Failure(404, "NUM_REF_404", "Número de referência não encontrado.");
        }
        if (!request.codigoAcesso.equals(string(credentials, "codigoAcesso"))
                || !request.senhaRelacionamento.equals(string(credentials, "senhaRelacionamento"))) {
            throw new Failure(401, "CREDENTIALS_401", "Código de acesso ou senha inválidos.");
        }
        return request;
    }

    /** PreEmissaoDTO: the certificate as known so far and, for a new one, the ownership term to sign. */
    private static Map<String, Object> preIssue(Request request, DeviceRecord device) {
        if (!request.devices.contains(device.id)) {
            request.devices.add(device.id);
        }
        return preIssuance(request);
    }

    /** The PreEmissaoDTO of a request, whichever credential reached it. */
    static Map<String, Object> preIssuance(Request request) {
        Map<String, Object> certificate = new LinkedHashMap<>();
        certificate.put("nome", request.certificado == null ? null : request.certificado.nome);
        certificate.put("ni", request.person.cpf);
        certificate.put("nomeResponsavel", request.person.nome);
        certificate.put("emailX509", request.person.email);
        certificate.put("emailRecuperacao", request.certificado == null ? request.person.email : request.certificado.emailRecuperacao);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("certificado", certificate);
        if (request.certificado == null) {
            answer.put("termoDigital", Collections.singletonMap("pdf", term(request)));
        }
        return answer;
    }

    /** The ownership term: a one-page PDF naming the holder and the request, Base64. */
    private static String term(Request request) {
        String text = ("Termo de titularidade - pedido " + request.numero + " - " + request.person.nome + " - CPF " + request.person.cpf)
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 10 Tf 40 800 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static JsonObject body(Call call) throws Failure {
        try {
            return JsonParser.parseString(call.body).getAsJsonObject();
        } catch (Exception e) {
            throw new Failure(400, "REQUISICAO_INVALIDA", "Corpo da requisição inválido.");
        }
    }

    private static JsonObject object(JsonObject json, String name) throws Failure {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonObject()) {
            throw new Failure(400, "REQUISICAO_INVALIDA", "Campo ausente: " + name + ".");
        }
        return value.getAsJsonObject();
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
