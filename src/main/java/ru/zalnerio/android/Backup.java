/*
 * Wraps backup data in a password-based envelope. process fixes the magic and domain, and envelope
 * derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 600,000 iterations and a 32-byte salt,
 * then hands the payload to Store.crypt. Encrypting prepends the magic and salt; decrypting reads
 * them back and returns only the payload. The caller's password array is wiped in every case.
 */
package ru.zalnerio.android;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class Backup {
    static byte[] process(byte[] input, char[] password, boolean encrypting) throws Exception {
        return envelope(input, password, encrypting, "C2SAND01", "Clip2SyncAndroid/backup/v1");
    }

    // Layout: 8-byte magic, 32-byte salt, then the encrypted payload.
    static byte[] envelope(byte[] input, char[] password, boolean encrypting, String magic, String domain)
            throws Exception {
        byte[] magicBytes = magic.getBytes(StandardCharsets.US_ASCII);
        if (magicBytes.length != 8) throw new IllegalArgumentException("Неверный формат копии");
        if (password.length < 12) throw new IllegalArgumentException("Нужно не менее 12 символов");
        // Decryption needs at least 68 bytes, the 40-byte header plus 28 payload bytes, and a
        // matching magic.
        if (!encrypting && (input.length < 68
                || !Arrays.equals(magicBytes, Arrays.copyOf(input, 8))))
            throw new IllegalArgumentException("Это другая версия или тип резервной копии");
        byte[] salt = new byte[32];
        // A fresh random salt is used for each encryption; decryption reuses the stored salt so
        // that the same key is derived.
        if (encrypting) new SecureRandom().nextBytes(salt);
        else System.arraycopy(input, 8, salt, 0, 32);
        PBEKeySpec material = new PBEKeySpec(password, salt, 600_000, 256);
        byte[] key = null;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(material).getEncoded();
            SecretKeySpec aes = new SecretKeySpec(key, "AES");
            byte[] encrypted = encrypting ? input : Arrays.copyOfRange(input, 40, input.length);
            byte[] processed = Store.crypt(encrypted, aes, encrypting, domain);
            if (!encrypting) return processed;
            byte[] result = new byte[processed.length + 40];
            System.arraycopy(magicBytes, 0, result, 0, 8);
            System.arraycopy(salt, 0, result, 8, 32);
            System.arraycopy(processed, 0, result, 40, processed.length);
            return result;
        } finally {
            material.clearPassword();
            Arrays.fill(password, '\0');
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }
}
