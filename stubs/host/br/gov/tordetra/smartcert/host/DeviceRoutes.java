package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;
import static br.gov.tordetra.smartcert.host.ApiServer.ATTESTATION_VALIDITY;

import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.security.PublicKey;
import java.util.Collections;

/**
 * The server's device endpoints (ws/DeviceWS) that AttestationManager's secure call, the push
 * token and the legacy update use: the server time, attestation renewal, JWT renewal, push id and
 * legacy registration update.
 */
final class DeviceRoutes {

    private DeviceRoutes() {
    }

    static void addTo(ApiServer server) {
        // {"agora": server time in ms}; the app signs its next JWT with it and compares it with atestadoAte
        server.route("GET", API + "dispositivos/timestamp/agora", call -> Collections.singletonMap("agora", server.now()));

        // {"atestado": SafetyNet JWS over the device key} -> {"atestadoAte": until when the attestation holds}
        server.route("PUT", API + "dispositivos/{idDispositivo}/renovar-atestado", call -> {
            DeviceRecord device = call.caller("idDispositivo");
            server.checkAttestation(call.field("atestado"), device.publicKey);
            device.attestedUntil = server.now() + ATTESTATION_VALIDITY;
            return Collections.singletonMap("atestadoAte", device.attestedUntil);
        });

        // header x-push-id must be the device's push id -> {"jwt": a new JWT of this server}
        server.route("GET", API + "dispositivos/{idDispositivo}/renovar-token", call -> {
            DeviceRecord device = call.caller("idDispositivo");
            if (device.pushId == null || !device.pushId.equals(call.header("x-push-id"))) {
                throw new Failure(403, "NAO_AUTORIZADO", "Identificador de push não confere.");
            }
            return Collections.singletonMap("jwt", server.issueToken(device.id));
        });

        // {"pushId": the phone's new push token}
        server.route("PUT", API + "dispositivos/{device}/atualizar-push-id", call -> {
            DeviceRecord device = call.caller("device");
            String pushId = call.field("pushId");
            if (pushId == null || pushId.isEmpty()) {
                throw new Failure(400, "REQUISICAO_INVALIDA", "Identificador de push ausente.");
            }
            device.pushId = pushId;
            return null;
        });

        // CadastroLegadoDTO: the device's (server) JWT in "token", its key, push id and a SafetyNet JWS over that key
        server.route("PUT", API + "dispositivos/{idDispositivo}/atualizar-cadastro-legado", call -> {
            DeviceRecord device = call.caller("idDispositivo");
            if (server.verify(call.field("token")) != device) {
                throw new Failure(401, "NAO_AUTORIZADO", "Token do dispositivo inválido.");
            }
            PublicKey key = ApiServer.publicKey(call.field("identificadorPublico"));
            server.checkAttestation(call.field("atestado"), key);
            device.publicKey = key;
            device.name = call.field("nome");
            device.pushId = call.field("pushId");
            device.platform = call.field("plataforma");
            device.rooted = "true".equals(call.field("privilegiado"));
            device.attestedUntil = server.now() + ATTESTATION_VALIDITY;
            return Collections.singletonMap("atestadoAte", device.attestedUntil);
        });
    }
}
