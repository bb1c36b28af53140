/*
 * Drives MainActivity's Google Drive and update screens through the labels a user sees, then
 * checks the results in DriveConfig, the WindowsMirror and JobScheduler. windows() writes a
 * three-card library, a tag catalog and a vault file into a temporary folder, starts DriveStandIn
 * on it and opens Settings, then Google Drive. connect() presses the connect button, types the
 * exchange password and picks the folder. After every click, settle() idles the main looper until
 * the activity's private jobs counter is zero, so assertions see finished worker results. The
 * update tests start UpdateStandIn instead, and stop() shuts down whichever servers were started.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDriveTest {
    /**
     * windows() writes the library with this password; connecting with any other string makes the
     * fetch fail.
     */
    static final String PASSWORD = "пароль обмена 2024";
    /**
     * These bytes are written as the vault file, and the vault test expects exactly these bytes in
     * the saved document.
     */
    static final byte[] KDBX = {0x03, (byte) 0xd9, (byte) 0xa2, (byte) 0x9a, 0x67, (byte) 0xfb, 0x4b, (byte) 0xb5, 0, 0, 4, 0, 7, 7};
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Context ctx;
    File folder;
    DriveStandIn drive;
    /**
     * Only the update tests set this, so stop() checks it for null.
     */
    UpdateStandIn updates;
    MainActivity activity;

    @Before public void start() {
        Host.install(ctx = RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume. settle() then lets its
        // startup jobs finish before any test clicks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After public void stop() {
        if (drive != null) drive.stop();
        if (updates != null) updates.stop();
    }

    /** Waits until the activity's worker jobs are done and their results are shown. */
    void settle() {
        // Sleeps 10 ms before each idle so worker threads can post their results. The loop has no
        // time limit and ends only when the private int field jobs reads zero, or returns early if
        // the thread is interrupted.
        do { try { Thread.sleep(10); } catch (InterruptedException e) { return; } ShadowLooper.idleMainLooper(); }
        while ((int) ReflectionHelpers.getField(activity, "jobs") > 0);
    }

    static View find(View view, String text) {
        // A TextView matches if its text starts with the label or its hint equals the label. The
        // search is depth first and returns the first match in child order.
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text) || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The label is the assertion message, so a missing view names the text that was searched
        // for.
        assertNotNull(text, view);
        view.performClick();
        settle();
    }

    /**
     * MainActivityTest.text joins every TextView's text, each followed by a newline, so checks can
     * span lines such as a label and the value below it.
     */
    String screen() { return MainActivityTest.text(activity.getWindow().getDecorView()); }

    /**
     * Assumes an alert dialog has already been shown, and reads the message of the most recent
     * one.
     */
    String dialog() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /**
     * Reads the activity's own Store, so config and mirror checks see what the screens wrote.
     */
    Store store() { return ReflectionHelpers.getField(activity, "store"); }

    JSONObject config() throws Exception { return DriveConfig.read(ctx, store()); }

    /**
     * Opens a mirror for the current config, counts its current cards and closes it through
     * try-with-resources.
     */
    int received() throws Exception { try (WindowsMirror mirror = DrivePull.mirror(ctx, store(), config())) { return mirror.current(() -> false).length(); } }

    /** The Windows program's folder on Drive: three cards, a catalog and a vault file; then the Drive screen. */
    void windows() throws Exception {
        // connect() picks the folder by clicking this name, so the two must match.
        folder = new File(temp.getRoot(), "ZalneRio");
        File vault = temp.newFile("vault.kdbx");
        Files.write(vault.toPath(), KDBX);
        JSONArray cards = new JSONArray();
        for (String title : new String[] {"Первая", "Вторая", "Третья"}) cards.put(new JSONObject().put("Title", title).put("Text", "текст"));
        // Because the library includes the vault path, a vault packet is written among the
        // folder's files.
        WindowsStandIn.write(new JSONObject().put("password", PASSWORD).put("cards", cards).put("vault", vault.getPath())
                .put("catalog", new JSONArray().put(new JSONObject().put("Kind", "tag").put("Name", "важное"))), folder);
        // The server starts before the Drive screen opens, and is stopped in stop().
        drive = DriveStandIn.start(folder, "permission-1", "reader@example.com");
        click("Настройки");
        click("Google Drive");
    }

    void connect(String password) {
        click("Подключить Google Drive");
        ((EditText) find(activity.getWindow().getDecorView(), "Пароль обмена")).setText(password);
        click("ZalneRio");
    }

    @Test public void connectWritesTheConfigForThePickedFolder() throws Exception {
        windows();
        connect(PASSWORD);
        JSONObject config = config();
        assertTrue(config.getBoolean("connected"));
        assertEquals(DriveConfig.accountHash("permission-1"), config.getString("accountHash"));
        assertEquals("reader@example.com", config.getString("accountLabel"));
        assertEquals(drive.folderId(), config.getString("folder"));
        assertEquals(PASSWORD, config.getString("password"));
        // Connecting creates a connectionId 32 characters long.
        assertEquals(32, config.getString("connectionId").length());
        assertTrue(screen(), screen().contains("Аккаунт: reader@example.com\nПапка: " + drive.folderId()));
    }

    @Test public void fetchNowShowsTheCountAndTheStateAndAFurtherCardArrives() throws Exception {
        windows();
        connect(PASSWORD);
        click("Получить сейчас");
        assertTrue(screen(), screen().contains("Получено записей: 3"));
        assertEquals(3, received());
        // The library is replaced by a single card with a fixed Id made of 32 'd' characters. The
        // next fetch receives 1 card, while the mirror now holds 4: the 3 earlier cards stay.
        WindowsStandIn.write(new JSONObject().put("password", PASSWORD).put("cards", new JSONArray().put(new JSONObject().put("Id", "d".repeat(32)).put("Title", "Четвёртая"))), folder);
        click("Получить сейчас");
        assertEquals(4, received());
        String screen = screen();
        // The screen must show both this fetch's count of 1 and the total of 4 current cards.
        assertTrue(screen, screen.contains("Получено записей: 1") && screen.contains(" · записей: 1\n") && screen.contains("Актуальных карточек: 4"));
    }

    @Test public void backgroundSwitchSchedulesTheJob() throws Exception {
        windows();
        connect(PASSWORD);
        // Switching on background fetch stores auto=true and leaves DriveReceiveJob as the first
        // pending job.
        click("Фоновое получение");
        assertTrue(config().getBoolean("auto"));
        assertEquals(DriveReceiveJob.ID, ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }

    @Test public void disconnectKeepsTheReceivedDataAndReconnects() throws Exception {
        windows();
        connect(PASSWORD);
        click("Получить сейчас");
        click("Фоновое получение");
        // Disconnecting clears connected and cancels the job, but the 3 received cards remain
        // (checked below).
        click("Отключить");
        assertFalse(config().getBoolean("connected"));
        assertTrue(ctx.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        activity.onBackPressed();
        settle();
        click("Настройки");
        // Picks position 2 of the interval spinner while disconnected. No job may be scheduled as
        // a result.
        MainActivityTest.choose(activity, "Интервал", 2);
        settle();
        assertTrue(ctx.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        click("Google Drive");
        assertEquals(3, received());
        String first = config().getString("connectionId");
        // Reconnecting with the same password creates a new connectionId, different from the
        // first.
        connect(PASSWORD);
        assertTrue(config().getBoolean("connected") && !config().getString("connectionId").equals(first));
    }

    @Test public void wrongPasswordEndsTheFetchWithTheCodesMessageShownInTheState() throws Exception {
        windows();
        connect("не тот пароль обмена");
        click("Получить сейчас");
        String message = dialog();
        // The decryption failure is shown as this message. The same text appears in the screen's
        // state line and as lastError in the config.
        assertEquals("Неверный пароль или файл повреждён", message);
        assertTrue(screen(), screen().contains("\nОшибка: " + message + "\n"));
        assertEquals(message, config().getString("lastError"));
    }

    @Test public void vaultPacketOpensWithTheExchangePasswordAndIsSavedAsKdbx() throws Exception {
        windows();
        connect(PASSWORD);
        click("Получить сейчас");
        click("Файл сейфа");
        // Taps the vault packet's row, found by the prefix its label starts with.
        click("c2sv1-p-");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri picked = Uri.parse("content://documents/vault.kdbx");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever the activity writes to the document the user picks.
        shadowOf(ctx.getContentResolver()).registerOutputStream(picked, saved);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        // The saved bytes equal the original vault file, so the packet was opened with the
        // exchange password and written out unchanged.
        assertArrayEquals(KDBX, saved.toByteArray());
    }

    @Test public void deviceRefreshFromTheButtonIsRefusedAndLastErrorShown() throws Exception {
        // The update service refuses the refresh. The dialog shows "HTTP 403", and the screen
        // shows the unregistered description followed by the stored lastError.
        updates = UpdateStandIn.start(temp.newFolder());
        click("Настройки");
        click("Обновления и устройство");
        click("Обновить регистрацию");
        assertEquals("HTTP 403", dialog());
        assertTrue(screen(), screen().contains("Устройство ещё не зарегистрировано на сервере.\nСлужба устройства недоступна или ответ не прошёл проверку."));
    }

    @Test public void checkFindsANewerVersionWithNotesShownAgainOnTheNextStart() throws Exception {
        File beta = temp.newFolder("beta");
        // Writes version 1.1, versionCode 2 and notes into a beta subfolder, and the server is
        // rooted at the folder above it.
        Files.write(new File(beta, "update.properties").toPath(), "version=1.1\nversionCode=2\nnotes=Новое в 1.1\n".getBytes(StandardCharsets.UTF_8));
        updates = UpdateStandIn.start(temp.getRoot());
        click("Настройки");
        click("Обновления и устройство");
        click("Проверить");
        assertTrue(screen(), screen().contains("Доступна версия 1.1\nНовое в 1.1") && screen().contains("Скачать"));
        // A new activity instance shows the found version without checking again, so the result
        // was stored. Reassigning activity also makes settle() and click() act on the new
        // instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        click("Настройки");
        click("Обновления и устройство");
        assertTrue(screen(), screen().contains("Доступна версия 1.1\nНовое в 1.1"));
    }
}
