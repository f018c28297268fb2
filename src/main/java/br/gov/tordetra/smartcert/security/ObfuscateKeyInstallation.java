/*
 * Keeps RSA key pairs in the Android Keystore and uses them to protect and sign data. A device key
 * pair, found under an alias from Preferences and created on first request, supplies the PEM
 * public key, the key for generateSignedHash and the JWT signing key. A second kind of key pair
 * lives under each certificate's installation value: maskKeyInstallation creates it and replaces
 * the certificate's charade with RSA ciphertext, and unmaskKeyInstallation or
 * getCipher(certificate) later decrypts that ciphertext. cryptTokenCertificate and
 * decryptTokenCertificate wrap tokens in CMS enveloped data for a keystore entry. Every operation
 * loads a fresh keystore instance, and most failures are printed and turned into null, false or an
 * empty string, so callers must check the result.
 */
package br.gov.tordetra.smartcert.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.ws.Config;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.StringUtil;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.KeyTransRecipientInformation;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class ObfuscateKeyInstallation {

	/**
	 * Used for Preferences lookups, the pre-Marshmallow key generation spec and ErrorHandler
	 * messages.
	 */
	private Context context;

	public ObfuscateKeyInstallation(Context context) {
		this.context = context;
	}

	public String getDevicePublicKeyAsPem() {
		// Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
		// line. A null from getDevicePublicKey throws NullPointerException here.
		return "-----BEGIN PUBLIC KEY-----\n" +
				StringUtil.newStringUtf8(Base64.encode(this.getDevicePublicKey().getEncoded(), Base64.DEFAULT)) +
				"-----END PUBLIC KEY-----\n";
	}

	public PublicKey getDevicePublicKey() {

		try {

			// The alias is read again on every call, so the key pair used always follows the alias
			// currently stored in Preferences.
			String deviceAlias = Preferences.instance(context).getDeviceAlias();
			KeyStore keyStore = this.createAndroidKeyStore();
			Certificate cert = keyStore.getCertificate(deviceAlias);

			// A missing certificate means no device key pair exists yet. One is generated with
			// sign/verify purposes and looked up again.
			if (cert == null) {
				this.createAndroidKeyStoreAsymmetricKey(deviceAlias, KeyProperties.KEY_ALGORITHM_RSA);
				cert = keyStore.getCertificate(deviceAlias);
			}

			if (cert != null)
				return cert.getPublicKey();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		return null;
	}

	public PrivateKey getDevicePrivateKey() {

		try {

			String deviceAlias = Preferences.instance(context).getDeviceAlias();
			KeyStore keyStore = this.createAndroidKeyStore();
			// Keystore entries need no password, hence null. A null result means the alias is
			// absent and triggers the same lazy creation as getDevicePublicKey.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(deviceAlias, null);

			if (privateKey == null) {
				this.createAndroidKeyStoreAsymmetricKey(deviceAlias, KeyProperties.KEY_ALGORITHM_RSA);
				privateKey = (PrivateKey) keyStore.getKey(deviceAlias, null);
			}

			if (privateKey != null)
				return privateKey;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns true only when both the key generation and the encryption finish. If encryption
	 * fails after the key pair was created, the key pair stays in the keystore and charade is left
	 * unchanged.
	 */
	public boolean maskKeyInstallation(br.gov.tordetra.smartcert.models.Certificate certificate) {

		try {

			String installation = certificate.installation;
			KeyStore keyStore = createAndroidKeyStore();

			// This must run first, because encryptKeyInstallation reads the public key from the
			// certificate stored under the installation alias.
			this.createAndroidKeyStoreAsymmetricKey(installation);
			this.encryptKeyInstallation(keyStore, certificate);

			return true;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the plaintext charade, or null on any listed failure.
	 */
	public String unmaskKeyInstallation(br.gov.tordetra.smartcert.models.Certificate certificate) {

		try {

			KeyStore keyStore = createAndroidKeyStore();
			return decryptKeyInstallation(keyStore, certificate);

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}

		return null;
	}

	public Boolean hasEntryAndroidKeyStore(br.gov.tordetra.smartcert.models.Certificate certificate) {

		Boolean result = false;

		try {

			KeyStore keyStore = this.createAndroidKeyStore();
			// This reports true whenever any key is stored under the installation alias, with no
			// check of what kind of key it is.
			Key key = keyStore.getKey(certificate.installation, null);
			result = (key != null);

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}

		return result;
	}

	private KeyStore createAndroidKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException {

		final String ANDROID_KEY_STORE = "AndroidKeyStore";
		KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE, ANDROID_KEY_STORE);
		// The Android Keystore must be loaded, with a null parameter, before entries can be read.
		keyStore.load(null);

		return keyStore;
	}

	/**
	 * Encrypts the token for the certificate stored under identification. The content is encrypted
	 * with AES-128-CBC, and the content key is wrapped for that certificate's RSA key. Returns
	 * line-wrapped Base64 text, or an empty string after reporting through ErrorHandler. The token
	 * bytes use the platform default charset, as does the decoding in decryptTokenCertificate.
	 */
	public String cryptTokenCertificate(String identification, String token) {

		String cryptToken = "";

		try {

			KeyStore keyStore = createAndroidKeyStore();
			Certificate cert = keyStore.getCertificate(identification);
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			// A missing alias gives a null certificate, and the failure here falls into the
			// generic catch.
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) cert));
			CMSProcessableByteArray plain = new CMSProcessableByteArray(token.getBytes());
			CMSEnvelopedData data = gen.generate(plain, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());

			cryptToken = Base64.encodeToString(data.getEncoded(), Base64.DEFAULT);

		} catch (Exception e) {
			ErrorHandler.handle(context, "Falha no processo de criptografia");
		}

		return cryptToken;
	}

	public String decryptTokenCertificate(String identification, String encryptedBytes) {

		String data = "";

		try {

			KeyStore keyStore = createAndroidKeyStore();
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(identification, null);
			CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64.decode(encryptedBytes, Base64.DEFAULT));
			Collection recipients = enveloped.getRecipientInfos().getRecipients();
			// Only the first recipient is used, which matches the single recipient added by
			// cryptTokenCertificate.
			KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();
			JceKeyTransRecipient recipient = new JceKeyTransEnvelopedRecipient(privateKey);
			byte[] bytes = recipientInfo.getContent(recipient);

			data = new String(bytes);

		} catch (Exception e) {
			ErrorHandler.handle(context, "Falha no processo de criptografia");
		}

		return data;
	}

	/**
	 * Creates the key pair used for charade. On Marshmallow and later it is limited to
	 * encrypt/decrypt with ECB and PKCS#1 padding.
	 */
	private KeyPair createAndroidKeyStoreAsymmetricKey(String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		final String ANDROID_KEY_STORE = "AndroidKeyStore";
		final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.initGeneratorWithKeyGenParameterSpec(keyPairGenerator, alias);
		} else {
			this.initGeneratorWithKeyPairGeneratorSpec(keyPairGenerator, alias);
		}

		return keyPairGenerator.generateKeyPair();
	}

	/**
	 * Creates the device key pair. Callers always pass RSA. On Marshmallow and later it is a
	 * 2048-bit key with public exponent 65537, sign/verify purposes, PKCS#1 signature padding and
	 * SHA-256/SHA-512 digests.
	 */
	private KeyPair createAndroidKeyStoreAsymmetricKey(String alias, String algorithm) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		final String ANDROID_KEY_STORE = "AndroidKeyStore";
		final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, ANDROID_KEY_STORE);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias,
						KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
					.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
					.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
					.build());
		} else {
			this.initGeneratorWithKeyPairGeneratorSpec(keyPairGenerator, alias);
		}

		return keyPairGenerator.generateKeyPair();
	}

	private void initGeneratorWithKeyGenParameterSpec(KeyPairGenerator keyPairGenerator, String alias)
			throws InvalidAlgorithmParameterException {
		// The block mode and padding set here match the RSA/ECB/PKCS1Padding transformation in
		// getCipher, and the keystore only allows the key to be used with what was declared here.
		keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
				.build());
	}

	private void initGeneratorWithKeyPairGeneratorSpec(KeyPairGenerator keyPairGenerator, String alias)
			throws InvalidAlgorithmParameterException {

		Date startDate = Calendar.getInstance().getTime();
		Date endDate = Calendar.getInstance().getTime();
		endDate.setTime(startDate.getTime() * 20);

		// The legacy spec needs a self-signed certificate, so it sets a subject built from the
		// alias, a serial number and a validity window.
		keyPairGenerator.initialize(
				new KeyPairGeneratorSpec.Builder(context)
						.setAlias(alias)
						.setSerialNumber(BigInteger.ONE)
						.setSubject(new X500Principal("CN=" + alias + " CA Certificate"))
						.setStartDate(startDate)
						.setEndDate(endDate)
						.build());
	}

	private void encryptKeyInstallation(KeyStore keyStore, br.gov.tordetra.smartcert.models.Certificate certificate) throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		// If no certificate is stored under the installation alias, getCertificate returns null
		// and this throws NullPointerException, which is why maskKeyInstallation generates the key
		// first.
		PublicKey publicKey = keyStore.getCertificate(certificate.installation).getPublicKey();
		Cipher cipher = this.getCipher();

		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		byte[] bytes = certificate.charade.getBytes(StandardCharsets.UTF_8);
		// The saved ciphertext replaces the plaintext charade, so calling this twice would encrypt
		// the ciphertext. The charade bytes must fit the PKCS#1 v1.5 limit (the modulus size in
		// bytes minus 11), otherwise doFinal throws and maskKeyInstallation returns false.
		this.updateCertificate(certificate, Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT));
	}

	private void updateCertificate(br.gov.tordetra.smartcert.models.Certificate certificate, String key) {
		certificate.charade = key;
		certificate.save();
	}

	private String decryptKeyInstallation(KeyStore keyStore, br.gov.tordetra.smartcert.models.Certificate certificate) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificate.installation, null);
		Cipher cipher = this.getCipher();

		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		// Decoding with DEFAULT accepts the line-wrapped Base64 written by encryptKeyInstallation.
		byte[] bytes = cipher.doFinal(Base64.decode(certificate.charade, Base64.DEFAULT));

		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Hands back a cipher already set to decrypt with the installation's private key, so the
	 * caller runs doFinal itself. Exceptions propagate instead of being caught.
	 */
	public Cipher getCipher(br.gov.tordetra.smartcert.models.Certificate certificate) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {

		KeyStore keyStore = this.createAndroidKeyStore();
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificate.installation, null);
		Cipher cipher = this.getCipher();
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		return cipher;
	}

	private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {

		// The provider depends on the API level, while the transformation stays the same on both.
		final String PROVIDER = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? "AndroidOpenSSL" : "AndroidKeyStoreBCWorkaround";
		final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

		return Cipher.getInstance(TRANSFORMATION, PROVIDER);
	}

	/**
	 * Hashes the Base64-decoded input with SHA-256 and encrypts the 32-byte digest with the device
	 * public key, creating the device key if needed. Returns NO_WRAP Base64, or an empty string on
	 * any listed exception.
	 */
	public String generateSignedHash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			md.update(Base64.decode(input, Base64.NO_WRAP));

			byte[] hash = md.digest();

			Cipher cipher = this.getCipher();
			cipher.init(Cipher.ENCRYPT_MODE, this.getDevicePublicKey());

			return Base64.encodeToString(cipher.doFinal(hash), Base64.NO_WRAP);
		}catch(NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException |
				InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
			return "";
		}
	}

	/**
	 * The decode flag selects the input bytes. True means the input is Base64 and is decoded
	 * first; false means its UTF-8 bytes are hashed. Either way the 32-byte digest comes back as
	 * 44 Base64 characters.
	 */
	public String generateHash(String input, boolean decode)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");

		if (decode)
			md.update(Base64.decode(input, Base64.NO_WRAP));
		else
			md.update(input.getBytes(StandardCharsets.UTF_8));

		byte[] hash = md.digest();

		return Base64.encodeToString(hash, Base64.NO_WRAP);
	}

	public String generateJWT(Context context, HashMap<String, String> additionalDataJwt) throws JoseException {
		Preferences preferences = Preferences.instance(context);
		Long timestamp = preferences.getLastTimeStamp();

		JwtClaims jwtClaims = new JwtClaims();
		jwtClaims.setIssuer(Config.JWT_ISSUER);
		jwtClaims.setAudience(Config.JWT_AUDIENCE);
		jwtClaims.setSubject(SmartCert.device().getId().toString());
		// issued-at is set one second before the stored timestamp, truncated to whole seconds. For
		// example, 5,000 ms becomes 4,000 ms, which gives an iat of 4.
		jwtClaims.setIssuedAt(NumericDate.fromMilliseconds(timestamp - 1000));
		if(additionalDataJwt != null) {
			// The extra claims are set after the standard ones, so a key such as sub overwrites
			// the value set above.
			for (String key : additionalDataJwt.keySet()) {
				jwtClaims.setClaim(key, additionalDataJwt.get(key));
			}
		}

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(jwtClaims.toJson());
		// Signs with RS256 using the device private key, found through a new instance built from
		// the passed context.
		jws.setKey(new ObfuscateKeyInstallation(context).getDevicePrivateKey());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		jws.setHeader("typ", "JWT");

		return jws.getCompactSerialization();
	}
}
