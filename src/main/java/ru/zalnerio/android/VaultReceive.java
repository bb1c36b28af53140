/*
 * Finds and opens vault packets held in a cloud archive. packets() picks out packet entries by
 * name. open() finds the single identity key file, decrypts it with the password and checks it
 * against the packet's name and body. It then verifies an HMAC over the raw Packet text, which
 * memberObject() extracts, before decrypting the embedded bytes and checking their signature.
 */
package ru.zalnerio.android;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class VaultReceive {
    static final String PREFIX = "c2s3-v-";

    /**
     * Strips one leading prefix, so c2s3-v-c2sv1-i-<id>.key becomes c2sv1-i-<id>.key, while other
     * names pass through unchanged and prefixed and bare names match the same patterns.
     */
    static String logical(String name) {
        return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
    }

    static JSONArray packets(CloudArchive archive) throws Exception {
        JSONArray packets = new JSONArray();
        JSONArray files = archive.files();
        for (int index = 0; index < files.length(); index += 1) {
            JSONObject entry = files.getJSONObject(index);
            if (logical(entry.getString("name"))
                .matches("c2sv1-p-[a-f0-9]{32}-[a-f0-9]{32}-[0-9]{18}-[a-f0-9]{32}\\.bin"))
                packets.put(entry);
        }
        return packets;
    }

    static byte[] open(CloudArchive archive, JSONObject entry, char[] password, DriveReadOnly.Stop stop) throws Exception {
        byte[] identityBytes = null;
        byte[] key = null;
        try {
            JSONObject keyEntry = null;
            JSONArray files = archive.files();
            for (int i = 0; i < files.length(); i++) {
                JSONObject candidate = files.getJSONObject(i);
                if (logical(candidate.getString("name"))
                    .matches("c2sv1-i-[a-f0-9]{32}\\.key")) {
                    // A second matching identity file aborts the whole open rather than picking
                    // one.
                    if (keyEntry != null)
                        throw new IOException("В облаке несколько идентичностей сейфа. Нужен разбор конфликта без замены файлов.");
                    keyEntry = candidate;
                }
            }
            if (keyEntry == null) throw new IOException("Ключ обмена сейфа ещё не получен");
            identityBytes = WindowsEnvelope.passwordEnvelope(archive.bytes(keyEntry, 8192, stop), password.clone(), false);
            JSONObject identity = JsonSafety.object(identityBytes);
            String library = identity.getString("Library");
            String vault = identity.getString("Vault");
            // The key file's own name must carry the same vault id as the decrypted identity, so
            // an identity copied under another vault's name is rejected.
            if (identity.getInt("Version") != 1 || !library.matches("[a-f0-9]{32}")
                || !vault.matches("[a-f0-9]{32}")
                || !logical(keyEntry.getString("name")).equals("c2sv1-i-" + vault + ".key"))
                throw new GeneralSecurityException("Идентичность сейфа не совпала");
            key = Base64.decode(identity.getString("Key"), Base64.DEFAULT);
            // The decoded key serves both as the HMAC-SHA256 key and as the packet decryption key,
            // and it must be exactly 32 bytes.
            if (key.length != 32) throw new GeneralSecurityException();

            byte[] packetBytes = archive.bytes(entry, 64 * 1024 * 1024, stop);
            JSONObject decoded = JsonSafety.object(packetBytes);
            JSONObject packet = decoded.getJSONObject("Packet");
            String logical = logical(entry.getString("name"));
            Matcher name = Pattern.compile("c2sv1-p-([a-f0-9]{32})-([a-f0-9]{32})-([0-9]{18})-([a-f0-9]{32})\\.bin").matcher(logical);
            // Of the four name groups, only the first (vault id) and the fourth (packet id) are
            // compared here, and the packet body must name the same library and vault.
            if (!name.matches() || !name.group(1).equals(vault)
                || !packet.getString("LibraryId").equals(library)
                || !packet.getString("VaultId").equals(vault)
                || !packet.getString("PacketId").equals(name.group(4)))
                throw new GeneralSecurityException("Пакет относится к другому сейфу");
            // The HMAC covers the Packet object as it appears in the file, with one two-space
            // indent removed after each newline, e.g. {\n    "A": 1\n  } becomes {\n  "A": 1\n},
            // so re-serializing the file differently makes verification fail.
            String canonical = memberObject(new String(packetBytes, StandardCharsets.UTF_8), "Packet")
                .replace("\n  ", "\n");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Prefixing the logical file name binds the tag to it, so renaming a valid packet
            // makes the check fail.
            mac.update(("ZalneRio/vault-file/v1/" + logical + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] expected = mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
            String authentication = decoded.getString("Authentication");
            // The 64-hex-digit check must come first because decodeHex does no validation, and
            // MessageDigest.isEqual compares the 32 bytes without stopping at the first
            // difference.
            if (!authentication.matches("[A-Fa-f0-9]{64}")
                || !MessageDigest.isEqual(expected, decodeHex(authentication)))
                throw new GeneralSecurityException("Имя или содержимое пакета сейфа изменены");

            byte[] protectedBytes = Base64.decode(packet.getString("Bytes"), Base64.DEFAULT);
            // The authenticated data ties the ciphertext to this library, vault and packet id.
            String kdbxAad = "ZalneRio/vault-kdbx/v1/" + library + "/" + vault + "/" + packet.getString("PacketId");
            byte[] kdbx = WindowsEnvelope.decrypt(protectedBytes, key, kdbxAad);
            stop.check();
            // The plaintext must be at least 12 bytes long and start with the fixed eight-byte
            // signature. On a mismatch it is zeroed before throwing, because it is never returned.
            if (kdbx.length < 12 || kdbx[0] != 0x03 || kdbx[1] != (byte)0xd9 || kdbx[2] != (byte)0xa2
                || kdbx[3] != (byte)0x9a || kdbx[4] != 0x67 || kdbx[5] != (byte)0xfb
                || kdbx[6] != 0x4b || kdbx[7] != (byte)0xb5) {
                Arrays.fill(kdbx, (byte)0);
                throw new GeneralSecurityException("Внутренний файл не является KDBX");
            }
            return kdbx;
        } finally {
            // Every exit wipes the caller's password array, the key and the decrypted identity
            // JSON, and the returned KDBX bytes are left for the caller to clear.
            Arrays.fill(password, '\0');
            if (key != null) Arrays.fill(key, (byte)0);
            if (identityBytes != null) Arrays.fill(identityBytes, (byte)0);
        }
    }

    /**
     * Reads two hex digits per byte, e.g. "0aff" gives {0x0a, 0xff}, and an odd trailing digit is
     * ignored.
     */
    private static byte[] decodeHex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index += 1)
            bytes[index] = (byte)Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return bytes;
    }

    /**
     * Returns the raw text of the first object after the first occurrence of the quoted key.
     * Braces are matched while skipping those inside strings and after escapes, e.g.
     * {"Packet":{"A":"}"}} yields {"A":"}"}.
     */
    static String memberObject(String text, String key) throws Exception {
        int keyPosition = text.indexOf("\"" + key + "\"");
        if (keyPosition < 0) throw new IOException("Нет пакета сейфа");
        int start = text.indexOf('{', keyPosition + key.length() + 2);
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = start; index < text.length(); index += 1) {
            char character = text.charAt(index);
            if (inString) {
                if (escaped) escaped = false;
                else if (character == '\\') escaped = true;
                else if (character == '"') inString = false;
                continue;
            }
            if (character == '"') inString = true;
            else if (character == '{') depth += 1;
            else if (character == '}' && --depth == 0)
                return text.substring(start, index + 1);
        }
        throw new IOException("Неполный пакет сейфа");
    }
}
