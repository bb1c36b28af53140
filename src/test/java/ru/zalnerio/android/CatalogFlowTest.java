/*
 * Drives the folders-and-tags screen end to end, using helpers and the shared context from
 * OutboxFlowTest. A catalog with two folders and one tag is loaded next to one card. Changes to it
 * are then proposed, checked and queued as one local package, and the test reads the counts and
 * warnings the screens show. The package is reopened from the queue screen and withdrawn. The test
 * also checks that screens closed while work runs still leave the right state.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zalnerio.android.OutboxFlowTest.*;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogFlowTest {
    /**
     * The shared context is set here, before Host.install, because the imported helpers read it.
     */
    @Before public void host() { Host.install(context = RuntimeEnvironment.getApplication()); }
    @After public void stop() { stopDrive(); }

    static JSONArray catalog() throws Exception {
        // Folders nest by a slash in the full path, so "Работа/Проекты" sits under "Работа". The
        // tag has the same name as the top folder in lower case and carries a Color field.
        return new JSONArray().put(new JSONObject().put("Kind", "folder").put("Name", "Работа")).put(new JSONObject().put("Kind", "folder").put("Name", "Работа/Проекты"))
                .put(new JSONObject().put("Kind", "tag").put("Name", "работа").put("Fields", new JSONObject().put("Color", "#d32f2f")));
    }

    /** The catalog as the queue screen's button opens it. */
    static CatalogActivity openCatalog() {
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        click(queue, "Папки и теги · подготовить изменения");
        return follow(queue, CatalogActivity.class);
    }

    @Test public void catalogJobs() throws Exception {
        connect(new JSONArray().put(card("a1", "Список", "молоко")), catalog());
        CatalogActivity catalog = openCatalog();
        see(catalog, "Папки и теги", "Определений: 3 · удалённые помечены", "▱  Работа", "▱  Работа/Проекты", "◇  работа");
        // Only the nested folder contains "проек", so the search finds one match.
        type(catalog, "Поиск папок и тегов", "проек");
        see(catalog, "Найдено: 1");
        click(catalog, "+ Папка");
        type(catalog, "Полный путь папки", "Дом");
        click(catalog, "Проверить предложение");
        // A new folder touches no card, so the package holds zero cards.
        see(catalog, "Подготовить локальный пакет?", "Карточек в пакете: 0");
        click(catalog, "В очередь");
        // Each step queued later adds one action to this same package, giving counts 2, 3, 4 and 5
        // below.
        see(catalog, "Пакет каталога", "Папки · Дом", "Состояние: подготовлено локально", "Действий: 1");
        click(catalog, "Продолжить каталог");
        click(catalog, "+ Тег");
        type(catalog, "Имя тега", "дом");
        click(catalog, "Проверить предложение");
        click(catalog, "В очередь");
        see(catalog, "Теги · дом", "Действий: 2");
        click(catalog, "Продолжить каталог");
        click(catalog, "◇  работа");
        click(catalog, "Свойства и правила");
        see(catalog, "Свойства определения", "#d32f2f");
        type(catalog, "Цвет #RRGGBB", "#112233");
        type(catalog, "Описание", "всё по работе");
        click(catalog, "Проверить предложение");
        click(catalog, "В очередь");
        see(catalog, "Теги · работа", "Действий: 3");
        click(catalog, "Продолжить каталог");
        click(catalog, "▱  Работа");
        click(catalog, "Переименовать / переместить");
        type(catalog, "Полный путь папки", "Служба");
        click(catalog, "Проверить предложение");
        // Renaming "Работа" pulls in card a1, whose Folder field the package rewrites to "Служба".
        see(catalog, "Карточек в пакете: 1");
        click(catalog, "В очередь");
        see(catalog, "Папки · Служба", "Действий: 4");
        click(catalog, "Предлагаемые поля");
        see(catalog, "Полный локальный пакет", "\"Folder\":\"Служба\"");
        click(catalog, "Закрыть");
        click(catalog, "Продолжить каталог");
        // The rename also moves the subfolder, and the old folder stays listed but marked as
        // deleted.
        see(catalog, "▱  Служба", "▱  Служба/Проекты", "▱  Работа · удалено", "◇  дом", "▱  Дом");
        click(catalog, "◇  работа");
        click(catalog, "Удалить определение");
        see(catalog, "Удаление определения");
        click(catalog, "Проверить предложение");
        // Deleting the tag while card a1 still refers to it gives a warning, but the package can
        // still be queued.
        see(catalog, "Удаление определения оставляет ссылку карточки: a1", "Осталась ссылка на удалённое определение: a1");
        click(catalog, "В очередь");
        see(catalog, "Теги · работа", "Действий: 5", "Удаление определения оставляет ссылку карточки");
        click(catalog, "К очереди");
        OutboxActivity queue = start(OutboxActivity.class, new Intent(context, OutboxActivity.class));
        // The queue lists the package under the label of its last action.
        click(queue, "Теги · работа · подготовлено локально");
        Intent opened = next(queue, CatalogActivity.class);
        // The queue screen opened on the package and closed before it is read starts nothing.
        ActivityController<OutboxActivity> closing = Robolectric.buildActivity(OutboxActivity.class,
                new Intent(context, OutboxActivity.class).putExtra("operationId", opened.getStringExtra("operation")));
        // The queue screen is given the package's operation id and closed while its setup is still
        // working.
        closeWhileWorking(closing, closing::setup);
        assertNull(shadowOf(closing.get()).getNextStartedActivity());
        ActivityController<CatalogActivity> detail = controller(CatalogActivity.class, opened);
        see(detail.get(), "Пакет каталога", "Теги · работа", "Действий: 5");
        click(detail.get(), "Снять пакет с очереди");
        // Withdrawn, and the screen closed before the package is read again.
        closeWhileWorking(detail, () -> dialog(detail.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // A fresh screen on the same intent shows the package as withdrawn, so the withdrawal took
        // effect even though the screen was closed.
        see(start(CatalogActivity.class, opened), "Состояние: снято");
    }
}
