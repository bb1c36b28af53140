/*
 * Exercises the queue copy from the user's side. The statically imported OutboxFlowTest helpers
 * connect a card source, propose changes, tap and check screens, and pick answers the document
 * picker with a cache file. One test saves an encrypted copy, restores it after the queue has
 * moved on, reviews the branch it brought back, repeats the restore and tries a wrong password.
 * The other checks that card, reconcile and catalog drafts outlive activity recreation and stop
 * being offered once finished.
 */
package ru.zalnerio.android;

import static ru.zalnerio.android.OutboxFlowTest.*;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QueueCopyTest {
    /**
     * Long enough for the 12-character minimum the password screen enforces, and reused by restore
     * so the right password opens the copy.
     */
    static final String COPY = "пароль копии очереди";
    /**
     * Assigns the context shared through OutboxFlowTest's static import, which its helpers use.
     */
    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }
    @After public void stop() { stopDrive(); }

    /** Answers the file picker the last tap opened with a document kept in this file. */
    static void pick(Activity activity, File file) {
        // One content Uri named after the file serves both directions: saving a copy writes
        // through it and restoring reads through it.
        Uri document = Uri.parse("content://documents/" + file.getName());
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> { try { return new FileOutputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> { try { return new FileInputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        // A tap must already have started an activity for result; the answer carries the Uri as
        // the intent's data, as a picker's result does.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(document));
        settle(activity);
    }

    /**
     * Walks the restore path up to the password: the copy's prompt must show before the password
     * is typed and submitted, and the caller checks the outcome.
     */
    static void restore(QueueBackupActivity copy, File file, String password) {
        click(copy, "Восстановить с дополнением");
        pick(copy, file);
        see(copy, "Открыть копию очереди");
        type(copy, "Минимум 12 символов", password);
        click(copy, "Продолжить");
    }

    @Test public void queueCopyDuplicateBranchAndWrongPassword() throws Exception {
        // Card a1 gets a title proposal and a Windows-side text change, and both are applied along
        // with a new tag definition, so the queue holds several operations before the copy is
        // made.
        connect(new JSONArray().put(card("a1", "Список", "молоко")), CatalogFlowTest.catalog());
        String proposal = propose("a1", new JSONObject().put("Title", "Список покупок"));
        windows(new JSONArray().put(card("a1", "Список", "молоко, хлеб")), null);
        try (Store store = new Store(context); Outbox box = new Outbox(context, store)) {
            OutboxSource.apply(context, store, box, OutboxSource.compare(context, store, box, proposal), new JSONObject());
            CatalogSource.save(context, store, box, CatalogSource.begin(context, store, box), new JSONObject().put("kind", "tag").put("mode", "create").put("name", "дом"));
        }
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Копия очереди · история и черновики");
        QueueBackupActivity copy = follow(queue, QueueBackupActivity.class);
        click(copy, "Создать копию очереди");
        type(copy, "Минимум 12 символов", COPY);
        type(copy, "Повторите пароль", COPY);
        click(copy, "Продолжить");
        // The copy goes to a plain cache file, so every later restore picks the same bytes.
        File file = new File(context.getCacheDir(), "queue.c2sq");
        pick(copy, file);
        see(copy, "Обработка завершена · очередь сохранена");
        // A newer proposal made after the copy makes the queue differ from it, so the restore is
        // expected to add no operation and keep one alternative branch instead.
        propose("a1", new JSONObject().put("Title", "Покупки на неделю"));
        restore(copy, file, COPY);
        see(copy, "Дополнить очередь?", "Операций: 3", "Будут добавлены отсутствующие записи.");
        click(copy, "Восстановить");
        see(copy, "Восстановление завершено", "Добавлено операций: 0", "Альтернатив для отдельного просмотра: 1");
        click(copy, "Понятно");
        click(copy, "История и восстановленные ветви");
        click(copy, "Альтернативные ветви и черновики");
        see(copy, "Сохранённые варианты", "Ветвь очереди · ");
        shadowOf(dialog(copy)).clickOnItem(1); // every imported head is kept; the card chain's comes second
        settle(copy);
        click(copy, "Просмотреть");
        // The kept branch opens in OutboxActivity with the earlier title, marked as the previous
        // version.
        see(follow(copy, OutboxActivity.class), "Подготовленное изменение", "Список покупок", "прежняя версия");
        // Restoring the same file again is recognised both before and after confirming, and
        // nothing is added twice.
        restore(copy, file, COPY);
        see(copy, "Эта копия уже восстановлена. Повтор не создаст дублей.");
        click(copy, "Восстановить");
        see(copy, "Эта копия уже восстановлена. Повторных записей нет.");
        click(copy, "Понятно");
        // A wrong password ends on the error screen, which states that the queue was not reset.
        restore(copy, file, "другой пароль копии");
        see(copy, "Не удалось обработать копию. Очередь не сброшена.\nНеверный пароль или повреждённый файл");
    }

    @Test public void draftsSurviveRecreationAndAreOfferedUntilFinished() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), CatalogFlowTest.catalog());
        ActivityController<OutboxActivity> editor = controller(OutboxActivity.class, open("a1"));
        type(editor.get(), "Список", "Список в работе");
        // Recreation stands in for the system destroying the activity; the typed title must come
        // back from the draft.
        editor.recreate(); settle(editor.get());
        see(editor.get(), "Предложение изменения", "Список в работе");
        ActivityController<OutboxActivity> queue = controller(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue.get(), "Продолжить черновик");
        see(queue.get(), "Предложение изменения", "Список в работе");
        // Saving to the queue finishes the draft, so the queue must stop offering to continue it.
        click(queue.get(), "Сохранить в очередь");
        click(queue.get(), "К очереди");
        assertFalse(screen(queue.get()).contains("Продолжить черновик"));

        // Windows now reports a different title, so the reconcile needs a choice for Title;
        // choosing the Windows version leaves no choice pending, and that state must also survive
        // recreation.
        windows(new JSONArray().put(card("a1", "Список дома", "молоко")), null);
        click(queue.get(), "Список в работе · подготовлено локально");
        click(queue.get(), "Сверить с Windows");
        click(queue.get(), "Title");
        click(queue.get(), "Windows · версия 1");
        click(queue.get(), "Выбрать это значение");
        queue.recreate(); settle(queue.get());
        see(queue.get(), "Сверка с Windows", "требуется выбор: 0", "Title\nWindows · версия 1");
        // Saved drafts are listed on the queue copy screen too, and the reconcile draft reopens
        // there with the chosen value.
        QueueBackupActivity copy = start(QueueBackupActivity.class, new Intent(context, QueueBackupActivity.class));
        click(copy, "Сохранённые черновики");
        click(copy, "Черновик reconcile");
        ActivityController<OutboxActivity> reopened = controller(OutboxActivity.class, next(copy, OutboxActivity.class));
        see(reopened.get(), "Сверка с Windows", "Title\nWindows · версия 1");
        reopened.get().onBackPressed();
        click(reopened.get(), "Закрыть");
        see(reopened.get(), "Подготовленное изменение");
        // Recreated after that draft is closed, the screen opened on it shows the queue.
        reopened.recreate(); settle(reopened.get());
        see(reopened.get(), "Исходящие изменения");
        click(copy, "Сохранённые черновики");
        assertFalse(screen(copy).contains("Черновик reconcile"));

        // The same holds for a catalog draft: a tag name typed in CatalogActivity survives
        // recreation, is resumed from the queue, and is no longer offered once queued.
        ActivityController<CatalogActivity> catalog = controller(CatalogActivity.class, new Intent(context, CatalogActivity.class));
        click(catalog.get(), "+ Тег");
        type(catalog.get(), "Имя тега", "срочно");
        catalog.recreate(); settle(catalog.get());
        see(catalog.get(), "Новое определение", "срочно");
        OutboxActivity list = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(list, "Продолжить черновик");
        CatalogActivity resumed = follow(list, CatalogActivity.class);
        see(resumed, "Новое определение", "срочно");
        click(resumed, "Проверить предложение");
        click(resumed, "В очередь");
        see(resumed, "Теги · срочно");
        assertFalse(screen(start(OutboxActivity.class, new Intent(context, OutboxActivity.class))).contains("Продолжить черновик"));
    }
}
