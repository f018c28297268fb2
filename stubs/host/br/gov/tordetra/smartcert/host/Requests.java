package br.gov.tordetra.smartcert.host;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificate requests the server knows, seeded from requests.json beside this class: people
 * (nome, cpf, dataNascimento yyyy-MM-dd, telefone, email) and each one's requests (numero, the
 * reference number; codigoAcesso and senhaRelacionamento, the credentials; data, isPJ, status; and,
 * once issued, certificado with its nome, pin and emailRecuperacao). reset() reads the file again,
 * so what a run changes (a certificate issued) lasts until the server is emptied.
 */
public final class Requests {


    private static List<Person> people = new ArrayList<>();

    private Requests() {
    }

    /** A person with certificate requests. */
    public static class Person {
        public String nome;
        public String cpf;
        public String dataNascimento;
        public String telefone;
        public String email;
        /** The face on record for the face check: its skin tone as RGB hex ("E0AC8C"); null: none. */
        public String biometriaFacial;
        public List<Request> pedidos = new ArrayList<>();
    }

    /** One certificate request and the credentials that give access to it. */
    public static class Request {
        public Long numero;
        public String codigoAcesso;
        public String senhaRelacionamento;
        public String data;
        public Boolean isPJ;
        public String status;
        /** Null until the certificate is issued. */
        public Issued certificado;
        /** The person who made the request. */
        public transient Person person;
        /** The devices the request was pre-issued to, which may now issue or install its certificate. */
        public transient List<Long> devices = new ArrayList<>();
    }

    /** The certificate a request gave: the name and PIN its owner chose and its recovery e-mail. */
    public static class Issued {
        public String nome;
        public String pin;
        public String emailRecuperacao;
    }

    private static class Data {
        List<Person> pessoas = new ArrayList<>();
    }

    /** Reads the data file again, forgetting what runs changed. */
    public static synchronized void reset() {
        try (InputStream in = open()) {
            Data data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            for (Person person : data.pessoas) {
                for (Request request : person.pedidos) {
                    request.person = person;
                }
            }
            people = data.pessoas;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<Person> people() {
        return people;
    }

    /** The request with this reference number, or null. */
    public static synchronized Request find(Long numero) {
        for (Person person : people) {
            for (Request request : person.pedidos) {
                if (request.numero.equals(numero)) {
                    return request;
                }
            }
        }
        return null;
    }

    private static InputStream open() throws IOException {
        return Requests.class.getResourceAsStream("requests.json");
    }
}
