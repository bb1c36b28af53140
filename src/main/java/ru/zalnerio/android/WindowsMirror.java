/*
 * Keeps a local, encrypted SQLite mirror of card data received as exchange files from a
 * Windows-side exchange. Incoming files are stored raw in source_packets. Card JSON decoded from
 * them is re-sealed under a per-mirror random key into versions (each distinct revision) and
 * records (one body per id), and decoded catalogs go into metadata_packets. key() creates or
 * unwraps that mirror key, and it is called before any sealing or decrypting. Imports run in a
 * single transaction that is either committed whole or rolled back. The readers all(), current(),
 * history(), metadataPackets() and rawVersion() decrypt rows back into JSON and zero their key
 * copy afterwards.
 */
package ru.zalnerio.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opening helper for one mirror database; the constructor opens it writable at once, so onCreate
 * runs, or a version mismatch fails, during construction rather than on first use.
 */
final class WindowsMirror extends SQLiteOpenHelper {
    /**
     * Number of catalog packets skipped in the most recent receive because the same file name and
     * digest were already stored. Every receive call resets it to 0, including the nested calls
     * made by receiveArchive.
     */
    int lastReusedMetadata;
    private final Context context;
    private final Store local;
    /**
     * Empty for the default mirror, otherwise "-" plus the copy id. It is appended to the key file
     * name and to the key-wrapping label, so each copy gets its own key file and label.
     */
    private final String suffix;

    /**
     * Default mirror: an empty copy id gives the database name "windows-receive.db" and an empty
     * suffix.
     */
    WindowsMirror(Context c, Store local) {
        this(c, local, "");
    }

    /**
     * Schema version is 1. The trailing getWritableDatabase call creates the tables, or throws
     * through onUpgrade, before any other method runs.
     */
    WindowsMirror(Context c, Store local, String copyId) {
        super(c, dbName(copyId), null, 1);
        context = c;
        this.local = local;
        suffix = copyId.isEmpty() ? "" : "-" + copyId;
        getWritableDatabase();
    }

    /**
     * A copy id must be empty or exactly 64 lowercase hex characters. For example, "abc" or an
     * uppercase id throws before the helper is built, so the derived file names hold only letters,
     * digits and dashes.
     */
    private static String dbName(String copyId) {
        if (!copyId.isEmpty() && !copyId.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Некорректный ID копии");
        return "windows-receive" + (copyId.isEmpty() ? "" : "-" + copyId) + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // records keeps one sealed body per card id. versions keys rows by (id, revision, digest),
        // so the same revision with different content is kept twice. Both packet tables key on
        // (name, digest), so a re-sent file with new content sits beside the old row.
        d.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,body BLOB NOT NULL)");
        d.execSQL("CREATE TABLE originals(id TEXT PRIMARY KEY,body BLOB NOT NULL)");
        d.execSQL("CREATE TABLE versions(id TEXT NOT NULL,revision TEXT NOT NULL,digest TEXT NOT NULL,body BLOB NOT NULL,PRIMARY KEY(id,revision,digest))");
        d.execSQL("CREATE TABLE metadata_packets(name TEXT NOT NULL,digest TEXT NOT NULL,body BLOB NOT NULL,PRIMARY KEY(name,digest))");
        d.execSQL("CREATE TABLE source_packets(name TEXT NOT NULL,digest TEXT NOT NULL,body BLOB NOT NULL,PRIMARY KEY(name,digest))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int o, int n) {
        // No migration exists, so opening a database stored at an older schema version fails here
        // instead of running against unknown tables.
        throw new IllegalStateException("Нужна проверенная миграция зеркала");
    }

    /**
     * Returns the 32-byte mirror key, which the caller owns and zeroes. An existing key file is
     * unwrapped with the local store key and a label that includes the suffix. Otherwise a new
     * random key is generated, wrapped and written.
     */
    private byte[] key() throws Exception {
        File file = new File(context.getFilesDir(), "windows-receive" + suffix + ".key");
        if (file.exists()) return Store.crypt(java.nio.file.Files.readAllBytes(file.toPath()),
                local.key(), false, "windows-mirror-key/v1" + suffix);
        // If the key file is absent but records already has rows, those rows were sealed under a
        // key that can no longer be recovered. Generating a fresh key would silently orphan them,
        // so this throws instead.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records", null)) {
            c.moveToFirst();
            if (c.getInt(0) > 0) throw new GeneralSecurityException("Ключ зеркала отсутствует");
        }
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        byte[] wrapped = Store.crypt(b, local.key(), true, "windows-mirror-key/v1" + suffix);
        // finishWrite commits the wrapped key in one step. On any exception failWrite discards the
        // partial file before rethrowing, so no truncated key file is left to be read later.
        android.util.AtomicFile af = new android.util.AtomicFile(file);
        FileOutputStream o = af.startWrite();
        try { o.write(wrapped); af.finishWrite(o); return b; } catch(Exception e) { af.failWrite(o); throw e; }
    }

    /**
     * Lowercase hex SHA-256, always 64 characters. Masking with 255 keeps negative bytes to two
     * digits: (byte)-1 becomes "ff" instead of a sign-extended value.
     */
    static String hash(byte[] value) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) s.append(String.format(Locale.ROOT, "%02x", b & 255));
        return s.toString();
    }

    /**
     * The third argument is a label tied to the row's role: "card:" + id for cards, "metadata:" +
     * name for catalogs. The readers in this class pass the same prefix and value when decrypting.
     */
    private byte[] seal(byte[] plain, byte[] dbKey, String aad) throws Exception {
        return WindowsEnvelope.encrypt(plain, dbKey, aad);
    }

    /**
     * With CONFLICT_IGNORE, a row whose primary key already exists is left unchanged and no error
     * is raised. Storing the same packet or version twice therefore has no further effect.
     */
    private void put(String table, ContentValues values) throws Exception {
        getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Validates and stores one card. The id must be 1 to 256 characters long and the revision
     * non-empty. The digest is the SHA-256 of the JSON as re-serialised by toString, not of the
     * received bytes, so the same card sent with different key order or spacing can hash
     * differently.
     */
    private void card(JSONObject c, byte[] dbKey) throws Exception {
        String id = c.getString("Id"), rev = c.getString("Revision");
        if (id.length() < 1 || id.length() > 256 || rev.isEmpty())
            throw new IOException("Неверная карточка");
        // The results are discarded; these calls only throw JSONException when Text or Title is
        // absent, rejecting the card and, inside receive, the whole batch.
        c.getString("Text");
        c.getString("Title");
        byte[] plain = c.toString().getBytes(StandardCharsets.UTF_8);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("revision", rev);
        values.put("digest", hash(plain));
        values.put("body", seal(plain, dbKey, "card:" + id));
        put("versions", values);
        ContentValues current = new ContentValues();
        current.put("id", id);
        current.put("body", seal(plain, dbKey, "card:" + id));
        // The insert is ignored when the id already exists, so records holds the body from the
        // first time that id was stored. Later revisions only add rows to versions.
        getWritableDatabase().insertWithOnConflict("records", null, current,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Polled between units of work. An exception from check aborts the import, and because
     * setTransactionSuccessful is not reached, everything written in that call is rolled back.
     */
    interface Stop { void check() throws Exception; }
    /**
     * Non-cloud import without cancellation.
     */
    int receive(Map<String, byte[]> files, char[] password) throws Exception {
        return receive(files, password, () -> {});
    }

    int receive(Map<String, byte[]> files, char[] password, Stop stop) throws Exception {
        return receive(files, password, stop, false);
    }

    /**
     * cloud=true turns on two things: skipping catalogs already stored with the same digest, and
     * the branch that only verifies keys and attachments.
     */
    int receiveCloud(Map<String, byte[]> files, char[] password, Stop stop) throws Exception {
        return receive(files, password, stop, true);
    }

    /**
     * Returns null as soon as any card in any text packet lists a non-empty Files array, without
     * storing anything. Otherwise it imports with cloud=true and passes on the component keys
     * already unwrapped. Only unprefixed names match here; names with a namespace segment are
     * handled in receive through logical names.
     */
    Integer tryReceiveText(Map<String, byte[]> files, char[] password, Stop stop) throws Exception {
        Map<String, byte[]> cachedKeys = new HashMap<>();
        try {
            for (String name : files.keySet()) {
                stop.check();
                Matcher pm = Pattern.compile("c2s3-p-([a-f0-9]{32})-[a-f0-9]{32}\\.bin").matcher(name);
                if (!pm.matches()) continue;
                String device = pm.group(1);
                byte[] componentKey = cachedKeys.get(device);
                if (componentKey == null) {
                    byte[] wrappedKey = files.get("c2s3-k-" + device + ".key");
                    if (wrappedKey == null) throw new IOException("Отсутствует ключ полученного пакета");
                    // Each unwrap gets a clone of the password, so the caller's array stays usable
                    // for later devices until the finally block clears it.
                    componentKey = WindowsEnvelope.passwordEnvelope(wrappedKey, password.clone(), false);
                    // A key that is not 32 bytes is zeroed before the exception, because it would
                    // never reach cachedKeys and the final zeroing loop.
                    if (componentKey.length != 32) {
                        Arrays.fill(componentKey, (byte) 0);
                        throw new IOException("Неверный ключ обмена");
                    }
                    cachedKeys.put(device, componentKey);
                }
                byte[] text = WindowsEnvelope.decrypt(files.get(name), componentKey, name);
                try {
                    JSONArray textCards = JsonSafety.object(text).getJSONArray("Cards");
                    // The 128-card limit matches the per-packet limit enforced in receive.
                    if (textCards.length() > 128) throw new IOException("Слишком много карточек");
                    // Packets with attachments are not handled as plain text
                    for (int i = 0; i < textCards.length(); i++) {
                        stop.check();
                        JSONArray cardFiles = textCards.getJSONObject(i).optJSONArray("Files");
                        if (cardFiles != null && cardFiles.length() > 0) return null;
                    }
                } finally { Arrays.fill(text, (byte) 0); }
            }
            // receive copies cachedKeys into its own map but shares the same arrays, so its
            // finally block zeroes these keys too. The loop below then repeats that harmlessly.
            return receive(files, password, stop, true, cachedKeys);
        } finally {
            Arrays.fill(password, '\0');
            for (byte[] value : cachedKeys.values()) Arrays.fill(value, (byte) 0);
        }
    }

    private int receive(Map<String, byte[]> files, char[] password, Stop stop, boolean cloud) throws Exception {
        return receive(files, password, stop, cloud, Collections.emptyMap());
    }

    /**
     * Steps run in this order: reject vault files, normalise names, detect reusable catalogs,
     * store raw packets, decode card packets, decode catalogs, then fall back to a snapshot
     * database or .c2sync bundles only when no cards were found, and finally verify key and
     * attachment files in card-less cloud batches.
     */
    private int receive(Map<String, byte[]> files, char[] password, Stop stop,
                        boolean cloud, Map<String, byte[]> initialKeys) throws Exception {
        // These names are rejected before any size check or write.
        for (String name : files.keySet())
            if (name.startsWith("c2s3-v-") || name.startsWith("c2sv1-")
                    || name.toLowerCase(Locale.ROOT).endsWith(".kdbx"))
                throw new IOException("Это сейф KeePass/KDBX. Он открывается отдельно; обычная библиотека его не импортирует.");
        // A batch must hold 1 to 5000 files.
        if (files.isEmpty() || files.size() > 5000) throw new IOException("Выберите файлы обмена");
        Map<String, byte[]> entries = new HashMap<>();
        Set<String> prefixes = new HashSet<>();
        Map<String, String> logicalNames = new HashMap<>();
        for (Map.Entry<String, byte[]> item : files.entrySet()) {
            // Strips an optional namespace segment. "c2s3-abc-p-X.bin" gives prefix "abc" and
            // logical name "c2s3-p-X.bin". "c2s3-p-X.bin" backtracks past the optional group,
            // giving prefix "" and the same logical name. Names that do not match, such as
            // "c2s-snapshot.db", keep their full name and add no prefix.
            Matcher prefixed = Pattern.compile("^c2s3-(?:([a-z0-9]{1,48})-)?([kpbm]-.*)$")
                    .matcher(item.getKey());
            String logicalName = item.getKey();
            if (prefixed.matches()) {
                prefixes.add(prefixed.group(1) == null ? "" : prefixed.group(1));
                logicalName = "c2s3-" + prefixed.group(2);
            }
            // Two files that map to the same logical name must be byte-identical; identical copies
            // collapse into one entry.
            if (entries.containsKey(logicalName) && !Arrays.equals(entries.get(logicalName), item.getValue()))
                throw new IOException("Разные объекты с одинаковым логическим именем");
            entries.put(logicalName, item.getValue());
            logicalNames.put(item.getKey(), logicalName);
        }
        // Mixing namespaces is refused. For example, "c2s3-p-…" plus "c2s3-abc-p-…" yields the
        // prefixes {"", "abc"}, size 2.
        if (prefixes.size() > 1) throw new IOException("Выбраны разные пространства обмена. Принимайте их отдельно.");
        lastReusedMetadata = 0;
        // Metadata packets already stored with the same digest can be skipped
        Set<String> reusedMetadata = new HashSet<>();
        // This check runs before this batch's raw packets are inserted, so only packets stored by
        // earlier imports count as reusable.
        if (cloud) for (Map.Entry<String, byte[]> item : files.entrySet()) {
            stop.check();
            // Packets are stored under their file names; the catalog loop below uses logical names.
            String logicalName = logicalNames.get(item.getKey());
            if (!logicalName.startsWith("c2s3-m-")) continue;
            try (Cursor previous = getReadableDatabase().rawQuery("SELECT 1 FROM source_packets WHERE name=? AND digest=?",
                    new String[]{item.getKey(), hash(item.getValue())})) {
                if (previous.moveToFirst()) reusedMetadata.add(logicalName);
            }
        }
        // Fetched before the transaction starts; on first use this may create and write the key
        // file.
        byte[] dbKey = key();
        // A new map that shares the caller's key arrays, so the finally block zeroes those arrays
        // as well.
        Map<String, byte[]> componentKeys = new HashMap<>(initialKeys);
        SQLiteDatabase db = getWritableDatabase();
        // put() asks the helper for the writable database again, which returns this same
        // connection, so all inserts up to setTransactionSuccessful commit or roll back together.
        db.beginTransaction();
        try {
            // Every file is stored raw under its original name, including files no later step
            // decodes.
            for (Map.Entry<String, byte[]> source : files.entrySet()) {
                stop.check();
                ContentValues packet = new ContentValues();
                packet.put("name", source.getKey());
                packet.put("digest", hash(source.getValue()));
                packet.put("body", source.getValue());
                put("source_packets", packet);
            }
            int cardCount = 0;
            // Sorting makes the processing order lexical and repeatable. Because records keeps the
            // first body per id, this order decides which packet's copy of a shared card id lands
            // there.
            for (String name : new TreeSet<>(entries.keySet())) {
                stop.check();
                // Group 1 is the device and group 2 the packet id, each 32 lowercase hex
                // characters.
                Matcher m = Pattern.compile("c2s3-p-([a-f0-9]{32})-([a-f0-9]{32})\\.bin").matcher(name);
                if (!m.matches()) continue;
                String device = m.group(1);
                byte[] key = componentKeys.get(device);
                if (key == null) {
                    // The key is looked up by its logical name, so a prefixed key file in the same
                    // namespace is found.
                    byte[] wrapped = entries.get("c2s3-k-" + device + ".key");
                    if (wrapped == null) throw new IOException("Выберите также .key этого устройства");
                    key = WindowsEnvelope.passwordEnvelope(wrapped, password.clone(), false);
                    if (key.length != 32) throw new IOException("Неверный ключ обмена");
                    componentKeys.put(device, key);
                }
                byte[] plain = WindowsEnvelope.decrypt(entries.get(name), key, name);
                JSONObject payload = JsonSafety.object(plain);
                // The payload must declare Format "ZalneRio" and Version 3, and its Device and Id
                // must equal the name parts. A packet renamed to another device or id therefore
                // fails.
                if (!"ZalneRio".equals(payload.getString("Format")) || payload.getInt("Version") != 3
                        || !device.equals(payload.getString("Device")) ||
                        !m.group(2).equals(payload.getString("Id"))) throw new IOException("Неизвестный пакет");
                JSONArray cards = payload.getJSONArray("Cards");
                if (cards.length() > 128) throw new IOException("Слишком много карточек");
                for (int i = 0; i < cards.length(); i++) {
                    stop.check();
                    JSONObject card = cards.getJSONObject(i);
                    // A single LocalOnly card aborts and rolls back the whole batch.
                    if (card.optBoolean("LocalOnly")) throw new IOException("Локальная запись в облачном пакете");
                    // The card is stored before its attachments are checked; a later attachment
                    // mismatch undoes it through the transaction rollback.
                    card(card, dbKey); cardCount++;
                    JSONArray links = card.optJSONArray("Files");
                    if (links == null) continue;
                    for (int f = 0; f < links.length(); f++) {
                        JSONObject file = links.getJSONObject(f);
                        // The blob name is built from the device and the file Id. Absent blobs are
                        // skipped. Present blobs must decrypt to exactly Size bytes with a
                        // matching Sha256, compared case-insensitively. The decrypted bytes are
                        // only checked, not stored.
                        String blobName = "c2s3-b-" + device + "-" + file.getString("Id") + ".bin";
                        byte[] blob = entries.get(blobName);
                        if (blob == null) continue;
                        byte[] binary = WindowsEnvelope.decrypt(blob, key, blobName);
                        if (binary.length != file.getLong("Size") ||
                                !hash(binary).equalsIgnoreCase(file.getString("Sha256")))
                            throw new IOException("Повреждено вложение");
                    }
                }
                Arrays.fill(plain, (byte)0);
            }
            // Counts catalogs that were decoded or skipped as reused; it feeds the reuse rule and
            // the final nothing-found check.
            int catalogFiles = 0;
            for (String name : entries.keySet()) {
                stop.check();
                // The trailing 64 uppercase hex characters are the expected SHA-256 of the decoded
                // catalog.
                Matcher catalog = Pattern.compile("c2s3-m-[a-f0-9]{32}-([A-F0-9]{64})\\.bin")
                        .matcher(name);
                if (!catalog.matches()) continue;
                // A reused catalog is skipped only once component keys exist or another catalog
                // was already counted. A batch with no component keys therefore still decodes its
                // first catalog in iteration order with the password.
                if (reusedMetadata.contains(name) && (!componentKeys.isEmpty() || catalogFiles != 0)) {
                    lastReusedMetadata++;
                    catalogFiles++;
                    continue;
                }
                byte[] decoded = WindowsEnvelope.passwordEnvelope(entries.get(name), password.clone(), false);
                // The comparison ignores case, so the uppercase digest in the name matches the
                // lowercase output of hash().
                if (!hash(decoded).equalsIgnoreCase(catalog.group(1)))
                    throw new IOException("Хеш метаданных не совпадает");
                JSONObject metadata = JsonSafety.object(decoded);
                // Only Version 1 catalogs that contain an Objects object are accepted.
                if (metadata.getInt("Version") != 1 || metadata.optJSONObject("Objects") == null)
                    throw new IOException("Неизвестный каталог объектов");
                ContentValues packet = new ContentValues();
                packet.put("name", name);
                packet.put("digest", hash(decoded));
                // The row is named by the logical name, while source_packets holds the raw name.
                // The seal label "metadata:" + name is what metadataPackets later uses to decrypt
                // it.
                packet.put("body", seal(decoded, dbKey, "metadata:" + name));
                put("metadata_packets", packet);
                catalogFiles++;
                Arrays.fill(decoded, (byte)0);
            }
            // Snapshot fallback, used only when no card came from packets.
            if (cardCount == 0 && entries.containsKey("c2s-snapshot.db")) {
                byte[] wrapped = entries.get("c2s-snapshot.key");
                if (wrapped == null) throw new IOException("Нужен c2s-snapshot.key: ключ DPAPI напрямую Android не читает");
                byte[] sourceKey = WindowsEnvelope.passwordEnvelope(wrapped, password.clone(), false);
                if (sourceKey.length != 32) throw new IOException("Неверный ключ SQLite");
                // The snapshot bytes are written to a temporary file in the cache directory so
                // SQLite can open them read-only. The finally block deletes the file and zeroes
                // the source key.
                File snapshot = File.createTempFile("windows-source-", ".db",
                        context.getCacheDir());
                java.nio.file.Files.write(snapshot.toPath(), entries.get("c2s-snapshot.db"));
                try (SQLiteDatabase snapshotDatabase = SQLiteDatabase.openDatabase(snapshot.getPath(),
                        null, SQLiteDatabase.OPEN_READONLY);
                     Cursor cards = snapshotDatabase.rawQuery("SELECT id,rowid,length(body) FROM records", null)) {
                    while (cards.moveToNext()) {
                        stop.check();
                        // Each body is read by rowid, with its length taken from the query. It is
                        // decrypted under the label "card:" + row id, and the decoded Id must
                        // equal that row id.
                        byte[] plain = WindowsEnvelope.decrypt(SqlBlob.read(snapshotDatabase, "records", "body",
                                cards.getLong(1), cards.getInt(2), () -> false), sourceKey, "card:" + cards.getString(0));
                        JSONObject card = JsonSafety.object(plain);
                        if (!cards.getString(0).equals(card.getString("Id"))) throw new IOException("ID SQLite не совпадает");
                        card(card, dbKey); Arrays.fill(plain, (byte)0); cardCount++;
                    }
                } finally { Arrays.fill(sourceKey, (byte)0); snapshot.delete(); }
            }
            // Last fallback, used only if still no cards. Each .c2sync entry is decoded with the
            // password and must be a Version 2 "ZalneRio" bundle of at most 10000 cards.
            if (cardCount == 0) for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                if (!item.getKey().endsWith(".c2sync")) continue;
                byte[] decoded = WindowsEnvelope.passwordEnvelope(item.getValue(),
                        password.clone(), false);
                JSONObject bundle = JsonSafety.object(decoded);
                if (!"ZalneRio".equals(bundle.getString("Format")) || bundle.getInt("Version") != 2)
                    throw new IOException("Неподдержанный экспорт Windows");
                JSONArray cards = bundle.getJSONArray("Cards");
                if (cards.length() > 10000) throw new IOException("Лимит импорта 10000 карточек");
                for (int i = 0; i < cards.length(); i++) { card(cards.getJSONObject(i), dbKey); cardCount++; }
                Arrays.fill(decoded, (byte)0);
            }
            int blobs = 0;
            // Cloud batches with only keys and attachments are still verified
            if (cloud && cardCount == 0 && catalogFiles == 0) {
                for (String name : entries.keySet()) {
                    stop.check();
                    Matcher keyFile = Pattern.compile("c2s3-k-([a-f0-9]{32})\\.key").matcher(name);
                    if (!keyFile.matches()) continue;
                    byte[] key = WindowsEnvelope.passwordEnvelope(entries.get(name), password.clone(), false);
                    if (key.length != 32) throw new IOException("Неверный ключ");
                    // Keys go into componentKeys so the finally block zeroes them.
                    componentKeys.put(keyFile.group(1), key); blobs++;
                }
                for (String name : entries.keySet()) {
                    stop.check();
                    Matcher binFile = Pattern.compile("c2s3-b-([a-f0-9]{32})-[a-f0-9]{32}\\.bin").matcher(name);
                    if (!binFile.matches()) continue;
                    byte[] key = componentKeys.get(binFile.group(1));
                    if (key == null) throw new IOException("Нет ключа вложения");
                    // Only successful decryption is checked here; the plaintext is zeroed
                    // immediately and never stored.
                    Arrays.fill(WindowsEnvelope.decrypt(entries.get(name), key, name), (byte)0);
                    blobs++;
                }
            }
            // Throwing here also rolls back the raw packets stored above, so a batch with nothing
            // recognisable leaves no trace.
            if (cardCount == 0 && blobs == 0 && catalogFiles == 0) throw new IOException("Пакеты Windows не найдены");
            // Final cancellation point before commit, so a stop raised after all work is done
            // still discards everything.
            stop.check();
            db.setTransactionSuccessful();
            // Counts cards processed, including ones whose rows already existed and were ignored.
            return cardCount;
        } finally { db.endTransaction(); Arrays.fill(password,'\0'); Arrays.fill(dbKey,(byte)0); for (byte[] value : componentKeys.values()) Arrays.fill(value, (byte)0); }
    }

    /**
     * stamp() plus the source_packets row count. It changes whenever any raw packet is stored,
     * even one that added no versions or catalogs.
     */
    String deltaStamp() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM source_packets", null)) {
            c.moveToFirst(); return stamp() + ":" + c.getLong(0);
        }
    }

    /**
     * Adds missing device key files to the given map from earlier imports, taking the most
     * recently inserted row of that name. The loop walks a copy of the key set because it inserts
     * into the map. The byte total starts at the sum of the given files and includes each added
     * key; going past 67108864 throws.
     */
    void supplementKeys(Map<String, byte[]> files, DriveReadOnly.Stop stop) throws Exception {
        long bytes = 0;
        for (byte[] file : files.values()) bytes += file.length;
        for (String name : new java.util.ArrayList<>(files.keySet())) {
            stop.check();
            Matcher component = Pattern.compile("c2s3-[pb]-([a-f0-9]{32})-[a-f0-9]{32}\\.bin").matcher(name);
            if (!component.matches()) continue;
            String keyName = "c2s3-k-" + component.group(1) + ".key";
            if (files.containsKey(keyName)) continue;
            try (Cursor key = getReadableDatabase().rawQuery(
                    "SELECT body FROM source_packets WHERE name=? ORDER BY rowid DESC LIMIT 1",
                    new String[]{keyName})) {
                if (!key.moveToFirst()) throw new IOException("Отсутствует ключ полученного пакета");
                byte[] body = key.getBlob(0);
                bytes += body.length;
                if (bytes > 67108864L) throw new IOException("Превышен предел приёма");
                files.put(keyName, body);
            }
        }
    }

    /**
     * Every stored version, ordered by id, then revision as text, then digest. As text, revision
     * "10" sorts before "9". Each body is decrypted under the label "card:" + id and tagged with
     * _WindowsReadOnly and _MirrorDigest.
     */
    JSONArray all() throws Exception {
        byte[] key = key();
        try {
            JSONArray out = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,rowid,digest,length(body) FROM versions ORDER BY id,revision,digest", null)) {
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(new String(WindowsEnvelope.decrypt(SqlBlob.read(getReadableDatabase(), "versions", "body", c.getLong(1), c.getInt(3), () -> false), key, "card:" + c.getString(0)), StandardCharsets.UTF_8));
                    item.put("_WindowsReadOnly", true).put("_MirrorDigest", c.getString(2));
                    out.put(item);
                }
            }
            return out;
        } finally { Arrays.fill(key, (byte)0); }
    }

    /**
     * Returns "versions count:max rowid:catalog count:max rowid", for example "3:7:1:2"; empty
     * tables give "0:0:0:0" through IFNULL. Ignored duplicate inserts leave it unchanged.
     */
    String stamp() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM versions)||':'||(SELECT IFNULL(MAX(rowid),0) FROM versions)||':'||(SELECT COUNT(*) FROM metadata_packets)||':'||(SELECT IFNULL(MAX(rowid),0) FROM metadata_packets)", null)) {
            c.moveToFirst(); return c.getString(0);
        }
    }

    /**
     * First collects every id that has rows. It then walks versions grouped by id; ORDER BY id
     * keeps each group contiguous. Each finished group goes to CardVersions.project, and the
     * combined result goes to markActive. Cancellation is checked per row and surfaces as
     * InterruptedIOException.
     */
    JSONArray current(java.util.function.BooleanSupplier cancelled) throws Exception {
        byte[] key = key();
        try {
            JSONArray out = new JSONArray();
            JSONArray group = new JSONArray();
            Set<String> liveIdentities = new HashSet<>();
            try (Cursor identities = getReadableDatabase().rawQuery("SELECT DISTINCT id FROM versions", null)) {
                while (identities.moveToNext()) {
                    if (cancelled.getAsBoolean()) throw new java.io.InterruptedIOException();
                    liveIdentities.add(identities.getString(0));
                }
            }
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,rowid,digest,length(body) FROM versions ORDER BY id,revision,digest", null)) {
                // card() rejects empty ids, so the initial "" never equals a real id and the first
                // row does not flush an empty group.
                String previous = "";
                while (c.moveToNext()) {
                    if (cancelled.getAsBoolean()) throw new java.io.InterruptedIOException();
                    String id = c.getString(0);
                    if (!previous.isEmpty() && !previous.equals(id)) {
                        JSONArray current = CardVersions.project(group);
                        for (int i = 0; i < current.length(); i++) {
                            JSONObject item = current.getJSONObject(i);
                            // Projected items are kept when their Id is the group's own id, or
                            // when that Id has no rows of its own. If group "A" projects an item
                            // "B" and "B" is stored, it is dropped here and B's own group supplies
                            // it.
                            if (item.getString("Id").equals(group.getJSONObject(0).getString("Id")) ||
                                    !liveIdentities.contains(item.getString("Id"))) out.put(item);
                        }
                        group = new JSONArray();
                    }
                    group.put(new JSONObject(new String(WindowsEnvelope.decrypt(SqlBlob.read(getReadableDatabase(), "versions", "body", c.getLong(1), c.getInt(3), cancelled), key, "card:" + id), StandardCharsets.UTF_8))
                            .put("_WindowsReadOnly", true).put("_MirrorDigest", c.getString(2)));
                    previous = id;
                }
            }
            // Flushes the final group; an empty versions table returns an empty projection input
            // to markActive.
            if (group.length() > 0) {
                JSONArray current = CardVersions.project(group);
                for (int i = 0; i < current.length(); i++) {
                    JSONObject item = current.getJSONObject(i);
                    if (item.getString("Id").equals(group.getJSONObject(0).getString("Id")) ||
                            !liveIdentities.contains(item.getString("Id"))) out.put(item);
                }
            }
            return CardVersions.markActive(out);
        } finally { Arrays.fill(key, (byte)0); }
    }

    /**
     * All versions of one id, newest revision first in text order, each tagged with _SourceId. An
     * unknown id yields an empty array.
     */
    JSONArray history(String target, java.util.function.BooleanSupplier cancelled) throws Exception {
        byte[] key = key();
        try {
            JSONArray out = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT rowid,digest,length(body) FROM versions WHERE id=? ORDER BY revision DESC,digest", new String[]{target})) {
                while (c.moveToNext()) {
                    if (cancelled.getAsBoolean()) throw new java.io.InterruptedIOException();
                    out.put(new JSONObject(new String(WindowsEnvelope.decrypt(SqlBlob.read(getReadableDatabase(), "versions", "body", c.getLong(0), c.getInt(2), cancelled), key, "card:" + target), StandardCharsets.UTF_8))
                            .put("_WindowsReadOnly", true).put("_MirrorDigest", c.getString(1)).put("_SourceId", target));
                }
            }
            return out;
        } finally { Arrays.fill(key, (byte)0); }
    }

    /**
     * Decrypts each stored catalog under the label "metadata:" + name. The plaintext is zeroed
     * whether parsing succeeds or throws.
     */
    JSONArray metadataPackets() throws Exception {
        byte[] key = key();
        try {
            JSONArray out = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT name,rowid,length(body) FROM metadata_packets ORDER BY name,digest", null)) {
                while (c.moveToNext()) {
                    byte[] plain = WindowsEnvelope.decrypt(SqlBlob.read(getReadableDatabase(), "metadata_packets", "body", c.getLong(1), c.getInt(2), () -> false), key, "metadata:" + c.getString(0));
                    try { out.put(JsonSafety.object(plain)); } finally { Arrays.fill(plain,(byte)0); }
                }
            }
            return out;
        } finally { Arrays.fill(key, (byte)0); }
    }

    /**
     * Each call decrypts and parses every stored catalog again.
     */
    WindowsCatalog catalog() throws Exception {
        return WindowsCatalog.from(metadataPackets());
    }

    int versionCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM versions", null)) {
            c.moveToFirst(); return c.getInt(0);
        }
    }

    /**
     * Runs two passes inside one outer transaction. The first pass stores each "ordinary" entry
     * whose name and digest are not yet in source_packets. The second pass decodes only those
     * newly stored names, so re-importing the same archive returns 0. The nested receive calls
     * begin transactions on the same connection, and a failure in any of them rolls back the whole
     * archive import.
     */
    int receiveArchive(CloudArchive archive, char[] password, DriveReadOnly.Stop stop) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        Map<String, byte[]> keys = new HashMap<>();
        Set<String> storedNames = new HashSet<>();
        db.beginTransaction(); int total = 0;
        try {
            JSONArray files = archive.files();
            for (int i = 0; i < files.length(); i++) {
                stop.check(); JSONObject o = files.getJSONObject(i);
                if (!o.getString("kind").equals("ordinary")) continue;
                String name = o.getString("name");
                // hash() gives lowercase hex; lower(?) allows the archive digest to be compared
                // in either case.
                boolean exists; try (Cursor c = db.rawQuery("SELECT 1 FROM source_packets WHERE name=? AND lower(digest)=lower(?)",
                        new String[]{name, o.getString("localSha256")})) { exists = c.moveToFirst(); }
                if (!exists) {
                    byte[] body = archive.bytes(o, 67108864, stop);
                    storedNames.add(name);
                    ContentValues values = new ContentValues(); values.put("name", name);
                    // The stored digest is computed from the downloaded bytes rather than copied
                    // from the archive listing.
                    values.put("digest", hash(body)); values.put("body", body); put("source_packets", values);
                }
            }
            for (int i = 0; i < files.length(); i++) {
                stop.check(); JSONObject ordinary = files.getJSONObject(i);
                String name = ordinary.getString("name");
                // Entries that were already present, or that were not of kind "ordinary", are
                // skipped in this pass.
                if (!storedNames.contains(name)) continue;
                Matcher textPackage = Pattern.compile("c2s3-p-([a-f0-9]{32})-[a-f0-9]{32}\\.bin").matcher(name);
                if (textPackage.matches()) {
                    String device = textPackage.group(1);
                    byte[] key = keys.get(device);
                    if (key == null) {
                        // The key file is fetched from the archive by its unprefixed name with a
                        // 65536-byte cap; an exception from lookup or reading aborts the import.
                        key = WindowsEnvelope.passwordEnvelope(archive.bytes(archive.named("c2s3-k-" + device + ".key"), 65536, stop), password.clone(), false);
                        if (key.length != 32) throw new IOException("Неверный ключ библиотеки");
                        keys.put(device, key);
                    }
                    byte[] body = archive.bytes(ordinary, 67108864, stop);
                    byte[] plain = WindowsEnvelope.decrypt(body, key, name);
                    try {
                        JSONArray cards = JsonSafety.object(plain).getJSONArray("Cards");
                        for (int c = 0; c < cards.length(); c++) {
                            JSONObject card = cards.getJSONObject(c);
                            // Every card is validated, and every attachment present in the archive
                            // is checked against its Size and Sha256, before the packet is handed
                            // to receive.
                            SyncIntegrity.validateCard(card);
                            JSONArray links = card.optJSONArray("Files");
                            if (links == null) continue;
                            for (int f = 0; f < links.length(); f++) {
                                JSONObject file = links.getJSONObject(f);
                                String blobName = "c2s3-b-" + device + "-" + file.getString("Id") + ".bin";
                                JSONObject blob;
                                // Attachments missing from the archive are skipped
                                try { blob = archive.named(blobName); } catch (IOException missing) { continue; }
                                byte[] binary = WindowsEnvelope.decrypt(archive.bytes(blob, 16777244, stop), key, blobName);
                                try {
                                    if (binary.length != file.getLong("Size") ||
                                            !hash(binary).equalsIgnoreCase(file.getString("Sha256")))
                                        throw new IOException("Вложение не соответствует карточке");
                                } finally { Arrays.fill(binary, (byte) 0); }
                            }
                        }
                        // receive zeroes both its password and its component keys in its finally
                        // block. Passing clones keeps this method's password and cached device key
                        // intact for later packets.
                        total += receive(Collections.singletonMap(name, body), password.clone(),
                                stop::check, false, Collections.singletonMap(device, key.clone()));
                    } finally { Arrays.fill(plain, (byte) 0); }
                    continue;
                }
                // Catalog packets are imported on their own, with a 20 MiB read cap. They add
                // nothing to total, and other kinds of files are only stored raw.
                if (name.matches("c2s3-m-[a-f0-9]{32}-[A-F0-9]{64}\\.bin"))
                    receive(Collections.singletonMap(name, archive.bytes(ordinary, 20 * 1024 * 1024, stop)),
                            password.clone(), stop::check, false);
            }
            // total is the sum of card counts returned for the text packets.
            stop.check(); db.setTransactionSuccessful(); return total;
        } finally {
            db.endTransaction(); Arrays.fill(password, '\0');
            for (byte[] key : keys.values()) Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Returns one exact stored version. A missing row throws IOException. The decrypted bytes must
     * hash to the stored digest exactly; hash() is lowercase, so an uppercase digest argument
     * fails. The JSON is parsed before the finally block zeroes the plaintext.
     */
    JSONObject rawVersion(String id, String revision, String digest) throws Exception {
        byte[] key = key(); byte[] plain = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT rowid,length(body) FROM versions WHERE id=? AND revision=? AND digest=?", new String[]{id, revision, digest})) {
            if (!c.moveToFirst()) throw new IOException("Исходная версия карточки не найдена");
            plain = WindowsEnvelope.decrypt(SqlBlob.read(getReadableDatabase(), "versions", "body", c.getLong(0), c.getInt(1), () -> false), key, "card:" + id);
            if (!hash(plain).equals(digest)) throw new IOException("Не совпал хеш исходной карточки");
            return JsonSafety.object(plain);
        } finally { Arrays.fill(key,(byte)0); if (plain != null) Arrays.fill(plain,(byte)0); }
    }
}
