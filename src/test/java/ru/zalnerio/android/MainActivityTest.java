/*
 * Runs end-to-end tests of MainActivity under Robolectric, driving it only through the text, hints
 * and descriptions a user would see. The static helpers form a small driver. text() flattens a
 * view tree, and top() prefers a showing dialog over the activity. await() idles the main looper
 * until a wanted text appears and the activity's private busy flag is false, and tap(), type(),
 * password(), pick() and choose() act on the top window and then idle the looper. Tests first set
 * up data the way the Windows program or a Drive pull would, through WindowsStandIn, Store,
 * Outbox, DriveConfig and AppSettings, and then start the activity. MainActivityDriveTest reuses
 * text() and choose().
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * windowsFolder() locks the files with this password, and tests type it into the password
     * dialog.
     */
    static final String PASSWORD = "пароль обмена 2024";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Context context;

    /**
     * Host is installed before each test. The context field is reused by tests that open a Store
     * or save settings before starting the activity.
     */
    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }

    /**
     * Works depth first, adding each TextView's text and a newline. EditText is a TextView, so
     * typed text is included too.
     */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The top window: a dialog still showing, else the activity. */
    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog that getLatestDialog still returns is skipped because of the
        // isShowing check.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Runs posted work until the top window shows the text and the worker thread is idle. */
    static String await(Activity activity, String wanted) throws Exception {
        // getDeclaredField searches only the runtime class itself, so busy must be declared on
        // MainActivity, not inherited.
        java.lang.reflect.Field busy = activity.getClass().getDeclaredField("busy");
        busy.setAccessible(true);
        // Tries 1500 times at 20 ms each, about 30 seconds, then fails with both the wanted text
        // and what is currently shown.
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            String shown = text(top(activity));
            // The text must be shown and the worker idle at the same time, so the next step does
            // not race a job still running.
            if (shown.contains(wanted) && !busy.getBoolean(activity)) return shown;
            Thread.sleep(20);
        }
        throw new AssertionError("Not shown: " + wanted + "\n" + text(top(activity)));
    }

    /** The first view of the type showing the label as its text, first text line, hint or description. */
    static <T extends View> T find(View root, Class<T> type, String label) {
        // A trailing newline is added so startsWith(label + "\n") matches only a whole first line.
        // For example, label "Б" matches "Б\nпервая строка" but not "Бумага".
        String shown = root instanceof TextView ? ((TextView) root).getText() + "\n" : "";
        // A null label matches the first view of the type. Otherwise the content description must
        // equal the label, or, for an EditText, its hint must.
        if (type.isInstance(root) && (label == null || shown.startsWith(label + "\n") || label.equals(root.getContentDescription())
                || root instanceof EditText && label.equals(String.valueOf(((EditText) root).getHint())))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view or list row showing the text in the top window. */
    static void tap(Activity activity, String label) throws Exception {
        // await only needs the label somewhere on screen. find then needs it as a whole first
        // line, hint or description, or view is null.
        await(activity, label);
        View view = find(top(activity), View.class, label);
        // A ListView row needs performItemClick so the list's item listener fires. Its position is
        // the child index plus the first visible position; for example, child 2 with first visible
        // position 5 gives position 7.
        ListView list = view.getParent() instanceof ListView ? (ListView) view.getParent() : null;
        if (list != null) list.performItemClick(view, list.indexOfChild(view) + list.getFirstVisiblePosition(), 0);
        else view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, String hint, String value) {
        find(top(activity), EditText.class, hint).setText(value);
        ShadowLooper.idleMainLooper();
    }

    static void toast(String wanted) throws Exception {
        // Polls for up to about 30 seconds; the final assertEquals reports the last toast if it
        // never matches.
        for (int i = 0; i < 1500 && !wanted.equals(ShadowToast.getTextOfLatestToast()); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals(wanted, ShadowToast.getTextOfLatestToast());
    }

    /** Answers the password dialog. */
    static void password(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The null label picks the first EditText in the dialog. Its positive button is then
        // pressed.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the document picker the activity started with the given content. */
    static void pick(Activity activity, Intent data) {
        // getNextStartedActivityForResult uses up the started intent. Tests that only want to
        // inspect it first use peekNextStartedActivityForResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Builds a card in the JSON form that WindowsStandIn writes: title, text, folder path and tag
     * names.
     */
    JSONObject card(String title, String text, String folder, String... tags) throws Exception {
        JSONArray names = new JSONArray();
        for (String tag : tags) names.put(tag);
        return new JSONObject().put("Title", title).put("Text", text).put("Folder", folder).put("Tags", names);
    }

    /** What the Windows program writes: four cards in two folders, tags, an image and a PDF, a filter. */
    File windowsFolder() throws Exception {
        File png = temp.newFile("a.png");
        // The attachment test checks that this image's width of 30 survives import.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        File pdf = temp.newFile("r.pdf");
        try (PDDocument document = new PDDocument()) {
            // The page is 200 by 100 points with its left 100-by-100 square filled red. Drawn at
            // 2x, it becomes 400 pixels wide, red at x=100 and white at x=300.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) { content.setNonStrokingColor(1f, 0f, 0f); content.addRect(0, 0, 100, 100); content.fill(); }
            document.save(pdf);
        }
        File folder = temp.newFolder();
        // Схема is in Работа, with a spoiler annotation on its body and the PNG. Отчёт is in
        // Работа/Отчёты with the PDF. Список is a favorite in Дом, and Рецепт is in Дом with the
        // tag кухня. The catalog's filter Покупки queries "молоко".
        WindowsStandIn.write(new JSONObject().put("password", PASSWORD).put("cards", new JSONArray()
                .put(card("Схема", "см. картинку", "Работа", "важное").put("Annotations", new JSONArray().put(new JSONObject().put("Kind", "spoiler").put("Field", "body"))).put("Files", new JSONArray().put(new JSONObject().put("name", "a.png").put("mime", "image/png").put("path", png.getPath()))))
                .put(card("Отчёт", "квартал", "Работа/Отчёты", "важное").put("Files", new JSONArray().put(new JSONObject().put("name", "r.pdf").put("mime", "application/pdf").put("path", pdf.getPath()))))
                .put(card("Список", "молоко, хлеб", "Дом").put("Favorite", true))
                .put(card("Рецепт", "тесто", "Дом", "кухня")))
                .put("catalog", new JSONArray().put(new JSONObject().put("Kind", "filter").put("Name", "Покупки").put("Fields", new JSONObject().put("Query", "молоко")))), folder);
        return folder;
    }

    @Test public void importedExchangeFilesAreListedSearchedAndNarrowed() throws Exception {
        MainActivity activity = start();
        await(activity, "Записей: 0");
        ClipData picked = null;
        // Each file is served to the content resolver under its own URI, and all the URIs are
        // gathered into one ClipData; the first URI creates it.
        for (File file : windowsFolder().listFiles()) {
            Uri uri = Uri.parse("content://picker/" + file.getName());
            byte[] bytes = Files.readAllBytes(file.toPath());
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            if (picked == null) picked = ClipData.newRawUri("", uri); else picked.addItem(new ClipData.Item(uri));
        }
        // The first round uses a wrong password and must show the error and import nothing. Its
        // dialog is dismissed so top() returns to the activity before the second round, with the
        // right password, imports all 4 cards.
        for (String password : new String[]{"неверный пароль обмена", PASSWORD}) {
            tap(activity, "Импорт файлов обмена");
            Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
            // The picker must allow several files to be chosen at once.
            assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            Intent data = new Intent();
            data.setClipData(picked);
            pick(activity, data);
            password(password);
            if (!password.equals(PASSWORD)) { await(activity, "Неверный пароль или файл повреждён"); ShadowAlertDialog.getLatestAlertDialog().dismiss(); }
        }
        await(activity, "Записей: 4");
        type(activity, "Поиск", "тесто");
        // The search "тесто" leaves only Рецепт, so Список must not be listed.
        assertFalse(await(activity, "Записей: 1").contains("Список"));
        type(activity, "Поиск", "");
        await(activity, "Записей: 4");
        // Each row holds a section to tap and a text to wait for. Работа shows 2 cards, covering
        // Схема and Отчёт from the subfolder Работа/Отчёты. The tag and filter rows must each
        // narrow the list to one named card.
        String[][] views = {{"Работа", "Записей: 2"}, {"#кухня", "Рецепт"}, {"Покупки", "Список"}};
        for (String[] choice : views) {
            tap(activity, "Разделы");
            tap(activity, choice[0]);
            // Dismisses the sections dialog so await reads the activity again.
            ShadowDialog.getLatestDialog().dismiss();
            String shown = await(activity, choice[1]);
            // The shown text must include the chosen section name. For rows whose expected text is
            // a card name, the count must also be 1.
            assertTrue(shown, shown.contains(choice[0]) && (choice[1].startsWith("Записей") || shown.contains("Записей: 1")));
        }
    }

    @Test public void driveCardOpensWithImageHistoryAndProposal() throws Exception {
        // The config is written directly; its accountHash and folder make up the namespace checked
        // at the end.
        JSONObject config = new JSONObject().put("connected", true).put("connectionId", "c1").put("accountHash", DriveConfig.accountHash("perm"))
                .put("folder", "f1").put("password", PASSWORD);
        java.util.Map<String, byte[]> files = new java.util.HashMap<>();
        for (File file : windowsFolder().listFiles()) files.put(file.getName(), Files.readAllBytes(file.toPath()));
        try (Store store = new Store(context)) {
            DriveConfig.write(context, store, config);
            // receive fills the mirror from the raw file bytes and the password, without a network
            // pull.
            try (WindowsMirror mirror = DrivePull.mirror(context, store, config)) { mirror.receive(files, PASSWORD.toCharArray()); }
        }
        MainActivity activity = start();
        // Because of the spoiler on its body, Схема's row shows a hidden-text notice instead of
        // its text.
        assertTrue(await(activity, "Записей: 4").contains("Схема\nСкрытый текст · откройте карточку"));
        tap(activity, "Отчёт");
        tap(activity, "Вложение: r.pdf");
        await(activity, "Вложение · r.pdf");
        // The page renders at 2x: its left half is the red square, the right half stays white.
        Bitmap page = ((BitmapDrawable) find(top(activity), ImageView.class, null).getDrawable()).getBitmap();
        assertEquals(400, page.getWidth());
        assertEquals(Color.RED, page.getPixel(100, 100));
        assertEquals(Color.WHITE, page.getPixel(300, 100));
        // Two back presses close the attachment view and then the card.
        activity.onBackPressed();
        activity.onBackPressed();
        tap(activity, "Схема");
        String note = await(activity, "Копия Google Drive");
        assertTrue(note, note.contains("см. картинку") && note.contains("Теги: важное") && note.contains("Папка: Работа"));
        tap(activity, "Вложение: a.png");
        await(activity, "Вложение · a.png");
        ImageView image = find(top(activity), ImageView.class, null);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        activity.onBackPressed();
        tap(activity, "История версий");
        String history = await(activity, "Версий: 1");
        // The history row's full line runs from "Схема · " to the next newline, and is cut from
        // the shown text because find needs the whole first line.
        tap(activity, history.substring(history.indexOf("Схема · "), history.indexOf('\n', history.indexOf("Схема · "))));
        String old = await(activity, "Прежняя версия");
        // An older version does not offer to propose a change.
        assertFalse(old.contains("Предложить изменение"));
        activity.onBackPressed();
        tap(activity, "Схема");
        tap(activity, "Предложить изменение");
        Intent propose = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutboxActivity.class.getName(), propose.getComponent().getClassName());
        // The namespace is the accountHash, then the folder, joined by colons and ending in a
        // colon. noteId and revision must both be non-empty.
        assertEquals(config.getString("accountHash") + ":f1:", propose.getStringExtra("namespace"));
        assertFalse(propose.getStringExtra("noteId").isEmpty() || propose.getStringExtra("revision").isEmpty());
    }

    @Test public void localNotesAreCreatedEditedTrashedAndPutBack() throws Exception {
        String draft;
        // A draft is saved to the Outbox before the activity starts, so the start screen can offer
        // it.
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) { draft = box.saveDraft("", new JSONObject().put("binding", "a".repeat(64))); }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Without a Drive connection the last open draft is offered, until it is saved to the queue.
        tap(activity, "Продолжить черновик");
        // The editor is started with the draft's id.
        assertEquals(draft, shadowOf(activity).getNextStartedActivity().getStringExtra("draftId"));
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) { box.finishDraft(draft); }
        // Once the draft is finished, pausing and resuming must remove the offer, so drafts are
        // checked again on resume.
        controller.pause().resume();
        assertFalse(await(activity, "Записей: ").contains("Продолжить черновик"));
        for (String[] fields : new String[][]{{"Молоко", "купить"}, {"Хлеб", "свежий"}}) {
            await(activity, "Записей: ");
            tap(activity, "Новая заметка");
            // With default settings a new note puts the focus in the text field.
            assertTrue(find(top(activity), EditText.class, "Текст").isFocused());
            type(activity, "Название", fields[0]);
            type(activity, "Текст", fields[1]);
            tap(activity, "Сохранить");
            // The saved note opens in its view, which offers "В корзину".
            await(activity, "В корзину");
            activity.onBackPressed();
        }
        await(activity, "Записей: 2");
        tap(activity, "Молоко");
        tap(activity, "Изменить");
        type(activity, "Текст", "купить два");
        activity.onBackPressed();
        // Backing out with an unsaved edit asks first. The negative button keeps the editor open,
        // so the following tap on Сохранить saves the change.
        await(activity, "Закрыть заметку без сохранения?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(activity, "Сохранить");
        await(activity, "купить два");
        activity.onBackPressed();
        type(activity, "Поиск", "два");
        // The search "два" leaves only Молоко.
        assertFalse(await(activity, "Записей: 1").contains("Хлеб"));
        type(activity, "Поиск", "");
        tap(activity, "Хлеб");
        // Moving Хлеб to the trash leaves 1 note. Putting it back from the Корзина section leaves
        // the trash empty, and "Все заметки" shows 2 again.
        tap(activity, "В корзину");
        await(activity, "Записей: 1");
        tap(activity, "Разделы");
        tap(activity, "Корзина");
        tap(activity, "Хлеб");
        tap(activity, "Вернуть из корзины");
        await(activity, "Записей: 0");
        tap(activity, "Разделы");
        tap(activity, "Все заметки");
        await(activity, "Записей: 2");
    }

    @Test public void clipboardCaptureTrimsAndSkipsDuplicates() throws Exception {
        AppSettings settings = new AppSettings();
        // Settings are saved before the activity starts: no duplicates, and spaces trimmed from
        // the ends.
        settings.duplicates = false;
        settings.trim = true;
        settings.save(context);
        MainActivity activity = start();
        await(activity, "Записей: 0");
        tap(activity, "Из буфера");
        // Capturing with an empty clipboard only shows a toast.
        toast("Буфер обмена пуст");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // "  привет  " is trimmed and saved. The second copy, "привет", is then the same text and
        // is refused.
        for (String copied : new String[]{"  привет  ", "привет"}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", copied));
            await(activity, "Записей: ");
            tap(activity, "Из буфера");
        }
        toast("Этот текст уже сохранён");
        tap(activity, "Разделы");
        // This time "Из буфера" is the section row in the dialog, not the button. It lists the
        // single captured note.
        tap(activity, "Из буфера");
        assertTrue(await(activity, "Записей: 1").contains("привет"));
    }

    @Test public void notesCopyRestoresCardsAndSettings() throws Exception {
        try (Store store = new Store(context)) {
            // One card and a Drive config with auto switched on are stored, and title sorting is
            // saved, before the activity starts.
            store.save(Store.fresh().put("Title", "Копия"));
            DriveConfig.write(context, store, new JSONObject().put("auto", true));
        }
        AppSettings settings = new AppSettings();
        settings.sort = "title";
        settings.save(context);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(controller.get(), "Записей: 1");
        tap(controller.get(), "Настройки");
        // A password shorter than 12 characters is refused and its dialog dismissed. The longer
        // one goes on to the document picker.
        for (String secret : new String[]{"короткий", "пароль копии заметок"}) {
            tap(controller.get(), "Сохранить копию заметок");
            password(secret);
            if (secret.length() < 12) { await(controller.get(), "Нужно не менее 12 символов"); ShadowAlertDialog.getLatestAlertDialog().dismiss(); }
        }
        Uri target = Uri.parse("content://picker/notes.bin");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(controller.get().getContentResolver()).registerOutputStream(target, saved);
        // The create-document intent is started only after background work, so this waits up to
        // about 30 seconds for it.
        for (int i = 0; i < 1500 && shadowOf(controller.get()).peekNextStartedActivityForResult() == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(controller.get()).peekNextStartedActivityForResult().intent.getAction());
        pick(controller.get(), new Intent().setData(target));
        toast("Копия заметок сохранена");
        // After the copy is saved, the card, sorting and interval are all changed and the job is
        // rescheduled, so the restore has something to undo.
        try (Store store = new Store(context)) { JSONObject card = store.all().getJSONObject(0); store.save(card.put("Title", "Копия изменена")); }
        settings.sort = "updated";
        settings.minutes = 180;
        settings.save(context);
        DriveReceiveJob.schedule(context, true);
        tap(controller.get(), "Восстановить копию заметок");
        // Restoring reads back exactly the bytes the save wrote.
        shadowOf(controller.get().getContentResolver()).registerInputStreamSupplier(target, () -> new ByteArrayInputStream(saved.toByteArray()));
        pick(controller.get(), new Intent().setData(target));
        password("пароль копии заметок");
        toast("Копия заметок восстановлена");
        // The restore brings back title sorting from the copy.
        assertEquals("title", AppSettings.read(context).sort);
        controller.get().onBackPressed();
        String shown = await(controller.get(), "Записей: 2");
        // The restored card is added next to the changed one with a suffix, so there are 2 notes.
        assertTrue(shown, shown.contains("Копия (восстановленная копия)") && shown.contains("Копия изменена"));
        // After the restore, the pending job runs every 15 minutes, not the 180 set before
        // restoring.
        assertEquals(15 * 60 * 1000L, context.getSystemService(JobScheduler.class).getPendingJob(DriveReceiveJob.ID).getIntervalMillis());
    }

    static void choose(Activity activity, String heading, int position) throws Exception {
        await(activity, heading);
        // A Spinner is not a TextView, so find matches it only by a content description equal to
        // the heading.
        find(top(activity), Spinner.class, heading).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test public void everySettingPersistsAndTakesEffect() throws Exception {
        try (Store store = new Store(context)) {
            // Б has two lines of text and А has none. This lets the test check both sort order and
            // preview lines.
            store.save(Store.fresh().put("Title", "Б").put("Text", "первая строка\nвторая"));
            store.save(Store.fresh().put("Title", "А"));
            DriveConfig.write(context, store, new JSONObject().put("auto", true));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(controller.get(), "Записей: 2");
        tap(controller.get(), "Настройки");
        // Position 2 selects the dark theme, which the restarted settings store as theme "dark".
        choose(controller.get(), "Тема", 2);
        // The theme recreates the screen, which comes back to the settings with the dark palette.
        await(controller.get(), "Оформление");
        // 0xFF202224 is the dark palette's background on the settings ScrollView.
        assertEquals(0xFF202224, ((ColorDrawable) find(controller.get().getWindow().getDecorView(), android.widget.ScrollView.class, null).getBackground()).getColor());
        // Positions map to the stored values read back below. Size 3 gives textScale 120, sort 2
        // gives title, cursor 1 gives title focus, and interval 2 gives 60 minutes.
        String[][] choices = {{"Размер текста", "3"}, {"Строк текста в списке", "0"}, {"Сортировка", "2"}, {"Открывать при запуске", "4"},
                {"Курсор при открытии", "1"}, {"Интервал", "2"}};
        for (String[] choice : choices) choose(controller.get(), choice[0], Integer.parseInt(choice[1]));
        // Each box is tapped once, turning its default over. Restore, duplicates and
        // confirmDiscard become false, while trim and unmetered become true.
        for (String box : new String[]{"Возвращать открытый раздел после перезапуска", "Спрашивать перед закрытием без сохранения",
                "Сохранять повторяющийся текст", "Обрезать пробелы по краям", "Только через сеть без лимита"}) tap(controller.get(), box);
        await(controller.get(), "Оформление");
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(DriveReceiveJob.ID);
        // The rescheduled job follows the new settings: unmetered network only, every 60 minutes.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
        MainActivity restarted = start();
        assertEquals(new JSONObject("{theme:dark,restore:false,textScale:120,previewLines:0,sort:title,startMode:4,editorFocus:title,"
                + "clipboardDuplicates:false,clipboardTrim:true,confirmDiscard:false,backgroundMinutes:60,backgroundUnmetered:true}").toString(),
                AppSettings.read(restarted).json().toString());
        // startMode 4 opens a new note at start, with the focus in the title as set.
        await(restarted, "Новая заметка");
        assertTrue(find(top(restarted), EditText.class, "Название").isFocused());
        type(restarted, "Текст", "не сохранять");
        // With confirmDiscard off, leaving drops the typed text without asking, so there are still
        // 2 notes.
        restarted.onBackPressed();
        String rows = await(restarted, "Записей: 2");
        // Title sorting puts А before Б, and previewLines 0 hides Б's text line.
        assertTrue(rows, rows.indexOf("А\n") < rows.indexOf("Б\n") && !rows.contains("первая строка"));
        TextView row = find(top(restarted), TextView.class, "Б");
        // The row text size is 16 sp times 1.2 for textScale 120, times the scaled density.
        assertEquals(16f * 1.2f * restarted.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);
    }

    @Test public void settingsSearchFiltersAndHighlights() throws Exception {
        MainActivity activity = start();
        tap(activity, "Настройки");
        // "тем" matches the Тема heading. Exactly one highlight span covers its first 4
        // characters, unrelated sections are hidden, and the no-match message stays hidden.
        type(activity, "Поиск настроек", "тем");
        TextView theme = find(top(activity), TextView.class, "Тема");
        assertTrue(theme.isShown());
        assertEquals(1, ((Spanned) theme.getText()).getSpans(0, 4, BackgroundColorSpan.class).length);
        assertFalse(find(top(activity), TextView.class, "Копия заметок").isShown());
        assertFalse(find(top(activity), TextView.class, "Ничего не найдено").isShown());
        // A query that matches nothing shows the no-match message.
        type(activity, "Поиск настроек", "нет такого");
        assertTrue(find(top(activity), TextView.class, "Ничего не найдено").isShown());
        // A query of only a space shows every section again.
        type(activity, "Поиск настроек", " ");
        assertTrue(find(top(activity), TextView.class, "Копия заметок").isShown() && theme.isShown());
    }
}
