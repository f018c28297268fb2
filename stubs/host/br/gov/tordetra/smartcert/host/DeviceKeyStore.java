/*
 * Gives the app the JCA keystore, RSA key generator and RSA cipher it asks the phone for. Each
 * generated key and its self-signed certificate go into one static map that every KeyStore
 * instance shares, until install() empties it or delete() drops an alias. The keys and ciphers are
 * ordinary JDK ones, so nothing is bound to hardware.
 */
package br.gov.tordetra.smartcert.host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the phone's Android keystore, which Robolectric does not have: JCA providers under
 * the names the app asks for. "AndroidKeyStore" gives the KeyStore and the RSA KeyPairGenerator
 * (initialized with a KeyGenParameterSpec or a KeyPairGeneratorSpec: alias, key size, certificate
 * subject, serial and dates); "AndroidKeyStoreBCWorkaround" and "AndroidOpenSSL" give the
 * RSA/ECB/PKCS1Padding Cipher. Keys live in memory for the run, each with a self-signed certificate;
 * the crypto is the JDK's (SunRsaSign, SunJCE).
 */
public final class DeviceKeyStore extends Provider {

    public static final String[] NAMES = {"AndroidKeyStore", "AndroidKeyStoreBCWorkaround", "AndroidOpenSSL"};

    /** The keystore's entries by alias, shared by every KeyStore instance as on the phone. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private DeviceKeyStore(String name) {
        super(name, "1.0", "Stand-in for the phone's " + name);
        if (name.equals(NAMES[0])) {
            add("KeyStore", name, Store::new);
            add("KeyPairGenerator", "RSA", RsaGenerator::new);
        } else {
            add("Cipher", "RSA/ECB/PKCS1Padding", RsaCipher::new);
        }
    }

    /** Adds the providers after the platform's (a default lookup never picks them) and empties the keystore. */
    public static void install() {
        ENTRIES.clear();
        for (String name : NAMES) {
            Security.removeProvider(name);
            Security.addProvider(new DeviceKeyStore(name));
        }
    }

    /** Removes one key, as a wiped or restored phone would have lost it. */
    public static void delete(String alias) {
        ENTRIES.remove(alias);
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, spi.get().getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    private static final class Entry {
        final PrivateKey key;
        final X509Certificate certificate;
        final Date created = new Date();

        Entry(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** KeyStore "AndroidKeyStore": load(null), then entries by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // The key returned is the JDK's own RSA private key, whose encoded form can be read,
            // unlike a key from the phone's keystore, which gives no encoding.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            // Only the first certificate passed to engineSetKeyEntry is kept, so the chain always
            // has one entry, whereas the platform keystore returns the whole chain it was given.
            return entry == null ? null : new Certificate[]{entry.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Secret keys are refused here, though the platform keystore can hold them.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only a private key with its certificate is kept");
            }
            ENTRIES.put(alias, new Entry((PrivateKey) key, (X509Certificate) chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The platform keystore can keep trusted certificate entries; here setting one always
            // fails, and engineIsCertificateEntry always gives false.
            throw new KeyStoreException("Certificates alone are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().certificate.equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore is not written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The keystore loads from null only");
            }
        }
    }

    /** KeyPairGenerator "RSA" of "AndroidKeyStore": generates, stores under the spec's alias, returns the pair. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int size;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Use a KeyGenParameterSpec or KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                // Only the alias, key size, subject, serial and dates are read. Purposes, paddings
                // and user-authentication requirements in the spec are ignored, so the key can be
                // used at any time for any operation, which the platform keystore would refuse.
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                    size = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize();
                }
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore();
                end = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                start = spec.getStartDate();
                end = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("Use a KeyGenParameterSpec or KeyPairGeneratorSpec");
            }
            if (size <= 0) {
                size = 2048;
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                X500Principal name = subject != null ? subject : new X500Principal("CN=" + alias);
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, serial != null ? serial : BigInteger.ONE,
                        start != null ? start : new Date(), end != null ? end : new Date(System.currentTimeMillis() + 20L * 365 * 86400000L),
                        name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(alias, new Entry(pair.getPrivate(), certificate));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    /** Cipher "RSA/ECB/PKCS1Padding" of "AndroidKeyStoreBCWorkaround" and "AndroidOpenSSL", done by SunJCE. */
    public static final class RsaCipher extends CipherSpi {
        private final Cipher cipher;

        public RsaCipher() {
            try {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
