/*
 * Keeps a local, checked copy of the source files in one cloud folder, together with an encrypted
 * record of the last accepted snapshot. The constructor creates a per-binding archive directory
 * and a per-account cache directory, then loads the current record. pull does the main work: it
 * lists the folder, checks free space, and downloads or reuses cached files. It verifies each
 * file's size and MD5 and records its SHA-256, then relists the folder to confirm nothing changed.
 * Finally it writes the new record twice: as a uniquely named file and as current.bin. files,
 * named and bytes read only that in-memory record and the cache.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.os.StatFs;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudArchive {
    final Context context;
    final Store store;
    final String binding;
    final File root, cache;
    /**
     * Decoded record of the last accepted pull; it is replaced only after that record has been
     * written to disk.
     */
    private JSONObject snapshot;
    /**
     * Counts for the latest pull: files fetched from the cloud versus files taken from the cache.
     */
    int downloaded, reused;

    /**
     * The total of all object sizes may reach 4 GiB; each object may be at most 360 MiB.
     */
    static final long MAX_SNAPSHOT = 4294967296L;
    static final long MAX_OBJECT = 360L * 1024 * 1024;

    CloudArchive(Context context, Store store, JSONObject connection) throws Exception {
        this.context = context;
        this.store = store;
        binding = DriveDelta.binding(connection);
        root = new File(context.getFilesDir(), "sync-archive/" + binding);
        cache = new File(context.getFilesDir(), "drive-cache/" + connection.getString("accountHash") + "/" + DriveConfig.accountHash(connection.getString("folder")));
        // Either directory failing to be created aborts construction before any record is read.
        if ((!root.exists() && !root.mkdirs()) || (!cache.exists() && !cache.mkdirs()))
            throw new IOException("Не удалось создать архив");
        snapshot = load();
    }

    /**
     * Accepts only non-trashed, non-native files whose names match the three allowed shapes, so
     * accepted names never contain a path separator.
     */
    static boolean source(JSONObject item) {
        String name = item.optString("name");
        return !item.optBoolean("trashed") && !item.optString("mimeType").startsWith("application/vnd.google-apps.") &&
            name.matches("(?:c2s3-[A-Za-z0-9._-]{1,220}|c2sv1-[A-Za-z0-9._-]{1,220}|vault\\.kdbx)");
    }

    /**
     * Names starting with c2s3-v- or c2sv1-, and vault.kdbx, are vault files; others are ordinary
     * if DriveDelta.packet accepts them, and extension otherwise.
     */
    static String kind(String name) {
        return name.startsWith("c2s3-v-") || name.startsWith("c2sv1-") || name.equals("vault.kdbx") ? "vault" :
            ordinary(name) ? "ordinary" : "extension";
    }

    static boolean ordinary(String name) {
        try {
            // Any exception from the check counts as not ordinary.
            return DriveDelta.packet(new JSONObject().put("name", name));
        } catch (Exception e) {
            return false;
        }
    }

    static String hash(File file, String algorithm, DriveReadOnly.Stop stop) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            // stop.check runs once per 64 KiB chunk, so a long hash can be cancelled midway.
            for (int count; (count = in.read(buffer)) != -1; ) {
                stop.check();
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte part : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", part));
        return out.toString();
    }

    File path(JSONObject item) throws Exception {
        // The cache name is derived from id, MD5, modified time and size, so a file whose metadata
        // changes gets a separate cache entry instead of reusing the old bytes.
        String identity = WindowsMirror.hash((item.getString("id") + "|" + item.optString("md5Checksum") + "|" +
            item.optString("modifiedTime") + "|" + item.getLong("size")).getBytes(StandardCharsets.UTF_8));
        // The name check comes before the name is used as part of a file name inside the cache
        // directory.
        if (!source(item)) throw new IOException("Посторонний путь архива");
        return new File(cache, item.getString("name") + "." + identity + ".cache");
    }

    private JSONObject load() throws Exception {
        File current = new File(root, "current.bin");
        if (!current.exists()) return new JSONObject();
        // An absent current.bin means an empty record; otherwise the bytes are decoded with a
        // label tied to this binding.
        byte[] plain = Store.crypt(new AtomicFile(current).readFully(), store.key(), false, "cloud-archive/v1:" + binding);
        try {
            JSONObject result = JsonSafety.object(plain);
            // A record with another version or binding is rejected instead of being used.
            if (result.getInt("version") != 1 || !result.getString("binding").equals(binding))
                throw new IOException("Архив относится к другой библиотеке");
            return result;
        } finally {
            // The plaintext buffer is zeroed whether parsing succeeds or throws.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Returns a copy through a JSON round trip, so callers cannot change the stored record.
     */
    JSONObject current() throws Exception { return new JSONObject(snapshot.toString()); }

    private JSONArray inventory(DriveReadOnly drive, String folder, DriveReadOnly.Stop stop) throws Exception {
        // The folder id is restricted to a safe character set before it is placed inside the query
        // string.
        if (!folder.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("Некорректная папка");
        JSONArray listed = drive.list("trashed=false and '" + folder + "' in parents", 10000);
        JSONArray result = new JSONArray();
        Map<String, String> names = new HashMap<>();
        long total = 0;
        for (int i = 0; i < listed.length(); i++) {
            stop.check();
            JSONObject item = listed.getJSONObject(i);
            if (!source(item)) continue;
            if (!DriveDelta.parent(item, folder)) throw new IOException("Файл принадлежит другой папке, приём остановлен");
            long size = item.getLong("size");
            // Sizes accumulate while checking; with twelve 360 MiB objects the total reaches 4320
            // MiB at the twelfth and the pull stops, while eleven objects (3960 MiB) pass.
            if (size < 1 || size > MAX_OBJECT || (total += size) > MAX_SNAPSHOT)
                throw new IOException("Снимок превышает безопасный предел архива; прежняя копия сохранена");
            String id = item.getString("id"), name = item.getString("name");
            // Duplicate names are rejected, which later lets named treat names as unique within a
            // snapshot.
            if (!id.matches("[A-Za-z0-9_-]{1,512}") || names.put(name, id) != null)
                throw new IOException("Повторяющееся имя облачного файла: нужен разбор, файлы не заменены");
            // A copy is stored so that later edits in pull do not touch the listing result.
            result.put(new JSONObject(item.toString()));
        }
        return result;
    }

    private String heads(JSONArray files) throws Exception {
        TreeMap<String,String> ordered = new TreeMap<>();
        // The TreeMap orders entries by id, so the same files listed in a different order give the
        // same value.
        for (int i = 0; i < files.length(); i++) ordered.put(files.getJSONObject(i).getString("id"), DriveDelta.fingerprint(files.getJSONObject(i)));
        return WindowsMirror.hash(ordered.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the folder's current contents into the cache and, if they differ from the stored
     * record, writes a new record with pending removals.
     */
    void pull(DriveReadOnly drive, JSONObject connection, DriveReadOnly.Stop stop) throws Exception {
        downloaded = reused = 0;
        JSONArray first = inventory(drive, connection.getString("folder"), stop);
        long needed = 0;
        // Only files not yet cached count toward the space needed.
        for (int i = 0; i < first.length(); i++) if (!path(first.getJSONObject(i)).exists()) needed += first.getJSONObject(i).getLong("size");
        // A 32 MiB margin is added; for example, two missing files of 10 and 5 MiB need 47 MiB
        // available.
        if (new StatFs(root.getPath()).getAvailableBytes() < needed + 32L * 1024 * 1024)
            throw new IOException("Недостаточно места для полной копии; старые данные сохранены");
        JSONArray accepted = new JSONArray();
        JSONObject oldById = snapshot.optJSONObject("sourcesById");
        for (int position = 0; position < first.length(); position++) {
            stop.check();
            JSONObject item = first.getJSONObject(position);
            File target = path(item);
            drive.stage("Полная копия · " + (position + 1) + " из " + first.length());
            if (!target.exists()) {
                // Data is downloaded to a temporary part file and moved into place only after it
                // verifies, so a cache name only ever holds checked bytes.
                File part = File.createTempFile("receive-", ".part", cache);
                try {
                    drive.downloadTo(item, part, stop);
                    verifyFile(part, item, stop);
                    Files.move(part.toPath(), target.toPath());
                    downloaded++;
                    drive.downloaded++;
                    drive.downloadedBytes += target.length();
                } finally { if (part.exists()) part.delete(); }
            } else {
                // Cached copies are checked again, since the cache may have changed since the last
                // pull.
                verifyFile(target, item, stop);
                reused++;
                drive.cached++;
            }
            String localSha256 = hash(target, "SHA-256", stop);
            if (oldById != null) {
                JSONObject old = oldById.optJSONObject(item.getString("id"));
                // Same cloud fingerprint but different local SHA-256 means the stored bytes
                // changed, so the pull stops instead of accepting them.
                if (old != null && DriveDelta.fingerprint(old).equals(DriveDelta.fingerprint(item)) && !old.optString("localSha256").equals(localSha256))
                    throw new IOException("Изменились сохранённые байты снимка; повторная проверка обязательна");
            }
            item.put("localSha256", localSha256).put("kind", kind(item.getString("name")));
            accepted.put(item);
        }
        stop.check();
        JSONArray second = inventory(drive, connection.getString("folder"), stop);
        // A second listing must match the first exactly; otherwise files may have changed during
        // the download.
        if (!heads(first).equals(heads(second)))
            throw new IOException("Облако изменилось во время приёма. Повторите получение; прежний подтверждённый снимок сохранён");
        // If nothing changed for the same connection, no record is written, although the counters
        // already reflect this pull.
        if (snapshot.optString("heads").equals(heads(accepted)) && snapshot.optString("connectionId").equals(connection.getString("connectionId"))) return;
        JSONObject pending = snapshot.optJSONObject("pendingRemovals");
        if (pending == null) pending = new JSONObject();
        // Ids present in the old record but missing now are marked as pending removals.
        if (oldById != null) {
            Iterator<String> keys = oldById.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                boolean present = false;
                for (int i = 0; i < accepted.length(); i++)
                    if (accepted.getJSONObject(i).getString("id").equals(id)) present = true;
                if (!present) pending.put(id, true);
            }
        }
        // Ids that are present again leave the pending set; entries pending from earlier pulls
        // otherwise stay.
        for (int i = 0; i < accepted.length(); i++) pending.remove(accepted.getJSONObject(i).getString("id"));
        JSONObject sources = new JSONObject();
        for (int i = 0; i < accepted.length(); i++) sources.put(accepted.getJSONObject(i).getString("id"), accepted.getJSONObject(i));
        JSONObject record = new JSONObject().put("version", 1).put("binding", binding)
            .put("connectionId", connection.getString("connectionId")).put("at", System.currentTimeMillis())
            .put("heads", heads(accepted)).put("sourcesById", sources).put("pendingRemovals", pending);
        byte[] plain = record.toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = Store.crypt(plain, store.key(), true, "cloud-archive/v1:" + binding);
        } finally { Arrays.fill(plain, (byte) 0); }
        // The history copy is named with a timestamp and a random UUID, and CREATE_NEW fails
        // instead of overwriting an existing file.
        Files.write(new File(root, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".bin").toPath(), encrypted, StandardOpenOption.CREATE_NEW);
        AtomicFile current = new AtomicFile(new File(root, "current.bin"));
        FileOutputStream out = current.startWrite();
        // On failure, AtomicFile discards the new write and the previous current.bin remains.
        try { out.write(encrypted); current.finishWrite(out); } catch (Exception e) { current.failWrite(out); throw e; }
        // The in-memory record changes only after both writes succeed.
        snapshot = record;
    }

    private static void verifyFile(File file, JSONObject item, DriveReadOnly.Stop stop) throws Exception {
        if (file.length() != item.getLong("size")) throw new IOException("Неполный файл архива");
        String md5 = item.optString("md5Checksum");
        // An empty MD5 skips the hash check; a value that is not 32 hex characters fails like a
        // mismatch.
        if (!md5.isEmpty() && (!md5.matches("[a-fA-F0-9]{32}") || !hash(file, "MD5", stop).equalsIgnoreCase(md5)))
            throw new IOException("Checksum облачного файла не совпал");
    }

    JSONArray files() throws Exception {
        JSONArray output = new JSONArray();
        JSONObject sources = snapshot.optJSONObject("sourcesById");
        if (sources != null) for (Iterator<String> keys = sources.keys(); keys.hasNext(); ) output.put(sources.getJSONObject(keys.next()));
        return output;
    }

    /**
     * Returns the first file whose name matches exactly; a missing name throws.
     */
    JSONObject named(String name) throws Exception {
        JSONArray candidates = files();
        for (int i = 0; i < candidates.length(); i++) if (candidates.getJSONObject(i).getString("name").equals(name)) return candidates.getJSONObject(i);
        throw new IOException("Нужный объект отсутствует в подтверждённом снимке");
    }

    byte[] bytes(JSONObject item, int limit, DriveReadOnly.Stop stop) throws Exception {
        File source = path(item);
        // The size limit is checked before hashing, and the hash must equal the SHA-256 recorded
        // at pull time before the bytes are returned.
        if (source.length() > limit) throw new IOException("Файл сохранён, но превышает предел разбора");
        if (!hash(source, "SHA-256", stop).equals(item.getString("localSha256"))) throw new IOException("Исходник архива изменён");
        return Files.readAllBytes(source.toPath());
    }
}
