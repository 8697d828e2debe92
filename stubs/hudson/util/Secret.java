// Stands in for the Jenkins host: a secret kept encrypted under a key the host makes at start.
package hudson.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Unlike Jenkins, which keeps its key under the home folder, this stub makes a new key at each
 * start, so an encrypted form from an earlier run or from Jenkins itself comes back from
 * fromString as that braced text.
 */
public final class Secret implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final SecretKey KEY = newKey();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /** Plain text, or the encrypted form of a secret, which is turned back into that secret. */
    public static Secret fromString(String data) {
        String text = data == null ? "" : data;
        if (text.length() > 2 && text.startsWith("{") && text.endsWith("}")) {
            try {
                ByteBuffer encrypted = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(1, text.length() - 1)));
                byte[] iv = new byte[12];
                encrypted.get(iv);
                byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(encrypted.array(), 12, encrypted.remaining());
                return new Secret(new String(plain, StandardCharsets.UTF_8));
            } catch (RuntimeException | GeneralSecurityException notEncrypted) {
                // Text in braces that this host did not encrypt is a plain secret.
            }
        }
        return new Secret(text);
    }

    public String getPlainText() {
        return value;
    }

    public String getEncryptedValue() {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return "{" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + encrypted.length).put(iv).put(encrypted).array()) + "}";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static SecretKey newKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
