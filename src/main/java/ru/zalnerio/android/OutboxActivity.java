/*
 * Runs a local outbox of note change proposals, with four screens: the queue, an editor for one
 * proposal, a detail view of a prepared operation, and a comparison screen where the user picks
 * one version for each differing field. Blocking calls to Store, Outbox, OutboxSource and
 * Reconcile go through work() on one background thread, and each result is posted back to the UI
 * thread. A result is shown only if the activity still lives and, where checked, `page` still
 * names the screen that asked for it. The fields `page`, `form`, `comparePlan`, `compareChoices`
 * and `draftId` describe the current screen, and together they decide what back does and what
 * onSaveInstanceState keeps as a draft. On creation a saved history id is restored first, then a
 * saved draft, and only then the intent extras.
 */
package ru.zalnerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutboxActivity extends Activity {
    /**
     * Task body that may throw checked exceptions; work() catches them and shows them through
     * failure() on the UI thread.
     */
    private interface Work { void run() throws Exception; }
    /**
     * One thread runs tasks one after another in submission order, so Outbox and Store calls from
     * this screen never overlap. onDestroy queues the closing of both on this same thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate together with `box`. If setup throws before `box` is built, the failure
     * dialog's button finishes the activity.
     */
    private Store store;
    private Outbox box;
    /**
     * Vertical container of the screen now shown. screen() replaces it, so views added after a
     * screen change land on the new screen.
     */
    private LinearLayout body;
    /**
     * Saved proposal being edited, holding the untouched note under "before". It is non-null only
     * on the editor screen, and patch() compares the fields against it.
     */
    private JSONObject form;
    /**
     * Plan on the comparison screen. When its "readOnly" flag is set it is a history view that
     * cannot be applied.
     */
    private JSONObject comparePlan;
    /**
     * Maps a difference path to the chosen source key ("base", "local" or a remote key). It is
     * mutated in place as the user picks values.
     */
    private JSONObject compareChoices;
    /**
     * Id of the persisted draft behind the current screen; empty means none. It is finished when
     * the proposal is saved or the screen is abandoned.
     */
    private String draftId = "";
    private EditText title;
    private EditText text;
    private EditText tags;
    private CheckBox favorite;
    private CheckBox deleted;
    /**
     * Count of tasks queued through work(). `busy` stays true while any of them is pending, and
     * buttons and list taps are ignored during that time.
     */
    private int jobs;
    private boolean busy;
    private boolean dark;
    /**
     * Theme colours picked in onCreate. They must be set before any screen is built, because
     * label(), button() and field() read them.
     */
    private int ink;
    private int background;
    private int surface;
    private int muted;
    // Name of the screen currently shown.
    private String page = "list";

    @Override
    public void onCreate(Bundle state) {
        try {
            AppSettings saved = AppSettings.read(this);
            // `&&` binds tighter than `||`, so "dark" always gives the dark theme, while "system"
            // gives it only when the configuration is in night mode.
            boolean forceDark = saved.theme.equals("dark") || saved.theme.equals("system")
                    && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            // The theme has to be applied before super.onCreate. If reading the settings fails
            // here, the default theme is kept.
            setTheme(getResources().getIdentifier(forceDark ? "AppThemeDark" : "AppTheme", "style", getPackageName()));
        } catch (Exception ignored) { }
        super.onCreate(state);
        // From Android 13 the back gesture arrives through the dispatcher, so it is routed to
        // onBackPressed and follows the same rules as the header button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        try {
            AppSettings saved = AppSettings.read(this);
            dark = saved.theme.equals("dark") || saved.theme.equals("system")
                    && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            ink = dark ? 0xFFF0F1F3 : 0xFF202327;
            background = dark ? 0xFF202224 : 0xFFF3F4F6;
            surface = dark ? 0xFF2B2E31 : 0xFFFFFFFF;
            muted = dark ? 0xFFAFB6C1 : 0xFF59626F;
            store = new Store(this);
            box = new Outbox(this, store);
            // A read-only history comparison needs only its id to be rebuilt, so it wins over any
            // draft or intent extra.
            if (state != null && !state.getString("historyId", "").isEmpty()) {
                historicalComparison(state.getString("historyId"));
            } else {
                // If the saved draft no longer exists, control falls through to the intent extras
                // below.
                if (state != null && !state.getString("outboxDraft", "").isEmpty()) {
                    draftId = state.getString("outboxDraft");
                    JSONObject restored = box.draft(draftId);
                    if (restored != null) {
                        restoreDraft(restored);
                        return;
                    }
                }
                // Opens an existing operation in the detail view.
                if (getIntent().hasExtra("operationId")) {
                    detail(getIntent().getStringExtra("operationId"));
                } else if (getIntent().hasExtra("draftId")) {
                    draftId = getIntent().getStringExtra("draftId");
                    JSONObject restored = box.draft(draftId);
                    // Opening by an explicit draft id is strict. A finished or missing draft is
                    // reported through failure() rather than by showing an empty list.
                    // A recreated screen whose draft was finished here shows the queue instead.
                    if (restored == null && state != null) { draftId = ""; list(false); return; }
                    if (restored == null) throw new IOException("Черновик завершён или недоступен; сохранённый вариант остаётся в копии");
                    restoreDraft(restored);
                } else if (getIntent().hasExtra("noteId")) {
                    // Starts a new proposal from a received note at the given revision and
                    // namespace, without the local-only flag.
                    begin(getIntent().getStringExtra("noteId"), getIntent().getStringExtra("revision"),
                            getIntent().getStringExtra("namespace"), false);
                } else {
                    list(false);
                }
            }
        } catch (Exception e) {
            // Any setup error ends in the failure dialog. If `box` is still null, confirming it
            // closes the activity.
            failure(e);
        }
    }

    /**
     * Converts dp to pixels by truncation. For example, at density 2.75, dp(10) = 27.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    /**
     * Every button made here ignores taps while a background task is pending. A long press shows
     * the label as a toast.
     */
    private Button button(String value, Runnable action) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(13);
        view.setTextColor(ink);
        view.setMinHeight(dp(36));
        view.setMinimumHeight(dp(36));
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        view.setElevation(0);
        view.setStateListAnimator(null);
        view.setIncludeFontPadding(false);
        view.setMinimumWidth(0);
        view.setMinWidth(0);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(surface);
        fill.setCornerRadius(dp(10));
        fill.setStroke(dp(1), dark ? 0xFF46505C : 0xFFCBD0D8);
        // The ripple has no mask, so it is bounded by the rounded fill drawn under it.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                dark ? 0x33FFFFFF : 0x22000000), fill, null));
        view.setContentDescription(value);
        view.setTooltipText(value);
        view.setOnLongClickListener((ignored) -> { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); return true; });
        view.setOnClickListener((ignored) -> { if (!busy) action.run(); });
        return view;
    }

    /**
     * Replaces the whole content view with a new scroll view, body and header. Each screen builder
     * calls this first, so the views of the previous screen are dropped.
     */
    private void screen(String title) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(background);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(18), dp(16), dp(18));
        body.setBackgroundColor(background);
        scroll.addView(body);
        setContentView(scroll);
        LinearLayout header = new LinearLayout(this);
        header.setBaselineAligned(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹", this::onBackPressed);
        back.setContentDescription("Назад");
        back.setTooltipText("Вернуться к очереди или закрыть раздел");
        // Replaces the long-press toast set in button(), so it shows "Назад" rather than the arrow
        // glyph.
        back.setOnLongClickListener((ignored) -> { Toast.makeText(this, "Назад", Toast.LENGTH_SHORT).show(); return true; });
        header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView heading = label(title, 22);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);
    }

    /**
     * Must be called on the UI thread, since `jobs` and `busy` are only touched there. For
     * example, with two queued tasks `jobs` is 2. When the first ends, `jobs` becomes 1 and `busy`
     * stays true; when the second ends, `jobs` is 0 and `busy` becomes false.
     */
    private void work(Work action) {
        busy = true;
        jobs++;
        worker.execute(() -> {
            try {
                action.run();
            } catch (Exception e) {
                // This post comes before the decrement posted in finally. The decrement then
                // recomputes `busy` after failure() has cleared it.
                runOnUiThread(() -> { if (!isDestroyed()) failure(e); });
            } finally {
                runOnUiThread(() -> busy = --jobs > 0);
            }
        });
    }

    /**
     * The buttons only exist after super.show(), so tooltips, descriptions and long-press toasts
     * are attached there. Buttons the dialog doesn't have come back null and are skipped.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this) {
            @Override public AlertDialog show() {
                AlertDialog shown = super.show();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = shown.getButton(which);
                    if (button == null) continue;
                    button.setTooltipText(button.getText());
                    button.setContentDescription(button.getText());
                    button.setOnLongClickListener((ignored) -> { Toast.makeText(OutboxActivity.this, button.getText(), Toast.LENGTH_SHORT).show(); return true; });
                }
                return shown;
            }
        };
    }

    /**
     * Clears `busy` so the screen can be used again. The next job decrement in work() recomputes
     * it from the count still pending.
     */
    private void failure(Exception e) {
        busy = false;
        dialog().setTitle("Очередь изменений")
                .setMessage(e.getMessage() == null ? "Не удалось открыть предложение. Данные сохранены." : e.getMessage())
                .setPositiveButton("Понятно", (ignored, value) -> {
                    if (box == null) finish();
                })
                .show();
    }

    /**
     * Clears the editor and comparison state so that back and onSaveInstanceState treat this as
     * the queue screen. The rows are then loaded in the background into `listBox`.
     */
    private void list(boolean showHistory) {
        comparePlan = null;
        compareChoices = null;
        form = null;
        page = "list";
        screen(showHistory ? "История предложений" : "Исходящие изменения");
        body.addView(label("Только локальная подготовка. В Google ничего не отправляется. Полученные записи и локальные заметки не меняются.", 14));
        body.addView(label("Копия очереди с историей и черновиками доступна отдельной кнопкой. Копия заметок создаётся отдельно.", 12));
        body.addView(button(showHistory ? "Текущая очередь" : "История предложений",
                () -> list(!showHistory)));
        body.addView(button("Копия очереди · история и черновики",
                () -> startActivity(new Intent(this, QueueBackupActivity.class))));
        body.addView(button("Добавить локальную заметку", this::localPicker));
        body.addView(button("Папки и теги · подготовить изменения",
                () -> startActivity(new Intent(this, CatalogActivity.class))));
        TextView loading = label("Чтение очереди…", 14);
        body.addView(loading);
        LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        work(() -> {
            JSONObject source;
            // Without a source configuration the task only shows a hint and returns, leaving the
            // queue unread.
            try { source = OutboxSource.config(this, store); }
            catch (Exception e) {
                runOnUiThread(() -> loading.setText("Подключите Google и получите проверенную копию. Существующая очередь сохраняется при отключении."));
                return;
            }
            // Both the rows and the last draft are scoped to the binding derived from the source
            // configuration.
            JSONArray rows = box.list(DriveDelta.binding(source), showHistory);
            String resume = box.lastDraft(DriveDelta.binding(source));
            runOnUiThread(() -> {
                // Drops the result if the user left the queue. A result from an older queue screen
                // only fills that screen's detached `listBox`.
                if (isDestroyed() || !page.equals("list")) return;
                loading.setText("Предложений: " + rows.length() + " · отправка выключена");
                // The draft is loaded again in the background and restored only if it still
                // exists.
                if (!resume.isEmpty()) listBox.addView(button("Продолжить черновик", () -> work(() -> {
                    JSONObject saved = box.draft(resume);
                    runOnUiThread(() -> {
                        if (saved != null && !isDestroyed()) { draftId = resume; restoreDraft(saved); }
                    });
                })));
                ArrayList<String> items = new ArrayList<>();
                // `items` is built in the same order as `rows`, so a clicked position indexes
                // straight back into `rows`.
                for (int scan = 0; scan < rows.length(); scan++) {
                    JSONObject row = rows.optJSONObject(scan);
                    items.add(row.optString("title", "Без названия") + " · " + state(row.optString("state")));
                }
                ListView view = new ListView(this);
                view.setAdapter(new BaseAdapter() {
                    @Override public int getCount() { return items.size(); }
                    @Override public Object getItem(int position) { return items.get(position); }
                    @Override public long getItemId(int position) { return position; }
                    @Override public View getView(int position, View cached, ViewGroup parent) {
                        // Reuses a recycled row when it is a TextView; otherwise a new label is
                        // made.
                        TextView row = cached instanceof TextView ? (TextView) cached : label("", 16);
                        row.setText(items.get(position));
                        row.setPadding(dp(10), dp(10), dp(10), dp(10));
                        row.setContentDescription(items.get(position));
                        row.setTooltipText("Открыть предложение");
                        return row;
                    }
                });
                view.setOnItemClickListener((parent, clicked, position, id) -> {
                    if (!busy) detail(rows.optJSONObject(position).optString("id"));
                });
                view.setOnItemLongClickListener((parent, clicked, position, id) -> {
                    Toast.makeText(this, "Открыть предложение", Toast.LENGTH_SHORT).show();
                    return true;
                });
                // The list gets a fixed height of 420 dp inside the scrolling page.
                listBox.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(420)));
            });
        });
    }

    /**
     * Only "cancelled" and "superseded" get their own label; any other value, including an empty
     * one, reads as prepared locally.
     */
    private String state(String value) {
        if (value.equals("cancelled")) return "снято";
        if (value.equals("superseded")) return "прежняя версия";
        return "подготовлено локально";
    }

    /**
     * The baseline is refreshed first, so a missing source configuration ends in the failure
     * dialog. Deleted notes are skipped, and `labels` stays index-aligned with `notes`, so `which`
     * picks the same note.
     */
    private void localPicker() {
        work(() -> {
            OutboxSource.baseline(this, store, OutboxSource.config(this, store));
            JSONArray all = store.all();
            ArrayList<JSONObject> notes = new ArrayList<>();
            for (int scan = 0; scan < all.length(); scan++) if (!all.getJSONObject(scan).optBoolean("Deleted")) notes.add(all.getJSONObject(scan));
            String[] labels = new String[notes.size()];
            for (int scan = 0; scan < labels.length; scan++) labels[scan] = LibraryNavigation.title(notes.get(scan));
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                dialog().setTitle("Выберите локальную заметку")
                        .setItems(labels, (ignored, which) -> {
                            JSONObject note = notes.get(which);
                            // After confirmation, the note is begun with an empty namespace and
                            // the local-only flag.
                            dialog().setMessage("Подготовить эту заметку к будущему обмену? В предложении будет снят признак «только локально». "
                                    + "Исходная заметка останется локальной, отправки нет.")
                                    .setPositiveButton("Подготовить", (dialog, value) -> begin(note.optString("Id"), note.optString("Revision"), "", true))
                                    .setNegativeButton("Отмена", null)
                                    .show();
                        })
                        .setNegativeButton("Закрыть", null)
                        .show();
            });
        });
    }

    /**
     * Sets `page` to "loading" so a late queue result is dropped. The new proposal is not backed
     * by a draft, so `draftId` is cleared before the editor opens.
     */
    private void begin(String id, String revision, String catalogNamespace, boolean localOnly) {
        page = "loading";
        screen("Подготовка изменения");
        body.addView(label("Чтение исходной версии…", 14));
        work(() -> {
            JSONObject saved = OutboxSource.begin(this, store, box, id, revision, catalogNamespace, localOnly);
            runOnUiThread(() -> { if (!isDestroyed()) { draftId = ""; editor(saved); } });
        });
    }

    /**
     * Adds the field to the current `body`, so it must be called after screen().
     */
    private EditText field(String hint, String value) {
        EditText editor = new EditText(this);
        editor.setHint(hint);
        editor.setText(value);
        editor.setTextSize(16);
        editor.setTextColor(ink);
        editor.setHintTextColor(muted);
        editor.setMinHeight(dp(40));
        body.addView(editor);
        return editor;
    }

    private CheckBox check(String value, boolean initial) {
        CheckBox view = new CheckBox(this);
        view.setText(value);
        view.setTextColor(ink);
        view.setChecked(initial);
        view.setContentDescription(value);
        view.setTooltipText(value);
        body.addView(view);
        return view;
    }

    /**
     * The form shows "before" overlaid with any saved "formPatch". For example, with
     * "before".Title "A" and formPatch Title "B", the title field shows "B".
     */
    private void editor(JSONObject saved) {
        comparePlan = null;
        compareChoices = null;
        form = saved;
        page = "editor";
        screen("Предложение изменения");
        try {
            JSONObject source = saved.getJSONObject("before");
            JSONObject current = Outbox.copy(source);
            JSONObject editorPatch = saved.optJSONObject("formPatch");
            if (editorPatch != null) for (Iterator<String> keys = editorPatch.keys(); keys.hasNext(); ) {
                String key = keys.next();
                current.put(key, editorPatch.get(key));
            }
            body.addView(label("Исходник и все его свойства сохраняются. Эта правка попадёт только в локальную очередь.", 14));
            title = field("Название", current.optString("Title"));
            text = field("Текст", current.optString("Text"));
            text.setMinLines(5);
            // The format is read from the untouched source, with "plain" as the default. Other
            // formats keep the text field disabled.
            boolean plain = Arrays.asList("plain", "links", "markdown", "code")
                    .contains(source.optString("TextFormat", "plain"));
            text.setEnabled(plain);
            if (!plain) body.addView(label("Текст этого формата пока не редактируется: HTML/RTF сохраняются целиком.", 13));
            tags = field("Теги через запятую", current.optString("Tags"));
            favorite = check("Избранное", current.optBoolean("Favorite"));
            deleted = check("В корзине", current.optBoolean("Deleted"));
            body.addView(button("Сохранить в очередь", this::save));
            body.addView(button("Отмена", this::onBackPressed));
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Keeps only the fields that differ from "before". A missing text field compares as "" and a
     * missing flag as false, so an unedited form gives an empty object. It reads the editor's
     * fields and `form`, so it is only valid on the editor screen.
     */
    private JSONObject patch() throws Exception {
        JSONObject out = new JSONObject().put("Title", title.getText().toString())
                .put("Text", text.getText().toString())
                .put("Tags", tags.getText().toString())
                .put("Favorite", favorite.isChecked())
                .put("Deleted", deleted.isChecked());
        JSONObject source = form.getJSONObject("before");
        for (String field : new String[]{"Title", "Text", "Tags"}) {
            if (out.getString(field).equals(source.optString(field))) out.remove(field);
        }
        for (String field : new String[]{"Favorite", "Deleted"}) {
            if (out.getBoolean(field) == source.optBoolean(field)) out.remove(field);
        }
        return out;
    }

    /**
     * The form copy and the patch are taken on the UI thread before handing off, because `form`,
     * the fields and `draftId` may change while the task runs. The old draft is finished only
     * after stage() returns. An empty id from stage() leads to the "Изменений нет" toast and the
     * queue.
     */
    private void save() {
        try {
            JSONObject base = Outbox.copy(form);
            JSONObject updates = patch();
            String previousDraft = draftId;
            work(() -> {
                String id = box.stage(base, updates);
                box.finishDraft(previousDraft);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    form = null;
                    draftId = "";
                    if (id.isEmpty()) {
                        Toast.makeText(this, "Изменений нет", Toast.LENGTH_SHORT).show();
                        list(false);
                    } else detail(id);
                });
            });
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Draws a loading screen first, then redraws the full view when the background reads finish.
     * Catalog operations are handed to CatalogActivity, with the queue left beneath.
     */
    private void detail(String id) {
        comparePlan = null;
        compareChoices = null;
        form = null;
        page = "detail";
        screen("Подготовленное изменение");
        body.addView(label("Чтение предложения…", 14));
        work(() -> {
            JSONObject preview = box.operation(id);
            if (preview.optString("kind").equals("catalog")) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    list(false);
                    startActivity(new Intent(this, CatalogActivity.class).putExtra("operation", id));
                });
                return;
            }
            String operationState = box.status(id);
            JSONObject reviewed;
            // If the review fails, two fixed blockers are shown instead of the failure dialog.
            try { reviewed = OutboxSource.review(this, store, box, id); }
            catch (Exception e) {
                reviewed = new JSONObject().put("blockers", new JSONArray()
                        .put("Базовая библиотека недоступна; очередь сохранена")
                        .put("Облачная запись запрещена"));
            }
            JSONObject finalReview = reviewed;
            runOnUiThread(() -> {
                // Drops the result if the user has left the detail screen in the meantime.
                if (isDestroyed() || !page.equals("detail")) return;
                screen("Подготовленное изменение");
                JSONObject proposed = preview.optJSONObject("proposed");
                JSONObject original = preview.optJSONObject("original");
                body.addView(label(LibraryNavigation.title(proposed), 20));
                body.addView(label(state(operationState), 13));
                body.addView(label("ID: " + proposed.optString("Id")
                        + "\nБазовая ревизия: " + original.optString("Revision")
                        + "\nПредлагаемая ревизия: " + proposed.optString("Revision"), 12));
                body.addView(label("Исходные свойства и ссылки вложений сохранены. История предложений не удаляется.", 13));
                // Shows at most the first 2000 characters of the text. A 5000-character text shows
                // 2000; a 300-character text shows all 300.
                body.addView(label(proposed.optString("Text")
                        .substring(0, Math.min(2000, proposed.optString("Text").length())), 14));
                JSONArray blockers = finalReview.optJSONArray("blockers");
                for (int scan = 0; scan < blockers.length(); scan++)
                    body.addView(label("• " + blockers.optString(scan), 13));
                if (preview.has("reconciliation"))
                    body.addView(button("Версии до решения", () -> historicalComparison(id)));
                if (finalReview.optBoolean("compared")) body.addView(label(
                        "Windows-версии сверены локально; входящие данные не изменены.", 13));
                // Only a prepared operation offers comparison, editing and cancelling.
                if (operationState.equals("prepared")) {
                    body.addView(button("Сверить с Windows", () -> comparison(id)));
                    body.addView(button("Изменить предложение", () -> work(() -> {
                        // resume() returns an editable form for the operation. It is not a draft,
                        // so `draftId` is cleared.
                        JSONObject source = box.resume(id);
                        runOnUiThread(() -> {
                            if (!isDestroyed()) { draftId = ""; editor(source); }
                        });
                    })));
                    body.addView(button("Снять с очереди", () -> dialog()
                            .setMessage("Снять предложение? История останется на устройстве, облако не меняется.")
                            .setPositiveButton("Снять", (dialog, value) -> work(() -> {
                                box.cancel(id);
                                runOnUiThread(() -> { if (!isDestroyed()) list(false); });
                            }))
                            .setNegativeButton("Отмена", null)
                            .show()));
                }
                body.addView(button("К очереди", () -> list(false)));
            });
        });
    }

    /**
     * Picks the screen by draft type. Catalog drafts go to CatalogActivity with the draft id,
     * reconcile drafts rebuild the comparison with their saved choices, and any other type opens
     * the editor.
     */
    private void restoreDraft(JSONObject saved) {
        if (saved.optString("type").equals("catalog")) {
            startActivity(new Intent(this, CatalogActivity.class).putExtra("draft", draftId));
            return;
        }
        if (saved.optString("type").equals("reconcile")) {
            try { renderComparison(saved.getJSONObject("plan"), saved.getJSONObject("choices")); }
            catch (Exception e) { failure(e); }
            return;
        }
        editor(saved);
    }

    /**
     * The page "comparison-loading" makes back close the activity while the plan is still loading.
     * A fresh plan starts with no choices.
     */
    private void comparison(String localOperation) {
        form = null;
        comparePlan = null;
        page = "comparison-loading";
        screen("Сверка с Windows");
        body.addView(label("Чтение текущих версий…", 14));
        work(() -> {
            JSONObject plan = OutboxSource.compare(this, store, box, localOperation);
            runOnUiThread(() -> { if (!isDestroyed()) { draftId = ""; renderComparison(plan, new JSONObject()); } });
        });
    }

    /**
     * Rebuilds the state saved with a past reconciliation and plans it again against the parent
     * operation. It marks the plan read-only with a return id, so back returns to that operation
     * and onSaveInstanceState only needs to keep the id.
     */
    private void historicalComparison(String historyId) {
        form = null;
        comparePlan = null;
        page = "comparison-loading";
        screen("История сверки");
        work(() -> {
            JSONObject source = box.operation(historyId);
            JSONObject saved = source.getJSONObject("reconciliation");
            JSONObject state = new JSONObject()
                    .put("binding", source.getString("binding"))
                    .put("baseline", source.getJSONObject("baseline"))
                    .put("remotes", saved.getJSONArray("remotes"))
                    .put("links", saved.getJSONArray("links"))
                    .put("logicalClock", saved.getJSONObject("logicalClock"))
                    .put("sourceDigest", source.optString("sourceDigest")).put("blocked", new JSONArray());
            JSONObject plan = Reconcile.plan(box.operation(source.getString("parent")), state)
                    .put("readOnly", true).put("returnId", historyId);
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    draftId = "";
                    renderComparison(plan, saved.optJSONObject("choices") == null ? new JSONObject()
                            : saved.optJSONObject("choices"));
                }
            });
        });
    }

    /**
     * Keys other than "base" and "local" lose their first character, and the rest is parsed as a
     * zero-based index. For example, a key of one letter followed by "0" shows as "Windows ·
     * версия 1".
     */
    private String sourceName(String value) {
        if (value.equals("base")) return "Исходная база";
        if (value.equals("local")) return "Моё предложение";
        return "Windows · версия " + (Integer.parseInt(value.substring(1)) + 1);
    }

    /**
     * Redrawn after every choice with the same plan and choices objects. Saving is enabled only
     * when the plan is not read-only, nothing is blocked and no difference lacks a choice.
     */
    private void renderComparison(JSONObject plan, JSONObject choices) {
        try {
            form = null;
            comparePlan = plan;
            compareChoices = choices;
            page = "reconcile";
            screen("Сверка с Windows");
            body.addView(label(plan.optBoolean("readOnly")
                    ? "Историческая сверка: прежнее предложение и обе стороны сохранены. Только просмотр, повторное применение выключено."
                    : "Исходник, предложение и полученные Windows-версии сохраняются. Решение создаётся только локально после подтверждения.", 14));
            body.addView(label("Используется последняя полученная копия. Для новых данных сначала выполните «Получить сейчас».", 12));
            JSONArray blocked = plan.getJSONArray("blocked");
            JSONArray differences = plan.getJSONArray("rows");
            int missing = Reconcile.unresolved(plan, choices);
            body.addView(label("Различий: " + differences.length() + " · требуется выбор: " + missing, 16));
            if (plan.optBoolean("alreadyReviewed"))
                body.addView(label("Эти Windows-версии уже сверены. Нового конфликта нет.", 13));
            else if (plan.optBoolean("remoteUnchanged"))
                body.addView(label("Сама Windows-карточка не изменилась; изменение общей описи не заменяет вашу правку.", 13));
            for (int issue = 0; issue < blocked.length(); issue++)
                body.addView(label("• " + blocked.getString(issue), 14));
            ArrayList<String> lines = new ArrayList<>();
            for (int row = 0; row < differences.length(); row++) {
                JSONObject difference = differences.getJSONObject(row);
                String chosen = Reconcile.selected(difference, choices);
                lines.add(difference.getString("label") + "\n" + (chosen.isEmpty()
                        ? "Нужен выбор" : sourceName(chosen)));
            }
            ListView listView = new ListView(this);
            listView.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return lines.size(); }
                @Override public Object getItem(int position) { return lines.get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View cached, ViewGroup parent) {
                    TextView row = cached instanceof TextView ? (TextView) cached : label("", 15);
                    row.setText(lines.get(position));
                    row.setPadding(dp(8), dp(9), dp(8), dp(9));
                    row.setTooltipText("Посмотреть значения и выбрать версию");
                    row.setContentDescription(lines.get(position));
                    return row;
                }
            });
            // While a gesture on the list is in progress, the outer ScrollView is told not to
            // intercept touches; this is released on UP or CANCEL. Returning false lets the list
            // handle the touch itself.
            listView.setOnTouchListener((view, event) -> {
                view.getParent().requestDisallowInterceptTouchEvent(
                        event.getAction() != MotionEvent.ACTION_UP
                        && event.getAction() != MotionEvent.ACTION_CANCEL);
                return false;
            });
            listView.setOnItemClickListener((parent, clicked, position, id) -> {
                if (!busy) chooseDifference(differences.optJSONObject(position));
            });
            listView.setOnItemLongClickListener((parent, clicked, position, id) -> {
                Toast.makeText(this, "Посмотреть значения и выбрать версию", Toast.LENGTH_SHORT).show();
                return true;
            });
            body.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(380)));
            // Captures the plan and choices current at the tap. The new operation id returned by
            // apply() is then opened in the detail view.
            Button apply = button("Сохранить локальное решение", () -> {
                JSONObject saved = comparePlan;
                JSONObject picked = compareChoices;
                String previousDraft = draftId;
                work(() -> {
                    String id = OutboxSource.apply(this, store, box, saved, picked);
                    box.finishDraft(previousDraft);
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        comparePlan = null;
                        compareChoices = null;
                        draftId = "";
                        detail(id);
                    });
                });
            });
            apply.setEnabled(!plan.optBoolean("readOnly") && blocked.length() == 0 && missing == 0);
            body.addView(apply);
            // A read-only view returns to the operation it was opened from; a live comparison
            // instead offers a re-read of the Windows versions.
            if (plan.optBoolean("readOnly"))
                body.addView(button("К предложению", () -> detail(plan.optString("returnId"))));
            else body.addView(button("Обновить сверку", () -> dialog()
                    .setMessage("Перечитать Windows-версии? Текущий выбор не будет применён.")
                    // The choices are dropped, so the draft of a restored comparison is finished.
                    .setPositiveButton("Обновить", (ignored, value) -> { box.finishDraft(draftId); comparison(plan.optString("operation")); })
                    .setNegativeButton("Отмена", null)
                    .show()));
            body.addView(label("Окончательное удаление, коллизия ревизии и совпадение ID новой записи не обходятся. Отправка в Google выключена.", 12));
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Lists every version of one field in the order given by Reconcile.ordered. The choice stores
     * only the source key, so truncating or hiding the value on screen does not change what is
     * kept.
     */
    private void chooseDifference(JSONObject difference) {
        try {
            JSONObject versions = difference.getJSONObject("values");
            List<String> keys = Reconcile.ordered(versions);
            String[] labels = new String[keys.size()];
            // The path is lowercased before matching, so a path such as "Secret.Token" counts as
            // sensitive, and both the preview and the full view hide its value.
            boolean sensitive = difference.optString("path").toLowerCase(Locale.ROOT)
                    .matches(".*(password|парол|secret|token|vault|originaljson).*");
            for (int index = 0; index < keys.size(); index++) labels[index] = sourceName(keys.get(index)) + " · "
                    + Reconcile.preview(versions.getJSONObject(keys.get(index)), sensitive);
            dialog().setTitle(difference.optString("label"))
                    .setItems(labels, (ignored, which) -> {
                        String source = keys.get(which);
                        try {
                            JSONObject candidate = versions.getJSONObject(source);
                            String full = !candidate.optBoolean("present")
                                    ? "Поле отсутствует в этой версии"
                                    : sensitive ? "Значение скрыто. Выбор сохранит полное исходное значение."
                                    : String.valueOf(candidate.opt("value"));
                            // Only the display is cut, at 200,000 characters, with a note
                            // appended.
                            if (full.length() > 200_000) full = full.substring(0, 200_000)
                                    + "\n… Показан фрагмент; сохраняется полное значение.";
                            dialog().setTitle(sourceName(source)).setMessage(full)
                                    .setPositiveButton(comparePlan.optBoolean("readOnly") ? "Закрыть" : "Выбрать это значение", (dialog, value) -> {
                                        try {
                                            // In a read-only plan the button only closes and
                                            // redraws, leaving the choices unchanged.
                                            if (!comparePlan.optBoolean("readOnly"))
                                                compareChoices.put(difference.getString("path"), source);
                                            renderComparison(comparePlan, compareChoices);
                                        } catch (Exception e) { failure(e); }
                                    })
                                    .setNegativeButton("Назад", (dialog, value) -> chooseDifference(difference))
                                    .show();
                        } catch (Exception e) { failure(e); }
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * A read-only history view keeps only its return id. A live comparison is saved as a
     * "reconcile" draft of plan and choices, and the editor as the form plus its current patch.
     * Passing the existing `draftId` lets saveDraft reuse it, and the id it returns is kept in
     * both the bundle and the field. A failure only shows a toast, and super is still called.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        try {
            if (comparePlan != null && comparePlan.optBoolean("readOnly"))
                state.putString("historyId", comparePlan.optString("returnId"));
            else if (comparePlan != null && page.equals("reconcile")) {
                draftId = box.saveDraft(draftId, new JSONObject()
                        .put("binding", comparePlan.getString("binding")).put("type", "reconcile")
                        .put("plan", comparePlan).put("choices", compareChoices));
                state.putString("outboxDraft", draftId);
            } else if (form != null && page.equals("editor")) {
                JSONObject draft = Outbox.copy(form).put("formPatch", patch());
                draftId = box.saveDraft(draftId, draft);
                state.putString("outboxDraft", draftId);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Черновик не сохранён. Сохранённая очередь не изменена.", Toast.LENGTH_LONG).show();
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // While a comparison is loading, back closes the activity; on any other busy screen it is
        // ignored.
        if (busy && page.equals("comparison-loading")) { finish(); return; }
        if (busy) return;
        // Checks go in order: read-only comparison, live comparison, editor, queue, other screens.
        // An abandoned comparison or editor also finishes its draft.
        if (comparePlan != null && comparePlan.optBoolean("readOnly")) {
            detail(comparePlan.optString("returnId"));
            return;
        }
        if (comparePlan != null) {
            String operation = comparePlan.optString("operation");
            dialog().setMessage("Закрыть сверку без применения решения?")
                    .setPositiveButton("Закрыть", (ignored, value) -> {
                        box.finishDraft(draftId);
                        comparePlan = null;
                        detail(operation);
                    })
                    .setNegativeButton("Продолжить", null)
                    .show();
        } else if (form != null) {
            dialog().setMessage("Закрыть предложение без сохранения в очередь?")
                    .setPositiveButton("Закрыть", (ignored, value) -> {
                        box.finishDraft(draftId);
                        form = null;
                        list(false);
                    })
                    .setNegativeButton("Продолжить", null)
                    .show();
        } else if (page.equals("list")) {
            finish();
        } else {
            list(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the queue on every resume of the queue screen. After onCreate the first load is
        // still pending, so `busy` skips a second load.
        if (box != null && page.equals("list") && !busy) list(false);
    }

    @Override
    protected void onDestroy() {
        // The close is queued on the same worker, so it runs after any task already pending.
        // shutdown() still lets queued tasks finish.
        if (box != null) worker.execute(() -> { box.close(); store.close(); });
        worker.shutdown();
        super.onDestroy();
    }
}
