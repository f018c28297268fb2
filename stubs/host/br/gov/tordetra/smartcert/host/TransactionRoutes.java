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
 * The server's history of what was done with a certificate (ws/TransactionWS), newest first, in
 * pages of PAGE_SIZE: the header content-range reads "page/last page", and the answer is 206 while
 * pages follow and 200 on the last one. Other routes record() what they do; runs and tests may
 * record more. State is kept here and emptied by ApiServer.reset().
 */
public final class TransactionRoutes {

    public static final int PAGE_SIZE = 10;
    /** The kinds the app names (models.Trans.Type), as the server words them. */
    public static final String CERTIFICADO_REMOVIDO = "Desinstalação de Certificado";
    public static final String CERTIFICADO_REMOVIDO_DISPOSITIVO_REMOTO = "Desvinculação de Dispositivo";
    public static final String VINCULACAO_EMAIL_CERTIFICADO = "Vinculação de E-mail";

    /** One entry of a certificate's history (models.Trans). */
    public static final class TransactionRecord {
        public CertificateRecord certificate;
        public Date date;
        public String type;
        public String device;
        public String computer;
        public String app;
        public String contact;

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("data", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date));
            json.put("ni", certificate.ni);
            json.put("tipo", type);
            json.put("maquina", computer);
            json.put("aplicativo", app);
            json.put("contato", contact);
            json.put("certificado", certificate.name);
            json.put("dispositivoAfetado", device);
            return json;
        }
    }

    private static final List<TransactionRecord> transactions = new ArrayList<>();

    private TransactionRoutes() {
    }

    /** Forgets the history (ApiServer.reset). */
    static synchronized void clear() {
        transactions.clear();
    }

    /** Adds an entry for the certificate, dated now on the server's clock; returns it for the caller to fill in. */
    public static TransactionRecord record(ApiServer server, CertificateRecord certificate, String type, String device) {
        TransactionRecord transaction = new TransactionRecord();
        transaction.certificate = certificate;
        transaction.date = new Date(server.now());
        transaction.type = type;
        transaction.device = device;
        synchronized (TransactionRoutes.class) {
            transactions.add(transaction);
        }
        return transaction;
    }

    static void addTo(ApiServer server) {
        // ?page=n (from 1; absent: 1) of the certificate's history, newest first
        server.route("GET", API + "dispositivos/{device}/transacoes/{certificate}", call -> {
            DeviceRecord device = call.caller("device");
            CertificateRecord certificate = CertificateManagementRoutes.certificate(server, device, call.path.get("certificate"));
            long page;
            try {
                page = call.query("page") == null ? 1 : Long.parseLong(call.query("page"));
            } catch (NumberFormatException e) {
                throw new Failure(400, "REQUISICAO_INVALIDA", "Página inválida.");
            }
            List<TransactionRecord> history = new ArrayList<>();
            synchronized (TransactionRoutes.class) {
                for (TransactionRecord transaction : transactions) {
                    if (CertificateManagementRoutes.same(transaction.certificate, certificate)) {
                        history.add(0, transaction);
                    }
                }
            }
            history.sort((a, b) -> b.date.compareTo(a.date));
            long last = Math.max(1, (history.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            if (page < 1) {
                throw new Failure(400, "REQUISICAO_INVALIDA", "Página inválida.");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = (int) ((page - 1) * PAGE_SIZE); i < Math.min(history.size(), page * PAGE_SIZE); i++) {
                list.add(history.get(i).toJson());
            }
            call.reply(page < last ? 206 : 200, "content-range", page + "/" + last);
            return list;
        });
    }
}
