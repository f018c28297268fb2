/*
 * Both routes find the caller's certificate by comparing its id as a string (404 when none
 * matches), check the PIN or token by exact match (401), then sign; a hash that is not Base64 or
 * does not decode to 32 bytes gives 400. The key is RSA 2048, and the certificate is self-issued:
 * its serial is the record id, it is valid from one minute before creation to the record's
 * expiration, and its CN is name and ni joined by a colon, with O from ac. Keys are kept per
 * record and made under the map's lock, so two first calls share one key.
 */
package br.gov.tordetra.smartcert.host;

import static br.gov.tordetra.smartcert.host.ApiServer.API;

import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.ApiServer.DeviceRecord;
import br.gov.tordetra.smartcert.host.ApiServer.Failure;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSAbsentContent;
import org.spongycastle.cms.CMSAttributeTableGenerator;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The server's signing endpoints (ws/SignWS): the app sends the Base64 SHA-256 "hash" of what it
 * signs, the certificate id and its PIN (plain, as the app sends it) or the access token issued for
 * fingerprint use; the answer's "assinatura" is a Base64 DER detached CMS (PKCS#7) made with that
 * certificate's key, whose signed attributes carry the hash as message digest. Each certificate
 * record gets its key pair and self-signed X.509 certificate the first time it signs.
 */
public final class SignRoutes {

    /** One key per certificate record; a record dropped by ApiServer.reset() takes its key with it. */
    private static final Map<CertificateRecord, KeyAndCertificate> KEYS = Collections.synchronizedMap(new WeakHashMap<>());

    private SignRoutes() {
    }

    static void addTo(ApiServer server) {
        server.route("POST", API + "dispositivos/{device}/assinar", call -> {
            CertificateRecord certificate = certificate(server, call.caller("device"), call.field("certificadoId"));
            if (certificate.pin == null || !certificate.pin.equals(call.field("certificadoPIN"))) {
                throw new Failure(401, "INVALID_PIN", "PIN inválido.");
            }
            return sign(certificate, call.field("hash"));
        });

        server.route("POST", API + "dispositivos/{device}/assinar/access-token", call -> {
            CertificateRecord certificate = certificate(server, call.caller("device"), call.field("certificadoId"));
            if (certificate.accessToken == null || !certificate.accessToken.equals(call.field("accessToken"))) {
                throw new Failure(401, "CREDENTIALS_401", "Token de acesso inválido.");
            }
            return sign(certificate, call.field("hash"));
        });
    }

    /** The X.509 certificate whose key signs for the record (made on first use). */
    public static X509Certificate certificateOf(CertificateRecord certificate) {
        return keyOf(certificate).certificate;
    }

    private static CertificateRecord certificate(ApiServer server, DeviceRecord device, String id) throws Failure {
        for (CertificateRecord certificate : server.certificates(device.id)) {
            if (String.valueOf(certificate.id).equals(id)) {
                return certificate;
            }
        }
        throw new Failure(404, "NAO_ENCONTRADO", "Certificado não encontrado neste dispositivo.");
    }

    private static Map<String, String> sign(CertificateRecord certificate, String hash) throws Exception {
        final byte[] digest;
        try {
            digest = Base64.getDecoder().decode(hash);
        } catch (Exception e) {
            throw new Failure(400, "SIGN_FAIL", "Hash inválido.");
        }
        if (digest.length != 32) {
            throw new Failure(400, "SIGN_FAIL", "Hash inválido.");
        }
        KeyAndCertificate key = keyOf(certificate);

        // the digest the generator computes over the (absent) content gives way to the one received
        CMSAttributeTableGenerator signedAttributes = parameters -> {
            Map<Object, Object> withHash = new HashMap<>(parameters);
            withHash.put(CMSAttributeTableGenerator.DIGEST, digest);
            return new DefaultSignedAttributeTableGenerator().getAttributes(withHash);
        };
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key.privateKey);
        SignerInfoGenerator signerInfo = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(signedAttributes).build(signer, key.certificate);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signerInfo);
        generator.addCertificates(new JcaCertStore(Collections.singletonList(key.certificate)));

        Map<String, String> json = new LinkedHashMap<>();
        json.put("assinatura", Base64.getEncoder().encodeToString(generator.generate(new CMSAbsentContent(), false).getEncoded()));
        return json;
    }

    private static KeyAndCertificate keyOf(CertificateRecord certificate) {
        synchronized (KEYS) {
            KeyAndCertificate key = KEYS.get(certificate);
            if (key == null) {
                key = new KeyAndCertificate(certificate);
                KEYS.put(certificate, key);
            }
            return key;
        }
    }

    private static final class KeyAndCertificate {
        final PrivateKey privateKey;
        final X509Certificate certificate;

        KeyAndCertificate(CertificateRecord record) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                        .addRDN(BCStyle.CN, record.name + ":" + record.ni).addRDN(BCStyle.O, record.ac).build();
                Date from = new Date(System.currentTimeMillis() - 60000L);
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(record.id),
                        from, record.expiration, subject, pair.getPublic());
                privateKey = pair.getPrivate();
                certificate = new JcaX509CertificateConverter()
                        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
