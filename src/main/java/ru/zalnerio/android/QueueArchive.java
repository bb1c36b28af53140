/*
 * Builds, checks and restores an encrypted backup of the outbox database. create walks every queue
 * table through records and writes each record as a numbered JSON entry in a ZIP, followed by a
 * manifest holding the record count and a SHA-256 root over all entries. It then scans its own
 * output and seals it with Backup.envelope. preview and restore unlock a file, run scan to check
 * sizes, structure, the manifest and the links between records, and compare a fingerprint of the
 * destination taken by state. restore then scans a second time and applies each record inside one
 * database transaction.
 */
package ru.zalnerio.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class QueueArchive {
    /**
     * Limit on one record's cleartext, 64 × 1024 × 1024 = 67,108,864 bytes. create checks it per
     * record, and scan checks it per ZIP entry, including the manifest.
     */
    static final int ROW = 64 * 1024 * 1024;
    /**
     * Limit on the total cleartext of all entries, 134,217,728 bytes. In scan it counts
     * decompressed bytes across every entry, so a small compressed file cannot expand past it.
     */
    static final int CLEAR = 128 * 1024 * 1024;
    /**
     * Cap of 50,331,648 bytes on the compressed ZIP that Buffer will hold. unlock applies the same
     * cap to the sealed file, plus 128 bytes of allowance.
     */
    static final int MAX = 48 * 1024 * 1024;
    /**
     * Most data records one copy may hold; the manifest entry is not counted.
     */
    static final int RECORDS = 50_000;
    /**
     * create and unlock both pass MAGIC and PURPOSE to Backup.envelope, so sealing and opening use
     * the same pair.
     */
    static final String MAGIC = "C2SQUE01";
    static final String PURPOSE = "ZalneRioAndroid/outbox-backup/v1";

    /**
     * Copies a version 1 database and any of its -journal, -wal and -shm companions into a new
     * directory under the app files directory. It returns without copying when the file is
     * missing, shorter than the 100-byte SQLite header, or has a user_version other than 1. It
     * throws if the directory cannot be created.
     */
    static void beforeUpgrade(Context context) throws Exception {
        File source = context.getDatabasePath("outbox.db");
        if (!source.isFile() || source.length() < 100) return;
        // SQLite header: user_version is stored at offset 60.
        int version; try (DataInputStream input = new DataInputStream(new FileInputStream(source))) {
            // readInt reads the four bytes big-endian, the byte order SQLite uses for header
            // integers.
            input.skipBytes(60); version = input.readInt();
        }
        if (version != 1) return;
        // Store.uuid gives each call a new directory name, so earlier copies are kept. mkdirs also
        // returns false when the path already exists, and that case is treated as a failure too.
        File directory = new File(context.getFilesDir(), "outbox-migrations/before-v2-" + Store.uuid());
        if (!directory.mkdirs()) throw new IOException("Не удалось сохранить копию перед миграцией очереди");
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            // Companion files that do not exist are skipped; the main file is known to exist from
            // the earlier check.
            File file = new File(source.getPath() + suffix); if (!file.isFile()) continue;
            try (InputStream input = new FileInputStream(file);
                 FileOutputStream output = new FileOutputStream(new File(directory, "outbox.db" + suffix))) {
                byte[] buffer = new byte[64 * 1024]; for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                // Syncs each copy to storage before the stream closes, so the copy is on disk when
                // the method returns.
                output.getFD().sync();
            }
        }
    }

    /**
     * Cancellation point called inside loops. isInterrupted leaves the flag set, so later checks
     * and the caller still see it. Inside restore's transaction the throw skips
     * setTransactionSuccessful, so the writes roll back.
     */
    private static void check() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Обработка копии отменена; очередь сохранена");
    }

    /**
     * Opens a sealed blob with the archive key and parses it. The context string is built the same
     * way restore builds it when sealing, for example outbox-summary/v1/ plus the operation id.
     * The decrypted bytes are zero-filled even if parsing throws.
     */
    private static JSONObject decrypt(Outbox box, byte[] blob, String context) throws Exception {
        byte[] raw = Store.crypt(blob, box.archiveKey(), false, context);
        try { return JsonSafety.object(raw); }
        finally { Arrays.fill(raw, (byte) 0); }
    }

    /**
     * Every archive entry is a JSON object with exactly these three keys, which validate enforces
     * with length() == 3.
     */
    private static JSONObject record(String type, String id, JSONObject value) throws Exception {
        return new JSONObject().put("type", type).put("id", id).put("value", value);
    }

    /**
     * Called once per record in order; any exception it throws stops the walk and propagates to
     * the caller.
     */
    interface RecordVisitor { void accept(JSONObject record) throws Exception; }

    /**
     * Emits every queue row as a record, one table at a time in a fixed order: operations, heads,
     * events, drafts, restored items, imports. Each table is sorted by key, so an unchanged
     * database gives the same sequence and the same root hash. restore's event branch looks up the
     * event's operation, and records emits operations before events.
     */
    static void records(Outbox box, RecordVisitor visitor) throws Exception {
        SQLiteDatabase db = box.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT id,summary FROM operations ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // The operation body comes from box.operation, and the summary column is decrypted
                // separately; both go into one record.
                check(); String id = cursor.getString(0); JSONObject operation = box.operation(id);
                JSONObject summary = decrypt(box, cursor.getBlob(1), "outbox-summary/v1/" + id);
                visitor.accept(record("operation", id, new JSONObject()
                        .put("operation", operation).put("summary", summary)));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT scope,entity FROM heads ORDER BY scope,entity", null)) {
            while (cursor.moveToNext()) {
                // archiveHead returns a pair: index 0 is the head operation id, and index 1 is "1"
                // when the head is active. Both this equals check and restore's comparison read it
                // that way.
                String[] current = box.archiveHead(cursor.getString(0), cursor.getString(1));
                JSONObject head = new JSONObject().put("scope", cursor.getString(0))
                        .put("entity", cursor.getString(1)).put("op", current[0]).put("active", current[1].equals("1"));
                // Heads have no id column, so the record id is the digest of the head object
                // itself; validate recomputes it the same way.
                visitor.accept(record("head", Outbox.digest(head), head));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT seq,op,body FROM events ORDER BY seq", null)) {
            while (cursor.moveToNext()) {
                JSONObject event = decrypt(box, cursor.getBlob(2), "outbox-event/v1/" + cursor.getString(1));
                // The op column sits beside the encrypted body. If it differs from the decrypted
                // op, the index and the body disagree, so export stops instead of writing an
                // inconsistent copy.
                if (!event.getString("op").equals(cursor.getString(1))) throw new IOException("Повреждён индекс событий");
                // seq is kept in the value so that scan can keep only the newest event per
                // operation.
                JSONObject value = new JSONObject().put("seq", cursor.getLong(0)).put("event", event);
                visitor.accept(record("event", Outbox.digest(value), value));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT id,scope,done FROM drafts ORDER BY id", null)) {
            while (cursor.moveToNext()) { String id = cursor.getString(0);
                // done is exported as an int; validate accepts only 0 or 1.
                visitor.accept(record("draft", id, new JSONObject().put("id", id)
                        .put("scope", cursor.getString(1)).put("done", cursor.getInt(2))
                        .put("data", box.archiveRead("drafts", id, "outbox-draft/v1/" + id)))); }
        }
        try (Cursor cursor = db.rawQuery("SELECT id FROM restored_items ORDER BY id", null)) {
            while (cursor.moveToNext()) { String id = cursor.getString(0);
                // Restored items and import audits are exported as their decrypted bodies only,
                // and their row ids serve as record ids.
                visitor.accept(record("variant", id, box.archiveRead("restored_items", id, "outbox-restored/v1/" + id))); }
        }
        try (Cursor cursor = db.rawQuery("SELECT id FROM imports ORDER BY id", null)) {
            while (cursor.moveToNext()) { String id = cursor.getString(0);
                visitor.accept(record("audit", id, box.archiveRead("imports", id, "outbox-import/v1/" + id))); }
        }
    }

    /**
     * Feeds a 4-byte big-endian length before the bytes, so record boundaries become part of the
     * hash. For example, a 300-byte record adds 00 00 01 2C and then its 300 bytes. create and
     * scan both call it per record in file order, so the root changes if any record is altered,
     * reordered, split or merged.
     */
    private static void hash(MessageDigest digest, byte[] value) {
        digest.update(new byte[]{(byte) (value.length >>> 24), (byte) (value.length >>> 16),
                (byte) (value.length >>> 8), (byte) value.length}); digest.update(value);
    }

    /**
     * Lowercase hex, two digits per byte; a 32-byte SHA-256 gives the 64 characters that sha()
     * accepts.
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(); for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item));
        return out.toString();
    }

    /**
     * Holds the state of one scan pass. validate fills ops with scope, entity and parent per
     * operation, heads keyed by scope:entity, events with the newest event per operation, unique
     * with the type:id keys seen, and counts per type. scan sets manifest when it reaches
     * manifest.json, and sets id at the end.
     */
    static final class Scan {
        String id; JSONObject manifest;
        final Map<String, JSONObject> ops = new HashMap<>(); final Map<String, JSONObject> heads = new HashMap<>();
        final Map<String, JSONObject> events = new HashMap<>(); final Set<String> unique = new HashSet<>();
        final JSONObject counts = new JSONObject();

        /**
         * counts is copied through its string form, so adding to the returned report cannot change
         * the scan. cloudWriteAllowed is always false here.
         */
        JSONObject report() throws Exception {
            return new JSONObject().put("id", id).put("origin", manifest.getString("origin"))
                    .put("counts", new JSONObject(counts.toString())).put("cloudWriteAllowed", false);
        }
    }

    /**
     * Streams the records into a ZIP held in Buffer while holding Outbox.LOCK. The whole plaintext
     * then goes through the same scan an import uses before it is sealed. The password and
     * plaintext are zero-filled in finally even on failure, so the caller's password array is
     * blank afterwards.
     */
    static byte[] create(Outbox box, char[] password) throws Exception {
        byte[] plain = null;
        try {
            synchronized (Outbox.LOCK) {
                Buffer output = new Buffer(); MessageDigest root = MessageDigest.getInstance("SHA-256");
                // Single-element arrays let the lambda update the running totals.
                long[] used = {0}; int[] count = {0};
                try (ZipOutputStream zip = new ZipOutputStream(output)) {
                    records(box, record -> {
                        check(); byte[] raw = record.toString().getBytes(StandardCharsets.UTF_8);
                        try {
                            used[0] += raw.length;
                            // Because of ||, the count is incremented only when both size checks
                            // pass, but either size failure throws anyway. Example: after 49,999
                            // written records the next one makes the count 50,000, which is
                            // allowed; one more makes 50,001 and throws.
                            if (raw.length > ROW || used[0] > CLEAR || ++count[0] > RECORDS)
                                throw new IOException("Очередь превышает предел копии. Исходник не изменён");
                            // Entry names are the 1-based count padded to six digits, such as
                            // 000042.json; scan requires exactly this sequence.
                            hash(root, raw); ZipEntry entry = new ZipEntry(String.format(Locale.ROOT, "%06d.json", count[0]));
                            // A fixed time of 0 keeps entry timestamps from differing between
                            // exports.
                            entry.setTime(0); zip.putNextEntry(entry); zip.write(raw); zip.closeEntry();
                        } finally { Arrays.fill(raw, (byte) 0); }
                    });
                    // Written last, with exactly the five keys scan expects: records is the number
                    // of data entries and root the hash of all of them in order.
                    JSONObject manifest = new JSONObject().put("format", 1).put("schema", 2)
                            .put("origin", box.archiveActor()).put("records", count[0])
                            .put("root", hex(root.digest()));
                    zip.putNextEntry(new ZipEntry("manifest.json"));
                    zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
                }
                // Scanning the fresh output rejects, before sealing, any content the importer
                // would reject.
                plain = output.toByteArray(); scan(plain, null);
                return Backup.envelope(plain, password, true, MAGIC, PURPOSE);
            }
        } finally { Arrays.fill(password, '\0'); if (plain != null) Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Accepts only 64 lowercase hex characters, the form hex produces for SHA-256.
     */
    private static boolean sha(String value) { return value.matches("[a-f0-9]{64}"); }

    private static void require(boolean value, String message) throws IOException {
        if (!value) throw new IOException(message);
    }

    /**
     * Checks one record's shape and self-consistency, and stores what scan needs for the checks
     * across records. The number of value keys is fixed per type: operation and event 2, head and
     * draft 4, variant 5; audit has no key count (size -1). A repeated type:id pair is rejected,
     * so one id may appear once as an operation and once as a draft, but never twice as the same
     * type.
     */
    private static void validate(Scan scan, JSONObject record) throws Exception {
        require(record.length() == 3, "Неизвестные свойства формата копии; нужна совместимая версия");
        String type = record.getString("type"); String id = record.getString("id");
        JSONObject value = record.getJSONObject("value");
        int size = type.equals("operation") || type.equals("event") ? 2 : type.equals("head") || type.equals("draft") ? 4
                : type.equals("variant") ? 5 : -1;
        if (size > 0) require(value.length() == size, "Неизвестная оболочка записи; восстановление остановлено без потери исходника");
        require(scan.unique.add(type + ":" + id), "Повторяющаяся запись внутри копии");
        scan.counts.put(type, scan.counts.optInt(type) + 1);
        if (type.equals("operation")) {
            JSONObject operation = value.getJSONObject("operation"); JSONObject summary = value.getJSONObject("summary");
            String binding = operation.getString("binding"), entity = operation.getString("entity"), parent = operation.getString("parent");
            // An operation's id must equal the digest of its intent, so the content cannot change
            // without the id changing. cloudWriteAllowed must be present and false, because
            // optBoolean defaults to true when the key is missing.
            require(sha(id) && id.equals(operation.getString("id")) && id.equals(Outbox.digest(operation.getJSONObject("intent")))
                    && sha(binding) && sha(entity) && (parent.isEmpty() || sha(parent)) && !operation.optBoolean("cloudWriteAllowed", true)
                    && operation.getInt("version") == 1, "Повреждено предложение в копии");
            // The separately stored summary must agree with the operation on id, binding and
            // entity.
            require(id.equals(summary.getString("id")) && binding.equals(summary.getString("binding"))
                    && entity.equals(summary.getString("entity")), "Индекс предложения не соответствует данным");
            // Only scope, entity and parent are kept, for the parent-chain and head checks in
            // scan.
            verifyOperation(operation); scan.ops.put(id, new JSONObject().put("scope", binding).put("entity", entity).put("parent", parent));
        } else if (type.equals("head")) {
            // instanceof Boolean rejects string values such as "true" that getBoolean would
            // otherwise accept.
            require(id.equals(Outbox.digest(value)) && sha(value.getString("scope")) && sha(value.getString("entity"))
                    && sha(value.getString("op")) && value.opt("active") instanceof Boolean, "Повреждена голова очереди");
            // put returns the previous value, so a second head for the same scope:entity fails.
            require(scan.heads.put(value.getString("scope") + ":" + value.getString("entity"), value) == null, "Две головы одной цепочки");
        } else if (type.equals("event")) {
            JSONObject event = value.getJSONObject("event");
            // token must be 32 hex characters, and action one of the two values that scan later
            // matches against a head's active flag.
            require(id.equals(Outbox.digest(value)) && sha(event.getString("op")) && event.getString("token").matches("[a-f0-9]{32}")
                    && Arrays.asList("prepared", "cancelled").contains(event.getString("action")), "Повреждено событие");
            JSONObject old = scan.events.get(event.getString("op"));
            // Keeps only the event with the highest seq per operation; for seq 3 and 7 on one op,
            // 7 wins whatever order they arrive in.
            if (old == null || old.getLong("seq") < value.getLong("seq")) scan.events.put(event.getString("op"), value);
        } else if (type.equals("draft")) {
            // The draft's scope must equal the binding inside its data, which ties the stored
            // scope to the content.
            require(id.equals(value.getString("id")) && id.matches("[a-f0-9]{32}") && sha(value.getString("scope"))
                    && (value.getInt("done") == 0 || value.getInt("done") == 1)
                    && value.getString("scope").equals(value.getJSONObject("data").getString("binding")), "Повреждён черновик");
        } else if (type.equals("variant")) {
            // A variant's id must be the digest of kind, scope, target and data computed by
            // variantId, so an imported variant cannot carry a different id.
            require(id.equals(value.getString("id")) && id.equals(variantId(value.getString("kind"), value.getString("scope"),
                    value.getString("target"), value.getJSONObject("data"))), "Повреждена восстановленная альтернатива");
        } else if (type.equals("audit")) {
            // Audit bodies are only checked for their id.
            require(sha(id) && id.equals(value.getString("id")), "Повреждён аудит восстановления");
        } else {
            throw new IOException("Неизвестный тип записи копии. Нужна совместимая версия приложения");
        }
    }

    /**
     * Parses and checks a decrypted archive, passing each data record to visitor as soon as
     * validate accepts it. With a null visitor it only checks; restore calls it a second time with
     * a visitor that writes. The checks across records run after the loop, so a visitor has
     * already seen every record when they fail. In restore, the transaction undoes those writes.
     */
    static Scan scan(byte[] plain, RecordVisitor visitor) throws Exception {
        Scan scan = new Scan(); MessageDigest root = MessageDigest.getInstance("SHA-256");
        long used = 0; int records = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(plain))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; zip.closeEntry()) {
                // Once the manifest is set any further entry fails, which keeps the manifest last,
                // as create writes it.
                check(); require(scan.manifest == null, "Данные после описи копии");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[64 * 1024];
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    // Limits count decompressed bytes as they are read, so an oversized entry is
                    // stopped before it is fully buffered; used includes the manifest too.
                    used += read; require(bytes.size() + read <= ROW && used <= CLEAR,
                            "Копия превышает безопасный размер распаковки");
                    bytes.write(buffer, 0, read);
                }
                byte[] raw = bytes.toByteArray();
                try {
                    JSONObject record = JsonSafety.object(raw);
                    if (entry.getName().equals("manifest.json")) scan.manifest = record;
                    else {
                        // Data entries must be named 000001.json, 000002.json and onward with no
                        // gaps. They are hashed in that order, matching create.
                        require(entry.getName().equals(String.format(Locale.ROOT, "%06d.json", ++records)) && records <= RECORDS,
                                "Неверная структура копии"); hash(root, raw); validate(scan, record);
                        if (visitor != null) visitor.accept(record);
                    }
                } finally { Arrays.fill(raw, (byte) 0); }
            }
        }
        require(scan.manifest != null, "Нет завершающей описи копии");
        JSONObject manifest = scan.manifest;
        // The manifest must have exactly format, schema, origin, records and root. records must
        // equal the data entries seen, and root the recomputed hash.
        require(manifest.length() == 5 && manifest.getInt("format") == 1 && manifest.getInt("schema") == 2
                && manifest.getInt("records") == records && manifest.getString("origin").matches("[a-f0-9]{32}")
                && manifest.getString("root").equals(hex(root.digest())), "Опись не соответствует копии");
        // Follows each operation's parent chain to a root, marked by an empty parent. path detects
        // a cycle within one walk, and checked ends a walk at any operation already proven. For
        // A→B→C→root, walking A marks A, B and C, so a later walk from B ends at once. Each parent
        // must exist and share its child's scope and entity.
        Set<String> checked = new HashSet<>();
        for (String id : scan.ops.keySet()) {
            Set<String> path = new HashSet<>(); String current = id;
            while (!current.isEmpty() && !checked.contains(current)) {
                require(path.add(current), "Цикл родителей в копии"); JSONObject op = scan.ops.get(current);
                require(op != null, "Отсутствует родитель предложения"); current = op.getString("parent");
                if (!current.isEmpty()) { JSONObject parent = scan.ops.get(current);
                    require(parent != null && parent.getString("scope").equals(op.getString("scope"))
                            && parent.getString("entity").equals(op.getString("entity")), "Родитель относится к другой цепочке"); }
            }
            checked.addAll(path);
        }
        // Each head must name an existing operation in the same chain. That operation's newest
        // event must be prepared when the head is active and cancelled when it is not.
        for (JSONObject head : scan.heads.values()) {
            JSONObject op = scan.ops.get(head.getString("op")), event = scan.events.get(head.getString("op"));
            require(op != null && op.getString("scope").equals(head.getString("scope"))
                    && op.getString("entity").equals(head.getString("entity")) && event != null
                    && event.getJSONObject("event").getString("action").equals(head.getBoolean("active") ? "prepared" : "cancelled"),
                    "Голова не соответствует истории");
        }
        // Every operation's chain must have a head, and every kept event must have an operation.
        for (JSONObject op : scan.ops.values()) require(scan.heads.containsKey(op.getString("scope") + ":" + op.getString("entity")),
                "Нет состояния цепочки операции");
        for (String id : scan.events.keySet()) require(scan.ops.containsKey(id), "Событие относится к отсутствующей операции");
        // The archive id depends only on the manifest's root and origin, so the same contents give
        // the same id; preview and restore use it to detect a repeated import.
        scan.id = Outbox.digest(new JSONObject().put("root", manifest.getString("root"))
                .put("origin", manifest.getString("origin")).put("format", 1)); return scan;
    }

    /**
     * Checks the file size before opening the envelope. The password is zero-filled whatever the
     * outcome, so preview and restore each need their own array.
     */
    static byte[] unlock(byte[] file, char[] password) throws Exception {
        try {
            require(file.length <= MAX + 128, "Файл копии превышает48МиБ");
            return Backup.envelope(file, password, false, MAGIC, PURPOSE);
        } finally { Arrays.fill(password, '\0'); }
    }

    /**
     * Fingerprints the destination queue from three things: the row count and highest rowid of
     * each table, every head row, and every draft's rowid and done flag. restore compares this
     * with the stamp that preview returned, so a change to any of them in between makes restore
     * refuse.
     */
    static String state(Outbox box) throws Exception {
        JSONObject value = new JSONObject(); SQLiteDatabase db = box.getReadableDatabase();
        for (String table : new String[]{"operations", "events", "drafts", "restored_items", "imports"}) {
            // Table names come from the fixed array above; COALESCE turns an empty table's NULL
            // maximum into 0.
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*),COALESCE(MAX(rowid),0) FROM " + table, null)) {
                cursor.moveToFirst(); value.put(table, new JSONArray().put(cursor.getLong(0)).put(cursor.getLong(1)));
            }
        }
        JSONArray heads = new JSONArray();
        JSONArray drafts = new JSONArray();
        try (Cursor cursor = db.rawQuery("SELECT scope,entity,op,active FROM heads ORDER BY scope,entity", null)) {
            while (cursor.moveToNext()) heads.put(new JSONArray().put(cursor.getString(0)).put(cursor.getString(1))
                    .put(cursor.getString(2)).put(cursor.getInt(3)));
        }
        try (Cursor cursor = db.rawQuery("SELECT id,rowid,done FROM drafts ORDER BY id", null)) {
            while (cursor.moveToNext()) drafts.put(new JSONArray().put(cursor.getString(0)).put(cursor.getLong(1)).put(cursor.getInt(2)));
        }
        return Outbox.digest(value.put("heads", heads).put("drafts", drafts));
    }

    /**
     * Recomputes the intent's digests from the operation's own content. A catalog operation must
     * rebuild the snapshot fingerprint, and its proposed actions must equal before's actions plus
     * the one action. A card operation must pass card validation, agree on Id, and match the root,
     * before, after and baseline digests, or for reconcile intents the result digest. Any other
     * non-empty kind is rejected.
     */
    private static void verifyOperation(JSONObject operation) throws Exception {
        JSONObject intent = operation.getJSONObject("intent"); JSONObject original = operation.getJSONObject("original");
        JSONObject before = operation.getJSONObject("before"); JSONObject proposed = operation.getJSONObject("proposed");
        require(operation.getString("binding").equals(intent.getString("binding"))
                && operation.getString("parent").equals(intent.getString("parent")), "Намерение относится к другой цепочке");
        if (operation.optString("kind").equals("catalog")) {
            require(intent.getString("kind").equals("catalog")
                    && operation.getString("entity").equals(Outbox.digest("catalog:v1"))
                    && Outbox.digest(intent.getJSONObject("action")).equals(Outbox.digest(operation.getJSONObject("action"))),
                    "Повреждено намерение каталога");
            JSONObject state = new JSONObject().put("baseline", operation.getJSONObject("baseline"))
                    .put("packets", original.getJSONArray("packets")).put("inventory", original.getJSONObject("inventory"))
                    .put("queueStamp", operation.getString("queueStamp"));
            require(intent.getString("snapshot").equals(CatalogChanges.fingerprint(state)), "Каталог относится к другой базовой копии");
            // Rebuilding from toString keeps the put from touching before's own array.
            JSONArray actions = new JSONArray(before.getJSONArray("actions").toString()).put(operation.getJSONObject("action"));
            require(Outbox.digest(actions).equals(Outbox.digest(proposed.getJSONArray("actions"))), "История действий каталога повреждена");
            return;
        }
        require(operation.optString("kind").isEmpty(), "Неизвестный тип предложения; нужна совместимая версия");
        SyncIntegrity.validateCard(original); SyncIntegrity.validateCard(before); SyncIntegrity.validateCard(proposed);
        require(original.getString("Id").equals(before.getString("Id")) && original.getString("Id").equals(proposed.getString("Id"))
                && operation.getString("entity").equals(Outbox.digest("card:" + original.getString("Id"))), "Повреждена идентичность карточки");
        // after starts from proposed and takes Clock, Revision and Updated from before, or drops
        // them when before lacks them, so those fields do not affect the comparison. For example,
        // a proposed Revision 5 with before at Revision 4 is digested as 4.
        JSONObject after = Outbox.copy(proposed);
        for (String key : new String[]{"Clock", "Revision", "Updated"})
            if (before.has(key)) after.put(key, before.get(key)); else after.remove(key);
        if (intent.optString("kind").equals("reconcile")) {
            require(intent.getString("result").equals(Outbox.digest(after)), "Содержимое решения не соответствует намерению");
        } else {
            require(intent.getString("root").equals(Outbox.digest(original)) && intent.getString("before").equals(Outbox.digest(before))
                    && intent.getString("after").equals(Outbox.digest(after))
                    && intent.getString("baseline").equals(Outbox.digest(operation.getJSONObject("baseline"))),
                    "Содержимое предложения не соответствует намерению");
        }
    }

    /**
     * Returns the scan report plus destinationStamp from state and whether an import with this
     * archive id is already stored. restore reads id and destinationStamp from its confirmed
     * argument, the same keys this report carries.
     */
    static JSONObject preview(Outbox box, byte[] file, char[] password) throws Exception {
        byte[] plain = unlock(file, password);
        try {
            synchronized (Outbox.LOCK) {
                Scan scan = scan(plain, null); return scan.report()
                        .put("destinationStamp", state(box)).put("alreadyImported", box.archiveRead("imports",
                                scan.id, "outbox-import/v1/" + scan.id) != null);
            }
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Content address of a variant: the same inputs always give the same id, which putVariant uses
     * to spot repeats.
     */
    private static String variantId(String type, String scope, String target, JSONObject data) throws Exception {
        return Outbox.digest(new JSONObject().put("kind", type).put("scope", scope).put("target", target).put("data", data));
    }

    private static void variant(Outbox box, String type, String scope, String target, JSONObject data) throws Exception {
        String id = variantId(type, scope, target, data);
        putVariant(box, new JSONObject().put("id", id).put("kind", type).put("scope", scope)
                .put("target", target).put("data", data));
    }

    /**
     * Stores a variant once. If a row with the same id exists it must have the same digest, or the
     * import fails; a matching row is left as is, so importing the same variant again adds
     * nothing.
     */
    private static void putVariant(Outbox box, JSONObject value) throws Exception {
        String id = value.getString("id");
        JSONObject old = box.archiveRead("restored_items", id, "outbox-restored/v1/" + id);
        if (old != null) {
            require(Outbox.digest(old).equals(Outbox.digest(value)), "Различные альтернативы с одинаковым ID");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", id); values.put("kind", value.getString("kind"));
        values.put("scope", value.getString("scope")); values.put("target", value.getString("target"));
        values.put("body", box.archiveSeal(value, "outbox-restored/v1/" + id));
        box.getWritableDatabase().insertOrThrow("restored_items", null, values);
    }

    /**
     * Applies a previewed archive. It checks the archive id against confirmed and returns the
     * stored report with duplicate true if this archive was imported before; otherwise the
     * destination stamp must be unchanged. A second scan then runs inside one transaction,
     * inserting new operations and drafts and keeping a conflicting head or draft as a restored
     * variant instead of overwriting it. The audit row is written last in the same transaction.
     */
    static JSONObject restore(Outbox box, byte[] file, char[] password, JSONObject confirmed) throws Exception {
        byte[] plain = unlock(file, password);
        try {
            synchronized (Outbox.LOCK) {
                Scan scan = scan(plain, null); require(scan.id.equals(confirmed.getString("id")),
                        "Файл копии изменился после предпросмотра");
                JSONObject imported = box.archiveRead("imports", scan.id, "outbox-import/v1/" + scan.id);
                // The duplicate check comes before the stamp check, so importing a finished
                // archive again returns its report even after the queue has changed.
                if (imported != null) return imported.put("duplicate", true);
                require(state(box).equals(confirmed.getString("destinationStamp")),
                        "Очередь изменилась после предпросмотра. Повторите проверку копии");
                // Scopes that already have heads are read before any insert, so heads added by
                // this import do not count as live.
                SQLiteDatabase db = box.getWritableDatabase(); Set<String> liveScopes = new HashSet<>();
                try (Cursor cursor = db.rawQuery("SELECT DISTINCT scope FROM heads", null)) {
                    while (cursor.moveToNext()) liveScopes.add(cursor.getString(0));
                }
                int[] operations = {0}, drafts = {0}, alternatives = {0}; db.beginTransaction();
                try {
                    scan(plain, record -> {
                        check(); String type = record.getString("type"), id = record.getString("id");
                        JSONObject item = record.getJSONObject("value");
                        if (type.equals("operation")) {
                            JSONObject operation = item.getJSONObject("operation");
                            JSONObject existing = box.archiveRead("operations", id, "outbox/v1/" + id);
                            // An operation that is already present must have the same digest; it
                            // is then skipped and not counted.
                            if (existing != null) {
                                box.operation(id);
                                require(Outbox.digest(existing).equals(Outbox.digest(operation)),
                                        "Операция с этим ID имеет другое содержимое. Восстановление остановлено");
                                return;
                            }
                            ContentValues values = new ContentValues(); values.put("id", id);
                            values.put("scope", operation.getString("binding")); values.put("entity", operation.getString("entity"));
                            values.put("parent", operation.getString("parent")); values.put("body", box.archiveSeal(operation, "outbox/v1/" + id));
                            values.put("summary", box.archiveSeal(item.getJSONObject("summary"), "outbox-summary/v1/" + id));
                            db.insertOrThrow("operations", null, values); operations[0]++;
                        } else if (type.equals("head")) {
                            String scope = item.getString("scope"), entity = item.getString("entity"); String[] current = box.archiveHead(scope, entity);
                            // With no local head the imported one is installed, but left inactive
                            // when its scope already has live heads, and that case counts as an
                            // alternative. A local head with a different op or active flag is
                            // kept, and that also counts. In every case the imported head is also
                            // stored as a variant.
                            if (current[0].isEmpty()) { box.archiveHead(scope, entity, item.getString("op"), !liveScopes.contains(scope) && item.getBoolean("active"));
                                if (liveScopes.contains(scope)) alternatives[0]++; }
                            else if (!current[0].equals(item.getString("op")) || !current[1].equals(item.getBoolean("active") ? "1" : "0")) alternatives[0]++;
                            variant(box, "head", scope, item.getString("op"), item);
                        } else if (type.equals("event")) {
                            // Events are stored only as variants, scoped by the binding of their
                            // operation as box.operation returns it.
                            JSONObject event = item.getJSONObject("event"); variant(box, "event", box.operation(
                                    event.getString("op")).getString("binding"), event.getString("op"), item);
                        } else if (type.equals("draft")) {
                            JSONObject existing = box.archiveRead("drafts", id, "outbox-draft/v1/" + id);
                            if (existing == null) { ContentValues values = new ContentValues(); values.put("id", id);
                                values.put("scope", item.getString("scope")); values.put("done", item.getInt("done"));
                                values.put("body", box.archiveSeal(item.getJSONObject("data"), "outbox-draft/v1/" + id));
                                db.insertOrThrow("drafts", null, values); drafts[0]++; }
                            else { int done; try (Cursor cursor = db.rawQuery("SELECT done FROM drafts WHERE id=?", new String[]{id})) {
                                cursor.moveToFirst(); done = cursor.getInt(0); }
                                if (!Outbox.digest(existing).equals(Outbox.digest(item.getJSONObject("data"))) || done != item.getInt("done")) {
                                    variant(box, "draft", item.getString("scope"), id, item); alternatives[0]++; } }
                        } else if (type.equals("variant")) {
                            putVariant(box, item);
                        } else if (type.equals("audit")) {
                            // Audits from the archive are stored as variants with an empty scope
                            // and are not added to imports.
                            variant(box, "audit", "", id, item);
                        }
                    });
                    // The report is sealed as the audit row keyed by the archive id, which later
                    // previews and restores look up.
                    JSONObject report = scan.report().put("addedOperations", operations[0]).put("addedDrafts", drafts[0])
                            .put("alternatives", alternatives[0]).put("restoredAt", Instant.now().toString()).put("duplicate", false);
                    ContentValues audit = new ContentValues(); audit.put("id", scan.id);
                    audit.put("body", box.archiveSeal(report, "outbox-import/v1/" + scan.id));
                    // A final check lets a cancellation during the last step still roll back;
                    // endTransaction commits only after setTransactionSuccessful.
                    db.insertOrThrow("imports", null, audit); check(); db.setTransactionSuccessful(); return report;
                } finally { db.endTransaction(); }
            }
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Lists stored head and draft variants, newest insert first by rowid.
     */
    static JSONArray variants(Outbox box) throws Exception { synchronized (Outbox.LOCK) {
        JSONArray result = new JSONArray();
        try (Cursor cursor = box.getReadableDatabase().rawQuery("SELECT id FROM restored_items WHERE kind IN ('head','draft') ORDER BY rowid DESC", null)) {
            while (cursor.moveToNext()) result.put(box.archiveRead("restored_items", cursor.getString(0), "outbox-restored/v1/" + cursor.getString(0)));
        }
        return result;
    }}

    /**
     * Turns a restored draft variant into a local draft and returns the draft id. The variant
     * passed in must still match the stored copy by digest. When no draft with that id exists, one
     * is saved from the nested data.data; an existing draft must have the same binding as the
     * variant's scope.
     */
    static String openDraft(Outbox box, JSONObject variant) throws Exception { synchronized (Outbox.LOCK) {
        require(variant.getString("kind").equals("draft"), "Это не черновик");
        JSONObject stored = box.archiveRead("restored_items", variant.getString("id"), "outbox-restored/v1/" + variant.getString("id"));
        require(stored != null && Outbox.digest(stored).equals(Outbox.digest(variant)), "Восстановленный вариант изменился");
        String id = variant.getString("id").substring(0, 32);
        JSONObject draft = box.archiveRead("drafts", id, "outbox-draft/v1/" + id);
        if (draft == null) box.saveDraft(id, variant.getJSONObject("data").getJSONObject("data"));
        else require(draft.getString("binding").equals(variant.getString("scope")), "Совпадение ID черновика другой библиотеки");
        return id;
    }}

    /**
     * In-memory ZIP buffer that throws once the compressed archive would pass MAX, which stops
     * create before anything is sealed. count is the inherited number of bytes already written.
     */
    private static final class Buffer extends ByteArrayOutputStream {
        @Override public synchronized void write(int value) { if (count >= MAX) throw new IllegalStateException("Копия слишком велика"); super.write(value); }
        @Override public synchronized void write(byte[] value, int offset, int length) { if (count + length > MAX) throw new IllegalStateException("Копия превышает48МиБ; частичная копия не создана"); super.write(value, offset, length); }
    }
}
