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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private interface Work { void run() throws Exception; }
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private AppSettings settings = new AppSettings();
    private LinearLayout body;
    private LibrarySnapshot snapshot;
    // The open library view: smart view ("", favorite, clipboard, snippets, untagged, trash,
    // conflicts, set:X, filter:X), folder, tag and search text.
    private String view = "", folder = "", tag = "", query = "";
    private int jobs;
    // Raised by every new library load, so an older load still running stops.
    private int generation;
    private boolean busy;
    private boolean dark;
    private int ink, background, surface, muted;
    // Name of the screen currently shown: library, settings, note, editor.
    private String page = "library";

    @Override
    public void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate; if the settings cannot be read, the
        // manifest's theme and the defaults stay.
        try {
            settings = AppSettings.read(this);
            dark = settings.theme.equals("dark") || settings.theme.equals("system")
                    && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            setTheme(getResources().getIdentifier(dark ? "AppThemeDark" : "AppTheme", "style", getPackageName()));
        } catch (Exception ignored) { }
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        ink = dark ? 0xFFF0F1F3 : 0xFF202327;
        background = dark ? 0xFF202224 : 0xFFF3F4F6;
        surface = dark ? 0xFF2B2E31 : 0xFFFFFFFF;
        muted = dark ? 0xFFAFB6C1 : 0xFF59626F;
        try {
            store = new Store(this);
            library();
        } catch (Exception e) {
            failure(e);
        }
    }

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
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x22000000), fill, null));
        view.setContentDescription(value);
        view.setTooltipText(value);
        view.setOnLongClickListener((ignored) -> { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); return true; });
        // Taps are ignored while a background job is running.
        view.setOnClickListener((ignored) -> { if (!busy) action.run(); });
        return view;
    }

    private void pair(Button left, Button right) {
        LinearLayout row = new LinearLayout(this);
        row.addView(left, new LinearLayout.LayoutParams(0, dp(38), 1));
        row.addView(right, new LinearLayout.LayoutParams(0, dp(38), 1));
        body.addView(row);
    }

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
        Button back = button("‹", this::onBackPressed);
        back.setContentDescription("Назад");
        back.setTooltipText("Вернуться к библиотеке или закрыть приложение");
        header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView heading = label(title, 22);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);
    }

    private void work(Work action) {
        busy = true;
        jobs++;
        worker.execute(() -> {
            try {
                action.run();
            } catch (InterruptedIOException | CancellationException stopped) {
                // A load replaced by a newer one ends quietly.
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) failure(e); });
            } finally {
                runOnUiThread(() -> busy = --jobs > 0);
            }
        });
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this) {
            @Override public AlertDialog show() {
                AlertDialog shown = super.show();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button pressed = shown.getButton(which);
                    if (pressed == null) continue;
                    pressed.setTooltipText(pressed.getText());
                    pressed.setContentDescription(pressed.getText());
                    pressed.setOnLongClickListener((ignored) -> { Toast.makeText(MainActivity.this, pressed.getText(), Toast.LENGTH_SHORT).show(); return true; });
                }
                return shown;
            }
        };
    }

    private void failure(Exception e) {
        busy = false;
        dialog().setTitle("Библиотека")
                .setMessage(e.getMessage() == null ? "Не удалось выполнить действие. Данные сохранены." : e.getMessage())
                .setPositiveButton("Понятно", (ignored, value) -> { if (store == null) finish(); })
                .show();
    }

    // ---- Library -------------------------------------------------------------------------

    private void library() {
        page = "library";
        screen("Библиотека");
        pair(button("Разделы", () -> { }), button("Настройки", this::preferences));
        EditText search = new EditText(this);
        search.setHint("Поиск");
        search.setText(query);
        search.setTextSize(15);
        search.setTextColor(ink);
        search.setHintTextColor(muted);
        body.addView(search);
        TextView status = label("Чтение библиотеки…", 13);
        body.addView(status);
        ListView list = new ListView(this);
        body.addView(list, new LinearLayout.LayoutParams(-1, dp(480)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { query = s.toString(); load(status, list); }
        });
        load(status, list);
    }

    /**
     * Rebuilds the snapshot only when the local change stamp differs from the one it was built
     * from; otherwise only searches it again. The first 24 local notes are shown while the rest
     * are read.
     */
    private void load(TextView status, ListView list) {
        int mine = ++generation;
        BooleanSupplier cancelled = () -> mine != generation || isDestroyed();
        String q = query, f = folder, t = tag, v = view;
        work(() -> {
            String stamp = String.valueOf(store.changeStamp());
            LibrarySnapshot current = snapshot;
            if (current == null || !current.stamp.equals(stamp)) {
                JSONArray notes = store.all(cancelled, first -> runOnUiThread(() -> {
                    if (!cancelled.getAsBoolean()) rows(list, first(first), status, "Чтение библиотеки…");
                }));
                current = new LibrarySnapshot(stamp, 0, notes, WindowsCatalog.from(new JSONArray()), cancelled);
            }
            ArrayList<JSONObject> found = current.search(q, f, t, v, cancelled);
            settings.order(found, cancelled);
            LibrarySnapshot built = current;
            runOnUiThread(() -> {
                if (cancelled.getAsBoolean()) return;
                snapshot = built;
                rows(list, found, status, "Записей: " + found.size());
            });
        });
    }

    private static ArrayList<JSONObject> first(JSONArray notes) {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < notes.length(); i++) out.add(notes.optJSONObject(i));
        return out;
    }

    private void rows(ListView list, ArrayList<JSONObject> notes, TextView status, String summary) {
        status.setText(summary);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return notes.size(); }
            @Override public Object getItem(int position) { return notes.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View cached, ViewGroup parent) {
                TextView row = cached instanceof TextView ? (TextView) cached : label("", 16);
                JSONObject note = notes.get(position);
                row.setText(LibraryNavigation.title(note));
                row.setPadding(dp(10), dp(10), dp(10), dp(10));
                return row;
            }
        });
    }

    // ---- Settings ------------------------------------------------------------------------

    private void preferences() {
        page = "settings";
        screen("Настройки");
    }

    @Override
    public void onBackPressed() {
        if (busy && !page.equals("library")) return;
        if (page.equals("library")) finish();
        else library();
    }

    @Override
    protected void onDestroy() {
        if (store != null) worker.execute(store::close);
        worker.shutdown();
        super.onDestroy();
    }
}
