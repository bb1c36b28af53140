/*
 * Holds the user's preferences with their defaults and sorts note JSON objects by a chosen mode.
 * read copies every stored preference into a JSONObject and passes it to from, which checks each
 * value against its allowed set and falls back to the default when it doesn't fit. save goes the
 * other way through json, writing each key with the put method that matches its runtime type. The
 * two order methods precompute one sort key per note, then sort with optional favourite grouping
 * and a note-id tie-break.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.Collator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppSettings {
    String theme = "system";
    String sort = "updated";
    String editorFocus = "text";
    boolean restore = true;
    boolean duplicates = true;
    boolean trim;
    boolean confirmDiscard = true;
    boolean unmetered;
    /**
     * Percentage text scale; from accepts only 90, 100, 110 or 120 and turns anything else into
     * 100.
     */
    int scale = 100;
    int previewLines = 2;
    /**
     * from keeps this within 0 to 4, resetting anything outside that range to 0.
     */
    int startMode;
    /**
     * from allows only 15, 30, 60, 180 or 360; for example a stored 45 becomes 15.
     */
    int minutes = 15;

    static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Every stored entry is copied, including keys from does not read, which are then simply
     * ignored.
     */
    static AppSettings read(Context ctx) throws Exception {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : preferences(ctx).getAll().entrySet())
            object.put(entry.getKey(), entry.getValue());
        return from(object);
    }

    /**
     * Linear scan over the candidates; with no candidates it returns false.
     */
    static boolean oneOf(int value, int... values) {
        for (int item : values) if (item == value) return true;
        return false;
    }

    /**
     * Missing keys take the opt default and wrong values are replaced, so the result is always
     * within the ranges the rest of the class expects; a textScale of 105, for instance, ends up
     * as 100.
     */
    static AppSettings from(JSONObject object) {
        AppSettings settings = new AppSettings();
        settings.theme = object.optString("theme", "system");
        if (!Arrays.asList("system", "light", "dark").contains(settings.theme))
            settings.theme = "system";
        settings.restore = object.optBoolean("restore", true);
        settings.scale = object.optInt("textScale", 100);
        if (!oneOf(settings.scale, 90, 100, 110, 120)) settings.scale = 100;
        settings.previewLines = object.optInt("previewLines", 2);
        if (settings.previewLines < 0 || settings.previewLines > 3)
            settings.previewLines = 2;
        settings.sort = object.optString("sort", "updated");
        if (!Arrays.asList("updated", "created", "title").contains(settings.sort))
            settings.sort = "updated";
        settings.startMode = object.optInt("startMode", 0);
        if (settings.startMode < 0 || settings.startMode > 4) settings.startMode = 0;
        settings.editorFocus = object.optString("editorFocus", "text");
        // Anything other than exactly "title", including "TITLE", becomes "text".
        if (!settings.editorFocus.equals("title")) settings.editorFocus = "text";
        settings.duplicates = object.optBoolean("clipboardDuplicates", true);
        settings.trim = object.optBoolean("clipboardTrim", false);
        settings.confirmDiscard = object.optBoolean("confirmDiscard", true);
        settings.minutes = object.optInt("backgroundMinutes", 15);
        if (!oneOf(settings.minutes, 15, 30, 60, 180, 360)) settings.minutes = 15;
        settings.unmetered = object.optBoolean("backgroundUnmetered", false);
        return settings;
    }

    /**
     * The key names differ from the field names (textScale, clipboardTrim and so on) but match the
     * ones from reads, so a save followed by read round-trips.
     */
    JSONObject json() throws Exception {
        return new JSONObject()
            .put("theme", theme).put("restore", restore).put("textScale", scale)
            .put("previewLines", previewLines).put("sort", sort)
            .put("startMode", startMode).put("editorFocus", editorFocus)
            .put("clipboardDuplicates", duplicates).put("clipboardTrim", trim)
            .put("confirmDiscard", confirmDiscard).put("backgroundMinutes", minutes)
            .put("backgroundUnmetered", unmetered);
    }

    void save(Context ctx) throws Exception {
        JSONObject object = json();
        SharedPreferences.Editor editor = preferences(ctx).edit();
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = object.get(name);
            // Booleans and integers get typed puts; every other value is treated as a string,
            // which covers the theme, sort and editorFocus fields.
            if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(name, (Integer) value);
            else editor.putString(name, (String) value);
        }
        // commit writes synchronously and reports failure, which is turned into an IOException
        // instead of being lost.
        if (!editor.commit()) throw new IOException(
            "Настройки не сохранены; проверьте свободное место");
    }

    String capture(String text) {
        return trim ? text.trim() : text;
    }

    /**
     * A missing key gives an empty string, which fails to parse, so that note gets Long.MIN_VALUE
     * and lands last in newest-first modes and first in oldest-first modes.
     */
    private static long time(JSONObject note, String key) {
        try {
            return Instant.parse(note.optString(key)).toEpochMilli();
        } catch (Exception exception) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Uses the saved sort mode and no favourite grouping.
     */
    void order(ArrayList<JSONObject> notes, BooleanSupplier cancelled) {
        order(notes, cancelled, sort, false);
    }

    void order(ArrayList<JSONObject> notes, BooleanSupplier cancelled,
               String requestedMode, boolean pinnedFirst) {
        // Unknown requested modes fall back to the saved sort, which from has already limited to
        // updated, created or title.
        String mode = Arrays.asList("updated", "updated-oldest", "created",
            "oldest", "title", "title-desc").contains(requestedMode)
            ? requestedMode : sort;
        // Keys are computed once per note and looked up by object identity, so the comparator does
        // no parsing.
        IdentityHashMap<JSONObject, Long> times = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, String> titles = new IdentityHashMap<>();
        for (JSONObject note : notes) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            // Only created and oldest use the Created timestamp; every other mode reads Updated.
            times.put(note, time(note, mode.equals("created") || mode.equals("oldest")
                ? "Created" : "Updated"));
            if (mode.startsWith("title")) titles.put(note, LibraryNavigation.title(note));
        }
        Collator collator = Collator.getInstance(new Locale("ru"));
        // SECONDARY strength makes title comparison ignore case but not accents.
        collator.setStrength(Collator.SECONDARY);
        notes.sort((left, right) -> {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            // Favourites are grouped before the mode-specific comparison, so the reversal below
            // never moves them after other notes.
            if (pinnedFirst && left.optBoolean("Favorite")
                    != right.optBoolean("Favorite"))
                return left.optBoolean("Favorite") ? -1 : 1;
            // Times compare right against left, giving newest first; with times 2000 and 1000,
            // Long.compare(1000, 2000) is -1, so the 2000 note comes first.
            int result = mode.startsWith("title")
                ? collator.compare(titles.get(left), titles.get(right))
                : Long.compare(times.get(right), times.get(left));
            // These modes negate the primary result only; the id tie-break below keeps its
            // ascending direction.
            if (mode.equals("oldest") || mode.equals("updated-oldest")
                    || mode.equals("title-desc")) result = -result;
            // Equal keys fall back to the note id so the order is stable.
            return result != 0 ? result
                : left.optString("Id").compareTo(right.optString("Id"));
        });
    }
}
