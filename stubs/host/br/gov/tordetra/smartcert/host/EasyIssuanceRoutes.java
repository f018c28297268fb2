package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;
import static br.gov.tordetra.smartcert.host.ApiServer.ATTESTATION_VALIDITY;

import br.gov.tordetra.smartcert.host.ApiServer.Call;
import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;
import br.gov.tordetra.smartcert.host.Requests.Issued;
import br.gov.tordetra.smartcert.host.Requests.Person;
import br.gov.tordetra.smartcert.host.Requests.Request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

import javax.imageio.ImageIO;

/**
 * The server's endpoints for issuance with personal data (ws/DeviceBeforeRegistrationWS and the
 * "pedido" paths of ws/CertificateWS), over the people and requests of Requests: the requests of a
 * CPF and birth date; a 6-digit code sent by SMS or e-mail (to outbox()) and its check, which gives
 * the credential of the installation; registration of a new phone with that credential; the face
 * check, which gives the installation token; pre-installation (the term) and installation with a
 * name and PIN. The face check compares the picture with the person's face on record
 * (biometriaFacial, the RGB of its skin tone): the mean colour of the picture's skin-toned pixels
 * must lie within FACE_TOLERANCE of it. State is kept here and emptied by ApiServer.reset().
 */
public final class EasyIssuanceRoutes {

    /** A code the server sent: by SMS to a phone number or by e-mail to an address. */
    public static final class Message {
        public final String channel;
        public final String to;
        public final long referenceNumber;
        public final String code;

        Message(String channel, String to, long referenceNumber, String code) {
            this.channel = channel;
            this.to = to;
            this.referenceNumber = referenceNumber;
            this.code = code;
        }
    }

    /** One installation under way: the request, the phone it is bound to (null until then) and its tokens. */
    private static final class Flow {
        final Request request;
        Long deviceId;
        String installToken;

        Flow(Request request) {
            this.request = request;
        }
    }

    /** Statuses of a request whose certificate may be installed. */
    private static final List<String> INSTALLABLE = java.util.Arrays.asList("APROVADO", "EMITIDO");
    /** Wrong codes in a row after which a request's codes are blocked. */
    static final int MAX_OTP_ERRORS = 3;
    /** Largest distance (RGB) between the picture's skin tone and the one on record. */
    static final double FACE_TOLERANCE = 40;

    private static final SecureRandom random = new SecureRandom();
    private static final List<Message> outbox = new ArrayList<>();
    /** Send token -> the code sent with it. */
    private static final Map<String, Message> codes = new HashMap<>();
    /** Credential (after the code) -> its installation. */
    private static final Map<String, Flow> flows = new HashMap<>();
    private static final Map<Long, Integer> otpErrors = new HashMap<>();

    private EasyIssuanceRoutes() {
    }

    /** Forgets every code, credential and error count (ApiServer.reset). */
    static synchronized void clear() {
        outbox.clear();
        codes.clear();
        flows.clear();
        otpErrors.clear();
    }

    /** The codes sent so far, oldest first. */
    public static synchronized List<Message> outbox() {
        return new ArrayList<>(outbox);
    }

    static void addTo(ApiServer server) {
        // PersonalDataDTO {cpf, dataNascimento yyyy-MM-dd} -> CertificateRequestsDTO {nome, certificateRequests}
        server.route("POST", API + "dispositivos/pedidos", call -> {
            Person person = person(call.field("cpf"), call.field("dataNascimento"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Request request : person.pedidos) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("numero", request.numero);
                json.put("ni", person.cpf);
                json.put("telefone", person.telefone);
                json.put("hasCelular", person.telefone != null && !person.telefone.isEmpty());
                json.put("email", person.email);
                json.put("data", request.data);
                json.put("isPJ", request.isPJ);
                json.put("status", request.status.charAt(0) + request.status.substring(1).toLowerCase());
                json.put("id", hash((request.numero + "-" + person.cpf).getBytes(StandardCharsets.UTF_8)));
                list.add(json);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("nome", person.nome);
            answer.put("certificateRequests", list);
            return answer;
        });

        // SendAuthOtpRequestDTO {cpf, dataNascimento, numeroReferencia} -> {"jwt": the token sent back with the code}
        server.route("POST", API + "dispositivos/sms/otp/enviar", call -> send(call, "SMS"));
        server.route("POST", API + "dispositivos/email/otp/enviar", call -> send(call, "EMAIL"));

        // ValidateOtpRequestDTO {credencial: the send token, otp, numeroReferencia} -> {"jwt": the installation's credential}
        server.route("POST", API + "dispositivos/otp/validar", call -> {
            synchronized (EasyIssuanceRoutes.class) {
                Message sent = codes.get(call.field("credencial"));
                if (sent == null || !String.valueOf(sent.referenceNumber).equals(call.field("numeroReferencia"))) {
                    throw new Failure(403, "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO", "Código expirado. Solicite um novo código.");
                }
                long numero = sent.referenceNumber;
                if (otpErrors.getOrDefault(numero, 0) >= MAX_OTP_ERRORS) {
                    throw new Failure(403, "OTP_BLOCKED_LIMIT_AUTH_ERRORS", "Limite de tentativas excedido. Tente novamente mais tarde.");
                }
                // a code is checked once: a wrong one needs a new code
                codes.remove(call.field("credencial"));
                if (!sent.code.equals(call.field("otp"))) {
                    otpErrors.put(numero, otpErrors.getOrDefault(numero, 0) + 1);
                    throw new Failure(403, "OTP_INVALID", "Código inválido. Enviaremos um novo código.");
                }
                otpErrors.remove(numero);
                String credential = server.newSecret();
                flows.put(credential, new Flow(Requests.find(numero)));
                return Collections.singletonMap("jwt", credential);
            }
        });

        // CredencialComDispositivoDTO {credencial, dispositivo: DispositivoCadastroDTO} -> {"cadastroDispositivo": DispositivoMobileDTO}
        server.route("POST", API + "dispositivos/cadastrar-com-credencial-pedido/pedido/{reference_number}", call -> {
            JsonObject body = JsonParser.parseString(call.body).getAsJsonObject();
            Flow flow = flow(string(body, "credencial"), call.path.get("reference_number"));
            if (flow.deviceId != null) {
                throw new Failure(403, "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO", "Credencial já utilizada.");
            }
            JsonObject dispositivo = body.getAsJsonObject("dispositivo");
            String pem = string(dispositivo, "identificadorPublico");
            server.checkAttestation(string(dispositivo, "atestado"), ApiServer.publicKey(pem));
            DeviceRecord device = server.seedDevice(string(dispositivo, "nome"), string(dispositivo, "pushId"), pem);
            device.platform = string(dispositivo, "plataforma");
            device.rooted = "true".equals(string(dispositivo, "privilegiado"));
            device.attestedUntil = server.now() + ATTESTATION_VALIDITY;
            flow.deviceId = device.id;

            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", device.id);
            json.put("nome", device.name);
            json.put("atestadoAte", device.attestedUntil);
            Map<String, Object> registration = new LinkedHashMap<>();
            registration.put("dispositivo", json);
            registration.put("dataVinculacao", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(server.now())));
            return Collections.singletonMap("cadastroDispositivo", registration);
        });

        // FacialBiometricsDTO {credencial, hashBiometria: JWT of the caller with "bio", biometriaFacial: Base64 JPEG} -> {"jwt": installation token}
        server.route("POST", API + "dispositivos/{device_id}/pedido/{reference_number}/validar/biometria/instalacao", call -> {
            DeviceRecord device = call.caller("device_id");
            Flow flow = flow(call.field("credencial"), call.path.get("reference_number"));
            if (flow.deviceId != null && flow.deviceId != device.id) {
                throw new Failure(403, "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO", "Credencial de outro dispositivo.");
            }
            byte[] image;
            String bio;
            try {
                image = Base64.getDecoder().decode(call.field("biometriaFacial"));
                String jwt = call.field("hashBiometria");
                JwtClaims claims = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                        .setSkipSignatureVerification().build().processToClaims(jwt);
                bio = server.verify(jwt) == device ? claims.getStringClaimValue("bio") : null;
            } catch (Exception e) {
                image = new byte[0];
                bio = null;
            }
            if (bio == null || !bio.equals(hash(image))) {
                throw new Failure(401, "FACIAL_BIOMETRIC_AUTH_ERROR", "Biometria facial não confere com a assinatura do dispositivo.");
            }
            String reference = flow.request.person.biometriaFacial;
            if (reference == null) {
                throw new Failure(403, "REQUESTER_FACIAL_BIOMETRIC_ABSENCE", "Não há biometria facial do titular para comparação.");
            }
            double[] tone = skinTone(image);
            if (tone == null) {
                throw new Failure(403, "LIVENESS_BQI", "A imagem do rosto não tem qualidade suficiente.");
            }
            int rgb = Integer.parseInt(reference, 16);
            double distance = Math.sqrt(Math.pow(tone[0] - (rgb >> 16 & 0xff), 2) + Math.pow(tone[1] - (rgb >> 8 & 0xff), 2)
                    + Math.pow(tone[2] - (rgb & 0xff), 2));
            if (distance > FACE_TOLERANCE) {
                throw new Failure(401, "FACIAL_BIOMETRIC_AUTH_ERROR", "O rosto não confere com a biometria do titular.");
            }
            synchronized (EasyIssuanceRoutes.class) {
                flow.deviceId = device.id;
                flow.installToken = server.newSecret();
            }
            return Collections.singletonMap("jwt", flow.installToken);
        });

        // PreIssuanceWithTokenDTO {credencialInstalacao, numeroReferencia} -> PreEmissaoDTO (the term for a new certificate)
        server.route("POST", API + "dispositivos/{device_id}/pedido/{reference_number}/pre-instalacao-certificado", call -> {
            return IssuanceRoutes.preIssuance(installation(call).request);
        });

        // IssuanceWithTokenDTO {numeroReferencia, nome, pin, credencialInstalacao} -> models.Certificate with its "chave"
        server.route("POST", API + "dispositivos/{device_id}/pedido/{reference_number}/instalar-certificado", call -> {
            Flow flow = installation(call);
            Request request = flow.request;
            String pin = call.field("pin");
            Issued issued = request.certificado;
            if (issued == null) {
                String name = call.field("nome");
                if (name == null || name.trim().isEmpty()) {
                    throw new Failure(400, "REQUISICAO_INVALIDA", "Informe o nome do certificado.");
                }
                if (pin == null || pin.length() < IssuanceRoutes.PIN_MIN_LENGTH) {
                    throw new Failure(400, "INVALID_PIN", "O PIN deve ter pelo menos " + IssuanceRoutes.PIN_MIN_LENGTH + " caracteres.");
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
            synchronized (EasyIssuanceRoutes.class) {
                flows.values().remove(flow);
            }
            CertificateRecord certificate = server.seedCertificate(flow.deviceId, issued.nome, request.person.cpf);
            certificate.pin = issued.pin;
            certificate.emailX509 = request.person.email;
            certificate.emailRecuperacao = issued.emailRecuperacao;
            Map<String, Object> json = certificate.toJson();
            json.put("chave", certificate.chave);
            return json;
        });
    }

    /** The person with this CPF and birth date; 404 otherwise. */
    private static Person person(String cpf, String birthDate) throws Failure {
        for (Person person : Requests.people()) {
            if (person.cpf.equals(cpf) && person.dataNascimento.equals(birthDate)) {
                return person;
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Nenhum pedido encontrado para o CPF e a data de nascimento informados.");
    }

    /** Sends a new code for a request of the person by the channel, into the outbox. */
    private static Object send(Call call, String channel) throws Failure {
        Person person = person(call.field("cpf"), call.field("dataNascimento"));
        Request request = null;
        for (Request candidate : person.pedidos) {
            if (String.valueOf(candidate.numero).equals(call.field("numeroReferencia"))) {
                request = candidate;
            }
        }
        if (request == null) {
            throw new Failure(404, "NAO_ENCONTRADO", "Pedido não encontrado.");
        }
        if (!INSTALLABLE.contains(request.status)) {
            throw new Failure(403, "CERTIFICATE_REQUEST_STATUS_INSTALL_NOT_POSSIBLE", "A situação do pedido não permite a instalação.");
        }
        String to = "SMS".equals(channel) ? person.telefone : person.email;
        if (to == null || to.isEmpty()) {
            throw new Failure(400, "REQUISICAO_INVALIDA", "Canal de envio indisponível para este pedido.");
        }
        synchronized (EasyIssuanceRoutes.class) {
            Message message = new Message(channel, to, request.numero, String.format("%06d", random.nextInt(1000000)));
            outbox.add(message);
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            codes.put(token, message);
            return Collections.singletonMap("jwt", token);
        }
    }

    /** The installation the credential opens for this reference number; 403 otherwise. */
    private static synchronized Flow flow(String credential, String referenceNumber) throws Failure {
        Flow flow = credential == null ? null : flows.get(credential);
        if (flow == null || !String.valueOf(flow.request.numero).equals(referenceNumber)) {
            throw new Failure(403, "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO", "Instalação não autorizada ou expirada. Recomece.");
        }
        return flow;
    }

    /** The installation whose face check gave the token in credencialInstalacao, for the caller and the path's request. */
    private static Flow installation(Call call) throws Failure {
        DeviceRecord device = call.caller("device_id");
        String token = call.field("credencialInstalacao");
        synchronized (EasyIssuanceRoutes.class) {
            for (Flow flow : flows.values()) {
                if (token != null && token.equals(flow.installToken) && flow.deviceId != null && flow.deviceId == device.id
                        && String.valueOf(flow.request.numero).equals(call.path.get("reference_number"))) {
                    return flow;
                }
            }
        }
        throw new Failure(403, "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO", "Instalação não autorizada ou expirada. Recomece.");
    }

    /**
     * The mean RGB of the picture's skin-toned pixels (YCbCr: 77 <= Cb <= 127, 133 <= Cr <= 173,
     * luma above 40), or null when it is no picture or they are under a tenth of it.
     */
    private static double[] skinTone(byte[] jpeg) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (Exception e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        double[] sum = new double[3];
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                double luma = 0.299 * r + 0.587 * g + 0.114 * b;
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                if (luma > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                    sum[0] += r;
                    sum[1] += g;
                    sum[2] += b;
                    count++;
                }
            }
        }
        if (count < image.getWidth() * image.getHeight() / 10) {
            return null;
        }
        return new double[]{sum[0] / count, sum[1] / count, sum[2] / count};
    }

    /** SHA-256, Base64, as ObfuscateKeyInstallation.generateHash computes it. */
    private static String hash(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
