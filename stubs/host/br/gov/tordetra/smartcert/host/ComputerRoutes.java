package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's computer endpoints (ws/ComputerWS): the computers paired with a device, pairing one
 * from the data its QR code gave the phone (name and identificadorUnico), and revoking one. A
 * computer paired again (same identificadorUnico) keeps its id and takes the new name and date.
 * State is kept here and emptied by ApiServer.reset(); runs and tests read and seed it.
 */
public final class ComputerRoutes {

    /** A computer paired with one device. */
    public static class ComputerRecord {
        public long id;
        public long deviceId;
        public String name;
        public String uniqueId;
        public Date date;

        /** The JSON of models.Computer. */
        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("nome", name);
            json.put("identificadorUnico", uniqueId);
            json.put("dataAutorizacao", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date));
            return json;
        }
    }

    private static final Map<Long, ComputerRecord> computers = new LinkedHashMap<>();
    private static long nextId = 1;

    private ComputerRoutes() {
    }

    /** Forgets every computer (ApiServer.reset). */
    static synchronized void clear() {
        computers.clear();
        nextId = 1;
    }

    /** The computers paired with the device, in pairing order. */
    public static synchronized List<ComputerRecord> computers(long deviceId) {
        List<ComputerRecord> list = new ArrayList<>();
        for (ComputerRecord computer : computers.values()) {
            if (computer.deviceId == deviceId) {
                list.add(computer);
            }
        }
        return list;
    }

    /** Pairs a computer with the device, as POST maquinas does. */
    public static ComputerRecord pair(ApiServer server, long deviceId, String name, String uniqueId) {
        Date date = new Date(server.now());
        synchronized (ComputerRoutes.class) {
            for (ComputerRecord computer : computers(deviceId)) {
                if (computer.uniqueId.equals(uniqueId)) {
                    computer.name = name;
                    computer.date = date;
                    return computer;
                }
            }
            ComputerRecord computer = new ComputerRecord();
            computer.id = nextId++;
            computer.deviceId = deviceId;
            computer.name = name;
            computer.uniqueId = uniqueId;
            computer.date = date;
            computers.put(computer.id, computer);
            return computer;
        }
    }

    /** Unpairs a computer (as when it is revoked elsewhere); false when the server did not know it. */
    public static synchronized boolean revoke(long computerId) {
        return computers.remove(computerId) != null;
    }

    static void addTo(ApiServer server) {
        // the caller's computers, as models.Computer JSON
        server.route("GET", API + "dispositivos/{device}/maquinas", call -> {
            DeviceRecord device = call.caller("device");
            List<Map<String, Object>> list = new ArrayList<>();
            for (ComputerRecord computer : computers(device.id)) {
                list.add(computer.toJson());
            }
            return list;
        });

        // models.Computer {"nome", "identificadorUnico"} -> models.Authorization {"id", "maquina"}
        server.route("POST", API + "dispositivos/{device}/maquinas", call -> {
            DeviceRecord device = call.caller("device");
            String name = call.field("nome");
            String uniqueId = call.field("identificadorUnico");
            if (name == null || name.trim().isEmpty() || uniqueId == null || uniqueId.isEmpty()) {
                throw new Failure(400, "REQUISICAO_INVALIDA", "Nome e identificador do computador são obrigatórios.");
            }
            ComputerRecord computer = pair(server, device.id, name, uniqueId);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", computer.id);
            json.put("maquina", computer.toJson());
            return json;
        });

        // revokes one of the caller's computers
        server.route("DELETE", API + "dispositivos/{device}/maquinas/{computer}", call -> {
            DeviceRecord device = call.caller("device");
            synchronized (ComputerRoutes.class) {
                ComputerRecord computer;
                try {
                    computer = computers.get(Long.valueOf(call.path.get("computer")));
                } catch (NumberFormatException e) {
                    computer = null;
                }
                if (computer == null || computer.deviceId != device.id) {
                    throw new Failure(404, "NAO_ENCONTRADO", "Computador não encontrado.");
                }
                computers.remove(computer.id);
            }
            return null;
        });
    }
}
