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
import android.text.InputType;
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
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
        pair(button("Google Drive", this::driveScreen), button("Обновления и устройство", this::updatesScreen));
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

    // ---- Google Drive, updates, device, vault ----

    private static final int AUTHORIZE = 5401, SAVE_VAULT = 5402;
    // The KDBX bytes waiting for the place the user picks to save them; the result of the last
    // fetch by hand, shown under its button.
    private byte[] vault;
    private String fetched = "";

    @Override
    protected void onResume() {
        super.onResume();
        DeviceControl.start();
        // The licence check limits itself to once in five minutes; a refusal lands in its lastError.
        if (store != null) worker.execute(() -> { try { DeviceControl.refresh(this, store, false); } catch (Exception ignored) { } });
    }

    @Override
    protected void onPause() {
        DeviceControl.stop(this);
        super.onPause();
    }

    /** Runs show on the main thread if the screen named is still the one shown. */
    private void again(String name, Runnable show) {
        runOnUiThread(() -> { if (page.equals(name) && !isDestroyed()) show.run(); });
    }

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
        body.addView(button("Получить сейчас", () -> driveFetch(config, progress)));
        body.addView(progress);
        Switch auto = new Switch(this);
        auto.setText("Фоновое получение");
        auto.setTextColor(ink);
        auto.setChecked(config.optBoolean("auto"));
        auto.setOnCheckedChangeListener((ignored, on) -> work(() -> {
            if (DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("auto", on))) DriveReceiveJob.schedule(this, on);
        }));
        body.addView(auto);
        pair(button("Файл сейфа", () -> vaultFiles(config)), button("Отключить", () -> driveDisconnect(config)));
    }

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
        DriveAuth.validate(result);
        DriveReadOnly api = new DriveReadOnly(new DriveReadOnly.Https(result.getAccessToken()));
        JSONObject user = api.account();
        JSONArray found = api.folders();
        runOnUiThread(() -> driveChoose(user, found));
    }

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
                if (password.length() == 0) { Toast.makeText(this, "Введите пароль обмена", Toast.LENGTH_SHORT).show(); return; }
                String secret = password.getText().toString();
                work(() -> {
                    DriveConfig.write(this, store, new JSONObject().put("connected", true).put("connectionId", Store.uuid()).put("auto", false)
                            .put("accountHash", DriveConfig.accountHash(user.getString("permissionId"))).put("accountLabel", user.optString("emailAddress"))
                            .put("folder", folder.getString("id")).put("password", secret));
                    fetched = "";
                    again("drive", this::driveScreen);
                });
            }));
        }
    }

    private void driveFetch(JSONObject config, TextView progress) {
        progress.setText("Получение…");
        work(() -> {
            try {
                DriveReadOnly api = new DriveReadOnly(new DriveReadOnly.Https(DriveAuth.backgroundToken(this)), text -> runOnUiThread(() -> progress.setText(text)));
                fetched = "Получено записей: " + DrivePull.run(this, store, config, api, () -> { if (isDestroyed()) throw new InterruptedIOException("Получение отменено"); });
            } catch (Exception e) {
                // Neither DrivePull nor the token request records a failure; the state shows it.
                fetched = "";
                DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("lastError",
                        e.getMessage() == null ? "Не удалось выполнить действие. Данные сохранены." : e.getMessage()));
                throw e;
            } finally {
                again("drive", this::driveScreen);
            }
        });
    }

    /** The received data and the queue stay; only the connection, its token and the job end. */
    private void driveDisconnect(JSONObject config) {
        work(() -> {
            DriveConfig.update(this, store, config.optString("connectionId"), new JSONObject().put("connected", false));
            DriveReceiveJob.schedule(this, false);
            String token = Tasks.await(DriveAuth.request(this), 60, TimeUnit.SECONDS).getAccessToken();
            if (token != null) DriveAuth.invalidate(this, token);
            again("drive", this::driveScreen);
        });
    }

    private void vaultFiles(JSONObject config) {
        work(() -> {
            JSONArray packets = VaultReceive.packets(new CloudArchive(this, store, config));
            again("drive", () -> {
                page = "vault";
                screen("Файл сейфа");
                body.addView(label(packets.length() == 0 ? "В полученной копии нет файла сейфа. Выполните получение данных."
                        : "Выберите пакет сейфа: он откроется паролем обмена и сохранится как файл KDBX.", 14));
                for (int i = 0; i < packets.length(); i++) {
                    JSONObject entry = packets.optJSONObject(i);
                    body.addView(button(entry.optString("name"), () -> work(() -> {
                        byte[] kdbx = VaultReceive.open(new CloudArchive(this, store, config), entry, config.getString("password").toCharArray(),
                                () -> { if (isDestroyed()) throw new InterruptedIOException("Открытие отменено"); });
                        runOnUiThread(() -> {
                            vault = kdbx;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "vault.kdbx"), SAVE_VAULT);
                        });
                    })));
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AUTHORIZE && result == RESULT_OK)
            work(() -> driveFolders(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data)));
        if (request != SAVE_VAULT || vault == null) return;
        byte[] kdbx = vault;
        vault = null;
        if (result != RESULT_OK || data == null || data.getData() == null) { Arrays.fill(kdbx, (byte) 0); return; }
        work(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) { out.write(kdbx); }
            finally { Arrays.fill(kdbx, (byte) 0); }
            runOnUiThread(() -> Toast.makeText(this, "Файл сейфа сохранён", Toast.LENGTH_SHORT).show());
        });
    }

    private void updatesScreen() {
        page = "updates";
        screen("Обновления и устройство");
        Switch beta = new Switch(this);
        beta.setText("Бета-версии");
        beta.setTextColor(ink);
        beta.setChecked(AppUpdates.channel(this).equals("beta"));
        // The last result belongs to the other channel, so it is dropped with the switch.
        beta.setOnCheckedChangeListener((ignored, on) -> { AppUpdates.prefs(this).edit().putString("channel", on ? "beta" : "stable").remove("envelope").apply(); updatesScreen(); });
        body.addView(beta);
        TextView state = label("Установлена версия " + AppUpdates.version(this), 14);
        body.addView(state);
        LinearLayout mine = body;
        work(() -> {
            AppUpdates last = AppUpdates.cached(this);
            JSONObject device = DeviceControl.state(this, store);
            again("updates", () -> { if (body == mine) updatesState(state, last, device); });
        });
    }

    private void updatesState(TextView state, AppUpdates last, JSONObject device) {
        boolean newer = AppUpdates.newer(this, last);
        state.append(!AppUpdates.prefs(this).contains("envelope") ? "\nОбновления ещё не проверялись."
                : newer ? "\nДоступна версия " + last.version + "\n" + last.notes : "\nНовых версий нет.");
        File file = newer ? new File(getCacheDir(), "updates/" + last.filename) : null;
        if (file != null && file.exists()) pair(button("Проверить", this::updatesCheck), button("Установить", () -> AppUpdates.install(this, file)));
        else if (newer) pair(button("Проверить", this::updatesCheck), button("Скачать", () -> updatesDownload(last, state)));
        else body.addView(button("Проверить", this::updatesCheck));
        String registration = DeviceControl.description(device);
        if (!device.optString("lastError").isEmpty() && !registration.contains(device.optString("lastError"))) registration += "\n" + device.optString("lastError");
        body.addView(label("Регистрация устройства\n" + registration, 14));
        body.addView(button("Обновить регистрацию", () -> work(() -> {
            try { DeviceControl.refresh(this, store, true); } finally { again("updates", this::updatesScreen); }
        })));
    }

    private void updatesCheck() {
        work(() -> {
            try { AppUpdates.check(this); } finally { again("updates", this::updatesScreen); }
        });
    }

    private void updatesDownload(AppUpdates update, TextView state) {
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
