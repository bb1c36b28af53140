/*
 * Loads an attachment from the source_packets table of a local mirror database, decrypts it with
 * the exchange password, and returns the plaintext only when its length and digest match the
 * metadata. open wraps openVerified so that the caller's password array is zeroed whatever the
 * outcome. openVerified picks candidate blob rows by id, newest first, and reads each one whole
 * through readRaw in 512 KiB substr chunks. It then tries up to 16 key rows per blob: it unwraps
 * each key with the password and decrypts the blob with the resulting 32-byte key. Unwrapped keys
 * are cached by the hash of their encrypted body, rejected bodies are remembered so none is
 * unwrapped twice, and every cached key is zeroed on exit.
 */
package ru.zalnerio.android;

import android.database.Cursor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;

final class MirrorAttachments {
    /**
     * 16 MiB (16 × 1024 × 1024), the largest declared plain size that openVerified accepts.
     */
    static final int MAX = 16777216;
    /**
     * SQLite substr is 1-based, hence offset + 1; for size 1,200,000 the loop reads parts of
     * 524288, 524288 and 151424 bytes, calling stop.check() before each.
     */
    static byte[] readRaw(WindowsMirror mirror, long rowid, int size, DriveReadOnly.Stop stop) throws Exception {
        // Sealed packet may exceed the plain limit by up to 64 KiB of envelope overhead.
        if (size < 0 || size > 16842752) {
            throw new IOException("Вложение превышает предел просмотра 16 МиБ");
        }
        byte[] fileBytes = new byte[size];
        int offset = 0;
        int chunk = 512 * 1024;
        while (offset < size) {
            stop.check();
            int part = Math.min(chunk, size - offset);
            try (Cursor cursor = mirror.getReadableDatabase().rawQuery("SELECT substr(body,?,?) FROM source_packets WHERE rowid=?", new String[]{String.valueOf(offset + 1), String.valueOf(part), String.valueOf(rowid)})) {
                if (!cursor.moveToFirst()) {
                    throw new IOException("Источник вложения недоступен");
                }
                byte[] bodyBytes = cursor.getBlob(0);
                // A short chunk means the row's body is shorter than the size passed in, so the
                // read fails instead of returning a zero-padded array.
                if (bodyBytes.length != part) {
                    throw new IOException("Неполное вложение");
                }
                System.arraycopy(bodyBytes, 0, fileBytes, offset, part);
                offset += part;
            }
        }
        return fileBytes;
    }
    /**
     * The caller's password array is cleared even when openVerified throws, so callers must not
     * reuse it afterwards.
     */
    static byte[] open(WindowsMirror mirror, JSONObject meta, char[] password, DriveReadOnly.Stop stop) throws Exception {
        try {
            return openVerified(mirror, meta, password, stop);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private static byte[] openVerified(WindowsMirror mirror, JSONObject meta, char[] password, DriveReadOnly.Stop stop) throws Exception {
        String id = meta.getString("Id");
        String digest = meta.getString("Sha256");
        long size = meta.getLong("Size");
        // The id must be 32 hex characters, the digest 64 hex characters, and the size must lie
        // between 0 and MAX.
        if (!id.matches("[a-fA-F0-9]{32}") || !digest.matches("[a-fA-F0-9]{64}") || size < 0 || size > MAX) {
            throw new IOException("Неподдерживаемый размер или идентификатор вложения");
        }
        Map<String, byte[]> keys = new HashMap<>();
        Set<String> rejectedKeyHashes = new HashSet<>();
        try {
            // The LIKE suffix only narrows the rows; the regex below enforces the exact name form.
            // Rows come newest first, at most 64.
            try (Cursor cursor = mirror.getReadableDatabase().rawQuery("SELECT rowid,name,length(body) FROM source_packets WHERE name LIKE ? ORDER BY rowid DESC LIMIT 64", new String[]{"%" + id + ".bin"})) {
                boolean sealedVersionsFound = false;
                // The limit on key decryption attempts is shared by all sealed versions.
                int keyVersionsChecked = 0;
                while (cursor.moveToNext()) {
                    stop.check();
                    String blobName = cursor.getString(1);
                    // Group 1 keeps the c2s3- prefix with its optional segment, so
                    // "c2s3-abc-b-<tag>-<id>.bin" gives the key name "c2s3-abc-k-<tag>.key", while
                    // the name passed to decrypt drops that segment.
                    Matcher blobMatch = Pattern.compile("^(c2s3-(?:[a-z0-9]{1,48}-)?)b-([a-f0-9]{32})-" + Pattern.quote(id) + "\\.bin$").matcher(blobName);
                    if (!blobMatch.matches()) {
                        continue;
                    }
                    String blobTag = blobMatch.group(2);
                    String fileName = "c2s3-b-" + blobTag + "-" + id + ".bin";
                    String keyName = blobMatch.group(1) + "k-" + blobTag + ".key";
                    sealedVersionsFound = true;
                    // The blob's stored length(body) becomes readRaw's size, so bodies over its
                    // limit fail the whole call.
                    byte[] sealed = readRaw(mirror, cursor.getLong(0), cursor.getInt(2), stop);
                    try (Cursor keyCursor = mirror.getReadableDatabase().rawQuery("SELECT body FROM source_packets WHERE name=? AND length(body)<=65536 ORDER BY rowid DESC LIMIT 16", new String[]{keyName})) {
                        while (keyCursor.moveToNext()) {
                            stop.check();
                            byte[] enc = keyCursor.getBlob(0);
                            String keyHash = WindowsMirror.hash(enc);
                            if (rejectedKeyHashes.contains(keyHash)) {
                                continue;
                            }
                            byte[] key = keys.get(keyHash);
                            if (key == null) {
                                // Only fresh unwraps count toward the limit of 16; cache hits and
                                // already-rejected bodies do not, and this counter spans all blob
                                // versions.
                                if (keyVersionsChecked >= 16) {
                                    throw new IOException("Слишком много версий ключа. Проверьте пароль обмена.");
                                }
                                keyVersionsChecked++;
                                try {
                                    // A fresh copy of the password goes to each attempt, so
                                    // whatever the callee does to its argument cannot affect later
                                    // attempts.
                                    key = WindowsEnvelope.passwordEnvelope(enc, password.clone(), false);
                                    if (key.length != 32) {
                                        Arrays.fill(key, (byte) 0);
                                        rejectedKeyHashes.add(keyHash);
                                        continue;
                                    }
                                    keys.put(keyHash, key);
                                } catch (AEADBadTagException ex) {
                                    rejectedKeyHashes.add(keyHash);
                                    continue;
                                }
                            }
                            byte[] bytes;
                            try {
                                // A failed tag here skips only this pairing; the key stays cached
                                // because it may open another blob version.
                                bytes = WindowsEnvelope.decrypt(sealed, key, fileName);
                            } catch (AEADBadTagException ex) {
                                continue;
                            }
                            boolean identical = bytes.length == size && WindowsMirror.hash(bytes).equalsIgnoreCase(digest);
                            if (identical) {
                                try {
                                    // A last stop.check() before returning; if it throws, the
                                    // verified plaintext is zeroed first so it is not left in
                                    // memory.
                                    stop.check();
                                } catch (Exception ex) {
                                    Arrays.fill(bytes, (byte) 0);
                                    throw ex;
                                }
                                return bytes;
                            }
                            Arrays.fill(bytes, (byte) 0);
                        }
                    }
                }
                // Matching blobs existed but none verified, which is reported differently from no
                // blob having arrived yet.
                if (sealedVersionsFound) {
                    throw new IOException("Не удалось проверить вложение. Проверьте пароль обмена или повторите получение.");
                }
                throw new IOException("Вложение ещё не получено. Выполните «Получить сейчас»; локальная карточка сохранена.");
            }
        } finally {
            // The key found to work is zeroed here too, since only the plaintext leaves this
            // method.
            Arrays.fill(password, '\0');
            for (byte[] key : keys.values()) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

}
