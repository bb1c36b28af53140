/*
 * Keeps an encrypted SQLite queue of proposed card and catalog edits, sealing every stored body
 * with the key returned through Store and a context string that names the record's table and id.
 * Operations form one chain per (scope, entity) pair through their parent ids. The heads table
 * points at the newest operation of each chain and records whether it is active, and every head
 * change is paired with a sealed event whose action head() checks again. begin or resume builds an
 * editing state, and stage, catalogStage or reconcile turns that state into a new operation whose
 * id is the digest of its intent record; cancel deactivates the head. Each writer holds the static
 * LOCK and, except saveDraft and finishDraft, runs in one transaction, so the operation row, head
 * and event commit together.
 */
package ru.zalnerio.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/** Зашифрованная локальная очередь предложений.
 * Шифруются и проверяются даже черновики; сброс ключа блокируется при непустой очереди. */
final class Outbox extends SQLiteOpenHelper {
    /**
     * Plaintext cap that seal enforces and read checks with overhead added: 64 << 20 is 67,108,864
     * bytes.
     */
    static final int LIMIT = 64 << 20;
    /**
     * Static, so every Outbox in the process serializes on the same monitor; nested calls such as
     * operation() inside stage() re-enter it, which Java monitors allow.
     */
    static final Object LOCK = new Object();
    private final Store store;

    /**
     * Under LOCK, QueueArchive.beforeUpgrade runs before getWritableDatabase, the call that opens
     * the file and may run onCreate or onUpgrade; key() then makes construction fail if the
     * keystore alias is missing while any queue table holds rows.
     */
    Outbox(Context context, Store store) throws Exception {
        super(context, "outbox.db", null, 2);
        this.store = store;
        synchronized (LOCK) {
            QueueArchive.beforeUpgrade(context);
            getWritableDatabase();
            key();
        }
    }

    /**
     * onConfigure runs before onCreate and onUpgrade; synchronous=FULL makes SQLite sync to
     * storage at every commit.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=FULL"); }
    /**
     * Bodies and summaries are sealed blobs, while scope, entity and parent stay readable as index
     * columns that operation() compares with the decrypted body; heads keeps one row per (scope,
     * entity), and events uses an autoincrement seq so head() can pick the newest entry for an op.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE operations(id TEXT PRIMARY KEY,scope TEXT NOT NULL,entity TEXT NOT NULL,parent TEXT NOT NULL,body BLOB NOT NULL,summary BLOB NOT NULL)");
        db.execSQL("CREATE TABLE heads(scope TEXT NOT NULL,entity TEXT NOT NULL,op TEXT NOT NULL,active INTEGER NOT NULL,PRIMARY KEY(scope,entity))");
        db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT,op TEXT NOT NULL,body BLOB NOT NULL)");
        db.execSQL("CREATE TABLE drafts(id TEXT PRIMARY KEY,scope TEXT NOT NULL,body BLOB NOT NULL,done INTEGER NOT NULL)");
        recoveryTables(db);
    }

    /**
     * Called from both onCreate and the 1 to 2 upgrade, so a new database and an upgraded one end
     * up with the same recovery tables.
     */
    private void recoveryTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE restored_items(id TEXT PRIMARY KEY,kind TEXT NOT NULL,scope TEXT NOT NULL,target TEXT NOT NULL,body BLOB NOT NULL)");
        db.execSQL("CREATE TABLE imports(id TEXT PRIMARY KEY,body BLOB NOT NULL)");
    }

    /**
     * Only the step from version 1 to 2 is accepted; any other pair throws before this method
     * alters the database.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Нужна проверенная миграция очереди; исходники сохранены");
        recoveryTables(db);
    }

    /**
     * Deep copy made by serializing and parsing again, so the result shares no nested objects with
     * the input.
     */
    static JSONObject copy(JSONObject item) throws Exception { return new JSONObject(item.toString()); }
    /**
     * Hashes the UTF-8 bytes of the canonical form; these digests serve as operation ids and
     * entity keys, and they are how cards and baselines are compared for equality throughout the
     * class.
     */
    static String digest(Object value) throws Exception {
        return WindowsMirror.hash(CardVersions.canonical(value).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Works on a copy, so the caller's card keeps its underscore annotations; a key in the list
     * that the card lacks is simply skipped.
     */
    static JSONObject clean(JSONObject card) throws Exception {
        JSONObject clean = copy(card);
        for (String key : new String[]{"_WindowsReadOnly", "_MirrorDigest", "_LibraryNamespace",
                "_SourceId", "_HistoryCount", "_HasConflicts", "_Conflict", "_ConflictIds",
                "_RevisionCollision", "_Historical"}) clean.remove(key);
        return clean;
    }

    /**
     * When the alias is absent, the row counts of all five data tables are added up; only a
     * completely empty queue goes on to store.key(), and any stored row makes it throw so the
     * existing ciphertext is left as it is.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("zalnerio.notes.v1")) {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT (SELECT COUNT(*) FROM operations)+(SELECT COUNT(*) FROM drafts)+(SELECT COUNT(*) FROM events)+(SELECT COUNT(*) FROM restored_items)+(SELECT COUNT(*) FROM imports)", null)) {
                // An aggregate SELECT without GROUP BY always yields exactly one row, so the
                // result of moveToFirst is not checked.
                cursor.moveToFirst();
                if (cursor.getLong(0) > 0) throw new GeneralSecurityException(
                        "Ключ очереди недоступен. Данные сохранены, сброс запрещён.");
            }
        }
        return store.key();
    }

    /**
     * The plaintext is serialized, checked against LIMIT and encrypted under the given context;
     * the clear buffer is zeroed in finally, whether encryption succeeds or throws; read() must
     * later be given the same context string.
     */
    private byte[] seal(JSONObject item, String context) throws Exception {
        byte[] clear = item.toString().getBytes(StandardCharsets.UTF_8);
        if (clear.length > LIMIT) throw new IOException("Предложение слишком велико; исходник не изменён");
        try { return Store.crypt(clear, key(), true, context); }
        finally { Arrays.fill(clear, (byte) 0); }
    }

    /**
     * The table name is joined into the SQL text, so only the four listed tables are accepted.
     * Returns null when no row has the id, and leaves it to the caller whether that is an error.
     */
    private JSONObject read(String table, String id, String context) throws Exception {
        if (!Arrays.asList("operations", "drafts", "restored_items", "imports").contains(table))
            throw new IOException("Недопустимый источник очереди");
        SQLiteDatabase db = getReadableDatabase();
        int length;
        // The blob length is queried first, so the buffer can be sized and checked against the
        // limits before any ciphertext is loaded.
        try (Cursor size = db.rawQuery("SELECT length(body) FROM " + table + " WHERE id=?", new String[]{id})) {
            if (!size.moveToFirst()) return null;
            length = size.getInt(0);
        }
        // 28 bytes of encryption overhead on top of the plaintext limit
        if (length < 28 || length > LIMIT + 28)
            throw new IOException("Повреждён размер очереди; данные сохранены");
        // The blob is copied in pieces of 256 KiB at most, using SQL substr with 1-based offsets;
        // for a 600,000-byte body the pieces are 262,144, 262,144 and 75,712 bytes, starting at 1,
        // 262,145 and 524,289.
        byte[] stored = new byte[length];
        try {
            for (int offset = 0; offset < length;) {
                int part = Math.min(256 << 10, length - offset);
                try (Cursor cursor = db.rawQuery("SELECT substr(body,?,?) FROM " + table + " WHERE id=?",
                        new String[]{String.valueOf(offset + 1), String.valueOf(part), id})) {
                    // The row may be deleted or altered between queries; a missing row or a short
                    // piece throws instead of returning a partly filled buffer.
                    if (!cursor.moveToFirst()) throw new IOException("Запись очереди исчезла");
                    byte[] bytes = cursor.getBlob(0);
                    if (bytes.length != part) throw new IOException("Неполная запись очереди");
                    System.arraycopy(bytes, 0, stored, offset, part);
                    offset += part;
                }
            }
            // Decrypts with the same context the data was sealed under; both the ciphertext and
            // the plaintext buffers are zeroed once parsing finishes or fails.
            byte[] clear = Store.crypt(stored, key(), false, context);
            try { return JsonSafety.object(clear); } finally { Arrays.fill(clear, (byte) 0); }
        } finally { Arrays.fill(stored, (byte) 0); }
    }

    /**
     * Returns a verified operation: the body must exist, its id field and the digest of its intent
     * record must both equal the requested id, and the readable index columns must match the
     * body's binding, entity and parent.
     */
    JSONObject operation(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject item = read("operations", id, "outbox/v1/" + id);
            if (item == null) throw new IOException("Предложение не найдено");
            if (!id.equals(item.optString("id")) || !id.equals(digest(item.getJSONObject("intent"))))
                throw new IOException("Нарушена целостность предложения");
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT scope,entity,parent FROM operations WHERE id=?", new String[]{id})) {
                if (!cursor.moveToFirst() || !cursor.getString(0).equals(item.getString("binding"))
                        || !cursor.getString(1).equals(item.getString("entity"))
                        || !cursor.getString(2).equals(item.getString("parent")))
                    throw new IOException("Индекс очереди не соответствует данным");
            }
            return item;
        }
    }

    /**
     * Returns {op, active}, where active is "1" or "0"; with no head row the result is {"", "0"},
     * and the empty op then serves as the parent of the first operation in a chain.
     */
    private String[] head(String scope, String entity) throws Exception {
        String op; int active;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT op,active FROM heads WHERE scope=? AND entity=?", new String[]{scope, entity})) {
            if (!cursor.moveToFirst()) return new String[]{"", "0"};
            op = cursor.getString(0); active = cursor.getInt(1);
        }
        // The newest event for the head op must match the head flag: 1 needs "prepared" and 0
        // needs "cancelled", and any other flag value needs "invalid"; a mismatch throws, leaving
        // the tables untouched.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM events WHERE op=? ORDER BY seq DESC LIMIT 1", new String[]{op})) {
            if (!cursor.moveToFirst()) throw new IOException("Не найден журнал состояния очереди");
            // This context string is the same one event() uses to seal, so the two must stay in
            // step.
            byte[] clear = Store.crypt(cursor.getBlob(0), key(), false, "outbox-event/v1/" + op);
            try {
                JSONObject event = JsonSafety.object(clear);
                if (!event.getString("op").equals(op) || !event.getString("action").equals(
                        active == 1 ? "prepared" : active == 0 ? "cancelled" : "invalid"))
                    throw new IOException("Индекс состояния повреждён; история сохранена");
            } finally { Arrays.fill(clear, (byte) 0); }
        }
        return new String[]{op, String.valueOf(active)};
    }

    /**
     * Every card with the same Id in a binding shares one chain key; the catalog chain uses
     * digest("catalog:v1") instead.
     */
    private static String entity(JSONObject original) throws Exception {
        return digest("card:" + original.getString("Id"));
    }
    /**
     * The baseline must have binding, heads and mirrorStamp, a binding of exactly 64 lowercase hex
     * characters, and no stale flag set to true.
     */
    private static void baseline(JSONObject value) throws Exception {
        for (String key : new String[]{"binding", "heads", "mirrorStamp"}) if (value.optString(key).isEmpty())
            throw new IOException("Нет подтверждённой базовой версии");
        if (!value.getString("binding").matches("[a-f0-9]{64}") || value.optBoolean("stale"))
            throw new IOException("Базовая копия изменилась; повторите получение");
    }

    /**
     * Starts an edit of a card. Historical, conflicting or purged cards are refused, and so is any
     * VaultFields value other than absent, JSON null, or an empty object or array. If the card's
     * chain already has an active head, that operation must come from the same original card and
     * the same local flag, and begin returns resume() of it instead of a fresh state.
     */
    JSONObject begin(JSONObject original, JSONObject current, boolean local) throws Exception {
        synchronized (LOCK) {
            baseline(current);
            if (original.optBoolean("_Historical") || original.optBoolean("_Conflict") ||
                    original.optBoolean("_HasConflicts") || original.optBoolean("_RevisionCollision") ||
                    original.optBoolean("Purged")) throw new IOException("Историческая, конфликтующая или окончательно удалённая запись не может стать обычной правкой");
            JSONObject item = copy(original); SyncIntegrity.validateCard(item);
            Object vault = item.opt("VaultFields");
            if (vault != null && vault != JSONObject.NULL && !(vault instanceof JSONObject && ((JSONObject) vault).length() == 0)
                    && !(vault instanceof JSONArray && ((JSONArray) vault).length() == 0))
                throw new IOException("Сейф требует отдельного редактора KDBX");
            String binding = current.getString("binding");
            // tail[0] becomes the parent of the next operation: "" when the chain is empty, or the
            // id of a cancelled head, which a fresh state then builds on.
            String noteEntity = entity(item); String[] tail = head(binding, noteEntity);
            if (tail[1].equals("1")) {
                JSONObject prior = operation(tail[0]);
                if (!digest(prior.getJSONObject("original")).equals(digest(item)) ||
                        prior.getBoolean("local") != local)
                    throw new IOException("В очереди другая базовая версия. Сначала просмотрите существующее предложение.");
                return resume(tail[0]);
            }
            // In a fresh state, before is an untouched copy of original, so the first stage()
            // compares the changes against the card exactly as it was read.
            return new JSONObject().put("binding", binding).put("entity", noteEntity).put("parent", tail[0])
                    .put("original", item).put("before", copy(item)).put("baseline", copy(current))
                    .put("local", local);
        }
    }

    /**
     * Only the active head can be resumed; the new state uses id as its parent and the queued
     * proposal as before, so the next stage() extends the chain, and sourceDigest and
     * reviewedDigest carry over.
     */
    JSONObject resume(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject item = operation(id); String[] tail = head(item.getString("binding"), item.getString("entity"));
            if (!tail[0].equals(id) || !tail[1].equals("1")) throw new IOException("Это прежнее или снятое предложение");
            return inheritReview(new JSONObject().put("binding", item.getString("binding"))
                    .put("entity", item.getString("entity")).put("parent", id)
                    .put("original", copy(item.getJSONObject("original"))).put("before", copy(item.getJSONObject("proposed")))
                    .put("baseline", copy(item.getJSONObject("baseline"))).put("local", item.getBoolean("local"))
                    .put("sourceDigest", item.optString("sourceDigest")), item);
        }
    }

    /**
     * Deep merge that changes target: when both sides hold an object under a key, the objects are
     * merged key by key; any other value replaces the old one. Example: {"a":{"x":1,"y":2}} merged
     * with {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
     */
    private static void merge(JSONObject target, JSONObject source) throws Exception {
        for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); Object value = source.get(key);
            if (value instanceof JSONObject && target.opt(key) instanceof JSONObject) merge(target.getJSONObject(key), (JSONObject) value);
            else target.put(key, value);
        }
    }

    /**
     * A card named in the active catalog operation's proposed.cardSources cannot be edited alone;
     * with no active catalog operation the check passes.
     */
    private void requireIndependentCard(String binding, String noteId) throws Exception {
        JSONObject current = catalogCurrent(binding);
        if (current != null && current.getJSONObject("proposed").getJSONObject("cardSources").has(noteId))
            throw new IOException("Карточка связана с пакетом каталога. Сначала снимите этот пакет или завершите отдельную "
                    + "сверку зависимостей");
    }

    /**
     * Turns an editing state and a set of field changes into a queued operation and returns its
     * id. The same state and changes give the same intent record, hence the same id, so a repeated
     * call returns the existing operation at the early check. Returns "" when the edit changes
     * nothing and no active head exists.
     */
    String stage(JSONObject state, JSONObject changes) throws Exception {
        synchronized (LOCK) {
            baseline(state.getJSONObject("baseline"));
            String binding = state.getString("binding"), entity = state.getString("entity"), parent = state.getString("parent");
            if (!binding.equals(state.getJSONObject("baseline").getString("binding")) ||
                    !entity.equals(entity(state.getJSONObject("original")))) throw new IOException("Предложение относится к другой библиотеке");
            requireIndependentCard(binding, state.getJSONObject("original").getString("Id"));
            for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
                String key = keys.next();
                // Identity, versioning, timestamp, purge and vault fields, and every key starting
                // with "_", are rejected before anything is written.
                if (Arrays.asList("Id", "Revision", "Clock", "Created", "Updated", "Purged",
                        "VaultFields").contains(key) || key.startsWith("_"))
                    throw new IOException("Служебное поле нельзя менять через правку");
                // LocalOnly may appear only in a local state and only with the value false.
                if (key.equals("LocalOnly") && (!state.getBoolean("local") || changes.getBoolean(key)))
                    throw new IOException("Локальный режим нельзя менять неявно");
            }
            JSONObject edited = copy(state.getJSONObject("before"));
            JSONObject after = copy(edited);
            if (!edited.getString("Id").equals(state.getJSONObject("original").getString("Id")))
                throw new IOException("Изменился ID базовой записи");
            merge(after, changes);
            // A missing TextFormat counts as "plain"; for any format outside the four listed, Text
            // must stay the same, although other fields may still change.
            if (!Arrays.asList("plain", "links", "markdown", "code").contains(edited.optString("TextFormat", "plain")) &&
                    !Objects.equals(edited.optString("Text"), after.optString("Text")))
                throw new IOException("Для этого формата нужен согласованный редактор; исходник сохранён");
            // A local state always proposes LocalOnly=false, whatever the changes contain.
            if (state.getBoolean("local")) after.put("LocalOnly", false);
            // The intent record holds digests rather than whole cards, and its own digest becomes
            // the operation id, so any change in parent, baseline or result yields a different id.
            JSONObject intentRecord = new JSONObject().put("actor", store.meta("deviceId")).put("binding", binding)
                    .put("entity", entity).put("parent", parent).put("root", digest(state.getJSONObject("original")))
                    .put("before", digest(edited)).put("after", digest(after)).put("baseline", digest(state.getJSONObject("baseline")))
                    .put("local", state.getBoolean("local")).put("sourceDigest", state.optString("sourceDigest"));
            inheritReview(intentRecord, state);
            String id = digest(intentRecord);
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                // The head is read again inside the transaction, so the parent check and the
                // insert see the same chain state.
                String[] tail = head(binding, entity);
                // Before success is reported, the stored operation is loaded and verified again.
                if (tail[0].equals(id) && tail[1].equals("1")) { operation(id); db.setTransactionSuccessful(); return id; }
                if (!tail[0].equals(parent)) throw new IOException("Предложение уже изменено другим редактором. Откройте очередь заново.");
                // When the head is not active (empty chain or cancelled), edits must start from
                // the untouched original.
                if (!tail[1].equals("1") && !digest(edited).equals(digest(state.getJSONObject("original"))))
                    throw new IOException("Изменена исходная базовая ревизия");
                // Continuing an active chain: the state's before, original and baseline must all
                // equal the parent operation's proposed, original and baseline.
                if (!parent.isEmpty() && tail[1].equals("1")) {
                    JSONObject previous = operation(parent);
                    if (!digest(edited).equals(digest(previous.getJSONObject("proposed"))) ||
                            !digest(state.getJSONObject("original")).equals(digest(previous.getJSONObject("original"))) ||
                            !digest(state.getJSONObject("baseline")).equals(digest(previous.getJSONObject("baseline"))))
                        throw new IOException("Неверная цепочка предложений");
                }
                // No-op edit: returns the active head id, or "" when nothing is queued, and
                // inserts nothing.
                if (digest(edited).equals(digest(after))) { db.setTransactionSuccessful(); return tail[1].equals("1") ? tail[0] : ""; }
                JSONObject proposed = copy(after); JSONObject clock = copy(CardVersions.clock(edited));
                // The device's clock entry goes up by one. Example: clock {"d1":3} with deviceId
                // "d2" becomes {"d1":3,"d2":1}. Adding a new device to a clock that already has
                // 256 entries, or going past Long.MAX_VALUE, throws instead.
                String deviceId = store.meta("deviceId"); long value = clock.optLong(deviceId);
                if (value == Long.MAX_VALUE || (!clock.has(deviceId) && clock.length() >= 256)) throw new IOException("Невозможно увеличить часы записи");
                // Every real edit gets a new Revision uuid and the current instant as Updated, and
                // the result is validated before it is sealed.
                proposed.put("Revision", Store.uuid()).put("Updated", Instant.now().toString()).put("Clock", clock.put(deviceId, value + 1));
                SyncIntegrity.validateCard(proposed);
                JSONObject intent = new JSONObject().put("version", 1).put("id", id).put("intent", intentRecord)
                        .put("binding", binding).put("entity", entity).put("parent", parent).put("local", state.getBoolean("local"))
                        .put("sourceDigest", state.optString("sourceDigest")).put("original", copy(state.getJSONObject("original")))
                        .put("before", edited).put("proposed", proposed).put("baseline", copy(state.getJSONObject("baseline")))
                        .put("createdAt", Instant.now().toString()).put("cloudWriteAllowed", false);
                inheritReview(intent, state);
                // Lengths are Java String lengths in UTF-16 units: at most 4096 for Title and
                // 4,000,000 for Text; getString also throws if either field is missing.
                if (proposed.getString("Title").length() > 4096 ||
                        proposed.getString("Text").length() > 4000000)
                    throw new IOException("Правка превышает предел карточки Windows");
                // The summary is sealed apart from the body and holds a title cut to 120
                // characters, so list() can show entries without decrypting full operations.
                String visible = LibraryNavigation.title(proposed);
                JSONObject summary = new JSONObject().put("id", id).put("binding", binding).put("entity", entity)
                        .put("title", visible.substring(0, Math.min(120, visible.length())));
                ContentValues values = new ContentValues(); values.put("id", id); values.put("scope", binding);
                values.put("entity", entity); values.put("parent", parent);
                values.put("body", seal(intent, "outbox/v1/" + id));
                values.put("summary", seal(summary, "outbox-summary/v1/" + id));
                // insertOrThrow fails on a duplicate id and, through the finally block, rolls back
                // the head and event as well.
                db.insertOrThrow("operations", null, values); setHead(binding, entity, id, true); event(id, "prepared");
                db.setTransactionSuccessful(); return id;
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Returns the catalog chain's head op, active or not, or "" when the chain is empty; callers
     * pass it to catalogStage as expectedParent.
     */
    String catalogParent(String binding) throws Exception {
        synchronized (LOCK) { return head(binding, digest("catalog:v1"))[0]; }
    }

    /**
     * The verified active catalog operation, or null when the chain is empty or its head is
     * cancelled.
     */
    JSONObject catalogCurrent(String binding) throws Exception {
        synchronized (LOCK) {
            String[] tail = head(binding, digest("catalog:v1"));
            return tail[1].equals("1") ? operation(tail[0]) : null;
        }
    }

    /**
     * Queues a catalog action. The id comes from the actor, expectedParent, the snapshot
     * fingerprint and the action, so a repeated identical call returns the existing id. The head
     * must equal expectedParent. CatalogChanges.prepare gets the active head (or null) as base,
     * and the summary's title comes from the record it returns.
     */
    String catalogStage(JSONObject current, JSONObject action, String expectedParent) throws Exception {
        synchronized (LOCK) {
            JSONObject state = current.getJSONObject("baseline"); baseline(state);
            String binding = state.getString("binding"), entity = digest("catalog:v1");
            JSONObject intent = new JSONObject().put("actor", store.meta("deviceId")).put("kind", "catalog")
                    .put("binding", binding).put("parent", expectedParent)
                    .put("snapshot", CatalogChanges.fingerprint(current)).put("action", copy(action));
            String id = digest(intent);
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                String[] tail = head(binding, entity);
                if (tail[0].equals(id) && tail[1].equals("1")) { operation(id); db.setTransactionSuccessful(); return id; }
                if (!tail[0].equals(expectedParent)) throw new IOException("Каталог очереди уже изменился. Откройте его заново");
                JSONObject base = tail[1].equals("1") ? operation(tail[0]) : null;
                JSONObject input = copy(current);
                // The catalog clock is read from the head operation even when that head is
                // cancelled, so the count carries across a cancellation.
                if (!tail[0].isEmpty()) input.put("localClock", operation(tail[0]).optLong("catalogClock"));
                JSONObject full = CatalogChanges.prepare(base, input, action, store.meta("deviceId"));
                // When prepare changes nothing, the current head id comes back unchanged; it may
                // be "" or a cancelled operation.
                if (digest(full.getJSONObject("before")).equals(digest(full.getJSONObject("proposed")))) { db.setTransactionSuccessful(); return tail[0]; }
                JSONObject record = full.put("version", 1).put("kind", "catalog").put("id", id).put("intent", intent)
                        .put("binding", binding).put("entity", entity).put("parent", expectedParent).put("local", false)
                        .put("createdAt", Instant.now().toString()).put("cloudWriteAllowed", false);
                JSONObject summary = new JSONObject().put("id", id).put("binding", binding).put("entity", entity)
                        .put("kind", "catalog").put("title", record.getString("title"));
                ContentValues values = new ContentValues(); values.put("id", id); values.put("scope", binding);
                values.put("entity", entity); values.put("parent", expectedParent);
                values.put("body", seal(record, "outbox/v1/" + id));
                values.put("summary", seal(summary, "outbox-summary/v1/" + id));
                db.insertOrThrow("operations", null, values); setHead(binding, entity, id, true); event(id, "prepared"); db.setTransactionSuccessful(); return id;
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Copies reviewedDigest only when it is non-empty, changes intent in place and returns it so
     * calls can be chained.
     */
    private static JSONObject inheritReview(JSONObject intent, JSONObject source) throws Exception {
        if (!source.optString("reviewedDigest").isEmpty()) intent.put("reviewedDigest", source.getString("reviewedDigest"));
        return intent;
    }

    /**
     * Resolves an active operation against remote versions using the given choices and queues the
     * result as a child of id. It returns id without inserting when the remote digest was already
     * reviewed, the baseline is unchanged and the resolved card equals the queued proposal.
     */
    String reconcile(String id, JSONObject remote, JSONObject choices) throws Exception {
        synchronized (LOCK) {
            JSONObject item = operation(id);
            JSONObject state = remote.getJSONObject("baseline"); baseline(state);
            if (!item.getString("binding").equals(state.getString("binding")) ||
                    !item.getString("binding").equals(remote.getString("binding"))) throw new IOException("Другая библиотека");
            requireIndependentCard(item.getString("binding"), item.getJSONObject("original").getString("Id"));
            JSONObject plan = Reconcile.plan(item, remote); JSONObject resolved = Reconcile.resolved(item, plan, choices);
            JSONArray remotes = remote.getJSONArray("remotes"), links = remote.getJSONArray("links");
            // Accepted remote branches are the card's own Id plus every listed link; any remote
            // with another Id stops the whole reconciliation.
            Set<String> linked = new HashSet<>(); linked.add(item.getJSONObject("original").getString("Id"));
            for (int index = 0; index < links.length(); index++) linked.add(links.getString(index));
            for (int index = 0; index < remotes.length(); index++)
                if (!linked.contains(remotes.getJSONObject(index).getString("Id")))
                    throw new IOException("Посторонняя ветка записи");
            JSONObject intentRecord = new JSONObject().put("actor", store.meta("deviceId")).put("kind", "reconcile")
                    .put("parent", id).put("binding", item.getString("binding"))
                    .put("snapshot", Reconcile.fingerprint(remote)).put("result", digest(resolved)).put("choices", copy(choices));
            String operationId = digest(intentRecord); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                String binding = item.getString("binding"), entity = item.getString("entity"); String[] tail = head(binding, entity);
                if (tail[0].equals(operationId) && tail[1].equals("1")) { operation(operationId); db.setTransactionSuccessful(); return operationId; }
                // Only the active head of the chain can be reconciled; a superseded or cancelled
                // id throws.
                if (!tail[0].equals(id) || !tail[1].equals("1")) throw new IOException("Предложение изменилось или снято. Откройте текущую очередь.");
                if (plan.getString("remoteDigest").equals(item.optString("reviewedDigest")) &&
                        digest(state).equals(digest(item.getJSONObject("baseline"))) &&
                        digest(resolved).equals(digest(item.getJSONObject("proposed")))) {
                    db.setTransactionSuccessful(); return id;
                }
                // A local operation keeps its original as base; otherwise the first remote becomes
                // the base, which assumes remotes is not empty.
                JSONObject base = item.getBoolean("local") ? copy(item.getJSONObject("original")) : copy(remotes.getJSONObject(0));
                if (!base.getString("Id").equals(resolved.getString("Id"))) throw new IOException("ID базовой версии изменён");
                // The existing Revision and Clock are kept only when one of alreadyReviewed,
                // remoteUnchanged or (local && no remotes) holds and the resolved card equals the
                // queued proposal.
                boolean preserved = (plan.optBoolean("alreadyReviewed") || plan.optBoolean("remoteUnchanged") ||
                        item.getBoolean("local") && remotes.length() == 0) &&
                        digest(resolved).equals(digest(item.getJSONObject("proposed")));
                // Any device whose count in the remote logical clock is ahead of the resolved
                // card's clock forces a new revision; for example, remote {"d":5} against resolved
                // {"d":4} clears preserved.
                JSONObject remoteClock = remote.optJSONObject("logicalClock");
                if (remoteClock != null) for (Iterator<String> devices = remoteClock.keys(); devices.hasNext();) {
                    String device = devices.next(); if (remoteClock.getLong(device) > CardVersions.clock(resolved).optLong(device)) preserved = false;
                }
                if (!preserved) {
                    // The clock is merged by per-device maximum over the proposal's clock, the
                    // remote logical clock (index -1) and the clock of each remote, and then the
                    // device's own entry goes up by one. Example: {"a":2}, {"a":3,"b":1} and
                    // {"b":4} give {"a":3,"b":4}, and a new own device "c" is then added as 1.
                    JSONObject mergedClock = copy(CardVersions.clock(item.getJSONObject("proposed")));
                    for (int index = -1; index < remotes.length(); index++) {
                        JSONObject clock = index < 0 ? remote.optJSONObject("logicalClock") : CardVersions.clock(remotes.getJSONObject(index));
                        if (clock != null) for (Iterator<String> devices = clock.keys(); devices.hasNext();) {
                            String device = devices.next(); long value = clock.getLong(device);
                            if (value < 0) throw new IOException("Отрицательные часы");
                            mergedClock.put(device, Math.max(mergedClock.optLong(device), value));
                        }
                    }
                    String deviceId = store.meta("deviceId"); long value = mergedClock.optLong(deviceId);
                    // As in stage(), the clock is capped at 256 entries, counting the device's own
                    // entry.
                    if (mergedClock.length() > 256 || (!mergedClock.has(deviceId) && mergedClock.length() == 256) || value == Long.MAX_VALUE) throw new IOException("Невозможно объединить часы без потери");
                    resolved.put("Clock", mergedClock.put(deviceId, value + 1)).put("Revision", Store.uuid()).put("Updated", Instant.now().toString());
                }
                SyncIntegrity.validateCard(resolved);
                // A purged result is refused even if the card validates.
                if (resolved.optBoolean("Purged") || resolved.getString("Title").length() > 4096
                        || resolved.getString("Text").length() > 4000000)
                    throw new IOException("Недопустимый результат сверки");
                // The previous original and baseline are kept together with the raw inputs, so the
                // operation records what it was reconciled from.
                JSONObject reconcileRecord = new JSONObject().put("previousOriginal", copy(item.getJSONObject("original")))
                        .put("previousBaseline", copy(item.getJSONObject("baseline"))).put("remotes", remotes)
                        .put("logicalClock", remote.optJSONObject("logicalClock") == null ? new JSONObject() : remote.getJSONObject("logicalClock"))
                        .put("links", links).put("choices", copy(choices)).put("fingerprint", plan.getString("fingerprint"));
                // reviewedDigest is set to the plan's remote digest, so a later call against the
                // same remote state can take the early return.
                JSONObject intent = new JSONObject().put("version", 1).put("id", operationId)
                        .put("intent", intentRecord).put("binding", binding).put("entity", entity).put("parent", id)
                        .put("local", item.getBoolean("local")).put("sourceDigest", remote.optString("sourceDigest"))
                        .put("original", base).put("before", copy(item.getJSONObject("proposed"))).put("proposed", resolved)
                        .put("baseline", copy(state)).put("reviewedDigest", plan.getString("remoteDigest"))
                        .put("reconciliation", reconcileRecord).put("createdAt", Instant.now().toString())
                        .put("cloudWriteAllowed", false);
                String visible = LibraryNavigation.title(resolved);
                JSONObject summary = new JSONObject().put("id", operationId).put("binding", binding).put("entity", entity)
                        .put("title", visible.substring(0, Math.min(120, visible.length())));
                ContentValues values = new ContentValues(); values.put("id", operationId); values.put("scope", binding);
                values.put("entity", entity); values.put("parent", id);
                values.put("body", seal(intent, "outbox/v1/" + operationId));
                values.put("summary", seal(summary, "outbox-summary/v1/" + operationId));
                db.insertOrThrow("operations", null, values); setHead(binding, entity, operationId, true); event(operationId, "prepared");
                db.setTransactionSuccessful(); return operationId;
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Upserts the single head row for (scope, entity) through the primary-key conflict; it writes
     * no event, so every caller pairs it with event() to keep head() consistent.
     */
    private void setHead(String binding, String entity, String op, boolean active) {
        ContentValues row = new ContentValues(); row.put("scope", binding); row.put("entity", entity);
        row.put("op", op); row.put("active", active ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("heads", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * A random token makes each event body distinct; the event is sealed under the op's event
     * context, and head() reads the one with the highest seq.
     */
    private void event(String op, String action) throws Exception {
        String token = Store.uuid(); ContentValues row = new ContentValues(); row.put("op", op);
        row.put("body", seal(new JSONObject().put("token", token).put("op", op).put("action", action)
                .put("at", Instant.now().toString()), "outbox-event/v1/" + op));
        getWritableDatabase().insertOrThrow("events", null, row);
    }

    /**
     * Only the current head can be cancelled; cancelling a head that is already inactive succeeds
     * without writing, and a superseded id throws.
     */
    void cancel(String id) throws Exception {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                JSONObject item = operation(id); String[] tail = head(item.getString("binding"), item.getString("entity"));
                if (!tail[0].equals(id)) throw new IOException("Предложение уже изменилось");
                if (tail[1].equals("1")) { setHead(item.getString("binding"), item.getString("entity"), id, false); event(id, "cancelled"); }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Lists operation summaries for one binding: all=true gives every operation, newest insert
     * first, and all=false gives only active heads. It first refuses to continue if any head
     * points at a missing operation, and then checks each head against its event. Each summary is
     * decrypted and compared with its index row before a state is attached.
     */
    JSONArray list(String binding, boolean all) throws Exception {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            try (Cursor missing = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM heads h LEFT JOIN operations o ON o.id=h.op WHERE h.scope=? AND o.id IS NULL", new String[]{binding})) {
                missing.moveToFirst(); if (missing.getInt(0) > 0) throw new IOException("Индекс очереди неполон; данные сохранены");
            }
            Map<String, String[]> tails = new HashMap<>();
            try (Cursor latest = getReadableDatabase().rawQuery("SELECT entity FROM heads WHERE scope=?", new String[]{binding})) {
                while (latest.moveToNext()) tails.put(latest.getString(0), head(binding, latest.getString(0)));
            }
            String sql = all ? "SELECT id,entity,summary FROM operations WHERE scope=? ORDER BY rowid DESC"
                    : "SELECT o.id,o.entity,o.summary FROM heads h JOIN operations o ON o.id=h.op WHERE h.scope=? AND h.active=1 ORDER BY h.rowid DESC";
            try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{binding})) {
                while (cursor.moveToNext()) {
                    // Reaching the 10,001st row throws instead of returning a shortened list.
                    if (result.length() >= 10000)
                        throw new IOException("Слишком много предложений для одного списка");
                    String id = cursor.getString(0);
                    byte[] clear = Store.crypt(cursor.getBlob(2), key(), false, "outbox-summary/v1/" + id);
                    JSONObject value;
                    try { value = JsonSafety.object(clear); } finally { Arrays.fill(clear, (byte) 0); }
                    if (!binding.equals(value.optString("binding")) || !id.equals(value.optString("id")) ||
                            !cursor.getString(1).equals(value.optString("entity")))
                        throw new IOException("Индекс очереди не соответствует данным");
                    String[] tail = tails.get(value.getString("entity"));
                    if (tail == null) throw new IOException("Не найдена текущая версия цепочки");
                    // The state comes from the chain head: the head and active is "prepared", the
                    // head but inactive is "cancelled", and any older operation is "superseded".
                    result.put(value.put("state", tail[0].equals(id) ?
                            (tail[1].equals("1") ? "prepared" : "cancelled") : "superseded"));
                }
            }
            return result;
        }
    }
    /**
     * Applies the same state rule as list() to one verified operation.
     */
    String status(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject item = operation(id); String[] tail = head(item.getString("binding"), item.getString("entity"));
            return tail[0].equals(id) ? (tail[1].equals("1") ? "prepared" : "cancelled") : "superseded";
        }
    }

    /**
     * Takes no lock and touches no table. A stale or unreadable baseline becomes a blocker instead
     * of an exception, and the local-only blocker is always added, so the result never allows a
     * cloud write and always reports "prepared".
     */
    JSONObject review(JSONObject intent, JSONObject current) throws Exception {
        JSONArray blockers = new JSONArray();
        try { SyncBaseline.requireSame(intent.getJSONObject("baseline"), current); }
        catch (Exception stale) { blockers.put("Базовая копия изменилась или недоступна — требуется сверка"); }
        if (current.optJSONArray("blockers") != null) for (int index = 0; index < current.getJSONArray("blockers").length(); index++)
            blockers.put(current.getJSONArray("blockers").get(index));
        blockers.put("Очередь работает только локально. Облачная запись запрещена");
        return new JSONObject().put("id", intent.getString("id")).put("blockers", blockers)
                .put("cloudWriteAllowed", false).put("state", "prepared");
    }

    /**
     * An empty id is replaced by a new uuid; the id must be 32 lowercase hex characters and the
     * binding 64. Saving under an existing id overwrites the body and sets done back to 0.
     */
    String saveDraft(String id, JSONObject item) throws Exception {
        synchronized (LOCK) {
            if (id.isEmpty()) id = Store.uuid();
            if (!id.matches("[a-f0-9]{32}") || !item.optString("binding").matches("[a-f0-9]{64}")) throw new IOException("Неверный черновик");
            ContentValues row = new ContentValues(); row.put("id", id); row.put("scope", item.getString("binding"));
            row.put("body", seal(item, "outbox-draft/v1/" + id)); row.put("done", 0);
            getWritableDatabase().insertWithOnConflict("drafts", null, row, SQLiteDatabase.CONFLICT_REPLACE); return id;
        }
    }
    /**
     * Returns null both for a missing draft and for one marked done; only unfinished drafts are
     * decrypted.
     */
    JSONObject draft(String id) throws Exception {
        synchronized (LOCK) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT done FROM drafts WHERE id=?", new String[]{id})) {
                if (!cursor.moveToFirst() || cursor.getInt(0) != 0) return null;
            }
            return read("drafts", id, "outbox-draft/v1/" + id);
        }
    }

    // Access to the key, records and heads for the separate recovery archive.
    SecretKey archiveKey() throws Exception { return key(); }
    /**
     * Reads pass through read(), so the same table list and size checks apply.
     */
    JSONObject archiveRead(String table, String id, String context) throws Exception {
        return read(table, id, context);
    }
    /**
     * Sealing goes through seal(), so the same LIMIT check and buffer zeroing apply.
     */
    byte[] archiveSeal(JSONObject value, String context) throws Exception { return seal(value, context); }
    /**
     * Returns the same verified {op, active} pair as head(), without taking LOCK itself.
     */
    String[] archiveHead(String scope, String entity) throws Exception { return head(scope, entity); }
    /**
     * The head and its matching event are written together, so a later head() check passes; no
     * transaction is opened here.
     */
    void archiveHead(String scope, String entity, String id, boolean active) throws Exception {
        setHead(scope, entity, id, active); event(id, active ? "prepared" : "cancelled");
    }
    /**
     * The device id recorded as actor in intent records.
     */
    String archiveActor() throws Exception { return store.meta("deviceId"); }
    /**
     * Newest unfinished draft by rowid across all bindings, or "" when none exists.
     */
    String lastDraft() { synchronized (LOCK) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM drafts WHERE done=0 ORDER BY rowid DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    } }
    /**
     * Same as above, limited to one binding.
     */
    String lastDraft(String binding) { synchronized (LOCK) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM drafts WHERE done=0 AND scope=? ORDER BY rowid DESC LIMIT 1", new String[]{binding})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    } }
    /**
     * Marks the draft done but keeps its sealed body; an unknown id matches no row and changes
     * nothing.
     */
    void finishDraft(String id) { synchronized (LOCK) {
        ContentValues row = new ContentValues(); row.put("done", 1);
        getWritableDatabase().update("drafts", row, "id=?", new String[]{id});
    } }
}
