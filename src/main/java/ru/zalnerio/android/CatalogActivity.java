/*
 * Lets the user prepare local proposals that create, update, rename or delete folder and tag
 * definitions in a catalog, and then view the saved package that results. The activity has three
 * pages: a home list, an editor and a package detail view. The current page is tracked in page,
 * and every page is rebuilt from scratch through screen, which builds the whole UI in code.
 * Blocking calls to Store, Outbox and CatalogSource go through work onto one background thread.
 * While such a task runs, busy makes buttons, list taps and back presses do nothing, and results
 * posted back to the UI thread are dropped once the activity is destroyed. form holds the loaded
 * catalog snapshot and action the proposal being edited; input, drafts and previews all read from
 * both.
 */
package ru.zalnerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogActivity extends Activity {
    /**
     * Body of a task for the worker thread. It may throw checked exceptions, and work passes them
     * to failure on the UI thread.
     */
    private interface Work {
        void run() throws Exception;
    }

    private Store store;
    private Outbox box;
    /**
     * A single thread runs tasks strictly in the order they are submitted. The close task queued
     * by onDestroy therefore runs after any work still pending.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Vertical container of the page currently shown. Each call to screen replaces it, so pair,
     * field, check and label additions always go to the most recently built page.
     */
    private LinearLayout body;
    /**
     * Name input of the editor. It exists only in create and rename mode and is null otherwise,
     * which input checks before reading it.
     */
    private EditText name;
    /**
     * Maps each patch field key to its edit box, in display order. It is filled only in create and
     * update mode, so input keeps the existing patch when the map is empty.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * These are non-null exactly when fields has been filled, because both are created in the same
     * create/update branch of editor.
     */
    private CheckBox autoAssign, matchAll;
    /**
     * form is the catalog snapshot, loaded by home or restored from a draft. action is the
     * proposal being edited and is null outside the editor. onBackPressed uses a non-null action
     * to ask for confirmation before leaving.
     */
    private JSONObject form, action;
    /**
     * Id of the saved Outbox draft, empty when there is none. saveDraft passes it in and keeps
     * whatever id the outbox returns.
     */
    private String draft = "";
    /**
     * Set by work before a task is queued. It is cleared on the UI thread after the task ends, or
     * by failure.
     */
    private boolean busy;

    /**
     * One of "loading", "home", "editor" or "detail". onSaveInstanceState saves a draft only while
     * this is "editor".
     */
    private String page = "home";

    private boolean dark;
    /**
     * ARGB colours for text, the page background, button plates and secondary text, picked once in
     * onCreate from dark.
     */
    private int ink, background, surface, muted;

    @Override
    public void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate to take effect. Any error reading settings
        // is ignored, leaving the default theme in place.
        try {
            AppSettings settings = AppSettings.read(this);
            // The "system" setting follows the night-mode bits of the current configuration. Any
            // other value besides "dark" gives the light palette.
            dark = settings.theme.equals("dark")
                || settings.theme.equals("system") && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The style is looked up by its resource name at runtime, not through a generated
            // constant.
            setTheme(getResources().getIdentifier(dark ? "AppThemeDark" : "AppTheme", "style", getPackageName()));
        } catch (Exception ignored) {
        }
        super.onCreate(state);
        // From Android 13 onward, back gestures arrive through the dispatcher. They are routed to
        // the same onBackPressed, so the busy and editor checks still apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed
                );
        ink = dark ? 0xfff0f1f3 : 0xff202327;
        background = dark ? 0xff202224 : 0xfff3f4f6;
        surface = dark ? 0xff2b2e31 : Color.WHITE;
        muted = dark ? 0xffafb6c1 : 0xff59626f;
        try {
            store = new Store(this);
            box = new Outbox(this, store);
            // After recreation, the draft id in the saved bundle wins over the intent. A fresh
            // launch reads the "draft" extra instead, which may be null.
            String id = state == null
                ? getIntent().getStringExtra("draft")
                : state.getString("draft", "");
            if (id != null && !id.isEmpty()) {
                JSONObject saved = box.draft(id);
                // Only drafts of type "catalog" are restored. The draft's stored form is reused so
                // that update mode can read the live object without reloading the catalog.
                if (saved != null && saved.optString("type").equals("catalog")) {
                    draft = id;
                    form = saved.getJSONObject("form");
                    editor(saved.getJSONObject("action"));
                    // Returning here skips the "operation" extra, so a restored draft always opens
                    // in the editor.
                    return;
                }
            }
            // An "operation" extra opens the detail of that saved package. Without it, home loads
            // the catalog.
            String operation = getIntent().getStringExtra("operation");
            if (operation == null)
                home();
            else
                detail(operation);
        } catch (Exception e) {
            // Errors while opening the store or outbox, or while restoring a draft, end up in a
            // dialog instead of crashing the activity.
            failure(e);
        }
    }

    /**
     * Scales by display density and truncates toward zero. For example, 16 at density 2.75 gives
     * 44.0, and 10 at density 1.5 gives 15.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text view in the theme ink colour, with a size in sp and 5dp of vertical padding.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(ink);
        view.setTextSize(size);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    /**
     * Flat button drawn as a rounded, outlined plate inside a ripple. The label doubles as tooltip
     * and content description, and a long press shows it as a toast.
     */
    private Button button(String text, Runnable action) {
        Button result = new Button(this);
        result.setText(text);
        result.setTextColor(ink);
        result.setTextSize(13);
        result.setAllCaps(false);
        result.setMinHeight(dp(36));
        result.setMinimumHeight(dp(36));
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setIncludeFontPadding(false);
        result.setPadding(dp(10), dp(4), dp(10), dp(4));
        result.setElevation(0);
        // Removing elevation and the state list animator stops the platform button from lifting or
        // casting a shadow when pressed.
        result.setStateListAnimator(null);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(surface);
        plate.setCornerRadius(dp(10));
        plate.setStroke(dp(1), dark ? 0xff46505c : 0xffcbd0d8);
        result.setBackground(new RippleDrawable(
            ColorStateList.valueOf(dark ? 0x33ffffff : 0x22000000),
            plate, null
        ));
        result.setTooltipText(text);
        result.setContentDescription(text);
        result.setOnLongClickListener(view -> {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return true;
        });
        result.setOnClickListener(view -> {
            // Clicks are swallowed while a background task is running, so one action cannot be
            // queued twice.
            if (!busy) action.run();
        });
        return result;
    }

    /**
     * With width 0 and weight 1 each, the two buttons split the row evenly. The row is appended to
     * whichever body is current.
     */
    private void pair(Button left, Button right) {
        LinearLayout row = new LinearLayout(this);
        row.addView(
            left,
            new LinearLayout.LayoutParams(0, dp(38), 1)
        );
        row.addView(
            right,
            new LinearLayout.LayoutParams(0, dp(38), 1)
        );
        body.addView(row);
    }

    /**
     * Replaces the whole content view with a new scroll view and body, which discards every view
     * of the previous page. Callers must call this before adding anything to body.
     */
    private void screen(String title) {
        ScrollView root = new ScrollView(this);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(background);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(18), dp(16), dp(18));
        root.addView(body);
        setContentView(root);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The back button goes through onBackPressed so it gets the same busy and unsaved-editor
        // checks as the system back. Its long-press toast and description are overridden from the
        // arrow glyph to a word.
        Button back = button("‹", this::onBackPressed);
        back.setContentDescription("Назад");
        back.setTooltipText("Вернуться к каталогу или закрыть раздел");
        back.setOnLongClickListener(view -> {
            Toast.makeText(this, "Назад", Toast.LENGTH_SHORT).show();
            return true;
        });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView header = label(title, 22);
        header.setTypeface(null, Typeface.BOLD);
        top.addView(
            header,
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        body.addView(top);
    }

    /**
     * busy is raised on the UI thread before the task is queued. Exceptions become a failure
     * dialog unless the activity is already gone. Clearing busy is posted last, so UI updates the
     * task posted earlier run while busy is still true.
     */
    private void work(Work task) {
        busy = true;
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) failure(e);
                });
            } finally {
                runOnUiThread(() -> busy = false);
            }
        });
    }

    /**
     * Builder whose show adds a tooltip, content description and long-press toast to each standard
     * dialog button. getButton returns null for buttons the dialog does not have, and those are
     * skipped.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this) {
            @Override
            public AlertDialog show() {
                AlertDialog popup = super.show();
                int[] buttons = {
                    AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL
                };
                for (int which : buttons) {
                    Button action = popup.getButton(which);
                    if (action == null) continue;
                    action.setTooltipText(action.getText());
                    action.setContentDescription(action.getText());
                    action.setOnLongClickListener(view -> {
                        Toast.makeText(
                            CatalogActivity.this,
                            action.getText(),
                            Toast.LENGTH_SHORT
                        ).show();
                        return true;
                    });
                }
                return popup;
            }
        };
    }

    /**
     * Clears busy, so the UI unlocks even when this is reached outside work. A fixed text is used
     * when the exception has no message.
     */
    private void failure(Exception error) {
        busy = false;
        dialog().setTitle("Папки и теги")
            .setMessage(error.getMessage() == null
                ? "Данные сохранены. Не удалось открыть каталог."
                : error.getMessage())
            .setPositiveButton("Понятно", null).show();
    }

    /**
     * Shows a loading page and clears action, so back now finishes the activity.
     * CatalogSource.begin runs on the worker, and its result becomes form before the home list is
     * drawn.
     */
    private void home() {
        page = "loading";
        action = null;
        screen("Папки и теги");
        body.addView(label("Чтение полученных определений…", 14));
        work(() -> {
            JSONObject remote = CatalogSource.begin(this, store, box);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                form = remote;
                renderHome();
            });
        });
    }

    /**
     * Draws the home page from form. It assumes the snapshot holds catalog.Objects, and any parse
     * error becomes a failure dialog.
     */
    private void renderHome() {
        try {
            page = "home";
            screen("Папки и теги");
            body.addView(label("Отдельный каталог предложений. Пустые папки включены. Полученное дерево и Google остаются без изменений.", 14));
            pair(
                button("+ Папка", () -> create("folder")),
                button("+ Тег", () -> create("tag"))
            );
            pair(
                button("Обновить каталог", this::home),
                button("К очереди", this::finish)
            );
            EditText search = new EditText(this);
            search.setHint("Поиск папок и тегов");
            search.setTextSize(15);
            search.setTextColor(ink);
            search.setHintTextColor(muted);
            body.addView(search);

            // Only objects whose Kind is "folder" or "tag" are listed; entries of any other kind
            // are left out.
            JSONObject objects = form.getJSONObject("catalog").getJSONObject("Objects");
            List<String> ids = new ArrayList<>();
            for (String id : CatalogChanges.keys(objects)) {
                JSONObject object = objects.getJSONObject(id);

                if (Arrays.asList("folder", "tag").contains(object.optString("Kind")))
                    ids.add(id);
            }
            // Sorts by Name ignoring case, so "beta" and "Alpha" become "Alpha", "beta". Every id
            // came from objects, so optJSONObject finds each one.
            ids.sort(Comparator.comparing(
                id -> objects.optJSONObject(id).optString("Name"),
                String.CASE_INSENSITIVE_ORDER
            ));
            // Backing list of the adapter. The search filter rewrites it in place and then
            // notifies the adapter, while ids keeps the full sorted order.
            final List<String> visible = new ArrayList<>(ids);
            TextView count = label(
                "Определений: " + ids.size() + " · удалённые помечены",
                12
            );
            body.addView(count);
            ListView tree = new ListView(this);
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return visible.size();
                }

                @Override
                public Object getItem(int position) {
                    return visible.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View reused, ViewGroup host) {
                    JSONObject object = objects.optJSONObject(visible.get(position));
                    // Rows reused by the list are recycled as they are; new rows come from label.
                    TextView row = reused instanceof TextView
                        ? (TextView) reused
                        : label("", 16);
                    // If CatalogChanges.alive throws, the definition is shown as deleted, with
                    // muted colour and the deleted suffix.
                    boolean alive;
                    try {
                        alive = CatalogChanges.alive(object);
                    } catch (Exception e) {
                        alive = false;
                    }
                    row.setText((object.optString("Kind").equals("folder") ? "▱  " : "◇  ") + object.optString("Name") + (alive ? "" : " · удалено")
                    );
                    row.setPadding(dp(8), dp(9), dp(8), dp(9));
                    row.setTextColor(alive ? ink : muted);
                    row.setTooltipText("Открыть свойства и действия определения");
                    return row;
                }
            };
            tree.setAdapter(adapter);
            // The list sits inside a scroll view. While a finger is down, the parent is asked not
            // to intercept, so the list scrolls itself; the request is released on ACTION_UP or
            // ACTION_CANCEL. Returning false lets the list still handle the touch.
            tree.setOnTouchListener((view, motion) -> {
                view.getParent().requestDisallowInterceptTouchEvent(
                    motion.getAction() != MotionEvent.ACTION_UP
                        && motion.getAction() != MotionEvent.ACTION_CANCEL
                );
                return false;
            });
            tree.setOnItemClickListener((parent, view, position, identifier) -> {
                // List clicks do not pass through the button helper, so the busy guard is repeated
                // here.
                if (!busy) choose(
                    objects.optJSONObject(visible.get(position)),
                    visible.get(position)
                );
            });
            tree.setOnItemLongClickListener((parent, view, position, identifier) -> {
                Toast.makeText(
                    this,
                    "Свойства и действия определения",
                    Toast.LENGTH_SHORT
                ).show();
                return true;
            });
            // The list gets a fixed height of 360dp, because it is placed inside a scroll view.
            body.addView(
                tree,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(360)
                )
            );
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int length, int after) {}

                @Override
                public void afterTextChanged(Editable text) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int length) {
                    visible.clear();
                    String query = text.toString().toLowerCase(Locale.ROOT);
                    for (String id : ids) {
                        if (objects.optJSONObject(id).optString("Name")
                            .toLowerCase(Locale.ROOT).contains(query))
                            visible.add(id);
                    }
                    adapter.notifyDataSetChanged();
                    count.setText("Найдено: " + visible.size());
                }
            });
            body.addView(label("Переименование готовит связанные карточки и дочерние папки вместе. Удаление определения сохраняет карточки и показывает оставшиеся ссылки блокерами.", 12));
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Opens the editor with a blank create proposal of the given kind, with an empty name and an
     * empty patch.
     */
    private void create(String kind) {
        try {
            editor(new JSONObject()
                .put("kind", kind).put("mode", "create")
                .put("name", "").put("patch", new JSONObject())
            );
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Deleted definitions open as read-only JSON. Live ones get a menu where items 0, 1 and 2 open
     * the editor in update, rename and delete mode, and item 3 shows the raw fields.
     */
    private void choose(JSONObject object, String id) {
        try {
            if (!CatalogChanges.alive(object)) {
                showJson("Удалённое определение · только просмотр", object);
                return;
            }
            dialog().setTitle(object.getString("Name"))
                .setItems(new String[] {
                    "Свойства и правила",
                    "Переименовать / переместить",
                    "Удалить определение",
                    "Все исходные поля"
                }, (dialog, index) -> {
                    try {
                        if (index == 3) {
                            showJson("Все поля определения", object);
                            return;
                        }
                        editor(new JSONObject()
                            .put("kind", object.getString("Kind"))
                            .put("mode", index == 0 ? "update" : index == 1 ? "rename" : "delete")
                            .put("objectId", id)
                            .put("name", object.getString("Name"))
                            .put("patch", new JSONObject())
                        );
                    } catch (Exception e) {
                        failure(e);
                    }
                })
                .setNegativeButton("Закрыть", null).show();
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Adds a caption and an edit box prefilled with value to body, and returns the box so the
     * caller can read it later.
     */
    private EditText field(String name, String value) {
        body.addView(label(name, 12));
        EditText result = new EditText(this);
        result.setText(value);
        result.setTextColor(ink);
        result.setTextSize(16);
        result.setMinHeight(dp(40));
        body.addView(result);
        return result;
    }

    /**
     * Adds a check box with the given caption and state to body, and returns it for later reads.
     */
    private CheckBox check(String name, boolean value) {
        CheckBox result = new CheckBox(this);
        result.setText(name);
        result.setTextColor(ink);
        result.setChecked(value);
        result.setTooltipText(name);
        body.addView(result);
        return result;
    }

    /**
     * Stores Outbox.copy of prepared as action and builds the editor page for its mode and kind.
     * Input widgets are created according to the mode.
     */
    private void editor(JSONObject prepared) {
        try {
            action = Outbox.copy(prepared);
            page = "editor";
            fields.clear();
            // Clears references left from an earlier editor page, so input never reads controls
            // that are no longer on screen.
            name = null; autoAssign = null; matchAll = null;
            String mode = action.getString("mode");
            String kind = action.getString("kind");
            screen(
                mode.equals("create") ? "Новое определение"
                    : mode.equals("rename") ? "Переименование"
                    : mode.equals("delete") ? "Удаление определения"
                    : "Свойства определения"
            );
            body.addView(label(
                (kind.equals("folder") ? "Папка" : "Тег")
                    + " · только предложение",
                16
            ));
            // The name can be edited only when creating or renaming. In update and delete mode it
            // is shown as a plain label.
            if (mode.equals("create") || mode.equals("rename")) {
                name = field(
                    kind.equals("folder")
                        ? "Полный путь папки"
                        : "Имя тега",
                    action.optString("name")
                );
            } else body.addView(label(action.optString("name"), 18));
            // Update mode starts from the live object's Fields, read through CatalogChanges.value,
            // and then overlays any patch already in action, such as edits restored from a draft.
            // This needs form to contain the object with this id.
            if (mode.equals("create") || mode.equals("update")) {
                JSONObject current = new JSONObject();
                if (mode.equals("update")) {
                    JSONObject live = form.getJSONObject("catalog")
                        .getJSONObject("Objects")
                        .getJSONObject(action.getString("objectId"));
                    for (String field : CatalogChanges.keys(
                        live.getJSONObject("Fields")
                    ))
                        current.put(
                            field,
                            CatalogChanges.value(live, field)
                        );
                }
                JSONObject patch = action.optJSONObject("patch");
                if (patch != null) {
                    for (String field : CatalogChanges.keys(patch))
                        current.put(field, patch.get(field));
                }
                String[][] visible = {
                    {"Description", "Описание"},
                    {"Color", "Цвет #RRGGBB"},
                    {"Emoji", "Эмодзи"},
                    {"Icon", "Значок Windows"},
                    {"Terms", "Слова правила"},
                    {"SourceApplications", "Приложения источники"},
                    {"ContentKind", "Тип содержимого"}
                };
                // A field missing from current falls back to "#AEB4BD" for Color, "any" for
                // ContentKind, and empty text for every other field.
                for (String[] item : visible)
                    fields.put(
                        item[0],
                        field(
                            item[1],
                            current.optString(
                                item[0],
                                item[0].equals("Color")
                                    ? "#AEB4BD"
                                    : item[0].equals("ContentKind")
                                        ? "any"
                                        : ""
                            )
                        )
                    );
                autoAssign = check(
                    "Автоназначение",
                    current.optBoolean("AutoAssign")
                );
                matchAll = check(
                    "Все слова правила",
                    current.optBoolean("MatchAllTerms")
                );
            }
            // The explanatory note depends only on whether this is a delete.
            body.addView(label(
                mode.equals("delete")
                    ? "Будет подготовлена отметка удаления определения. Карточки и дочерние определения не удаляются. Оставшиеся связи будут видны в проверке."
                    : "Все прочие поля и часы сохраняются. Предпросмотр покажет связанные изменения до подтверждения.",
                13
            ));
            body.addView(button(
                "Проверить предложение",
                this::preview
            ));
            body.addView(button("Сохранить черновик", () -> {
                try {
                    saveDraft();
                    Toast.makeText(
                        this,
                        "Черновик сохранён",
                        Toast.LENGTH_SHORT
                    ).show();
                } catch (Exception e) {
                    failure(e);
                }
            }));
            body.addView(button("К каталогу", this::onBackPressed));
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Builds the proposal from what is on screen, starting from Outbox.copy of action. In update
     * mode, a field is left out when its text equals the live value, or the default when the live
     * value is not a String. For example, a Color still showing "#AEB4BD" on an object with no
     * String Color is omitted. Create mode keeps every field.
     */
    private JSONObject input() throws Exception {
        JSONObject result = Outbox.copy(action);
        if (name != null)
            result.put("name", name.getText().toString());
        // In rename and delete mode fields is empty, so the patch carried in action is kept
        // unchanged.
        if (!fields.isEmpty()) {
            JSONObject patch = result.getJSONObject("patch");
            JSONObject before = action.optString("mode")
                    .equals("update")
                ? form.getJSONObject("catalog")
                    .getJSONObject("Objects")
                    .getJSONObject(action.getString("objectId"))
                : null;
            JSONObject changed = new JSONObject();
            for (String field : fields.keySet()) {
                String value = fields.get(field).getText().toString();
                Object original = before == null
                    ? null
                    : CatalogChanges.value(before, field);
                String fallback = original instanceof String
                    ? (String) original
                    : field.equals("Color") ? "#AEB4BD"
                        : field.equals("ContentKind") ? "any" : "";
                if (before != null && value.equals(fallback)) continue;
                changed.put(field, value);
            }
            for (String field : new String[] {"AutoAssign", "MatchAllTerms"}) {
                boolean value = (field.equals("AutoAssign") ? autoAssign : matchAll).isChecked();
                // A flag counts as unchanged when its checked state equals whether the live value
                // is Boolean.TRUE. A missing live value therefore matches an unchecked box.
                if (before != null && value == Boolean.TRUE.equals(CatalogChanges.value(before, field))) continue;
                changed.put(field, value);
            }
            // The patch is replaced with only the changed entries. Values from an earlier patch
            // were loaded into the widgets, so they are derived again here.
            result.put("patch", changed);
        }
        return result;
    }

    /**
     * Saves the type, the binding from form, the whole form and the current input as a draft,
     * which onCreate can later restore. It throws if form has no binding.
     */
    private void saveDraft() throws Exception {
        draft = box.saveDraft(draft, new JSONObject()
            .put("type", "catalog")
            .put("binding", form.getString("binding"))
            .put("form", form)
            .put("action", input())
        );
    }

    /**
     * The input and form are read on the UI thread before the task is queued, so the worker never
     * touches views or a reassigned form. Equal digests of before and proposed mean there is
     * nothing to save, and only a toast is shown.
     */
    private void preview() {
        try {
            JSONObject current = input();
            JSONObject loaded = form;
            work(() -> {
                JSONObject result = CatalogSource.preview(
                    this, store, box, loaded, current
                );
                if (Outbox.digest(result.getJSONObject("before"))
                    .equals(Outbox.digest(result.getJSONObject("proposed")))) {
                    runOnUiThread(() -> Toast.makeText(
                        this,
                        "Изменений нет",
                        Toast.LENGTH_SHORT
                    ).show());
                    return;
                }
                JSONArray related = result.getJSONArray("dependencies");
                JSONArray blockers = result.getJSONArray("blockers");
                String summary = "Связанных объектов: "
                        + related.length()
                        + "\nКарточек в пакете: "
                        + result.getJSONObject("proposed")
                            .getJSONObject("cards").length()
                        + "\nНичего не отправляется и не применяется к полученной библиотеке.";
                // At most the first 10 blockers are added to the summary. For example, with 14
                // blockers, items 0 to 9 are listed.
                for (int index = 0;
                     index < Math.min(10, blockers.length());
                     index++
                ) {
                    summary += "\n• "
                        + blockers.getString(index);
                }
                String text = summary;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    dialog().setTitle("Подготовить локальный пакет?")
                        .setMessage(text)
                        .setPositiveButton("В очередь", (dialog, index) -> work(() -> {
                            String operationId = CatalogSource.save(
                                this, store, box, loaded, current
                            );
                            box.finishDraft(draft);
                            runOnUiThread(() -> {
                                if (isDestroyed()) return;
                                action = null; draft = "";
                                detail(operationId);
                            });
                        }))
                        .setNeutralButton("Зависимости", (dialog, index) ->
                            showJson("Зависимости", related))
                        .setNegativeButton("Продолжить правку", null)
                        .show();
                });
            });
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Shows any value as selectable text in a scrolling dialog. Text longer than 100000 characters
     * is cut to that length, and a note is appended.
     */
    private void showJson(String title, Object data) {
        String source = String.valueOf(data);
        if (source.length() > 100_000)
            source = source.substring(0, 100_000)
                + "\n… Показан фрагмент. Исходник хранится полностью.";
        TextView view = label(source, 13);
        view.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setPadding(dp(16), 0, dp(16), 0);
        scroll.addView(view);
        dialog().setTitle(title).setView(scroll)
            .setPositiveButton("Закрыть", null).show();
    }

    /**
     * Shows a loading page, then reads the operation, its review warnings and its status on the
     * worker, and redraws the page with the results.
     */
    private void detail(String operationId) {
        action = null;
        page = "detail";
        screen("Пакет каталога");
        body.addView(label("Чтение сохранённого предложения…", 14));
        work(() -> {
            JSONObject result = box.operation(operationId);
            JSONArray warnings;
            try {
                warnings = CatalogSource.review(this, store, box, result);
            } catch (Exception e) {
                // If the review fails, two fixed warnings are shown instead of a failure dialog,
                // so the saved package can still be viewed.
                warnings = new JSONArray()
                    .put("Базовая библиотека недоступна. Сохранённый пакет остаётся на устройстве.")
                    .put("Облачная запись выключена");
            }
            JSONArray finalWarnings = warnings;
            String status = box.status(operationId);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // Replaces the loading page built at the start of this method.
                screen("Пакет каталога");
                body.addView(label(result.optString("title"), 18));
                body.addView(label(
                    "Состояние: " + (status.equals("prepared") ? "подготовлено локально" : status.equals("superseded") ? "прежняя версия" : "снято"),
                    13
                ));
                body.addView(label(
                    "Действий: "
                        + result.optJSONObject("proposed")
                        .optJSONArray("actions").length()
                        + " · связанных объектов: "
                        + result.optJSONArray("dependencies")
                        .length(), 14
                ));
                for (int index = 0; index < finalWarnings.length(); index++)
                    body.addView(label(
                        "• " + finalWarnings.optString(index),
                        13
                    ));
                pair(
                    button("Зависимости", () -> showJson("Зависимости", result.optJSONArray("dependencies"))),
                    button("Версии до правки", () -> showJson("Исходные пакеты и ссылки", result.optJSONObject("original")))
                );
                pair(
                    button("Предлагаемые поля", () -> showJson("Полный локальный пакет", result.optJSONObject("proposed"))),
                    button("Все действия", () -> showJson("История действий", result.optJSONObject("proposed").optJSONArray("actions")))
                );
                // Continuing and withdrawing are offered only for packages still in the prepared
                // state.
                if (status.equals("prepared")) {
                    body.addView(button(
                        "Продолжить каталог",
                        this::home
                    ));
                    body.addView(button(
                        "Снять пакет с очереди",
                        () -> dialog().setMessage("Снять весь локальный пакет каталога? История останется, карточки и облако не меняются.")
                            .setPositiveButton("Снять", (d, i) -> work(() -> {
                                box.cancel(operationId);
                                // The detail page is reloaded so it shows the new status and drops
                                // the prepared-only buttons.
                                runOnUiThread(() -> { if (!isDestroyed()) detail(operationId); });
                            })).setNegativeButton("Отмена", null).show()
                    ));
                }
                body.addView(
                    button("К очереди", this::finish)
                );
            });
        });
    }

    /**
     * While editing, saves the current input as a draft and puts its id in the bundle, which
     * onCreate reads after recreation. If saving fails, only a toast is shown, and the state is
     * still saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        try {
            if (action != null && page.equals("editor")) {
                saveDraft();
                state.putString("draft", draft);
            }
        } catch (Exception e) {
            Toast.makeText(
                this,
                "Черновик не сохранён; очередь не изменена",
                Toast.LENGTH_LONG
            ).show();
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Does nothing while a task is running. In the editor it asks for confirmation, then closes
     * the draft and redraws home from the form already loaded, without reloading. On any other
     * page it finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (busy) return;
        if (action != null) {
            dialog().setMessage("Закрыть редактор? Сохранённая очередь не изменится.")
                .setPositiveButton("Закрыть", (dialog, index) -> {
                    box.finishDraft(draft);
                    draft = "";
                    action = null;
                    renderHome();
                }).setNegativeButton("Продолжить", null).show();
            return;
        }
        finish();
    }

    /**
     * Closing the outbox and store is queued behind any pending work on the single worker.
     * shutdown lets queued tasks finish but accepts no new ones. The store is closed after the
     * outbox that was created from it.
     */
    @Override
    protected void onDestroy() {
        if (box != null)
            worker.execute(() -> {
                box.close();
                store.close();
            });
        worker.shutdown();
        super.onDestroy();
    }
}
