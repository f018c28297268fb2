package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's certificate endpoints (ws/CertificateWS) that UpdateService uses: the device's
 * certificates, and a new installation secret pushed to the phone.
 */
final class CertificateRoutes {

    private CertificateRoutes() {
    }

    static void addTo(ApiServer server) {
        // the caller's certificates, as models.Certificate JSON
        server.route("GET", API + "dispositivos/{device}/certificados", call -> {
            DeviceRecord device = call.caller("device");
            List<Map<String, Object>> list = new ArrayList<>();
            for (CertificateRecord certificate : server.certificates(device.id)) {
                list.add(certificate.toJson());
            }
            return list;
        });

        // issues a new secret for the installation and pushes {"instalacao", "chave"} to the device (UpdateService.updateCertificate)
        server.route("POST", API + "dispositivos/{device}/chave/instalacao/{installation}", call -> {
            DeviceRecord device = call.caller("device");
            for (CertificateRecord certificate : server.certificates(device.id)) {
                if (certificate.installation.equals(call.path.get("installation"))) {
                    certificate.chave = server.newSecret();
                    Map<String, String> data = new LinkedHashMap<>();
                    data.put("instalacao", certificate.installation);
                    data.put("chave", certificate.chave);
                    server.push(device.pushId, data);
                    return null;
                }
            }
            throw new Failure(404, "NAO_ENCONTRADO", "Instalação não encontrada neste dispositivo.");
        });
    }
}
