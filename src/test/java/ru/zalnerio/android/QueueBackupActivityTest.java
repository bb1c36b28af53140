/*
 * Drives QueueBackupActivity with the same step lines the start command reads, so each test reads
 * like a step file. AppRunner plays the taps, typing, picks and waits, and returns the printed
 * screen for the assertions. Host.install runs before each test, ahead of any step.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** QueueBackupActivity as OutboxActivity opens it, driven through the start command's steps. */
@RunWith(RobolectricTestRunner.class)
public class QueueBackupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppRunner phone = new AppRunner();

    @Before public void host() { Host.install(app); }

    /**
     * Plays every step in order and returns only the screen the last step left, so the assertions
     * never see an intermediate screen.
     */
    private String steps(String... steps) throws Exception {
        for (String step : steps) phone.step(step);
        return phone.screen();
    }

    @Test public void queueCopyIsSavedEncryptedAndRestoresALostDraft() throws Exception {
        try (Store store = new Store(app); Outbox box = new Outbox(app, store)) {
            // The returned draft id is what the test later deletes, looks for in the saved file
            // and looks up again after the restore.
            String draft = box.saveDraft("", new JSONObject().put("binding", "a".repeat(64)).put("type", "catalog"));
            File copy = new File(app.getCacheDir(), "picked/queue.c2sq");
            // Each wait lets background work settle, so the document request is pending when pick
            // answers it and the file is fully written before it is read.
            String screen = steps("start OutboxActivity", "tap Копия очереди · история и черновики", "tap Создать копию очереди",
                    "type Минимум = пароль-копии-12", "type Повторите = пароль-копии-12", "tap Продолжить", "wait", "pick " + copy, "wait");
            // ISO-8859-1 turns each byte into one char, so the magic prefix and the draft id are
            // compared byte for byte.
            String saved = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(screen, screen.contains("Зашифрованная копия сохранена") && saved.startsWith(QueueArchive.MAGIC));
            assertFalse(saved.contains(draft));
            // Removing the row stands for a lost draft, which the restore below must bring back as
            // the one draft it reports.
            box.getWritableDatabase().delete("drafts", "id=?", new String[] {draft});
            screen = steps("tap Восстановить с дополнением", "pick " + copy, "wait", "type Минимум = пароль-копии-12", "tap Продолжить", "wait",
                    "tap Восстановить", "wait");
            assertTrue(screen, screen.contains("Восстановление завершено") && screen.contains("Черновиков: 1"));
            assertNotNull(box.draft(draft));
        }
    }

    @Test public void shortPasswordGetsTheScreensMessage() throws Exception {
        String screen = steps("start OutboxActivity", "tap Копия очереди · история и черновики", "tap Создать копию очереди",
                "type Минимум = короткий", "type Повторите = короткий", "tap Продолжить");
        assertTrue(screen, screen.contains("Пароль должен содержать минимум 12 символов"));
    }
}
