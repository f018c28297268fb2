/*
 * Derives short text codes from input values. generateKey adds a base-32 check digit to a decimal
 * nonce, multiplies the result by a number parsed from the serial, and passes the base-32 product
 * through Tool. generateTokenInstallation and generateHash share generateCode, which computes an
 * HMAC-SHA256 of the token keyed with the Base64-decoded installation value. One returns a
 * six-character Base32 prefix of that HMAC and the other returns the full HMAC in Base64.
 */
package br.gov.tordetra.smartcert.security;

import android.util.Base64;

import br.gov.tordetra.smartcert.utils.Tool;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class GenerateKeyOAuth {

    private static final String ALGORITHM = "HmacSHA256";
    private static final Integer MAX_LENGTH = 6;
    private static final Long FACTOR = 19L;
    private static final Long MODULUS = 32L;
    private static final Integer RADIX = 32;

    public String generateKey(String nonce, String serial) {
        // A nonce that is not a decimal integer makes Long.valueOf throw NumberFormatException,
        // and nothing here catches it.
        Long number = Long.valueOf(nonce);
        Long digitVerifier = this.generateDigitVerifier(number);
        // The check digit lies in 0..31 for a non-negative nonce, so it adds exactly one base-32
        // character. For example, nonce 5 gives (19*5)%32 = 31, so letters becomes "5" + "v",
        // uppercased to "5V".
        String letters = Long.toString(number, RADIX).concat(Long.toString(digitVerifier, RADIX))
                .toUpperCase();
        Long base = Long.valueOf(Tool.revertFilterBase32(serial), RADIX) + 1;
        // Long.valueOf accepts the uppercase digits. The multiplication is not checked, so large
        // products wrap around.
        String result = Long
                .toString(Long.valueOf(letters, RADIX) * base, RADIX)
                .toUpperCase();

        return Tool.filterBase32(result);
    }

    private Long generateDigitVerifier(Long nonce) {
        return (FACTOR * nonce) % MODULUS;
    }

    public String generateTokenInstallation(String token, String installation) {
        byte[] bytes = this.generateCode(token, Base64.decode(installation, Base64.DEFAULT));
        String base = new Base32(true).encodeAsString(bytes);

        // Encoding the 32-byte HMAC gives well over six characters, so the substring always has
        // enough input. A null from generateCode fails here.
        return Tool.filterBase32(base.substring(0, MAX_LENGTH).toUpperCase());
    }

    public String generateHash(String token, String installation) {
        byte[] bytes = this.generateCode(token, Base64.decode(installation.getBytes(StandardCharsets.UTF_8),
                Base64.DEFAULT));

        // The 32-byte HMAC becomes 44 Base64 characters. NO_WRAP leaves out any line break.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns null after printing the stack trace if HmacSHA256 is unavailable or the key is
     * rejected. Callers pass that null on unchecked.
     */
    private byte[] generateCode(String token, byte[] installation) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(installation, ALGORITHM);
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(secretKeySpec);

            return mac.doFinal(token.getBytes(StandardCharsets.UTF_8));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }
}
