/*
 * Checks that WindowsMirror takes in what the Windows program writes: files that WindowsStandIn
 * produces from a description, or a SQLite snapshot with a key file built here by WindowsEnvelope.
 * Each test loads the files into a name-to-bytes map, the form receive takes, then reads cards,
 * attachments and catalog back from the mirror. A wrong password must throw and leave the mirror
 * empty.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowsImportTest {
    static final String PASSWORD = "пароль обмена 2024";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Context context;
    /**
     * Set by windowsFolder and read again to compare the opened attachment with the original
     * bytes.
     */
    File png;

    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }

    /** The files a person picks on the phone: everything the Windows program wrote. */
    Map<String, byte[]> windowsFolder() throws Exception {
        png = temp.newFile("a.png");
        // A real 3×2 PNG, so the attachment has image content whose bytes can be compared exactly.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Two cards, one with that PNG attached and put in a folder with a tag, plus a catalog
        // defining the folder and the tag's colour; receive is later given the same password.
        JSONObject description = new JSONObject().put("password", PASSWORD)
                .put("cards", new JSONArray()
                        .put(new JSONObject().put("Title", "Схема").put("Text", "см. картинку").put("Folder", "Работа").put("Tags", new JSONArray().put("важное"))
                                .put("Files", new JSONArray().put(new JSONObject().put("name", "a.png").put("mime", "image/png").put("path", png.getPath()))))
                        .put(new JSONObject().put("Title", "Список").put("Text", "молоко, хлеб").put("Favorite", true)))
                .put("catalog", new JSONArray()
                        .put(new JSONObject().put("Kind", "folder").put("Name", "Работа"))
                        .put(new JSONObject().put("Kind", "tag").put("Name", "важное").put("Fields", new JSONObject().put("Color", "#d32f2f"))));
        File folder = temp.newFolder();
        WindowsStandIn.write(description, folder);
        Map<String, byte[]> files = new HashMap<>();
        // Only names and contents are kept, the form in which picked files reach receive.
        for (File f : folder.listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
        return files;
    }

    @Test public void manualImportTakesCardsAttachmentAndCatalog() throws Exception {
        try (Store store = new Store(context); WindowsMirror mirror = new WindowsMirror(context, store)) {
            // receive returns how many cards it took in: 2 here, and 1 for the single-record
            // snapshot below.
            assertEquals(2, mirror.receive(windowsFolder(), PASSWORD.toCharArray()));
            JSONArray cards = mirror.current(() -> false);
            assertEquals(2, cards.length());
            // Card order is not assumed; the card titled Схема is the one with the file.
            JSONObject card = cards.getJSONObject(0).getString("Title").equals("Схема") ? cards.getJSONObject(0) : cards.getJSONObject(1);
            JSONObject file = card.getJSONArray("Files").getJSONObject(0);
            assertEquals("image/png", file.getString("Mime"));
            // Opening the attachment with the exchange password must give back the PNG unchanged.
            assertArrayEquals(Files.readAllBytes(png.toPath()), MirrorAttachments.open(mirror, file, PASSWORD.toCharArray(), () -> { }));
            WindowsCatalog catalog = mirror.catalog();
            assertTrue(catalog.folders.containsKey("Работа"));
            assertEquals("#d32f2f", catalog.tags.get("важное").getString("Color"));
        }
    }

    @Test public void sqliteSnapshotIsReadAndItsCopyDeleted() throws Exception {
        // A fresh random key per run: the records table holds the card encrypted with it, and the
        // key file holds it wrapped with the password.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        File db = new File(temp.getRoot(), "c2s-snapshot.db");
        try (SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            source.execSQL("CREATE TABLE records(id TEXT, body BLOB)");
            ContentValues row = new ContentValues();
            row.put("id", "s1");
            // Each record's body is the card's JSON as UTF-8, encrypted with the snapshot key.
            row.put("body", WindowsEnvelope.encrypt(new JSONObject().put("Id", "s1").put("Revision", "r1").put("Title", "Снимок").put("Text", "из SQLite")
                    .toString().getBytes(StandardCharsets.UTF_8), key, "card:s1"));
            source.insert("records", null, row);
        }
        Map<String, byte[]> files = new HashMap<>();
        // The database is passed as bytes next to its key file, as picked files would be.
        files.put("c2s-snapshot.db", Files.readAllBytes(db.toPath()));
        files.put("c2s-snapshot.key", WindowsEnvelope.passwordEnvelope(key, PASSWORD.toCharArray(), true));
        try (Store store = new Store(context); WindowsMirror mirror = new WindowsMirror(context, store)) {
            assertEquals(1, mirror.receive(files, PASSWORD.toCharArray()));
            assertEquals("из SQLite", mirror.current(() -> false).getJSONObject(0).getString("Text"));
        }
        // No file whose name starts with windows-source- may remain in the cache folder once
        // receive is done.
        assertEquals(0, context.getCacheDir().list((folder, name) -> name.startsWith("windows-source-")).length);
    }

    @Test public void wrongPasswordReceivesNothing() throws Exception {
        Map<String, byte[]> files = windowsFolder();
        try (Store store = new Store(context); WindowsMirror mirror = new WindowsMirror(context, store)) {
            // The wrong password has to surface as a failed authentication tag, not as unreadable
            // cards.
            assertThrows(AEADBadTagException.class, () -> mirror.receive(files, "другой пароль обмена".toCharArray()));
            // Failing to authenticate must leave nothing stored in the mirror.
            assertEquals(0, mirror.current(() -> false).length());
        }
    }
}
