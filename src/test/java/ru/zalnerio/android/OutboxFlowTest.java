/*
 * Drives OutboxActivity and CatalogActivity end to end under Robolectric. Each test writes cards
 * through WindowsStandIn into a temp folder that DriveStandIn serves. It stores a connected
 * DriveConfig, pulls with DrivePull, stages proposals through Outbox, then taps through screens
 * and asserts on visible text. The static fields context, windows and drive are shared by every
 * helper within one test. So connect must run before windows, open or propose, and stopDrive in
 * @After removes the folder and the server. The UI helpers locate views by their shown text.
 * settle alternates between the activity's private worker executor, read by reflection, and the
 * main looper until both are quiet.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutboxFlowTest {
    /**
     * The exchange password is stored in DriveConfig by connect and given to WindowsStandIn by
     * windows. exchangePassword replaces only the stored copy, so a later pull cannot decrypt what
     * WindowsStandIn wrote.
     */
    static final String PASSWORD = "пароль обмена 2024";
    static Context context;
    /**
     * The temp folder that WindowsStandIn writes and DriveStandIn serves; it is null until connect
     * runs and after stopDrive.
     */
    static File windows;
    static DriveStandIn drive;

    /**
     * The assignment happens inside the call, so context is set before Host.install runs and
     * before any test body.
     */
    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }
    @After public void stop() { stopDrive(); }

    /**
     * Runs after every test, including tests that never called connect, so a null drive and folder
     * are skipped. Files are deleted first because File.delete does not remove a non-empty
     * directory, and subfolders are not descended into. Both fields are reset so the next test
     * starts with none.
     */
    static void stopDrive() {
        if (drive != null) drive.stop();
        for (File f : windows == null ? new File[0] : windows.listFiles()) f.delete();
        if (windows != null) windows.delete();
        drive = null; windows = null;
    }

    // ---- Shared set-up: a connected Google Drive copy of what the Windows stand-in wrote, pulled and audited.

    /** Writes the cards (and catalog) with the Windows stand-in, serves them as Drive, connects and pulls. */
    static void connect(JSONArray cards, JSONArray catalog) throws Exception {
        // A new folder for each test, so no test reads cards that an earlier test wrote.
        windows = Files.createTempDirectory("windows").toFile();
        // The permission id given here is the one hashed into accountHash below; open later builds
        // the namespace from that hash.
        drive = DriveStandIn.start(windows, "permission-1", "user@example.com");
        try (Store store = new Store(context)) {
            // The config must exist before windows runs, because windows reads it back with
            // DriveConfig.read to pull. The connectionId is a fresh uuid on each connect.
            DriveConfig.write(context, store, new JSONObject().put("connected", true).put("connectionId", Store.uuid()).put("auto", false)
                    .put("accountHash", DriveConfig.accountHash("permission-1")).put("accountLabel", "user@example.com")
                    .put("folder", drive.folderId()).put("password", PASSWORD));
        }
        // The first write and pull; the revisions it yields are the base that later proposals rest
        // on.
        windows(cards, catalog);
    }

    /** The Windows program writes again (new revisions keep their Id), and the phone fetches it. */
    static void windows(JSONArray cards, JSONArray catalog) throws Exception {
        // A null catalog becomes an empty JSON array, so callers pass null when the test needs no
        // catalog.
        WindowsStandIn.write(new JSONObject().put("password", PASSWORD).put("cards", cards).put("catalog", catalog == null ? new JSONArray() : catalog), windows);
        try (Store store = new Store(context)) {
            // Waits up to 60 seconds for the DriveAuth token, then pulls with an empty Runnable as
            // the last argument. Exceptions from the pull reach the caller;
            // staleBaselineBlocksUntilAFullFetchThenAsksForReview relies on this to catch
            // AEADBadTagException under a wrong password.
            DrivePull.run(context, store, DriveConfig.read(context, store), Tasks.await(DriveAuth.request(context, true), 60, TimeUnit.SECONDS).getAccessToken(), () -> { });
        }
    }

    /**
     * Every card gets the same Tags and Folder, so cards built here differ only in Id, Title and
     * Text.
     */
    static JSONObject card(String id, String title, String text) throws Exception {
        return new JSONObject().put("Id", id).put("Title", title).put("Text", text).put("Tags", "работа").put("Folder", "Работа");
    }

    /** The Windows card as the library lists it, and the intent MainActivity opens it with. */
    static Intent open(String id) throws Exception {
        // Reads the mirror of the last pull; the store and the mirror are both closed whether the
        // card is found or the loop ends.
        try (Store store = new Store(context); WindowsMirror mirror = DrivePull.mirror(context, store, DriveConfig.read(context, store))) {
            JSONObject config = DriveConfig.read(context, store);
            // The supplier always yields false.
            JSONArray cards = mirror.current(() -> false);
            // The namespace is accountHash, a colon, the folder id and a trailing colon. For
            // example, hash H and folder F give "H:F:".
            for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getString("Id").equals(id))
                return new Intent(context, OutboxActivity.class).putExtra("noteId", id).putExtra("revision", cards.getJSONObject(i).getString("Revision"))
                        .putExtra("namespace", config.getString("accountHash") + ":" + config.getString("folder") + ":");
        }
        // Reached only when the last pull listed no card with this Id.
        throw new AssertionError("no card " + id);
    }

    /** Stages a proposal the way the editor does (chaining onto an active one); returns its id. */
    static String propose(String id, JSONObject changes) throws Exception {
        // Takes the revision and namespace from open, so each proposal is based on the revision of
        // the most recent pull.
        Intent intent = open(id);
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) {
            // The final false goes to OutboxSource.begin as it stands. In queueListAndHistory, a
            // second propose on the same card leaves the first listed only in history, with a
            // single proposal in the queue.
            return box.stage(OutboxSource.begin(context, store, box, id, intent.getStringExtra("revision"), intent.getStringExtra("namespace"), false), changes);
        }
    }

    // ---- Shared UI helpers: read the screen, click by text, wait for the activity's worker.

    static String text(View view) {
        // Collects text depth first, one line for each TextView. A ListView contributes its
        // adapter rows, each built fresh with getView, so rows that are off screen count too. Its
        // child views are not walked again, which keeps rows from appearing twice.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ListView) for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) out.append(text(((ListView) view).getAdapter().getView(i, null, (ListView) view)));
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The activity's open dialog, if any. */
    static AlertDialog dialog(Activity activity) {
        // Robolectric keeps only the latest AlertDialog, and it counts only while showing. Its
        // context is unwrapped through ContextWrapper bases until it reaches this activity, so a
        // dialog left open by another activity gives null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Context owner = d == null || !d.isShowing() ? null : d.getContext();
        while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == activity ? d : null;
    }

    /**
     * Dialogs without a list view yield no items instead of asking the shadow for them.
     */
    static CharSequence[] items(AlertDialog d) { return d.getListView() == null ? new CharSequence[0] : shadowOf(d).getItems(); }

    /** What the person sees: the open dialog (title, message, items) or else the activity. */
    static String screen(Activity activity) {
        AlertDialog d = dialog(activity);
        if (d == null) return text(activity.getWindow().getDecorView());
        // Title and message come first; String.valueOf and append turn a missing title or message
        // into the text "null".
        StringBuilder out = new StringBuilder(String.valueOf(shadowOf(d).getTitle())).append('\n').append(shadowOf(d).getMessage()).append('\n');
        for (CharSequence item : items(d)) out.append(item).append('\n');
        // Buttons and any custom view are taken from the dialog window's own decor view.
        return out.append(text(d.getWindow().getDecorView())).toString();
    }

    /**
     * Matches only the exact text, depth first. ListView rows are skipped because they come from
     * the adapter; row handles them.
     */
    static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup && !(view instanceof ListView)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }

    /** Taps what shows this text: a dialog item or button, a button or check box, or a list row starting with it. */
    static void click(Activity activity, String label) {
        // Tries in order: a dialog list item starting with the label, then a view with exactly
        // that text in the dialog or the activity, then a list row starting with it. The first
        // match wins and stops the search.
        AlertDialog d = dialog(activity);
        if (d != null) for (int i = 0; i < items(d).length; i++)
            if (items(d)[i].toString().startsWith(label)) { shadowOf(d).clickOnItem(i); settle(activity); return; }
        View root = d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), view = find(root, label);
        // Clicking a disabled view fails the test, so a tap that would do nothing cannot pass
        // unnoticed.
        if (view != null) { assertTrue(label + " is disabled", view.isEnabled()); view.performClick(); settle(activity); return; }
        // On failure, the message includes the whole visible screen to show what was there
        // instead.
        if (!row(root, label)) throw new AssertionError("No \"" + label + "\" on\n" + screen(activity));
        settle(activity);
    }

    /**
     * Each candidate row is built fresh from the adapter. performItemClick gets that view with
     * position and id both set to i.
     */
    private static boolean row(View view, String label) {
        if (view instanceof ListView) { ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) { View item = list.getAdapter().getView(i, null, list);
                if (text(item).startsWith(label)) { list.performItemClick(item, i, i); return true; } } }
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (row(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    static void type(Activity activity, String hintOrValue, String value) {
        // Searches the open dialog when there is one, otherwise the activity.
        EditText field = edit((dialog(activity) != null ? dialog(activity).getWindow() : activity.getWindow()).getDecorView(), hintOrValue);
        if (field == null) throw new AssertionError("No field " + hintOrValue + " on\n" + screen(activity));
        field.setText(value);
    }

    /** The field with this hint or text, or the one right after a label with this text. */
    private static EditText edit(View view, String hint) {
        // A field matches by its hint or by its current text. A test can therefore name a field by
        // the value it shows, as type(editor, "молоко", ...) does with a card's Text.
        if (view instanceof EditText && (hint.equals(String.valueOf(((EditText) view).getHint())) || hint.equals(((EditText) view).getText().toString()))) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View child = ((ViewGroup) view).getChildAt(i);
            // Also matches a plain label whose next sibling is an EditText. The bounds check is
            // left to getChildAt, which returns null past the end.
            if (child instanceof TextView && !(child instanceof EditText) && ((TextView) child).getText().toString().equals(hint) && ((ViewGroup) view).getChildAt(i + 1) instanceof EditText) return (EditText) ((ViewGroup) view).getChildAt(i + 1);
            EditText found = edit(child, hint); if (found != null) return found; }
        return null;
    }

    /** Runs the activity's one worker thread and the main looper until neither has anything left. */
    static void settle(Activity activity) {
        // Each round submits an empty task and waits up to 60 seconds for it. On a single-threaded
        // executor, that means all earlier tasks have run. It returns once the main looper is idle
        // and the activity's private busy flag is false. Otherwise it runs the posted main-thread
        // work and tries again, giving up after 200 rounds.
        try {
            Field busy = activity.getClass().getDeclaredField("busy");
            busy.setAccessible(true);
            ExecutorService executor = worker(activity);
            for (int round = 0; round < 200; round++) {
                // Once the executor is shut down, only the looper and busy are checked.
                if (!executor.isShutdown()) executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
                if (shadowOf(Looper.getMainLooper()).isIdle() && !busy.getBoolean(activity)) return;
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) { throw new AssertionError(e); }
        throw new AssertionError("worker never settled");
    }

    /** The activity's one worker thread. */
    static ExecutorService worker(Activity activity) throws Exception {
        // Reads the private field worker by reflection, so renaming that field in the activity
        // breaks these helpers.
        Field worker = activity.getClass().getDeclaredField("worker");
        worker.setAccessible(true);
        return (ExecutorService) worker.get(activity);
    }

    /** Runs the action while the activity's worker is held, closes the activity, then lets the worker and the main looper finish. */
    static void closeWhileWorking(ActivityController<?> controller, Runnable action) throws Exception {
        // The latch task occupies the worker, so work the action submits waits behind it. The
        // activity is destroyed while that work is pending, and only then released.
        // awaitTermination can return true only if the executor was shut down during destroy.
        ExecutorService worker = worker(controller.get());
        CountDownLatch held = new CountDownLatch(1);
        worker.execute(() -> { try { held.await(); } catch (InterruptedException e) { throw new AssertionError(e); } });
        action.run();
        // Runs the click's main-thread part, which submits to the held worker, before the activity
        // is destroyed.
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        held.countDown();
        assertTrue(worker.awaitTermination(60, TimeUnit.SECONDS));
        // Delivers whatever the finished work posted back after the activity was destroyed.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails with an exception if no view shows the label or that view is not a CheckBox.
     */
    static boolean checked(Activity activity, String label) { return ((CheckBox) find(activity.getWindow().getDecorView(), label)).isChecked(); }

    static <T extends Activity> T start(Class<T> type, Intent intent) { return controller(type, intent).get(); }

    static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; settle then finishes its
        // first load.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Opens the screen the last tap started, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) { return start(type, next(from, type)); }

    /** The intent of the screen the last tap started, checked to be that screen's. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns. The class check fails the test if
        // the last tap started some other screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static void see(Activity activity, String... texts) {
        String shown = screen(activity);
        // Each missing text fails with the whole screen in the message.
        for (String t : texts) assertTrue("\"" + t + "\" not on\n" + shown, shown.contains(t));
    }

    // ---- Jobs

    @Test public void queueListAndHistory() throws Exception {
        // Two proposals on a1 followed by one on b2, which is then cancelled. The queue should
        // show one entry, the second a1 edit.
        connect(new JSONArray().put(card("a1", "Первая", "один")).put(card("b2", "Вторая", "два")), null);
        propose("a1", new JSONObject().put("Title", "Первая правка"));
        propose("a1", new JSONObject().put("Title", "Вторая правка"));
        String withdrawn = propose("b2", new JSONObject().put("Text", "три"));
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) { box.cancel(withdrawn); }
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        see(queue, "Исходящие изменения", "Предложений: 1 · отправка выключена", "Вторая правка · подготовлено локально");
        click(queue, "История предложений");
        // History lists all three: the current a1 proposal, the earlier one it replaced, and the
        // withdrawn b2 one, plus a link back to the current queue.
        see(queue, "Предложений: 3", "Вторая правка · подготовлено локально", "Первая правка · прежняя версия", "Вторая · снято", "Текущая очередь");
        click(queue, "Вторая · снято");
        see(queue, "Подготовленное изменение", "снято", "три");
        // A withdrawn proposal offers no action to withdraw it again.
        assertTrue(!screen(queue).contains("Снять с очереди"));
        click(queue, "К очереди");
        see(queue, "Исходящие изменения", "Предложений: 1");
    }

    @Test public void prepareLocalNoteForExchange() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), null);
        // A note saved only in the local Store, never written through WindowsStandIn.
        try (Store store = new Store(context)) { store.save(Store.fresh().put("Title", "Моя заметка").put("Text", "черновик мысли")); }
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Добавить локальную заметку");
        see(queue, "Выберите локальную заметку", "Моя заметка");
        click(queue, "Моя заметка");
        see(queue, "Подготовить эту заметку к будущему обмену?");
        click(queue, "Подготовить");
        see(queue, "Предложение изменения", "черновик мысли");
        // The text field is found by the draft text it already shows.
        type(queue, "черновик мысли", "готовая мысль");
        click(queue, "Сохранить в очередь");
        see(queue, "Подготовленное изменение", "Моя заметка", "подготовлено локально", "готовая мысль");
    }

    @Test public void compareWithWindowsAndSaveDecision() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), null);
        // The proposal changes Title and Text, and then Windows changes both of them too. Each
        // field then needs a choice, so the comparison reports two differences.
        propose("a1", new JSONObject().put("Title", "Список покупок").put("Text", "молоко, хлеб"));
        windows(new JSONArray().put(card("a1", "Список дома", "молоко, сыр")), null);
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Список покупок · подготовлено локально");
        see(queue, "Windows-версии изменились — откройте сверку и разрешение конфликтов");
        click(queue, "Сверить с Windows");
        see(queue, "Сверка с Windows", "Различий: 2 · требуется выбор: 2", "Text\nНужен выбор", "Title\nНужен выбор");
        click(queue, "Text");
        // Picks the Windows value for Text and, below, the proposal's own value for Title; no
        // choices should then remain.
        click(queue, "Windows · версия 1");
        see(queue, "молоко, сыр");
        click(queue, "Выбрать это значение");
        click(queue, "Title");
        click(queue, "Моё предложение");
        click(queue, "Выбрать это значение");
        see(queue, "требуется выбор: 0", "Text\nWindows · версия 1", "Title\nМоё предложение");
        click(queue, "Сохранить локальное решение");
        see(queue, "Подготовленное изменение", "Список покупок", "молоко, сыр", "Windows-версии сверены локально; входящие данные не изменены.");
        click(queue, "Версии до решения");
        see(queue, "Историческая сверка", "Только просмотр, повторное применение выключено.", "Text\nWindows · версия 1", "К предложению");
        // In the historical view, the save button is present but disabled.
        assertTrue(!find(queue.getWindow().getDecorView(), "Сохранить локальное решение").isEnabled());
        click(queue, "К предложению");
        see(queue, "Подготовленное изменение", "Версии до решения");
    }

    @Test public void proposeChangeToWindowsCard() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), null);
        OutboxActivity editor = start(OutboxActivity.class, open("a1"));
        see(editor, "Предложение изменения", "Список", "молоко");
        // Saving with nothing changed shows a toast, adds nothing to the queue, and returns to the
        // queue.
        click(editor, "Сохранить в очередь");
        assertEquals("Изменений нет", ShadowToast.getTextOfLatestToast());
        see(editor, "Исходящие изменения", "Предложений: 0");
        editor = start(OutboxActivity.class, open("a1"));
        type(editor, "Список", "Список покупок");
        type(editor, "молоко", "молоко, хлеб");
        // The tags field is found by the value "работа" that card gives every card.
        type(editor, "работа", "работа, дом");
        click(editor, "Избранное");
        click(editor, "В корзине");
        click(editor, "Сохранить в очередь");
        see(editor, "Подготовленное изменение", "Список покупок", "подготовлено локально", "молоко, хлеб", "Сверить с Windows", "Снять с очереди");
        click(editor, "Изменить предложение");
        see(editor, "Предложение изменения", "работа, дом");
        // Both check boxes ticked before saving must come back ticked when the proposal is edited
        // again.
        assertTrue(checked(editor, "Избранное") && checked(editor, "В корзине"));
        type(editor, "Список покупок", "Другое название");
        // Cancelling after an edit asks first; closing keeps the saved proposal and drops only the
        // unsaved title.
        click(editor, "Отмена");
        see(editor, "Закрыть предложение без сохранения в очередь?");
        click(editor, "Закрыть");
        see(editor, "Исходящие изменения", "Предложений: 1", "Список покупок · подготовлено локально");
        click(editor, "История предложений");
        click(editor, "Список покупок · подготовлено локально");
        see(editor, "Подготовленное изменение", "Список покупок", "Изменить предложение");
        // Withdrawn, and the screen closed before the queue is read again.
        ActivityController<OutboxActivity> closing = controller(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(closing.get(), "Список покупок · подготовлено локально");
        click(closing.get(), "Снять с очереди");
        // The confirm button is pressed while the worker is held. The withdrawal is then pending
        // while the activity closes, and a new screen must still show zero proposals.
        closeWhileWorking(closing, () -> dialog(closing.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        see(start(OutboxActivity.class, new Intent(context, OutboxActivity.class)), "Предложений: 0");
    }

    // ---- Rules the jobs rest on

    static void exchangePassword(String password) throws Exception {
        // Changes only the stored password; the other config values stay as they were.
        try (Store store = new Store(context)) { DriveConfig.write(context, store, DriveConfig.read(context, store).put("password", password)); }
    }

    @Test public void staleBaselineBlocksUntilAFullFetchThenAsksForReview() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), CatalogFlowTest.catalog());
        propose("a1", new JSONObject().put("Title", "Список покупок"));
        exchangePassword("не тот пароль обмена");
        // The pull must fail with AEADBadTagException; reaching the throw means the wrong password
        // still decrypted.
        try { windows(new JSONArray().put(card("b2", "Новая", "из Windows")), null); throw new AssertionError("fetched with a wrong password"); }
        catch (javax.crypto.AEADBadTagException expected) { }
        // After the failed pull, both the editor for a1 and the catalog screen ask for a full
        // verified Drive copy first.
        see(start(OutboxActivity.class, open("a1")), "Сначала получите и проверьте полную копию Google Drive");
        see(start(CatalogActivity.class, new Intent(context, CatalogActivity.class)), "Сначала получите и проверьте полную копию Google Drive");
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Список покупок · подготовлено локально");
        // The queued proposal is still shown and kept, but its base library cannot be read.
        see(queue, "Базовая библиотека недоступна; очередь сохранена");
        exchangePassword(PASSWORD);
        // A successful pull with no cards: a1 is gone from Windows, so its base has changed and
        // the proposal now calls for review.
        windows(new JSONArray(), null);
        click(queue, "К очереди");
        click(queue, "Список покупок · подготовлено локально");
        see(queue, "Базовая копия изменилась или недоступна — требуется сверка");
    }

    @Test public void decisionOnAChangedSnapshotIsNotApplied() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), null);
        propose("a1", new JSONObject().put("Title", "Список покупок"));
        windows(new JSONArray().put(card("a1", "Список дома", "молоко")), null);
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Список покупок · подготовлено локально");
        click(queue, "Сверить с Windows");
        click(queue, "Title");
        click(queue, "Моё предложение");
        click(queue, "Выбрать это значение");
        // Windows changes again after the comparison was opened but before the decision is saved.
        windows(new JSONArray().put(card("a1", "Список на даче", "молоко")), null);
        click(queue, "Сохранить локальное решение");
        // The save is refused with an explanation, and none of the chosen values are applied.
        see(queue, "Windows или опись изменились после открытия сверки. Обновите сравнение; выбранные значения не применены.");
        click(queue, "Понятно");
        click(queue, "Обновить сверку");
        // After refreshing, only Title still differs, so one choice is required again.
        click(queue, "Обновить");
        see(queue, "требуется выбор: 1");
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) {
            // Exactly one entry is still listed for this binding, so the refused save added
            // nothing.
            assertEquals(1, box.list(DriveDelta.binding(DriveConfig.read(context, store)), true).length());
        }
    }
}
