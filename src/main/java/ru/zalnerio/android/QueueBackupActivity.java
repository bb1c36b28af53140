/*
 * Builds a screen, entirely in code, that exports the local queue to a password-encrypted file,
 * merges such a file back in, and lets the user browse stored operations, alternative branches and
 * drafts. Export and import share one cache file held in staged. Export writes the archive there
 * and then copies it to a document the user picks. Import copies the picked document there, asks
 * for the password, previews the archive and restores it only after the user confirms. The
 * password passes as a char array through pending from the dialog to the worker and is wiped by
 * clear(). Archive, copy and query work goes through work() on one background thread, and busy
 * blocks button presses until that work finishes.
 */
package ru.zalnerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QueueBackupActivity extends Activity {
    /**
     * A single thread runs submitted jobs one at a time in submission order, so an export, import
     * or query never overlaps another, and the close queued in onDestroy runs after them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Root column of the screen; home() recreates it, and every label and button is appended to
     * it.
     */
    private LinearLayout body;

    /**
     * Status line under the header; work() and its completion callback rewrite it, so it is
     * null-checked there in case a job starts before home() has run.
     */
    private TextView status;

    private Store store;

    private Outbox box;

    /**
     * Password characters kept between the password dialog and the step that consumes them; null
     * when none is held, and clear() overwrites the characters before dropping the reference.
     */
    private char[] pending;

    /**
     * Current encrypted file in the cache folder, written by export or by the import picker and
     * read back by preview, restore and the save-to-document copy.
     */
    private File staged;

    /**
     * True while any job is in flight; button() ignores clicks and onBackPressed asks before
     * leaving while it is set.
     */
    private boolean busy;

    /**
     * Number of jobs submitted but not yet finished; busy is recomputed from it on the UI thread,
     * so overlapping jobs keep the screen busy until the last one ends.
     */
    private int jobs;

    /**
     * Future of the most recently submitted job only; cancelling it does not touch jobs queued
     * earlier.
     */
    private Future<?> task;

    private ProgressBar progress;

    /**
     * Colour choice made once in onCreate; ink, bg and surface below are the matching text, page
     * and button fill colours.
     */
    private boolean dark;

    private int ink;

    private int bg;

    private int surface;

    @Override
    public void onCreate(Bundle saved) {
        try {
            AppSettings settings = AppSettings.read(this);
            // Because && binds tighter than ||, dark is true when the theme is "dark", or when it
            // is "system" and the device is in night mode; "light", or "system" by day, gives
            // false.
            dark = settings.theme.equals("dark") || settings.theme.equals("system")
                    && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The theme is set before super.onCreate so the window picks it up; the style is
            // looked up by name, so a missing style yields id 0.
            setTheme(getResources().getIdentifier(dark ? "AppThemeDark" : "AppTheme", "style", getPackageName()));
        } catch (Exception e) {
            // Keep the manifest theme if the settings can't be read.
        }
        // If reading the settings threw, dark stays false and the light palette below is used with
        // the manifest theme.
        super.onCreate(saved);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back gestures go through the dispatcher, so this routes them to
            // onBackPressed and the busy prompt still appears.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        ink = dark ? 0xfff0f1f3 : 0xff202327;
        bg = dark ? 0xff202224 : 0xfff3f4f6;
        surface = dark ? 0xff2b2e31 : Color.WHITE;
        try {
            // Store and Outbox open here on the UI thread; if either throws, home() is never
            // reached and only the error dialog is shown.
            store = new Store(this);
            box = new Outbox(this, store);
            home();
        } catch (Exception e) {
            failure(e);
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels by truncating; at density 2.75, dp(6) is 16.5 and
        // becomes 16.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(ink);
        view.setTextSize(size);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(ink);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setMinHeight(dp(38));
        button.setMinimumHeight(dp(38));
        button.setIncludeFontPadding(false);
        button.setPadding(dp(8), dp(4), dp(8), dp(4));
        button.setStateListAnimator(null);
        button.setElevation(0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(surface);
        shape.setCornerRadius(dp(10));
        shape.setStroke(dp(1), dark ? 0xff46505c : 0xffcbd0d8);
        button.setBackground(shape);
        // The lone back-arrow label gets a spoken word for tooltip, accessibility text and the
        // long-press toast; every other label is reused as is.
        button.setTooltipText(label.equals("‹") ? "Назад" : label);
        button.setContentDescription(label.equals("‹") ? "Назад" : label);
        button.setOnLongClickListener(view -> {
            Toast.makeText(this, label.equals("‹") ? "Назад" : label, Toast.LENGTH_SHORT).show();

            return true;
        });
        button.setOnClickListener(view -> {
            // Clicks are dropped rather than queued while a job runs, so the same export or import
            // cannot be started twice.
            if (!busy) {
                action.run();
            }
        });

        return button;
    }

    private AlertDialog.Builder dialog() {
        // Every dialog on this screen comes from this builder, so its buttons get the same
        // tooltip, description and long-press toast as screen buttons.
        return new AlertDialog.Builder(this) {
            @Override
            public AlertDialog show() {
                // getButton only returns buttons once the dialog has been shown, which is why the
                // extras are attached after super.show().
                AlertDialog dialog = super.show();
                for (int which : new int[]{
                        DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE,
                        DialogInterface.BUTTON_NEUTRAL
                }) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTooltipText(button.getText());
                        button.setContentDescription(button.getText());
                        button.setOnLongClickListener(view -> {
                            Toast.makeText(QueueBackupActivity.this, button.getText(), Toast.LENGTH_SHORT).show();

                            return true;
                        });
                    }
                }

                return dialog;
            }
        };
    }

    /**
     * Rebuilds the whole content view, replacing body, status and progress with fresh views.
     */
    private void home() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(bg);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(body);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The header back button finishes directly instead of going through onBackPressed, but
        // like every screen button it is ignored while busy.
        header.addView(button("‹", this::finish), new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = label("Копия очереди", 22);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMargins(dp(12), 0, 0, 0);
        header.addView(title, titleParams);
        body.addView(header);
        status = label("Очередь готова к работе", 12);
        body.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        body.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));

        body.addView(label("Предложения карточек, папок и тегов, история, зависимости и черновики — в отдельном зашифрованном файле.", 15));
        body.addView(button("Создать копию очереди", () -> password(true)));
        // Request code 91 marks the picked file as an import; onActivityResult copies it into
        // staged and then asks for the password.
        body.addView(button("Восстановить с дополнением", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE), 91)));
        body.addView(button("История и восстановленные ветви", this::history));
        body.addView(button("Сохранённые черновики", this::drafts));
        body.addView(label("Текущая очередь не заменяется. Совпадающие операции пропускаются, расходящиеся варианты сохраняются отдельно для просмотра. Повтор одной копии не создаёт дубли.", 13));
        body.addView(label("Google-ключи, пароли подключения, сама облачная библиотека и файлы вложений сюда не входят. Ссылки вложений сохраняются; файлы можно снова получить из облака. На другом телефоне новые правки используют его собственный ID устройства.", 13));
        body.addView(label("Пределы: файл до 48 МиБ, распакованные записи до 128 МиБ. Это дополнение к отдельной копии локальных заметок. Запись в Google выключена.", 12));
        body.addView(button("? Как восстановить", () -> dialog()
                .setTitle("Безопасное восстановление")
                .setMessage("1. Выберите файл .c2sq и введите пароль копии.\n2. Проверьте состав и подтвердите дополнение.\n3. Подключите ту же Google-библиотеку и получите актуальные данные перед сверкой предложений.\n\nИстория сохраняется. При расхождении действующая ветвь остаётся текущей, входящая доступна в истории. Нужна отдельная сверка, прежде чем применять её. Завершённые черновики не открываются автоматически. Пароль не восстанавливается и не передаётся на сервер.")
                .setPositiveButton("Понятно", null)
                .show()));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so archive and I/O calls need no
     * wrapping; work() turns any exception into the error dialog.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Must be called on the UI thread, because it changes busy, jobs and views directly.
     */
    private void work(Job job) {
        busy = true;
        jobs++;

        if (status != null) {
            status.setText("Обработка зашифрованной копии…");
        }

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        task = worker.submit(() -> {
            try {
                job.run();
            } catch (final Exception failed) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        failure(failed);
                    }
                });
            } catch (final OutOfMemoryError e) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        failure(new IOException("Недостаточно памяти для этой копии. Очередь и исходный файл сохранены"));
                    }
                });
            } finally {
                // The busy state is released whatever the job's outcome.
                runOnUiThread(() -> {
                    // This runs after any failure dialog posted above, so busy is recomputed from
                    // the remaining jobs; with one job, jobs goes 1 to 0 and the screen becomes
                    // idle.
                    jobs--;
                    busy = jobs > 0;
                    if (status != null) {
                        status.setText(busy ? "Обработка зашифрованной копии…" : "Обработка завершена · очередь сохранена");
                    }
                    if (progress != null) {
                        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void failure(Exception failed) {
        // Besides showing the dialog, a failure drops the held password, so the user must enter it
        // again before retrying.
        busy = false;
        clear();

        // A null message gets a generic text; otherwise the message follows a fixed first line,
        // and a failed AES-GCM tag check is reported as a wrong password or damaged file, not its
        // raw message.
        dialog().setTitle("Копия очереди").setMessage(failed.getMessage() == null
                ? "Не удалось обработать файл. Очередь и исходник сохранены."
                : "Не удалось обработать копию. Очередь не сброшена." + "\n"
                    + (failed instanceof javax.crypto.AEADBadTagException
                        ? "Неверный пароль или повреждённый файл"
                        : failed.getMessage()))
                .setPositiveButton("Понятно", null).show();
    }

    private EditText pass() {
        EditText text = new EditText(this);
        text.setTextColor(ink);
        text.setHint("Минимум 12 символов");
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Turning off saving keeps the typed password out of the state the framework stores when
        // the activity is recreated.
        text.setSaveEnabled(false);
        return text;
    }

    private void clear() {
        if (pending != null) {
            java.util.Arrays.fill(pending, '\0');
            pending = null;
        }
    }

    private void password(boolean export) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(16), 0, dp(16), 0);
        EditText password = pass();
        // The repeat field is always created but only shown for export; on import it stays empty
        // and only the length rule applies.
        EditText repeat = pass();
        view.addView(password);
        if (export) {
            repeat.setHint("Повторите пароль");
            view.addView(repeat);
        }
        dialog().setTitle(export ? "Пароль новой копии" : "Открыть копию очереди")
                .setMessage("Пароль остаётся на устройстве. Без него восстановление невозможно.").setView(view)
                .setNegativeButton("Отмена", null).setPositiveButton("Продолжить", (ignored, button) -> {
                    char[] first = password.getText().toString().toCharArray();
                    String second = repeat.getText().toString();

                    // Both fields are blanked as soon as their text is copied out, so the password
                    // does not stay in the dialog views.
                    password.setText("");
                    repeat.setText("");

                    // Rejects anything under 12 characters, and for export also a mismatch; for
                    // example, 12 characters typed twice the same pass, while 11 fail even when
                    // they match.
                    if (first.length < 12 || export && !java.util.Arrays.equals(first, second.toCharArray())) {
                        java.util.Arrays.fill(first, '\0');

                        failure(new IOException("Пароль должен содержать минимум 12 символов и совпадать в обоих полях"));
                        return;
                    }

                    // A password left over from an earlier dialog is wiped before the new one
                    // replaces it.
                    clear();
                    pending = first;
                    if (export) {
                        // Export goes straight to building the archive, while import first
                        // previews the archive with this password.
                        export();
                    } else {
                        preview();
                    }
                }).show();
    }

    /**
     * Each call creates a new random name under the cache folder. The name is stored in staged, so
     * the export copy and restore read back the most recent file; the file staged before is deleted.
     */
    private File temporary() throws Exception {
        // Only one staged file is kept; overwriting the reference without this delete would leave
        // the older file behind in the cache.
        if (staged != null) staged.delete();
        File folder = new File(getCacheDir(), "queue-backups");

        // mkdirs is only tried when the folder is missing, and its failure surfaces as a
        // storage-unavailable error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Недоступно место для копии");
        }

        // A fresh random name on each call means an export and an import never write to the same
        // path.
        return new File(folder, Store.uuid() + ".c2sq");
    }

    private byte[] bytes() throws Exception {
        try (InputStream input = new FileInputStream(staged)) {
            // The whole staged file is loaded into memory, under the same size cap as the picker
            // copy.
            return read(input);
        }
    }

    private byte[] read(InputStream source) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The 64 KiB buffer matches the chunk size of the copy loops in onActivityResult.
        byte[] data = new byte[65536];
        while (true) {
            int count = source.read(data);
            if (count == -1) {
                return result.toByteArray();
            }
            // The check runs before each chunk is written, so the buffer never grows past 50331776
            // bytes; with 50331648 already held, a full 65536-byte chunk gives 50397184 and
            // throws.
            if (result.size() + count > 50331776) {
                throw new IOException("Файл превышает 48 МиБ");
            }
            result.write(data, 0, count);
        }
    }

    private void export() {
        // The worker takes sole ownership of this array; since pending is nulled, a later clear()
        // cannot wipe it while the archive is being built.
        char[] password = pending;
        pending = null;
        work(() -> {
            byte[] archive = QueueArchive.create(box, password);
            try {
                staged = temporary();
                try (FileOutputStream output = new FileOutputStream(staged)) {
                    output.write(archive);
                    // The data is synced to disk before the save picker opens, because the copy in
                    // onActivityResult reads it back from the file.
                    output.getFD().sync();
                }
            } finally {
                // The plain archive buffer is zeroed in memory even if creating or writing the
                // cache file fails.
                java.util.Arrays.fill(archive, (byte) 0);
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    // Request code 90 marks a save; onActivityResult then copies staged into the
                    // document the user creates.
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .setType("application/octet-stream")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_TITLE, "ZalneRio-0.23-queue.c2sq"), 90);
                }
            });
        });
    }

    private void preview() {
        // The worker gets a copy so pending still holds the password for restore() after the user
        // confirms; cancelling the confirmation wipes pending.
        char[] password = pending.clone();
        work(() -> {
            byte[] source = bytes();
            JSONObject result;
            try {
                result = QueueArchive.preview(box, source, password);
            } finally {
                // The bytes read for the preview are zeroed whether or not the preview succeeds.
                java.util.Arrays.fill(source, (byte) 0);
            }
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                // The preview result supplies operation, event, draft and variant counts plus an
                // alreadyImported flag, which picks the closing sentence.
                JSONObject counts = result.optJSONObject("counts");
                String message = "Операций: " + counts.optInt("operation") + "\nСобытий: "
                        + counts.optInt("event") + "\nЧерновиков: " + counts.optInt("draft")
                        + "\nСохранённых альтернатив: " + counts.optInt("variant") + "\n\n"
                        + (result.optBoolean("alreadyImported")
                                ? "Эта копия уже восстановлена. Повтор не создаст дублей."
                                : "Будут добавлены отсутствующие записи. Действующие ветви и черновики не заменяются. Расходящиеся варианты сохраняются отдельно.");

                dialog().setTitle("Дополнить очередь?").setMessage(message)
                        .setPositiveButton("Восстановить", (ignored, button) -> restore(result))
                        .setNegativeButton("Отмена", (ignored, button) -> clear())
                        .setOnCancelListener(dialog -> clear()).show();
            });
        });
    }

    private void restore(JSONObject confirmed) {
        char[] password = pending;
        // With no held password, such as after a failure cleared it, the user is asked again,
        // which leads through a new preview and confirmation instead of restoring directly.
        if (password == null) {
            password(false);
            return;
        }

        pending = null;
        work(() -> {
            // Restore reads the staged file again rather than reusing the preview bytes; staged
            // still points to the previewed file unless another import replaced it.
            byte[] source = bytes();
            JSONObject result;
            try {
                result = QueueArchive.restore(box, source, password, confirmed);
            } finally {
                java.util.Arrays.fill(source, (byte) 0);
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    dialog().setTitle("Восстановление завершено")
                            .setMessage(result.optBoolean("duplicate")
                                    ? "Эта копия уже восстановлена. Повторных записей нет."
                                    : "Добавлено операций: " + result.optInt("addedOperations")
                                            + "\nЧерновиков: " + result.optInt("addedDrafts")
                                            + "\nАльтернатив для отдельного просмотра: " + result.optInt("alternatives")
                                            + "\n\nПолученная библиотека и Google не изменены.")
                                    .setPositiveButton("Понятно", null).show();
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker, or one returning no data or no URI, leaves staged and pending as
        // they are.
        if (result != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        if (code == 90) {
            work(() -> {
                try (InputStream input = new FileInputStream(staged);
                     OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) {
                        throw new IOException("Файл недоступен для записи");
                    }

                    byte[] buffer = new byte[65536];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                }
                runOnUiThread(() -> Toast.makeText(this, "Зашифрованная копия сохранена", Toast.LENGTH_LONG).show());
            });
        } else if (code == 91) {
            work(() -> {
                // A new cache file is chosen before the copy starts, which also deletes any export
                // file still staged.
                staged = temporary();
                try (InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(staged)) {
                    if (input == null) {
                        throw new IOException("Файл недоступен");
                    }

                    byte[] buffer = new byte[65536];
                    long total = 0;
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }

                        total += count;
                        // The running total is checked before each chunk is written, so an
                        // oversized file fails with at most 50331776 bytes copied into the cache.
                        if (total > 50331776L) {
                            throw new IOException("Файл превышает 48 МиБ");
                        }
                        output.write(buffer, 0, count);
                    }

                    // The copy is synced before the password prompt, so preview and restore read a
                    // complete file.
                    output.getFD().sync();
                }
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        // Import continues with the password dialog, whose Continue button starts
                        // the preview.
                        password(false);
                    }
                });
            });
        }
    }

    private void openOperation(String operationId) {
        startActivity(new Intent(this, OutboxActivity.class).putExtra("operationId", operationId));
    }

    private void history() {
        work(() -> {
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<String> operationIds = new ArrayList<>();
            // Each distinct scope in heads is expanded into its operations; labels and
            // operationIds are filled in step, so a picked list index maps to the matching id.
            try (Cursor cursor = box.getReadableDatabase().rawQuery(
                    "SELECT DISTINCT scope FROM heads ORDER BY scope", null)) {
                while (cursor.moveToNext()) {
                    JSONArray recent = box.list(cursor.getString(0), true);
                    for (int index = 0; index < recent.length(); index++) {
                        JSONObject operation = recent.getJSONObject(index);
                        // Each scope must be at least 8 characters for this substring; a shorter
                        // one throws, and work() reports it as a failure.
                        labels.add(operation.optString("title") + " · " + cursor.getString(0).substring(0, 8));
                        operationIds.add(operation.getString("id"));
                    }
                }
            }
            // Alternatives are loaded in the same job, so the next dialog can offer both lists
            // without another database trip.
            final JSONArray variants = QueueArchive.variants(box);
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }

                dialog().setTitle("История · операции и альтернативы").setItems(new String[]{
                        "Все операции (" + operationIds.size() + ")",
                        "Альтернативные ветви и черновики"
                }, (ignored, choice) -> {
                    if (choice == 0) {
                        dialog().setTitle("Сохранённые операции").setItems(labels.toArray(new String[0]),
                                (picked, index) -> openOperation(operationIds.get(index)))
                                .setNegativeButton("Закрыть", null).show();
                    } else {
                        // The second choice opens the variants list built from the already loaded
                        // array, without starting new work.
                        variants(variants);
                    }
                })
                        .setNegativeButton("Закрыть", null).show();
            });
        });
    }

    private void variants(JSONArray variants) {
        final ArrayList<JSONObject> values = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        for (int index = 0; index < variants.length(); index++) {
            JSONObject item = variants.optJSONObject(index);
            values.add(item);
            // Items of kind "head" are listed as queue branches and all other kinds as draft
            // copies, each followed by the first 8 characters of its scope.
            labels.add((item.optString("kind").equals("head") ? "Ветвь очереди" : "Копия черновика")
                    + " · " + item.optString("scope").substring(0, 8));
        }

        dialog().setTitle("Сохранённые варианты").setItems(labels.toArray(new String[0]), (dialog, index) -> {
            final JSONObject choice = values.get(index);
            // A branch only opens its target operation for viewing, while a draft copy is first
            // created by openDraft on the worker and then opened by its new id.
            if (choice.optString("kind").equals("head")) {
                dialog().setMessage("Вариант сохранён отдельно. Действующая локальная ветвь не заменена. Просмотр не включает облачную запись.")
                        .setPositiveButton("Просмотреть", (ignored, button) -> openOperation(choice.optString("target")))
                        .setNegativeButton("Закрыть", null).show();
            } else {
                dialog().setMessage("Открыть отдельную копию черновика? Текущий черновик не изменится.")
                        .setPositiveButton("Открыть копию", (ignored, button) -> work(() -> {
                            String id = QueueArchive.openDraft(box, choice);
                            runOnUiThread(() -> startActivity(
                                    new Intent(this, OutboxActivity.class).putExtra("draftId", id)));
                        }))
                        .setNegativeButton("Закрыть", null).show();
            }
        }).setNegativeButton("Закрыть", null).show();
    }

    private void drafts() {
        work(() -> {
            final ArrayList<String> draftIds = new ArrayList<>();
            final ArrayList<String> labels = new ArrayList<>();
            try (Cursor cursor = box.getReadableDatabase().rawQuery(
                    "SELECT id,scope FROM drafts WHERE done=0 ORDER BY rowid DESC", null)) {
                while (cursor.moveToNext()) {
                    JSONObject draft = box.draft(cursor.getString(0));
                    // Ids whose draft cannot be loaded are skipped before either list is appended
                    // to, so draftIds and labels stay aligned.
                    if (draft == null) {
                        continue;
                    }
                    draftIds.add(cursor.getString(0));
                    // A draft without a type falls back to a default word in the label.
                    labels.add("Черновик " + draft.optString("type", "карточки")
                            + " · " + cursor.getString(1).substring(0, 8));
                }
            }

            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }

                dialog().setTitle("Сохранённые черновики").setItems(labels.toArray(new String[0]),
                        (dialog, index) -> startActivity(
                                new Intent(this, OutboxActivity.class).putExtra("draftId", draftIds.get(index))))
                        .setNegativeButton("Закрыть", null).show();
            });
        });
    }

    @Override
    public void onBackPressed() {
        // While busy, leaving needs a choice: waiting keeps the job running, while cancelling
        // interrupts only the latest task and wipes the held password.
        if (busy) {
            dialog().setMessage("Дождаться завершения обработки? При отмене транзакция восстановления откатится.")
                    .setPositiveButton("Ждать", null)
                    .setNegativeButton("Отменить обработку", (dialog, button) -> {
                        if (task != null) {
                            task.cancel(true);
                        }

                        clear();
                    }).show();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The held password is wiped and the latest job interrupted before the database handles
        // are released.
        clear();
        if (task != null) {
            task.cancel(true);
        }

        // The close is queued on the worker, so it runs after any job already submitted instead of
        // closing the database under it.
        worker.execute(() -> {
            if (box != null) {
                box.close();
            }

            if (store != null) {
                store.close();
            }
        });
        // shutdown still runs the queued close and earlier jobs but refuses new ones, so later
        // submissions are rejected.
        worker.shutdown();
        super.onDestroy();
    }
}
