/*
 * Builds every screen of the app in code inside one activity: a library list that merges local
 * notes with read-only cards from imported exchange files and from a Google Drive copy, plus a
 * note viewer, an editor, attachment and version screens, settings, and screens for Drive, updates
 * and the device. Each screen method first calls screen(), which replaces the content and the body
 * container, and sets page; onBackPressed and again() decide where to go or whether to draw by
 * checking page. Slow steps go through work() onto one single-thread executor, which raises busy
 * and a job count, and results come back through runOnUiThread, usually guarded by isDestroyed,
 * the load generation or the current page. File pickers and the Drive consent screen return
 * through onActivityResult, with the bytes to be written waiting in pendingCopy or vault until the
 * user picks a destination.
 */
package ru.zalnerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields rather than fragments or saved views. Because the worker has
 * a single thread, queued jobs run strictly in the order work() submitted them, so a save queued
 * before a reload always finishes before that reload reads the store.
 */
public final class MainActivity extends Activity {
    /**
     * A Runnable that may throw; work() turns a thrown exception into the failure dialog instead
     * of letting it kill the thread.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Request codes for startActivityForResult; onActivityResult tells the pickers apart by them,
     * so they must differ from AUTHORIZE and SAVE_VAULT declared further down.
     */
    private static final int PICK_EXCHANGE = 1, EXPORT_NOTES = 2, RESTORE_NOTES = 3;
    // startMode 0..4 picks the view the app opens on; 4 opens a new note over the library.
    private static final String[] START_VIEWS = {"", "favorite", "clipboard", "snippets", ""};
    /**
     * Indexed the same way as START_VIEWS by settings.startMode and used as the heading; for
     * example, startMode 1 gives view "favorite" under the heading "Избранное".
     */
    private static final String[] START_NAMES = {"Все заметки", "Избранное", "Из буфера", "Сниппеты", "Все заметки"};
    /**
     * Runs every background job in submission order; onDestroy queues store.close on it behind any
     * pending jobs and then shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Stays null only when creating it in onCreate threw; failure() then finishes the activity
     * once its dialog is confirmed, and onResume and onDestroy skip their store work.
     */
    private Store store;
    /**
     * Starts as the defaults and is replaced as a whole by change(), which edits a copy, so a
     * failed save leaves the previous values in use.
     */
    private AppSettings settings = new AppSettings();
    /**
     * The vertical container of the current screen; screen() replaces it, and asynchronous
     * callbacks compare it with a reference saved earlier to tell whether their screen is still
     * the one shown.
     */
    private LinearLayout body;
    /**
     * The last completed library load; load() reuses it when the stamps still match, and drawer()
     * needs it to list folders, tags, filters and sets.
     */
    private LibrarySnapshot snapshot;
    // The Drive connection config read by the last library load; empty when none is stored.
    private JSONObject drive = new JSONObject();
    // The open library view: smart view ("", favorite, clipboard, snippets, untagged, trash,
    // conflicts, set:X, filter:X), folder, tag, search text and the heading shown for them.
    private String view = "", folder = "", tag = "", query = "", place = "Все заметки";
    /**
     * Status line of the library screen; load() captures it at start, so a result lands on the
     * screen that asked for it.
     */
    private TextView status;
    /**
     * The library list; load() captures it together with the status line.
     */
    private ListView list;
    /**
     * Holds the resume-draft button; load() empties it and, when there is a draft, refills it
     * after each load.
     */
    private LinearLayout extras;
    // The card on the note screen or in the editor, and the editor's fields.
    private JSONObject note;
    /**
     * Editor fields; valid only while page is "editor", which is when edited() and saveNote() read
     * them.
     */
    private EditText title, text, tags;
    private CheckBox favorite;
    // An encrypted notes copy waiting for the file picker.
    private byte[] pendingCopy;
    /**
     * Number of work() jobs queued or running; it changes only on the main thread, and busy stays
     * true until it drops back to zero.
     */
    private int jobs;
    // Raised by every new library load, so an older load still running stops.
    private int generation;
    /**
     * While true, buttons made by button(), list taps and back on any screen but the library do
     * nothing; failure() clears it.
     */
    private boolean busy;
    /**
     * Decided once in onCreate from the theme setting; changing the theme recreates the activity
     * to pick up the new value.
     */
    private boolean dark;
    /**
     * ARGB colors for text, the page background, buttons and dialogs, and hints, chosen in
     * onCreate by dark.
     */
    private int ink, background, surface, muted;
    // Name of the screen currently shown: library, settings, note, editor, history, attachment.
    private String page = "library";

    /**
     * On restore with the restore setting on, only the settings and library screens come back;
     * every other page reopens as the library with its saved view, folder, tag and search.
     */
    @Override
    public void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate; if the settings cannot be read, the
        // manifest's theme and the defaults stay.
        try {
            settings = AppSettings.read(this);
            // && binds tighter than ||, so dark is true for "dark", or for "system" only when the
            // night-mode bits say night; "light" is never dark.
            dark = settings.theme.equals("dark") || settings.theme.equals("system")
                    && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The style is looked up by its name at run time, and this must happen before
            // super.onCreate for the theme to apply to this activity.
            setTheme(getResources().getIdentifier(dark ? "AppThemeDark" : "AppTheme", "style", getPackageName()));
        } catch (Exception ignored) { }
        // Runs whether or not the settings could be read, so a settings failure still yields a
        // working activity with the defaults.
        super.onCreate(state);
        // On Android 13 and later the back gesture goes through the dispatcher to the same
        // onBackPressed that the on-screen back button calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        // Ink, background, surface and muted are picked here, after the theme is known, and are
        // used by every view builder below.
        ink = dark ? 0xFFF0F1F3 : 0xFF202327;
        background = dark ? 0xFF202224 : 0xFFF3F4F6;
        surface = dark ? 0xFF2B2E31 : 0xFFFFFFFF;
        muted = dark ? 0xFFAFB6C1 : 0xFF59626F;
        try {
            // If the store cannot be created, the catch shows failure() with store still null, and
            // confirming that dialog closes the activity.
            store = new Store(this);
            // With restore on, a recreated activity (theme change, rotation, process restart)
            // comes back to its view and to the settings screen; otherwise startMode decides.
            if (state != null && settings.restore) {
                // Each saved key falls back to an empty string; place keeps its default heading
                // when it is missing.
                view = state.getString("view", "");
                folder = state.getString("folder", "");
                tag = state.getString("tag", "");
                query = state.getString("query", "");
                place = state.getString("place", place);
                // A saved "settings" page reopens settings; any other saved page, such as note or
                // editor, falls back to the library.
                if (state.getString("page", "").equals("settings")) preferences();
                else library();
                return;
            }
            // startMode is expected in 0..4, the range the settings spinner offers; it picks the
            // matching entries of both arrays.
            view = START_VIEWS[settings.startMode];
            place = START_NAMES[settings.startMode];
            library();
            // The library is built first, so leaving the fresh note in the editor returns to a
            // library that is already loading.
            if (settings.startMode == 4) edit(Store.fresh());
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Converts dp to pixels by truncating; for example, 16 dp at a density of 2.75 gives 44
     * pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * A TextView in the theme's ink with 5 dp of vertical padding, used for headings, status
     * lines, list rows and drawer items.
     */
    private TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    /**
     * A flat, rounded, outlined button with a ripple; its text also serves as content description,
     * tooltip and long-press toast, and its action runs only while no job is running.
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
        // Surface fill, 10 dp corners and a 1 dp border whose shade depends on the theme, wrapped
        // in a ripple of translucent white or black.
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(surface);
        fill.setCornerRadius(dp(10));
        fill.setStroke(dp(1), dark ? 0xFF46505C : 0xFFCBD0D8);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x22000000), fill, null));
        view.setContentDescription(value);
        view.setTooltipText(value);
        view.setOnLongClickListener((ignored) -> { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); return true; });
        // Taps are ignored while a background job is running.
        view.setOnClickListener((ignored) -> { if (!busy) action.run(); });
        return view;
    }

    /**
     * Lays two buttons side by side with equal weight and appends the row to the current body, so
     * screen() must have run first.
     */
    private void pair(Button left, Button right) {
        LinearLayout row = new LinearLayout(this);
        row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        row.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        body.addView(row);
    }

    /**
     * Replaces the whole content with a new scrolling page whose body gets a header with back
     * button and title; every screen method calls this first, so views kept from the previous
     * screen are detached afterwards.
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
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The on-screen back runs the same logic as the system back, including the busy check and
        // the unsaved-changes prompt.
        Button back = button("‹", this::onBackPressed);
        back.setContentDescription("Назад");
        back.setTooltipText("Вернуться к библиотеке или закрыть приложение");
        header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView heading = label(title, 22);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);
    }

    /**
     * busy and jobs change here and in the finally block, both on the main thread; for example,
     * two queued jobs make jobs 2, busy stays true after the first ends (1 > 0) and turns false
     * after the second.
     */
    private void work(Work action) {
        busy = true;
        jobs++;
        worker.execute(() -> {
            try {
                // Runs on the worker thread; the action itself posts any UI change through
                // runOnUiThread or again().
                action.run();
            } catch (InterruptedIOException | CancellationException stopped) {
                // A load replaced by a newer one ends quietly.
            } catch (Exception e) {
                // The error dialog appears only if the activity still exists; otherwise the error
                // is dropped.
                runOnUiThread(() -> { if (!isDestroyed()) failure(e); });
            } finally {
                runOnUiThread(() -> busy = --jobs > 0);
            }
        });
    }

    /**
     * A builder whose show() gives each dialog button present the same tooltip, content
     * description and long-press toast as button(); buttons the dialog lacks come back null and
     * are skipped.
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
                    button.setOnLongClickListener((ignored) -> { Toast.makeText(MainActivity.this, button.getText(), Toast.LENGTH_SHORT).show(); return true; });
                }
                return shown;
            }
        };
    }

    // A failed GCM check is a wrong password or a damaged file; the cipher's own text says
    // neither in Russian.
    private static String message(Exception e) {
        // Any other exception shows its own message, or a generic line saying the data is kept
        // when it has none.
        return e instanceof AEADBadTagException ? "Неверный пароль или файл повреждён"
                : e.getMessage() == null ? "Не удалось выполнить действие. Данные сохранены." : e.getMessage();
    }

    /**
     * Clears busy at once even if other jobs are still queued; the next job to finish sets it
     * again from the job count. With no store nothing can work, so confirming the dialog closes
     * the activity.
     */
    private void failure(Exception e) {
        busy = false;
        dialog().setTitle("Библиотека")
                .setMessage(message(e))
                .setPositiveButton("Понятно", (ignored, value) -> { if (store == null) finish(); })
                .show();
    }


    /**
     * Adds the field to the current body at once and returns it so the caller can read it later.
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

    /**
     * Unlike field(), does not add the box to the body; the caller places it.
     */
    private CheckBox check(String value, boolean initial) {
        CheckBox box = new CheckBox(this);
        box.setText(value);
        box.setTextColor(ink);
        box.setChecked(initial);
        box.setContentDescription(value);
        box.setTooltipText(value);
        return box;
    }

    /** Asks for a password; the characters go to the code that checks and wipes them. */
    private void password(String title, Consumer<char[]> then) {
        // Masked input; its text is copied out and cleared only when the user confirms, and
        // cancelling calls nothing.
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Пароль");
        dialog().setTitle(title).setView(input)
                .setPositiveButton("Продолжить", (ignored, value) -> {
                    // The characters are copied straight out of the Editable into a new array, so
                    // no String of the password is made here; an empty field passes a zero-length
                    // array on.
                    char[] chars = new char[input.length()];
                    input.getText().getChars(0, chars.length, chars, 0);
                    input.setText("");
                    then.accept(chars);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    // ---- Library ---------------------------------------------------------------------------

    private void library() {
        // The open card is forgotten, since back from the library closes the app rather than
        // returning to a note.
        page = "library";
        note = null;
        // The heading is place, set by the drawer entry or the start mode.
        screen(place);
        // Each pair() call adds a row of two equal buttons in this order under the header.
        pair(button("Разделы", this::drawer), button("Настройки", this::preferences));
        pair(button("Новая заметка", () -> { try { edit(Store.fresh()); } catch (Exception e) { failure(e); } }),
                button("Из буфера", this::capture));
        // The import picker allows several documents of any type; they arrive in onActivityResult
        // under PICK_EXCHANGE.
        pair(button("Очередь изменений", () -> startActivity(new Intent(this, OutboxActivity.class))),
                button("Импорт файлов обмена", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_EXCHANGE)));
        // Placed above the search field so the resume-draft button appears near the top once
        // load() decides to show it.
        extras = new LinearLayout(this);
        extras.setOrientation(LinearLayout.VERTICAL);
        body.addView(extras);
        EditText search = new EditText(this);
        search.setHint("Поиск");
        // The saved query is restored before the watcher is attached, so setting it does not start
        // an extra load.
        search.setText(query);
        search.setTextSize(15);
        search.setTextColor(ink);
        search.setHintTextColor(muted);
        body.addView(search);
        status = label("Чтение библиотеки…", 13);
        body.addView(status);
        list = new ListView(this);
        // Because load() itself runs through work(), rows cannot be opened until the current load
        // and any queued job have finished.
        list.setOnItemClickListener((parent, clicked, position, id) -> { if (!busy) open((JSONObject) parent.getItemAtPosition(position)); });
        // Fixed height, because the list sits inside the page's ScrollView.
        body.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(480)));
        // Each edit stores the text in query and starts a new load, which makes every older load
        // still running stop at its next cancellation check.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { query = s.toString(); load(); }
        });
        // The first load of this screen; it draws the preview and then the full result into the
        // views just built.
        load();
    }

    /**
     * Local notes, the default mirror's cards and, while Drive is connected, the Drive copy's
     * cards go into one snapshot, rebuilt only when the store's change stamp or a mirror's stamp
     * moved; otherwise only the search runs again. The first 24 local notes are shown while the
     * rest are read. A newer load cancels an older one.
     */
    private void load() {
        // Each load takes the next number, and its cancellation check compares it with the latest;
        // for example, load A gets 5, typing starts load B with 6, A then sees 5 != 6 and stops,
        // and only B draws.
        int mine = ++generation;
        BooleanSupplier cancelled = () -> mine != generation || isDestroyed();
        // The view state is copied now, so the search uses what was selected when the load started
        // even if the fields change meanwhile.
        String q = query, f = folder, t = tag, v = view;
        // The views are captured too, so results land on this screen's list and not on a later
        // screen.
        TextView shownStatus = status;
        ListView shown = list;
        // Read on the main thread; the worker only compares its stamp and never changes it.
        LibrarySnapshot previous = snapshot;
        work(() -> {
            // The Drive connection is read again on every load, so connecting or disconnecting
            // shows up at the next load.
            JSONObject config = DriveConfig.read(this, store);
            boolean connected = config.optBoolean("connected");
            LibrarySnapshot current = previous;
            // try-with-resources closes both mirrors and skips a null remote, which is what the
            // local-only case passes.
            try (WindowsMirror local = new WindowsMirror(this, store);
                 WindowsMirror remote = connected ? DrivePull.mirror(this, store, config) : null) {
                // Combines the store stamp, the local mirror stamp and, when connected, the
                // connection id and the remote stamp, for example "42|7|id:9"; a change in any
                // part, or disconnecting, rebuilds the snapshot.
                String stamp = store.changeStamp() + "|" + local.stamp() + "|"
                        + (remote == null ? "" : config.optString("connectionId") + ":" + remote.stamp());
                if (current == null || !current.stamp.equals(stamp)) {
                    // The callback gets the first batch of local notes and draws those that match
                    // the folder, tag and view; filter views draw nothing here and wait for the
                    // full search.
                    JSONArray notes = store.all(cancelled, first -> {
                        ArrayList<JSONObject> preview = new ArrayList<>();
                        for (int i = 0; i < first.length(); i++)
                            if (!v.startsWith("filter:") && LibraryNavigation.matches(first.optJSONObject(i), f, t, v)) preview.add(first.optJSONObject(i));
                        // The preview keeps the "reading" status line, and a cancelled load never
                        // draws it.
                        runOnUiThread(() -> { if (!cancelled.getAsBoolean()) rows(shown, preview, shownStatus, "Чтение библиотеки…"); });
                    });
                    // The local mirror's metadata packets are taken first; the remote ones are
                    // appended after them.
                    JSONArray packets = local.metadataPackets();
                    JSONArray cards = local.current(cancelled);
                    // Read-only cards from imported exchange files are appended after the local
                    // notes.
                    for (int i = 0; i < cards.length(); i++) notes.put(cards.get(i));
                    if (remote != null) {
                        // The binding OutboxActivity expects for a proposal on this card.
                        String namespace = config.getString("accountHash") + ":" + config.getString("folder") + ":";
                        cards = remote.current(cancelled);
                        // Each Drive card is tagged with the namespace before it joins the list.
                        for (int i = 0; i < cards.length(); i++) notes.put(cards.getJSONObject(i).put("_LibraryNamespace", namespace));
                        JSONArray more = remote.metadataPackets();
                        for (int i = 0; i < more.length(); i++) packets.put(more.get(i));
                    }
                    // The catalog is built from the packets of both mirrors, local first.
                    current = new LibrarySnapshot(stamp, 0, notes, WindowsCatalog.from(packets), cancelled);
                }
            }
            // The search runs on every load, even when the snapshot was reused.
            ArrayList<JSONObject> found = current.search(q, f, t, v, cancelled);
            // A catalog view or filter may carry its own Sort and PinFavorites; an unknown Sort
            // falls back to the saved order.
            JSONObject options = current.catalog.options(f, t, v);
            // The catalog's options for this folder, tag or view decide the order and whether
            // favourites are pinned.
            settings.order(found, cancelled, options.optString("Sort", settings.sort), options.optBoolean("PinFavorites"));
            String resume = "";
            // A saved draft is offered only while Drive is not connected; an empty result means
            // there is none.
            if (!connected) try (Outbox box = new Outbox(this, store)) { resume = box.lastDraft(); }
            // Final copies for the lambda that follows.
            LibrarySnapshot built = current;
            String draft = resume;
            runOnUiThread(() -> {
                // A result from a superseded load, or from a destroyed activity, is dropped here.
                if (cancelled.getAsBoolean()) return;
                // The snapshot and the Drive config change only here, on the main thread, and only
                // from the newest load.
                snapshot = built;
                drive = config;
                rows(shown, found, shownStatus, "Записей: " + found.size());
                // The draft button is added only while the library is still the page shown.
                extras.removeAllViews();
                if (!draft.isEmpty() && page.equals("library")) extras.addView(button("Продолжить черновик",
                        () -> startActivity(new Intent(this, OutboxActivity.class).putExtra("draftId", draft))));
            });
        });
    }

    /**
     * Sets the summary line and a fresh adapter over the given list; rows reuse recycled TextViews
     * and are restyled from the current settings each time.
     */
    private void rows(ListView target, ArrayList<JSONObject> notes, TextView summary, String line) {
        summary.setText(line);
        target.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return notes.size(); }
            @Override public Object getItem(int position) { return notes.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View cached, ViewGroup parent) {
                TextView row = cached instanceof TextView ? (TextView) cached : label("", 16);
                JSONObject card = notes.get(position);
                String preview = LibraryNavigation.preview(card).trim();
                // With previewLines 0 or an empty preview only the title shows; otherwise the
                // title and the preview share the row, limited to 1 + previewLines lines with an
                // ellipsis, so 2 gives at most 3 lines.
                row.setText(settings.previewLines == 0 || preview.isEmpty() ? LibraryNavigation.title(card)
                        : LibraryNavigation.title(card) + "\n" + preview);
                row.setMaxLines(1 + settings.previewLines);
                row.setEllipsize(TextUtils.TruncateAt.END);
                // The scale setting is a percentage; 110 gives 17.6 sp.
                row.setTextSize(16f * settings.scale / 100);
                row.setPadding(dp(10), dp(10), dp(10), dp(10));
                return row;
            }
        });
    }

    /**
     * Does nothing until the first load has built a snapshot; then it shows a dialog pinned to the
     * left edge with the smart views, folders, tags, filters and snippet sets.
     */
    private void drawer() {
        LibrarySnapshot built = snapshot;
        if (built == null) return;
        try {
            Dialog drawer = new Dialog(this);
            drawer.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout menu = new LinearLayout(this);
            menu.setOrientation(LinearLayout.VERTICAL);
            menu.setPadding(dp(12), dp(16), dp(12), dp(16));
            menu.setBackgroundColor(surface);
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.brand);
            brand.setAdjustViewBounds(true);
            menu.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
            // Each row holds the icon name, the label, and the smart view it selects; the first
            // one, with an empty view, is all notes.
            String[][] smart = {{"home", "Все заметки", ""}, {"star", "Избранное", "favorite"}, {"clipboard", "Из буфера", "clipboard"},
                    {"code", "Сниппеты", "snippets"}, {"tag", "Без тегов", "untagged"}, {"trash", "Корзина", "trash"}, {"warning", "Конфликты", "conflicts"}};
            // Smart entries use their label as the heading and clear folder and tag.
            for (String[] item : smart) entry(menu, drawer, item[0], item[1], item[1], item[2], "", "");
            WindowsCatalog catalog = built.catalog;
            // Case-insensitive, so "Work" and "work" become one folder, keeping the spelling added
            // first.
            TreeSet<String> folders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            folders.addAll(LibraryNavigation.folders(built.notes));
            // Folder paths known only to the catalog are added to those found on the cards.
            for (String path : catalog.folders.keySet()) LibraryNavigation.addFolder(folders, path);
            if (!folders.isEmpty()) menu.addView(label("Папки", 13));
            // The catalog decides the display order of the merged folders.
            for (String path : catalog.ordered("folders", folders)) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                // Indented by two spaces per nesting level and labelled with the last segment; for
                // example, "Work/Projects" shows as "  Projects" and opens with folder
                // "Work/Projects" and that path as heading.
                entry(menu, drawer, "folder", "  ".repeat(path.split("/").length - 1) + name, path, "", path, "");
            }
            TreeSet<String> tagNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < built.notes.length(); i++) tagNames.addAll(LibraryNavigation.tags(built.notes.getJSONObject(i)));
            tagNames.addAll(catalog.tags.keySet());
            if (!tagNames.isEmpty()) menu.addView(label("Теги", 13));
            // Tag entries show and use "#name" as the heading and select only the tag.
            for (String name : catalog.ordered("tags", tagNames)) entry(menu, drawer, "tag", "#" + name, "#" + name, "", "", name);
            if (!catalog.filters.isEmpty()) menu.addView(label("Фильтры", 13));
            for (String id : catalog.ordered("filters", catalog.filters.keySet())) {
                // A filter without a Name falls back to its id as the label.
                String name = catalog.filters.get(id).optString("Name", id);
                entry(menu, drawer, "filter", name, name, "filter:" + id, "", "");
            }
            if (!catalog.sets.isEmpty()) menu.addView(label("Наборы сниппетов", 13));
            // Snippet sets select the view "set:" plus the set's name.
            for (String name : catalog.ordered("sets", catalog.sets.keySet())) entry(menu, drawer, "keyboard", name, name, "set:" + name, "", "");
            ScrollView scroll = new ScrollView(this);
            scroll.setBackgroundColor(surface);
            scroll.addView(menu);
            drawer.setContentView(scroll);
            Window window = drawer.getWindow();
            // The drawer slides in with its own animation style, sits at the start edge and is 300
            // dp wide at full height.
            window.setWindowAnimations(R.style.DrawerAnimation);
            window.setGravity(Gravity.START);
            window.setLayout(dp(300), ViewGroup.LayoutParams.MATCH_PARENT);
            drawer.show();
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Each entry sets exactly one of view, folder or tag and clears the other two (all notes
     * clears all three); a tap closes the drawer and rebuilds the library, which starts a new
     * load.
     */
    private void entry(LinearLayout menu, Dialog drawer, String icon, String text, String heading, String smart, String path, String tagName) {
        TextView item = label(text, 16);
        NavigationIcon drawn = new NavigationIcon(icon, ink);
        drawn.setBounds(0, 0, dp(22), dp(22));
        item.setCompoundDrawables(drawn, null, null, null);
        item.setCompoundDrawablePadding(dp(12));
        item.setPadding(dp(6), dp(9), dp(6), dp(9));
        item.setOnClickListener((ignored) -> {
            drawer.dismiss();
            view = smart;
            folder = path;
            tag = tagName;
            // Trimmed so the indentation of nested folder names never reaches the heading.
            place = heading.trim();
            library();
        });
        menu.addView(item);
    }

    // ---- Note screen -----------------------------------------------------------------------

    private void open(JSONObject card) {
        // The card is kept in note so back from its attachment or history returns to it.
        note = card;
        page = "note";
        screen(LibraryNavigation.title(card));
        // Read-only cards come from a mirror; historical ones come from history(), and a non-empty
        // namespace marks a Drive card.
        boolean windows = card.optBoolean("_WindowsReadOnly");
        boolean historical = card.optBoolean("_Historical");
        String namespace = card.optString("_LibraryNamespace");
        // The label tells which read-only source the card comes from; a historical version says so
        // instead.
        if (historical) body.addView(label("Прежняя версия · только просмотр", 13));
        else if (windows) body.addView(label(namespace.isEmpty() ? "Принято из файлов обмена · только просмотр" : "Копия Google Drive · только просмотр", 13));
        // The text is selectable and scaled like the list rows.
        TextView content = label(card.optString("Text"), 16);
        content.setTextSize(16f * settings.scale / 100);
        content.setTextIsSelectable(true);
        body.addView(content);
        List<String> ordered = LibraryNavigation.orderedTags(card);
        if (!ordered.isEmpty()) body.addView(label("Теги: " + String.join(", ", ordered), 13));
        if (!LibraryNavigation.folder(card).isEmpty()) body.addView(label("Папка: " + LibraryNavigation.folder(card), 13));
        JSONArray files = card.optJSONArray("Files");
        // A card without a Files array shows no attachment buttons; entries that are not objects
        // are skipped.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file != null) body.addView(button("Вложение: " + file.optString("Name", file.optString("Mime", "файл")), () -> attachment(card, file)));
        }
        // History is offered only for mirror cards that are not already a past version.
        if (windows && !historical) body.addView(button("История версий", () -> history(card)));
        // Proposals are offered only for Drive cards and carry the id, revision and namespace to
        // the queue screen.
        if (!namespace.isEmpty() && !historical) body.addView(button("Предложить изменение", () -> startActivity(new Intent(this, OutboxActivity.class)
                .putExtra("noteId", card.optString("Id")).putExtra("revision", card.optString("Revision")).putExtra("namespace", namespace))));
        // Only local cards can be edited or moved in and out of the trash.
        if (!windows) {
            boolean deleted = card.optBoolean("Deleted");
            body.addView(button("Изменить", () -> edit(card)));
            // deleted is read when the screen is built, so the button saves the opposite state and
            // then returns to the library.
            body.addView(button(deleted ? "Вернуть из корзины" : "В корзину", () -> work(() -> {
                card.put("Deleted", !deleted);
                store.save(card);
                runOnUiThread(this::library);
            })));
        }
        body.addView(button("Очередь изменений", () -> startActivity(new Intent(this, OutboxActivity.class))));
    }

    /**
     * An empty namespace means the local exchange mirror; otherwise the Drive mirror is opened
     * with the last loaded Drive config. The caller closes it.
     */
    private WindowsMirror mirror(JSONObject card) throws Exception {
        return card.optString("_LibraryNamespace").isEmpty() ? new WindowsMirror(this, store) : DrivePull.mirror(this, store, drive);
    }

    /**
     * Reads the card's versions on the worker and lists them; each one opens through open() marked
     * historical, so it shows without history, proposal or edit buttons.
     */
    private void history(JSONObject card) {
        work(() -> {
            JSONArray versions;
            // The mirror is closed as soon as the versions are read; a destroyed activity stops
            // the read.
            try (WindowsMirror mirror = mirror(card)) { versions = mirror.history(card.getString("Id"), this::isDestroyed); }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                page = "history";
                screen("История версий");
                body.addView(label("Версий: " + versions.length(), 14));
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.optJSONObject(i);
                    // Each version also gets the card's namespace, so its attachments open from
                    // the same mirror and with the same password.
                    try { version.put("_Historical", true).put("_LibraryNamespace", card.optString("_LibraryNamespace")); }
                    catch (Exception e) { failure(e); return; }
                    // Each button shows the title and the Updated time, or the revision when
                    // Updated is missing.
                    body.addView(button(LibraryNavigation.title(version) + " · " + version.optString("Updated", version.optString("Revision")), () -> open(version)));
                }
            });
        });
    }

    /**
     * Opens the attachment with the Drive copy's exchange password, or asks for the password the
     * files were imported with, and shows it as an image, as PDF pages or as text.
     */
    private void attachment(JSONObject card, JSONObject file) {
        // Decodes on the worker; the bitmaps and the text are gathered first and drawn on the main
        // thread afterwards.
        Consumer<char[]> show = secret -> work(() -> {
            ArrayList<Bitmap> images = new ArrayList<>();
            String value = null;
            try (WindowsMirror mirror = mirror(card);
                 AttachmentPreview preview = new AttachmentPreview(MirrorAttachments.open(mirror, file, secret, () -> { if (isDestroyed()) throw new InterruptedIOException(); }))) {
                String mime = file.optString("Mime");
                // The MIME type decides the form: one bitmap for an image, every page rendered for
                // a PDF, text for anything else.
                if (mime.startsWith("image/")) images.add(preview.image());
                else if (mime.equals("application/pdf")) {
                    // The PDF renderer must be opened before the page count is read.
                    preview.openPdf(this);
                    for (int i = 0; i < preview.pdf.getPageCount(); i++) images.add(preview.page(i));
                } else value = preview.text();
            }
            // Final copy for the lambda.
            String shownText = value;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                page = "attachment";
                screen("Вложение · " + file.optString("Name", file.optString("Mime")));
                for (Bitmap image : images) {
                    ImageView picture = new ImageView(this);
                    picture.setImageBitmap(image);
                    picture.setAdjustViewBounds(true);
                    body.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (shownText != null) body.addView(label(shownText, 14));
            });
        });
        // Local exchange cards ask for the password they were imported with; Drive cards use the
        // password stored with the connection.
        if (card.optString("_LibraryNamespace").isEmpty()) password("Пароль обмена", show);
        else show.accept(drive.optString("password").toCharArray());
    }

    // ---- Local notes -----------------------------------------------------------------------

    private void edit(JSONObject card) {
        // note stays the unedited card; edited() and saveNote() compare against or copy it.
        note = card;
        page = "editor";
        // A card that has a Revision is shown as an existing note; a fresh one is a new note.
        screen(card.has("Revision") ? "Заметка" : "Новая заметка");
        title = field("Название", card.optString("Title"));
        text = field("Текст", card.optString("Text"));
        // Five lines at least, so the body text gets room.
        text.setMinLines(5);
        tags = field("Теги через запятую", card.optString("Tags"));
        favorite = check("Избранное", card.optBoolean("Favorite"));
        body.addView(favorite);
        pair(button("Сохранить", this::saveNote), button("Отмена", this::onBackPressed));
        (settings.editorFocus.equals("title") ? title : text).requestFocus();
    }

    /**
     * Any difference from the stored card counts, including whitespace, and tags compare as the
     * raw comma-separated text.
     */
    private boolean edited() {
        return !title.getText().toString().equals(note.optString("Title")) || !text.getText().toString().equals(note.optString("Text"))
                || !tags.getText().toString().equals(note.optString("Tags")) || favorite.isChecked() != note.optBoolean("Favorite");
    }

    private void saveNote() {
        try {
            // The edits go onto a copy made through a JSON round trip, so the card in note stays
            // as it was if the save fails.
            JSONObject card = new JSONObject(note.toString()).put("Title", title.getText().toString())
                    .put("Text", text.getText().toString()).put("Tags", tags.getText().toString()).put("Favorite", favorite.isChecked());
            work(() -> {
                store.save(card);
                // The card is read back from the store, so the note screen shows what was actually
                // saved.
                JSONObject saved = store.find(card.getString("Id"));
                runOnUiThread(() -> { if (!isDestroyed()) open(saved); });
            });
        } catch (Exception e) {
            failure(e);
        }
    }

    /** Saves the clipboard's text as a local note marked the way the clipboard view reads it. */
    private void capture() {
        // Read on the main thread; only the first clip item is used, coerced to text.
        ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
        CharSequence raw = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(this);
        // The clipboard text passes through settings.capture before the empty check; a missing
        // clip gives an empty string.
        String value = raw == null ? "" : settings.capture(raw.toString());
        if (value.trim().isEmpty()) {
            Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied on the main thread, so a settings change during the job does not affect it.
        boolean duplicates = settings.duplicates;
        work(() -> {
            // A non-deleted note from the clipboard (Source starting with "Буфер:") with the same
            // text blocks the save; for example, copying the same text twice saves only once,
            // while a copy in the trash does not count.
            if (!duplicates) {
                JSONArray all = store.all();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject old = all.getJSONObject(i);
                    if (!old.optBoolean("Deleted") && old.optString("Source").startsWith("Буфер:") && old.optString("Text").equals(value)) {
                        runOnUiThread(() -> Toast.makeText(this, "Этот текст уже сохранён", Toast.LENGTH_SHORT).show());
                        return;
                    }
                }
            }
            // "Буфер:Android" matches the prefix the duplicate check looks for.
            store.save(Store.fresh().put("Text", value).put("Source", "Буфер:Android"));
            runOnUiThread(() -> {
                Toast.makeText(this, "Сохранено из буфера", Toast.LENGTH_SHORT).show();
                // The list is refreshed only if the library is still the screen shown.
                if (page.equals("library")) library();
            });
        });
    }

    /** The notes copy carries the settings next to the cards; Store.restore ignores the extra key. */
    private void exportNotes() {
        // The store snapshot and the settings go into one JSON, which Backup.process encrypts with
        // the password; the plain bytes are zeroed afterwards and the result waits in pendingCopy
        // until the save picker returns.
        password("Пароль копии заметок", secret -> work(() -> {
            byte[] plain = store.snapshot().put("settings", settings.json()).toString().getBytes(StandardCharsets.UTF_8);
            try { pendingCopy = Backup.process(plain, secret, true); } finally { Arrays.fill(plain, (byte) 0); }
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "zalnerio-notes.bin"), EXPORT_NOTES));
        }));
    }

    /**
     * Reads the whole document into memory in 64 KiB chunks; the loop stops when read returns 0 or
     * -1.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int n; (n = input.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Prefers the provider's display name; when the query fails or gives none, the last path
     * segment is used.
     */
    private String name(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) { }
        return uri.getLastPathSegment();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The Drive consent and vault-save results are handled first, whatever the request code.
        super.onActivityResult(request, result, data);
        driveResult(request, result, data);
        // pendingCopy is taken and cleared for every result, so a cancelled save picker discards
        // the encrypted copy.
        byte[] copy = pendingCopy;
        pendingCopy = null;
        if (result != RESULT_OK || data == null) return;
        // The encrypted copy is written on the worker to the document the user created.
        if (request == EXPORT_NOTES && copy != null) work(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) { out.write(copy); }
            runOnUiThread(() -> Toast.makeText(this, "Копия заметок сохранена", Toast.LENGTH_SHORT).show());
        });
        else if (request == RESTORE_NOTES) password("Пароль копии заметок", secret -> work(() -> {
            JSONObject copied = new JSONObject(new String(Backup.process(read(data.getData()), secret, false), StandardCharsets.UTF_8));
            store.restore(copied);
            JSONObject carried = copied.optJSONObject("settings");
            if (carried != null) AppSettings.from(carried).save(this);
            runOnUiThread(() -> {
                Toast.makeText(this, "Копия заметок восстановлена", Toast.LENGTH_SHORT).show();
                // When settings came with the copy, the background job is rescheduled and the
                // activity recreated so the theme and other values apply; otherwise the library is
                // simply rebuilt.
                if (carried != null) { reschedule(); recreate(); } else library();
            });
        }));
        else if (request == PICK_EXCHANGE) {
            // Several documents arrive in ClipData, a single one in getData.
            ArrayList<Uri> picked = new ArrayList<>();
            if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
            // The exchange password is asked once and used for every picked file.
            password("Пароль обмена", secret -> work(() -> {
                Map<String, byte[]> files = new HashMap<>();
                // Files are keyed by display name, so two picked files with the same name keep
                // only the one read last.
                for (Uri uri : picked) files.put(name(uri), read(uri));
                int received;
                // The mirror receives the files and reports how many cards it accepted; it is
                // closed right after.
                try (WindowsMirror mirror = new WindowsMirror(this, store)) { received = mirror.receive(files, secret); }
                runOnUiThread(() -> {
                    Toast.makeText(this, "Принято карточек: " + received, Toast.LENGTH_SHORT).show();
                    if (page.equals("library")) library();
                });
            }));
        }
    }

    // ---- Settings --------------------------------------------------------------------------

    /**
     * The settings screen is a list of sections; each control saves at once through
     * AppSettings.save. Google Drive and updates open their own screens from the buttons at the
     * top.
     */
    private void preferences() {
        // Each rebuild of this screen reads the current settings field, so the controls show the
        // last saved values.
        page = "settings";
        screen("Настройки");
        pair(button("Google Drive", this::driveScreen), button("Обновления и устройство", this::updatesScreen));
        EditText search = new EditText(this);
        search.setHint("Поиск настроек");
        search.setTextSize(15);
        search.setTextColor(ink);
        search.setHintTextColor(muted);
        body.addView(search);
        TextView nothing = label("Ничего не найдено", 14);
        nothing.setVisibility(View.GONE);
        body.addView(nothing);
        ArrayList<LinearLayout> sections = new ArrayList<>();
        // The sections are both shown in the body and remembered for the search filter.
        sections(sections);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every edit of the search text re-filters the sections at once.
            @Override public void afterTextChanged(Editable s) { filter(sections, s.toString(), nothing); }
        });
    }

    /**
     * Builds every section in order; each control saves through change(), some with a follow-up
     * action.
     */
    private void sections(ArrayList<LinearLayout> out) {
        LinearLayout looks = section(out, "Оформление");
        // Changing the theme recreates the activity, so onCreate applies the new theme and, with
        // restore on, reopens settings.
        choice(looks, "Тема", new String[]{"Как в системе", "Светлая", "Тёмная"}, new String[]{"system", "light", "dark"},
                settings.theme, value -> change(s -> s.theme = value, this::recreate));
        choice(looks, "Размер текста", new String[]{"90 %", "100 %", "110 %", "120 %"}, new String[]{"90", "100", "110", "120"},
                String.valueOf(settings.scale), value -> change(s -> s.scale = Integer.parseInt(value), null));
        choice(looks, "Строк текста в списке", new String[]{"0", "1", "2", "3"}, new String[]{"0", "1", "2", "3"},
                String.valueOf(settings.previewLines), value -> change(s -> s.previewLines = Integer.parseInt(value), null));
        choice(looks, "Сортировка", new String[]{"Сначала изменённые", "Сначала созданные", "По названию"}, new String[]{"updated", "created", "title"},
                settings.sort, value -> change(s -> s.sort = value, null));
        LinearLayout start = section(out, "Запуск");
        // Values 0..4 are the indexes onCreate uses in START_VIEWS and START_NAMES.
        choice(start, "Открывать при запуске", new String[]{"Все заметки", "Избранное", "Из буфера", "Сниппеты", "Новая заметка"}, new String[]{"0", "1", "2", "3", "4"},
                String.valueOf(settings.startMode), value -> change(s -> s.startMode = Integer.parseInt(value), null));
        toggle(start, "Возвращать открытый раздел после перезапуска", settings.restore, on -> change(s -> s.restore = on, null));
        LinearLayout editor = section(out, "Редактор");
        choice(editor, "Курсор при открытии", new String[]{"В тексте", "В названии"}, new String[]{"text", "title"},
                settings.editorFocus, value -> change(s -> s.editorFocus = value, null));
        toggle(editor, "Спрашивать перед закрытием без сохранения", settings.confirmDiscard, on -> change(s -> s.confirmDiscard = on, null));
        LinearLayout clipboard = section(out, "Буфер обмена");
        toggle(clipboard, "Сохранять повторяющийся текст", settings.duplicates, on -> change(s -> s.duplicates = on, null));
        toggle(clipboard, "Обрезать пробелы по краям", settings.trim, on -> change(s -> s.trim = on, null));
        LinearLayout backgroundPart = section(out, "Фоновое получение");
        // Interval values are in minutes, for example "180" for three hours; a change reschedules
        // the background job.
        choice(backgroundPart, "Интервал", new String[]{"15 мин", "30 мин", "60 мин", "3 ч", "6 ч"}, new String[]{"15", "30", "60", "180", "360"},
                String.valueOf(settings.minutes), value -> change(s -> s.minutes = Integer.parseInt(value), this::reschedule));
        // The unmetered-network condition also needs a reschedule to take effect.
        toggle(backgroundPart, "Только через сеть без лимита", settings.unmetered, on -> change(s -> s.unmetered = on, this::reschedule));
        LinearLayout copy = section(out, "Копия заметок");
        copy.addView(button("Сохранить копию заметок", this::exportNotes));
        copy.addView(button("Восстановить копию заметок", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), RESTORE_NOTES)));
    }

    /**
     * The heading is always child 0 of a section, which filter() relies on to tell it from the
     * controls.
     */
    private LinearLayout section(ArrayList<LinearLayout> out, String heading) {
        LinearLayout part = new LinearLayout(this);
        part.setOrientation(LinearLayout.VERTICAL);
        part.setPadding(0, dp(10), 0, dp(4));
        TextView head = label(heading, 18);
        head.setTypeface(null, Typeface.BOLD);
        part.addView(head);
        body.addView(part);
        out.add(part);
        return part;
    }

    /**
     * A current value not among the options shows the first option; for example, a scale of 105
     * shows "90 %" without saving anything.
     */
    private void choice(LinearLayout part, String heading, String[] labels, String[] values, String current, Consumer<String> chosen) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(label(heading, 15));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // Held in an array so the listener can update it and skip re-selecting the same value.
        int[] selected = {Math.max(0, Arrays.asList(values).indexOf(current))};
        spinner.setSelection(selected[0], false);
        spinner.setContentDescription(heading);
        // The spinner reports its first layout as a selection too; only a different value counts.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                if (position != selected[0]) { selected[0] = position; chosen.accept(values[position]); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        row.addView(spinner);
        part.addView(row);
    }

    /**
     * Every change of the box is passed on and saved at once.
     */
    private void toggle(LinearLayout part, String heading, boolean value, Consumer<Boolean> chosen) {
        CheckBox box = check(heading, value);
        box.setOnCheckedChangeListener((ignored, on) -> chosen.accept(on));
        part.addView(box);
    }

    /** Saves a changed copy; the screen's settings change only once the save succeeded. */
    private void change(Consumer<AppSettings> update, Runnable effect) {
        try {
            // A copy made through the JSON form is changed and saved; only after the save succeeds
            // does it become the live settings and run the effect.
            AppSettings next = AppSettings.from(settings.json());
            update.accept(next);
            next.save(this);
            settings = next;
            if (effect != null) effect.run();
        } catch (Exception e) {
            failure(e);
        }
    }

    /** The background conditions apply to the scheduled job only while automatic receiving is on. */
    private void reschedule() {
        // Reads the Drive config on the worker and reschedules only when automatic receiving is
        // on.
        work(() -> { if (DriveConfig.read(this, store).optBoolean("auto")) DriveReceiveJob.schedule(this, true); });
    }

    /**
     * A matching heading shows its whole section; otherwise only the matching controls show,
     * sections with none are hidden, and the "nothing found" line appears when no section remains.
     */
    private void filter(ArrayList<LinearLayout> sections, String search, TextView nothing) {
        boolean any = false;
        for (LinearLayout part : sections) {
            boolean headingMatches = SettingsSearch.matches(SettingsSearch.text(part.getChildAt(0)), search), shown = false;
            for (int i = 1; i < part.getChildCount(); i++) {
                boolean match = headingMatches || SettingsSearch.matches(SettingsSearch.text(part.getChildAt(i)), search);
                part.getChildAt(i).setVisibility(match ? View.VISIBLE : View.GONE);
                shown |= match;
            }
            part.setVisibility(shown ? View.VISIBLE : View.GONE);
            SettingsSearch.highlight(part, search);
            any |= shown;
        }
        nothing.setVisibility(any ? View.GONE : View.VISIBLE);
    }

    // ---- Lifecycle -------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Written on every save, but onCreate reads them back only when the restore setting is on.
        state.putString("page", page);
        state.putString("view", view);
        state.putString("folder", folder);
        state.putString("tag", tag);
        state.putString("query", query);
        state.putString("place", place);
        super.onSaveInstanceState(state);
    }

    /**
     * The flow by page: library closes the app, the editor may ask first, attachment and history
     * return to their note, and every other screen goes to the library.
     */
    @Override
    public void onBackPressed() {
        // The library closes even while it loads; other screens wait for their job.
        if (page.equals("library")) { finish(); return; }
        if (busy) return;
        // The prompt appears only when something changed and the confirm setting is on; otherwise
        // the editor closes at once.
        if (page.equals("editor") && edited() && settings.confirmDiscard) {
            dialog().setMessage("Закрыть заметку без сохранения?")
                    .setPositiveButton("Закрыть", (ignored, value) -> leaveEditor())
                    .setNegativeButton("Продолжить", null)
                    .show();
        } else if (page.equals("editor")) leaveEditor();
        else if (page.equals("attachment") || page.equals("history")) open(note);
        else library();
    }

    /**
     * A card with a Revision goes back to its note screen; a never-saved note returns to the
     * library.
     */
    private void leaveEditor() {
        if (note.has("Revision")) open(note);
        else library();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so it runs only while the activity is in front.
        DeviceControl.start();
        // The licence check limits itself to once in five minutes; a refusal lands in its lastError.
        if (store != null) worker.execute(() -> { try { DeviceControl.refresh(this, store, false); } catch (Exception ignored) { } });
        // Coming back from the queue or another screen picks up changed notes or mirrors.
        if (store != null && page.equals("library") && snapshot != null && !busy) load();
    }

    @Override
    protected void onDestroy() {
        // store.close is queued behind any pending jobs; shutdown then lets them finish but
        // accepts no new work.
        if (store != null) worker.execute(store::close);
        worker.shutdown();
        super.onDestroy();
    }

    // ---- Google Drive, updates, device, vault ----

    private static final int AUTHORIZE = 5401, SAVE_VAULT = 5402;
    // The KDBX bytes waiting for the place the user picks to save them; the result of the last
    // fetch by hand, shown under its button.
    private byte[] vault;
    /**
     * Kept across rebuilds of the Drive screen, so the last manual result stays under its button.
     */
    private String fetched = "";

    @Override
    protected void onPause() {
        DeviceControl.stop(this);
        super.onPause();
    }

    /** Runs show on the main thread if the screen named is still the one shown. */
    private void again(String name, Runnable show) {
        runOnUiThread(() -> { if (page.equals(name) && !isDestroyed()) show.run(); });
    }

    /**
     * Reads the connection and, when connected, the sync summary on the worker; the body == mine
     * check draws only into this instance of the screen, not a newer rebuild.
     */
    private void driveScreen() {
        page = "drive";
        screen("Google Drive");
        TextView state = label("Чтение подключения…", 14);
        body.addView(state);
        LinearLayout mine = body;
        work(() -> {
            JSONObject config = DriveConfig.read(this, store);
            String summary = config.optBoolean("connected") ? SyncIntegrity.summary(SyncIntegrity.read(this, store, config)) : "";
            again("drive", () -> { if (body == mine) driveState(state, config, summary); });
        });
    }

    /**
     * Not connected gives a short explanation and a connect button; connected shows the account,
     * folder, last result, any error and the summary, with the actions below.
     */
    private void driveState(TextView state, JSONObject config, String summary) {
        if (!config.optBoolean("connected")) {
            state.setText("Google Drive не подключён. Библиотека программы для Windows приходит из её папки на Диске, только для чтения; очередь предложений и полученные данные сохраняются.");
            body.addView(button("Подключить Google Drive", this::driveAuthorize));
            return;
        }
        state.setText("Аккаунт: " + config.optString("accountLabel") + "\nПапка: " + config.optString("folder") + "\nПоследнее получение: "
                + (config.optLong("lastSuccess") == 0 ? "ещё не было" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(config.optLong("lastSuccess"))) + " · записей: " + config.optInt("lastCount"))
                + (config.optString("lastError").isEmpty() ? "" : "\nОшибка: " + config.optString("lastError")) + "\n\n" + summary);
        TextView progress = label(fetched, 13);
        // The progress label starts with the last manual result and is updated by the fetch as it
        // runs.
        body.addView(button("Получить сейчас", () -> driveFetch(config, progress)));
        body.addView(progress);
        Switch auto = new Switch(this);
        auto.setText("Фоновое получение");
        auto.setTextColor(ink);
        auto.setChecked(config.optBoolean("auto"));
        // The auto flag is saved for this connection id, and the job is scheduled or cancelled
        // only when the update reports success.
        auto.setOnCheckedChangeListener((ignored, on) -> work(() -> {
            if (DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("auto", on))) DriveReceiveJob.schedule(this, on);
        }));
        body.addView(auto);
        // Vault files and disconnect share a row at the bottom.
        pair(button("Файл сейфа", () -> vaultFiles(config)), button("Отключить", () -> driveDisconnect(config)));
    }

    /**
     * Waits up to 60 seconds for the authorization; a grant needing no user step goes straight to
     * folder selection on the same worker, otherwise the consent screen opens and answers through
     * driveResult under AUTHORIZE.
     */
    private void driveAuthorize() {
        work(() -> {
            AuthorizationResult result = Tasks.await(DriveAuth.request(this, true), 60, TimeUnit.SECONDS);
            if (!result.hasResolution()) driveFolders(result);
            else runOnUiThread(() -> {
                try { startIntentSenderForResult(result.getPendingIntent().getIntentSender(), AUTHORIZE, null, 0, 0, 0); } catch (Exception e) { failure(e); }
            });
        });
    }

    /** On the worker: checks the grant, then offers the library folders of that account. */
    private void driveFolders(AuthorizationResult result) throws Exception {
        // The grant is checked before its token is used for any request.
        DriveAuth.validate(result);
        DriveReadOnly api = new DriveReadOnly(new DriveReadOnly.Https(result.getAccessToken()));
        JSONObject user = api.account();
        JSONArray found = api.folders();
        // The account and the folders found are handed to the main thread to build the choice
        // screen.
        runOnUiThread(() -> driveChoose(user, found));
    }

    /**
     * Shows the account, a password field and one button per found library folder; with no folder
     * it only explains what to do.
     */
    private void driveChoose(JSONObject user, JSONArray found) {
        page = "drive";
        screen("Google Drive");
        body.addView(label("Аккаунт: " + user.optString("emailAddress") + "\n" + (found.length() == 0
                ? "На Диске нет папки библиотеки ZalneRio. Включите обмен в программе для Windows и подключитесь снова."
                : "Введите пароль обмена из программы для Windows и выберите папку обмена."), 14));
        EditText password = new EditText(this);
        password.setHint("Пароль обмена");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTextColor(ink);
        password.setHintTextColor(muted);
        body.addView(password);
        for (int i = 0; i < found.length(); i++) {
            JSONObject folder = found.optJSONObject(i);
            body.addView(button(folder.optString("name"), () -> {
                // A folder cannot be chosen without a password; the toast asks for one.
                if (password.length() == 0) { Toast.makeText(this, "Введите пароль обмена", Toast.LENGTH_SHORT).show(); return; }
                // The password is kept as a String and stored with the connection.
                String secret = password.getText().toString();
                work(() -> {
                    // A fresh connection with a new id, automatic receiving off, a hash of the
                    // account's permission id, the e-mail as label, the folder id and the password
                    // replaces any earlier config.
                    DriveConfig.write(this, store, new JSONObject().put("connected", true).put("connectionId", Store.uuid()).put("auto", false)
                            .put("accountHash", DriveConfig.accountHash(user.getString("permissionId"))).put("accountLabel", user.optString("emailAddress"))
                            .put("folder", folder.getString("id")).put("password", secret));
                    fetched = "";
                    again("drive", this::driveScreen);
                });
            }));
        }
    }

    /**
     * Fetches by hand: progress texts from the API arrive through runOnUiThread, and the Drive
     * screen is rebuilt when the fetch ends either way.
     */
    private void driveFetch(JSONObject config, TextView progress) {
        progress.setText("Получение…");
        work(() -> {
            try {
                DriveReadOnly api = new DriveReadOnly(new DriveReadOnly.Https(DriveAuth.backgroundToken(this)), text -> runOnUiThread(() -> progress.setText(text)));
                // The count is kept in fetched so the rebuilt screen still shows it.
                fetched = "Получено записей: " + DrivePull.run(this, store, config, api, () -> { if (isDestroyed()) throw new InterruptedIOException("Получение отменено"); });
            } catch (Exception e) {
                // Neither DrivePull nor the token request records a failure; the state shows it.
                fetched = "";
                // The error is written under this connection's id so the rebuilt screen shows it,
                // then rethrown so work() shows the dialog too.
                DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("lastError", message(e)));
                throw e;
            } finally {
                again("drive", this::driveScreen);
            }
        });
    }

    /** The received data and the queue stay; only the connection, its token and the job end. */
    private void driveDisconnect(JSONObject config) {
        // First marks the connection off and cancels the job, then asks for the current token and
        // invalidates it; the notes and the queue are left alone.
        work(() -> {
            DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("connected", false).put("auto", false));
            DriveReceiveJob.schedule(this, false);
            String token = Tasks.await(DriveAuth.request(this), 60, TimeUnit.SECONDS).getAccessToken();
            if (token != null) DriveAuth.invalidate(this, token);
            again("drive", this::driveScreen);
        });
    }

    private void vaultFiles(JSONObject config) {
        work(() -> {
            // Lists the vault packets found in the received Drive data, read on the worker.
            JSONArray packets = VaultReceive.packets(new CloudArchive(this, store, config));
            again("drive", () -> {
                page = "vault";
                screen("Файл сейфа");
                body.addView(label(packets.length() == 0 ? "В полученной копии нет файла сейфа. Выполните получение данных."
                        : "Выберите пакет сейфа: он откроется паролем обмена и сохранится как файл KDBX.", 14));
                for (int i = 0; i < packets.length(); i++) {
                    JSONObject entry = packets.optJSONObject(i);
                    body.addView(button(entry.optString("name"), () -> work(() -> {
                        // Opens the chosen packet with the stored exchange password; the check
                        // stops it when the activity is gone.
                        byte[] kdbx = VaultReceive.open(new CloudArchive(this, store, config), entry, config.getString("password").toCharArray(),
                                () -> { if (isDestroyed()) throw new InterruptedIOException("Открытие отменено"); });
                        runOnUiThread(() -> {
                            // The KDBX bytes wait in vault until the save picker returns under
                            // SAVE_VAULT.
                            vault = kdbx;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "vault.kdbx"), SAVE_VAULT);
                        });
                    })));
                }
            });
        });
    }

    /**
     * Called first from onActivityResult for every result; it acts only on its own two request
     * codes.
     */
    private void driveResult(int request, int result, Intent data) {
        if (request == AUTHORIZE && result == RESULT_OK)
            work(() -> driveFolders(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data)));
        // Anything but a vault save, or a save with no bytes waiting, ends here.
        if (request != SAVE_VAULT || vault == null) return;
        byte[] kdbx = vault;
        vault = null;
        // A cancelled picker, or one returning no document, zeroes the KDBX bytes without writing
        // them.
        if (result != RESULT_OK || data == null || data.getData() == null) { Arrays.fill(kdbx, (byte) 0); return; }
        work(() -> {
            // The bytes are zeroed after the write, whether it succeeded or threw.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) { out.write(kdbx); }
            finally { Arrays.fill(kdbx, (byte) 0); }
            runOnUiThread(() -> Toast.makeText(this, "Файл сейфа сохранён", Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * The channel switch, the installed version and, once read on the worker, the update state and
     * the device registration.
     */
    private void updatesScreen() {
        page = "updates";
        screen("Обновления и устройство");
        Switch beta = new Switch(this);
        beta.setText("Бета-версии");
        beta.setTextColor(ink);
        // The switch is on when the stored channel is "beta".
        beta.setChecked(AppUpdates.channel(this).equals("beta"));
        // The last result belongs to the other channel, so it is dropped with the switch.
        beta.setOnCheckedChangeListener((ignored, on) -> { AppUpdates.prefs(this).edit().putString("channel", on ? "beta" : "stable").remove("envelope").apply(); updatesScreen(); });
        body.addView(beta);
        TextView state = label("Установлена версия " + AppUpdates.version(this), 14);
        body.addView(state);
        LinearLayout mine = body;
        work(() -> {
            // The cached update result and the device state are read on the worker; body == mine
            // keeps them out of a newer rebuild.
            AppUpdates last = AppUpdates.cached(this);
            JSONObject device = DeviceControl.state(this, store);
            again("updates", () -> { if (body == mine) updatesState(state, last, device); });
        });
    }

    private void updatesState(TextView state, AppUpdates last, JSONObject device) {
        // No stored envelope means no check yet; otherwise the text is either the newer version
        // with its notes or "no new versions".
        boolean newer = AppUpdates.newer(this, last);
        state.append(!AppUpdates.prefs(this).contains("envelope") ? "\nОбновления ещё не проверялись."
                : newer ? "\nДоступна версия " + last.version + "\n" + last.notes : "\nНовых версий нет.");
        // A downloaded update is looked for under the cache directory's updates folder by its file
        // name.
        File file = newer ? new File(getCacheDir(), "updates/" + last.filename) : null;
        // Three cases: the file is already there, so install; a newer version is known but not
        // downloaded, so download; or only a check is offered.
        if (file != null && file.exists()) pair(button("Проверить", this::updatesCheck), button("Установить", () -> AppUpdates.install(this, file)));
        else if (newer) pair(button("Проверить", this::updatesCheck), button("Скачать", () -> updatesDownload(last, state)));
        else body.addView(button("Проверить", this::updatesCheck));
        String registration = DeviceControl.description(device);
        // The device's last error is appended only when the description does not already contain
        // it.
        if (!device.optString("lastError").isEmpty() && !registration.contains(device.optString("lastError"))) registration += "\n" + device.optString("lastError");
        body.addView(label("Регистрация устройства\n" + registration, 14));
        body.addView(button("Обновить регистрацию", () -> work(() -> {
            // Forces a registration refresh and rebuilds the screen whether it succeeded or threw.
            try { DeviceControl.refresh(this, store, true); } finally { again("updates", this::updatesScreen); }
        })));
    }

    /**
     * Checks for updates on the worker and rebuilds the screen afterwards even on failure, while
     * the error still reaches the dialog.
     */
    private void updatesCheck() {
        work(() -> {
            try { AppUpdates.check(this); } finally { again("updates", this::updatesScreen); }
        });
    }

    /**
     * Adds a cancel button and starts the download on the worker; the screen is rebuilt when it
     * ends, cancelled or not.
     */
    private void updatesDownload(AppUpdates update, TextView state) {
        // Shared with the download, which receives it as its cancellation flag.
        AtomicBoolean cancelled = new AtomicBoolean();
        Button cancel = button("Отменить загрузку", () -> { });
        // Not blocked while the download keeps the screen busy.
        cancel.setOnClickListener((ignored) -> cancelled.set(true));
        body.addView(cancel);
        state.append("\nЗагрузка…");
        work(() -> {
            try { update.download(this, cancelled); } finally { again("updates", this::updatesScreen); }
        });
    }
}
