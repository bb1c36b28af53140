/*
 * Keeps the Drive connection settings as one encrypted JSON file, replaced atomically on every
 * write. Every method that touches the file is synchronized on the class, so success and update do
 * their read-modify-write without another writer in this process in between. Both change the file
 * only while it is connected under the expected connectionId, and return false otherwise.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class DriveConfig {
    static synchronized JSONObject read(Context context, Store store) throws Exception {
        File file = new File(context.getFilesDir(), "drive-config.bin");
        // A missing file reads as an empty object, which callers treat as not connected.
        if (!file.exists()) return new JSONObject();
        byte[] plain = Store.crypt(new AtomicFile(file).readFully(), store.key(), false, "drive-config/v1");
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        }
        finally {Arrays.fill(plain, (byte) 0);}
    }

    static synchronized void write(Context context, Store store, JSONObject value) throws Exception {
        byte[] encrypted = Store.crypt(value.toString().getBytes(StandardCharsets.UTF_8), store.key(), true,
            "drive-config/v1");
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "drive-config.bin"));
        // The whole file is replaced; failWrite keeps the previous contents if writing fails.
        java.io.FileOutputStream output = file.startWrite();
        try {
            output.write(encrypted);
            file.finishWrite(output);
        }
        catch (Exception exception) {
            file.failWrite(output);
            throw exception;
        }
    }

    /**
     * Hashes the UTF-8 email as given, with no case folding, so "A@x" and "a@x" hash differently.
     */
    static String accountHash(String email) throws Exception {
        return WindowsMirror.hash(email.getBytes(StandardCharsets.UTF_8));
    }

    static synchronized boolean success(Context context, Store store, String expectedConnectionId, int count)
        throws Exception {
        JSONObject drive = read(context, store);
        if (!drive.optBoolean("connected")
            || !drive.optString("connectionId").equals(expectedConnectionId)) return false;
        drive.put("lastSuccess", System.currentTimeMillis()).put("lastError", "")
            .put("lastCount", count);
        write(context, store, drive);
        return true;
    }

    static synchronized boolean update(Context context, Store store, String expectedConnectionId, JSONObject changes)
        throws Exception {
        JSONObject drive = read(context, store);
        if (!drive.optBoolean("connected")
            || !drive.optString("connectionId").equals(expectedConnectionId)) return false;
        // Shallow merge: each top-level key in changes overwrites the stored value, and keys not
        // named are kept.
        java.util.Iterator<String> names = changes.keys();
        while (names.hasNext()) {
            String name = names.next();
            drive.put(name, changes.get(name));
        }
        write(context, store, drive);
        return true;
    }
}
