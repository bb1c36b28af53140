/*
 * Keeps an encrypted per-connection index of Drive packet files and works out what changed since
 * the last pull. prepare either replays the Drive changes feed from the stored token over a copy
 * of the old index, or builds a new baseline by listing the folder and then replaying changes.
 * count compares the new file map with the old one to fill the Plan's change counters and pending
 * list. load and commit read and write the index in app storage; both use the same binding-derived
 * file name and crypt label.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveDelta {
    static final String FIELDS = "id,name,size,md5Checksum,modifiedTime,parents,trashed,mimeType";
    /**
     * Only non-trashed, non-Google-Docs files whose names fit one of three exact shapes count as
     * packets, so anything else in the folder is ignored by both the baseline listing and the
     * changes replay.
     */
    static boolean packet(JSONObject f) {
        String n = f.optString("name");
        return !f.optBoolean("trashed") && !f.optString("mimeType").startsWith("application/vnd.google-apps.") && (n.matches("c2s3-k-[a-f0-9]{32}\\.key") || n.matches("c2s3-[pb]-[a-f0-9]{32}-[a-f0-9]{32}\\.bin") || n.matches("c2s3-m-[a-f0-9]{32}-[A-F0-9]{64}\\.bin"));
    }
    /**
     * Two records with the same id are treated as unchanged only when name, size, md5 and modified
     * time all match; optString turns missing fields into empty text, so a field that is absent on
     * both sides still compares equal.
     */
    static String fingerprint(JSONObject f) {
        return f.optString("name") + "|" + f.optString("size") + "|" + f.optString("md5Checksum") + "|" + f.optString("modifiedTime");
    }
    static boolean parent(JSONObject f, String folder) {
        JSONArray parents = f.optJSONArray("parents");
        if (parents != null) for (int i = 0; i < parents.length(); i++) if (folder.equals(parents.optString(i))) return true;
        return false;
    }
    /**
     * Hashes accountHash and folder together, so every account and folder pair gets its own index
     * file name and its own crypt label.
     */
    static String binding(JSONObject connection) throws Exception {
        return DriveConfig.accountHash(connection.getString("accountHash") + "|" + connection.getString("folder"));
    }
    static File file(Context c, JSONObject connection) throws Exception {
        return new File(c.getFilesDir(), "drive-delta-" + binding(connection) + ".bin");
    }
    static JSONObject load(Context c, Store s, JSONObject connection) throws Exception {
        File f = file(c, connection);
        if (!f.exists()) return null;
        byte[] clear = null;
        try {
            // The label passed here must be the same string commit uses, or the stored bytes
            // cannot be read back for this binding.
            clear = Store.crypt(new AtomicFile(f).readFully(), s.key(), false, "drive-delta/v1:" + binding(connection));
            JSONObject index = new JSONObject(new String(clear, StandardCharsets.UTF_8));
            // An index from another connection id or format version is ignored without keeping a
            // copy, which forces a baseline pass.
            if (index.getInt("version") != 1 || !index.getString("connection").equals(connection.getString("connectionId"))) return null;
            // An oversized file map or an empty token is treated like unreadable data: it jumps to
            // the catch below and the file is copied aside.
            if (index.getJSONObject("files").length() > 5000 || index.getString("token").isEmpty()) throw new IOException();
            return index;
        } catch (Exception e) {
            // Keep a copy of the unreadable index aside and fall back to a full check
            File backup = new File(f.getParentFile(), f.getName() + ".corrupt-" + System.nanoTime());
            // The original file is left in place and the copy gets a nanoTime suffix, so repeated
            // failures keep adding new copies instead of overwriting each other.
            Files.copy(f.toPath(), backup.toPath());
            return null;
        } finally {
            // Wipes the decrypted JSON bytes whether parsing succeeded or not; the parsed
            // JSONObject still holds the content.
            if (clear != null) Arrays.fill(clear, (byte) 0);
        }
    }
    static void commit(Context c, Store s, JSONObject connection, Plan p) throws Exception {
        byte[] clear = new JSONObject().put("version", 1).put("connection", connection.getString("connectionId")).put("token", p.token)
                .put("files", p.files).put("mirrorStamp", p.mirrorStamp).toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = Store.crypt(clear, s.key(), true, "drive-delta/v1:" + binding(connection));
        // AtomicFile writes to a side file and only replaces the index on finishWrite, so a failed
        // write leaves the previous index intact.
        AtomicFile a = new AtomicFile(file(c, connection)); FileOutputStream out = a.startWrite();
        try { out.write(encrypted); a.finishWrite(out); } catch (Exception e) { a.failWrite(out); throw e; }
    }
    /**
     * Result of prepare: files maps file id to its Drive record, token is the next changes cursor,
     * and pending holds the new or changed records found by count.
     */
    static final class Plan { JSONObject files; String token; int changed, removed; boolean baseline; JSONArray pending = new JSONArray(); String mirrorStamp;
        JSONArray array() throws Exception { JSONArray out = new JSONArray(); Iterator<String> i = files.keys(); while (i.hasNext()) out.put(files.getJSONObject(i.next())); return out; }
        // Files to fetch for an incremental pass, or null when a full pass is needed
        JSONArray increment() throws Exception {
            if (baseline) return null;
            Map<String, JSONObject> current = new HashMap<>(); Iterator<String> i = files.keys(); long total = 0;
            while (i.hasNext()) { JSONObject f = files.getJSONObject(i.next()); if (current.put(f.getString("name"), f) != null) return null;
                // Sizes are limited to 64 MiB each and in total across all known files, not just
                // pending ones. For example, two 40 MiB files fail on the second addition, and a
                // zero-size file fails at once.
                long size = f.getLong("size"); if (size <= 0 || size > 67108864L || (total += size) > 67108864L) throw new IOException("Предел приёма 64 МиБ; исходные файлы сохранены"); }
            Map<String, JSONObject> result = new LinkedHashMap<>();
            for (int q = 0; q < pending.length(); q++) { JSONObject f = pending.getJSONObject(q); String n = f.getString("name");
                if (n.startsWith("c2s3-k-") || n.startsWith("c2s3-b-")) return null;
                result.put(n, f);
                // A pending p file pulls in its key file. For c2s3-p-X-Y.bin, characters 7 to 38
                // are X, giving c2s3-k-X.key, which is added when it is known.
                if (n.startsWith("c2s3-p-")) { String key = "c2s3-k-" + n.substring(7, 39) + ".key"; if (current.containsKey(key)) result.put(key, current.get(key)); }
            }
            JSONArray out = new JSONArray(); for (JSONObject f : result.values()) out.put(f); return out;
        } }
    static Plan prepare(DriveReadOnly api, JSONObject old, String folder, DriveReadOnly.Stop stop) throws Exception {
        if (!folder.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("Некорректная папка Drive");
        if (old != null) try {
            // Works on a deep copy made by reparsing, so the old files object stays untouched for
            // count to compare against.
            Plan p = new Plan(); p.files = new JSONObject(old.getJSONObject("files").toString()); p.token = old.getString("token");
            changes(api, p, folder, stop); count(p, old.getJSONObject("files")); return p;
        } catch (DriveReadOnly.HttpError e) { if (e.status != HttpURLConnection.HTTP_GONE) throw e; }
        catch (Reset ignored) { }
        api.stage("Начальная проверка библиотеки Drive");
        // The start token is fetched before the folder is listed, so changes made during listing
        // are replayed by the changes call below.
        Plan p = new Plan(); p.baseline = true; p.token = api.json("changes/startPageToken?fields=startPageToken").getString("startPageToken"); stop.check();
        JSONObject root = api.json("files/" + folder + "?fields=" + DriveReadOnly.enc("id,mimeType,trashed"));
        if (root.optBoolean("trashed") || !root.optString("mimeType").equals("application/vnd.google-apps.folder")) throw new IOException("Папка Drive недоступна; локальная копия сохранена");
        JSONArray array = api.list("trashed=false and '" + folder + "' in parents", 5000); p.files = new JSONObject();
        for (int i = 0; i < array.length(); i++) { JSONObject f = array.getJSONObject(i); if (packet(f)) p.files.put(f.getString("id"), f); }
        changes(api, p, folder, stop); count(p, new JSONObject()); return p;
    }
    private static final class Reset extends IOException { Reset() { super("Нужна повторная проверка списка Drive"); } }
    /**
     * A file counts as changed when it is new or its fingerprint differs, and as removed when its
     * id exists only in old. With an empty old map, every file is changed.
     */
    private static void count(Plan p, JSONObject old) throws Exception { p.changed = 0; p.removed = 0; p.pending = new JSONArray();
        Iterator<String> i = p.files.keys(); while (i.hasNext()) { String id = i.next(); if (old.has(id) && fingerprint(old.getJSONObject(id)).equals(fingerprint(p.files.getJSONObject(id)))) continue; p.changed++; p.pending.put(p.files.getJSONObject(id)); }
        i = old.keys(); while (i.hasNext()) if (!p.files.has(i.next())) p.removed++; }
    static void changes(DriveReadOnly api, Plan p, String folder, DriveReadOnly.Stop stop) throws Exception {
        Set<String> tokens = new HashSet<>(); int rows = 0;
        // Throws Reset when a page token repeats or more than 100 pages are read, which stops a
        // looping cursor and makes prepare rebuild from a baseline.
        for (;;) { stop.check(); if (!tokens.add(p.token) || tokens.size() > 100) throw new Reset();
            api.stage("Проверка новых и изменённых файлов");
            JSONObject page = api.json("changes?pageSize=1000&spaces=drive&includeRemoved=true&pageToken=" + DriveReadOnly.enc(p.token)
                    + "&fields=" + DriveReadOnly.enc("nextPageToken,newStartPageToken,changes(fileId,removed,file(id,name,size,md5Checksum,modifiedTime,parents,trashed,mimeType))"));
            // More than 20000 change rows in one replay also triggers a baseline rebuild instead
            // of a long incremental replay.
            JSONArray arr = page.getJSONArray("changes"); rows += arr.length(); if (rows > 20000) throw new Reset();
            for (int i = 0; i < arr.length(); i++) { stop.check(); JSONObject change = arr.getJSONObject(i); String id = change.getString("fileId"); JSONObject f = change.optJSONObject("file");
                boolean gone = change.optBoolean("removed") || (f != null && f.optBoolean("trashed"));
                // A removal or trash event for the watched folder itself aborts the pass, and
                // other events for the folder id are skipped.
                if (id.equals(folder)) { if (gone) throw new IOException("Папка Drive удалена или доступ отозван. Полученная копия сохранена."); }
                else if (gone) p.files.remove(id);
                else if (f == null) { if (p.files.has(id)) throw new Reset(); }
                else { if (packet(f) && parent(f, folder)) { if (!id.equals(f.optString("id"))) throw new IOException("Drive вернул разные ID объекта"); p.files.put(id, f); } else p.files.remove(id);
                    if (p.files.length() > 5000) throw new IOException("Предел каталога Drive 5000 объектов"); } }
            // nextPageToken means more pages remain. Only the last page's newStartPageToken
            // becomes the saved cursor, and a last page without one is an error.
            String next = page.optString("nextPageToken"); if (!next.isEmpty()) { p.token = next; continue; }
            String start = page.optString("newStartPageToken"); if (start.isEmpty()) throw new IOException("Drive не подтвердил курсор изменений"); p.token = start; return; } }
}
