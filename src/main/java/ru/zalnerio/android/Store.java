/*
 * Keeps notes ("cards") in a local SQLite database, each encrypted with AES-GCM under one Android
 * keystore key, with the card id bound as associated data. Every write from save or restore goes
 * through put, which replaces the card row and appends a changes entry in one transaction, so
 * changeStamp grows with each write. Reads (find, all) fetch the ciphertext by rowid and decrypt
 * it with the same id. key() refuses to create a new key while encrypted data already exists here
 * or in a neighbouring outbox database. snapshot and restore convert the whole library to and from
 * one JSON document.
 */
package ru.zalnerio.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
    /**
     * Keystore alias of the single AES key shared by every card.
     */
    private final String alias = "zalnerio.notes.v1";

    Store(Context context) {
        super(context, "library.db", null, 1);
        // Opening the database here runs onCreate at once, so the meta ids exist before any meta()
        // call.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY,value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE cards (id TEXT PRIMARY KEY,revision TEXT NOT NULL,updated TEXT NOT NULL,payload BLOB NOT NULL)");
        db.execSQL("CREATE INDEX cards_updated ON cards(updated)");
        // AUTOINCREMENT keeps seq values from being reused, so the largest seq works as a change
        // counter.
        db.execSQL("CREATE TABLE changes (seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,revision TEXT)");
        // Library and device ids are random and generated only once, when the tables are created.
        for (String name : new String[]{"libraryId", "deviceId"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", uuid());
            db.insertOrThrow("meta", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump fails on open instead of touching existing encrypted rows.
        throw new IllegalStateException("Нужна проверенная миграция");
    }

    /**
     * Gives 32 hex characters, the same shape restore requires for ids.
     */
    static String uuid() { return UUID.randomUUID().toString().replace("-", ""); }

    String meta(String name) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE name=?", new String[]{name})) {
            // An unknown name throws rather than returning null.
            if (!c.moveToFirst()) throw new IllegalStateException();
            return c.getString(0);
        }
    }

    SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // An existing key is always reused; keystore entries take a null password.
        if (store.containsAlias(alias))
            return (SecretKey) store.getKey(alias, null);
        // A new key must not be generated while data encrypted with a lost key still exists.
        File outbox = new File(new File(getReadableDatabase().getPath()).getParentFile(), "outbox.db");
        // Any SQLite failure here, such as a missing table, becomes a refusal, so an unreadable
        // outbox also blocks key creation.
        if (outbox.exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(outbox.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM operations)+(SELECT COUNT(*) FROM drafts)+(SELECT COUNT(*) FROM events)", null)) {
                c.moveToFirst();
                if (c.getLong(0) > 0)
                    throw new GeneralSecurityException("Ключ очереди отсутствует; данные сохранены");
            } catch (SQLiteException error) {
                throw new GeneralSecurityException("Очередь недоступна; создание нового ключа запрещено", error);
            }
        }
        // The same rule applies to local cards: a single stored card means the old key is gone and
        // the data is kept.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM cards", null)) {
            c.moveToFirst();
            if (c.getInt(0) > 0)
                throw new GeneralSecurityException("Ключ отсутствует; база сохранена");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the transformation crypt uses.
        generator.init(new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }

    /**
     * Output layout is a 12-byte IV followed by the ciphertext and a 16-byte tag; decryption
     * succeeds only with the same key and the same aad string.
     */
    static byte[] crypt(byte[] data, SecretKey key, boolean encrypt, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) cipher.init(Cipher.ENCRYPT_MODE, key);
        else {
            // 28 is 12 IV bytes plus the 128-bit (16-byte) tag, so anything shorter cannot hold
            // even an empty plaintext.
            if (data.length < 28) throw new GeneralSecurityException();
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
        }
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // A 40-byte blob, for example, decrypts bytes 12 to 39 into 12 bytes of plaintext.
        if (!encrypt) return cipher.doFinal(data, 12, data.length - 12);
        byte[] part = cipher.doFinal(data);
        byte[] result = new byte[part.length + 12];
        // The cipher picks the IV during encrypt init, so it is read back with getIV.
        System.arraycopy(cipher.getIV(), 0, result, 0, 12);
        System.arraycopy(part, 0, result, 12, part.length);
        return result;
    }

    /**
     * Returns 0 while no change has been logged.
     */
    long changeStamp() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT IFNULL(MAX(seq),0) FROM changes", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    JSONArray all() throws Exception {
        return all(() -> false);
    }

    JSONObject find(String id) throws Exception {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT rowid,length(payload) FROM cards WHERE id=?",
                new String[]{id})) {
            // An unknown id gives null, not an exception.
            if (!c.moveToFirst()) return null;
            byte[] encrypted = SqlBlob.read(getReadableDatabase(), "cards",
                    "payload", c.getLong(0), c.getInt(1),
                    () -> false);
            // key() may throw here if the key is missing while cards exist.
            byte[] plain = crypt(encrypted, key(), false, id);
            try {
                // The decrypted bytes are zeroed after parsing, but the String and JSONObject
                // still hold the text.
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } finally { Arrays.fill(plain, (byte) 0); }
        }
    }

    JSONArray all(BooleanSupplier cancelled) throws Exception {
        return all(cancelled, null);
    }

    JSONArray all(BooleanSupplier cancelled,
                  Consumer<JSONArray> progress) throws Exception {
        // The key is fetched once for the whole loop.
        SecretKey key = key();
        JSONArray cards = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,rowid,length(payload) FROM cards ORDER BY updated DESC",
                null)) {
            while (c.moveToNext()) {
                // Cancellation is checked before each row, and the same supplier is also passed
                // into the blob read.
                if (cancelled.getAsBoolean()) throw new java.io.InterruptedIOException();
                byte[] encrypted = SqlBlob.read(getReadableDatabase(), "cards",
                        "payload", c.getLong(1), c.getInt(2), cancelled);
                // Column 0's id is the aad, so a payload stored under a different id fails
                // authentication.
                cards.put(new JSONObject(new String(crypt(encrypted, key, false,
                    c.getString(0)), StandardCharsets.UTF_8)));
                // Fires only once, when exactly 24 cards are decoded, and passes a deep copy so
                // the caller cannot change the array still being filled.
                if (cards.length() == 24 && progress != null)
                    progress.accept(new JSONArray(cards.toString()));
            }
        }
        return cards;
    }

    /**
     * Revision and Updated are absent until save adds them.
     */
    static JSONObject fresh() throws Exception {
        return new JSONObject().put("Id", uuid()).put("Title", "").put("Text", "")
            .put("Tags", "").put("Favorite", false).put("Deleted", false)
            .put("LocalOnly", true).put("Created", Instant.now().toString());
    }

    void save(JSONObject card) throws Exception {
        // Each save mutates the caller's object with a new revision and the current time.
        card.put("Revision", uuid()).put("Updated", Instant.now().toString());
        put(card);
    }

    private void put(JSONObject card) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("id", card.getString("Id"));
        row.put("revision", card.getString("Revision"));
        row.put("updated", card.getString("Updated"));
        // Encryption happens before the transaction opens, so a key failure writes nothing.
        row.put("payload", crypt(card.toString().getBytes(StandardCharsets.UTF_8), key(),
            true, card.getString("Id")));
        db.beginTransaction();
        try {
            // Replaces any existing row with the same id.
            db.insertWithOnConflict("cards", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            ContentValues event = new ContentValues();
            event.put("id", card.getString("Id"));
            event.put("revision", card.getString("Revision"));
            // One change row per write, even when the content is unchanged.
            db.insertOrThrow("changes", null, event);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    JSONObject snapshot() throws Exception {
        return new JSONObject().put("format", "Clip2SyncAndroid").put("schema", 1)
            .put("libraryId", meta("libraryId")).put("cards", all());
    }

    void restore(JSONObject snapshot) throws Exception {
        // Only this format name with schema 1 is accepted.
        if (!"Clip2SyncAndroid".equals(snapshot.getString("format")) || snapshot.getInt("schema") != 1)
            throw new JSONException("Неизвестный формат");
        JSONArray cards = snapshot.getJSONArray("cards");
        if (cards.length() > 10000) throw new JSONException("Лимит импорта 10000");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            // Ids must be 32 hex characters and unique within the snapshot.
            if (!card.getString("Id").matches("[a-fA-F0-9]{32}") || !ids.add(card.getString("Id")))
                throw new JSONException("Неверный ID");
            // These getters throw on a missing or wrongly typed field; the values are discarded,
            // so every card is checked before anything is written.
            card.getString("Revision");
            Instant.parse(card.getString("Created"));
            Instant.parse(card.getString("Updated"));
            card.getString("Title");
            card.getString("Text");
            card.getString("Tags");
            card.getBoolean("Deleted");
            card.getBoolean("Favorite");
        }
        java.util.Map<String, JSONObject> current = new java.util.HashMap<>();
        // Decrypts the whole library to compare existing cards.
        JSONArray existing = all();
        for (int i = 0; i < existing.length(); i++) {
            JSONObject card = existing.getJSONObject(i);
            current.put(card.getString("Id"), card);
        }
        SQLiteDatabase db = getWritableDatabase();
        // put's own transactions nest inside this one, so one failure rolls back every imported
        // card.
        db.beginTransaction();
        try {
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                JSONObject old = current.get(card.getString("Id"));
                if (old != null) {
                    // A card whose JSON text matches the stored one exactly is skipped.
                    if (old.toString().equals(card.toString())) continue;
                    // A differing card is added as a copy with a fresh id and a suffixed title,
                    // leaving the stored card untouched.
                    card.put("Id", uuid()).put("Title", card.getString("Title") + " (восстановленная копия)");
                }
                // Calling put instead of save keeps the snapshot's Revision and Updated values.
                card.put("LocalOnly", true);
                put(card);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
