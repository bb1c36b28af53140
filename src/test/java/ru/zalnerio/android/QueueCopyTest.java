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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueueCopyTest {
    static final String COPY = "пароль копии очереди";
    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }
    @After public void stop() { if (drive != null) drive.stop(); drive = null; }

    /** Answers the file picker the last tap opened with a document kept in this file. */
    static void pick(Activity activity, File file) {
        Uri document = Uri.parse("content://documents/" + file.getName());
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> { try { return new FileOutputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> { try { return new FileInputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(document));
        settle(activity);
    }

    static void restore(QueueBackupActivity copy, File file, String password) {
        click(copy, "Восстановить с дополнением");
        pick(copy, file);
        see(copy, "Открыть копию очереди");
        type(copy, "Минимум 12 символов", password);
        click(copy, "Продолжить");
    }

    @Test public void queueCopyDuplicateBranchAndWrongPassword() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), null);
        propose("a1", new JSONObject().put("Title", "Список покупок"));
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Копия очереди · история и черновики");
        QueueBackupActivity copy = follow(queue, QueueBackupActivity.class);
        click(copy, "Создать копию очереди");
        type(copy, "Минимум 12 символов", COPY);
        type(copy, "Повторите пароль", COPY);
        click(copy, "Продолжить");
        File file = new File(context.getCacheDir(), "queue.c2sq");
        pick(copy, file);
        see(copy, "Обработка завершена · очередь сохранена");
        propose("a1", new JSONObject().put("Title", "Покупки на неделю"));
        restore(copy, file, COPY);
        see(copy, "Дополнить очередь?", "Операций: 1", "Будут добавлены отсутствующие записи.");
        click(copy, "Восстановить");
        see(copy, "Восстановление завершено", "Добавлено операций: 0", "Альтернатив для отдельного просмотра: 1");
        click(copy, "Понятно");
        click(copy, "История и восстановленные ветви");
        click(copy, "Альтернативные ветви и черновики");
        click(copy, "Ветвь очереди");
        click(copy, "Просмотреть");
        see(follow(copy, OutboxActivity.class), "Подготовленное изменение", "Список покупок", "прежняя версия");
        restore(copy, file, COPY);
        see(copy, "Эта копия уже восстановлена. Повтор не создаст дублей.");
        click(copy, "Восстановить");
        see(copy, "Эта копия уже восстановлена. Повторных записей нет.");
        click(copy, "Понятно");
        restore(copy, file, "другой пароль копии");
        see(copy, "Не удалось обработать копию. Очередь не сброшена.\nНеверный пароль или повреждённый файл");
    }
}
