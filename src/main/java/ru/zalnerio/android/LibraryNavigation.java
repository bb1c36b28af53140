/*
 * Derives navigation data from note JSONObjects without holding state: a note's folder, its tag
 * set or display-ordered tag list, whether it passes a folder, tag and smart-view filter, the
 * folder tree for a note array, and the preview and title shown for it. Tags come from three
 * places, the delimited Tags string, the Tag of Marks entries and the Value of Annotations entries
 * whose Kind is tag, and tags() and orderedTags() read them the same way. matches() calls folder()
 * and tags(), and title() builds on preview().
 */
package ru.zalnerio.android;

import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Чистые вычисления библиотеки без состояния экрана. */
final class LibraryNavigation {
    static String folder(JSONObject n) {
        return WindowsCatalog.path(n.optString("Folder"));
    }

    static java.util.Set<String> tags(JSONObject n) {
        // Case-insensitive ordering makes tags differing only in case a single entry that keeps
        // the spelling added first, and contains() finds it in any case.
        java.util.Set<String> result = new TreeSet<>(
                String.CASE_INSENSITIVE_ORDER);
        // Splits on comma, semicolon or newline; for "a, b;;c" the empty piece is dropped after
        // trimming, giving a, b and c.
        for (String part : n.optString("Tags").split("[,;\\n]")) {
            if (!part.trim().isEmpty()) result.add(part.trim());
        }
        for (String field : new String[] {"Marks", "Annotations"}) {
            JSONArray array = n.optJSONArray(field);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.optJSONObject(i);
                if (value == null) {
                    continue;
                }
                String tag = field.equals("Marks")
                        ? value.optString("Tag")
                        : value.optString("Kind").equals("tag") ? value.optString("Value") : "";
                if (!tag.isEmpty()) {
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /** Явные теги, затем теги из Marks и Annotations по первому появлению;
     * теги из TagOrder идут первыми в заданном там порядке. */
    static java.util.List<String> orderedTags(JSONObject n) {
        // Keys are lower-cased with ROOT so a later duplicate in another case is ignored by
        // putIfAbsent, while the first spelling is kept as the value.
        java.util.LinkedHashMap<String, String> index =
                new java.util.LinkedHashMap<String, String>();
        for (String part : n.optString("Tags").split("[,;\\n]")) {
            if (!part.trim().isEmpty()) {
                index.putIfAbsent(part.trim().toLowerCase(Locale.ROOT),
                        part.trim());
            }
        }
        for (String field : new String[] {"Marks", "Annotations"}) {
            JSONArray array = n.optJSONArray(field);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.optJSONObject(i);
                if (value == null) {
                    continue;
                }
                String tag = field.equals("Marks")
                        ? value.optString("Tag")
                        : value.optString("Kind").equals("tag")
                                ? value.optString("Value") : "";
                if (!tag.isEmpty()) {
                    index.putIfAbsent(tag.toLowerCase(Locale.ROOT), tag);
                }
            }
        }
        java.util.ArrayList<String> result =
                new java.util.ArrayList<String>();
        JSONArray order = n.optJSONArray("TagOrder");
        if (order != null) {
            for (int i = 0; i < order.length(); i++) {
                // Removing the matched entry places each TagOrder tag once, skips names not
                // present, and leaves the rest in first-seen order; for Tags "b, A" and TagOrder
                // ["a"] the result is [A, b].
                String tag = index.remove(order.optString(i)
                        .toLowerCase(Locale.ROOT));
                if (tag != null) result.add(tag);
            }
        }
        result.addAll(index.values());
        return result;
    }

    static boolean matches(JSONObject n, String folder, String tag, String smart) {
        // The folder filter accepts the folder itself or any descendant, ignoring case: "Work"
        // passes "work" and "Work/Plans" but not "Workshop".
        if (!folder.isEmpty() && !folder(n).equalsIgnoreCase(folder)
                && !folder(n).toLowerCase(Locale.ROOT).startsWith(
                        folder.toLowerCase(Locale.ROOT) + "/")) return false;
        if (!tag.isEmpty() && !tags(n).contains(tag)) return false;
        boolean deleted = n.optBoolean("Deleted") || n.optBoolean("Purged");
        // A smart value of "set:X" selects non-deleted notes whose SnippetSet equals X ignoring
        // case.
        if (smart.startsWith("set:")) {
            return !deleted && n.optString("SnippetSet").equalsIgnoreCase(smart.substring(4));
        }
        switch (smart) {
            case "clipboard":
                return !deleted && n.optString("Source").startsWith("Буфер:");
            case "snippets":
                return !deleted && (!n.optString("Abbreviation").isEmpty()
                        || !n.optString("SnippetSet").isEmpty());
            case "untagged":
                return tags(n).isEmpty() && !deleted;
            case "trash":
                return deleted;
            case "favorite":
                return n.optBoolean("Favorite") && !deleted;
            case "conflicts":
                return !deleted && (n.optBoolean("_HasConflicts")
                        || n.optBoolean("_Conflict"));
            // Any other smart value, including an empty one, only hides deleted or purged notes.
            default:
                return !deleted;
        }
    }

    static void addFolder(java.util.Set<String> folders, String folder) {
        // Backslashes become slashes and outer slashes are trimmed, so "\Work\Plans\" is handled
        // as "Work/Plans", and the loop then adds "Work/Plans" followed by "Work".
        String value = folder.replace('\\', '/').replaceAll("^/+|/+$", "");
        while (!value.isEmpty()) {
            // Removing before adding moves an already present folder to the end of an
            // insertion-ordered set such as LinkedHashSet; a sorted set is unaffected.
            folders.remove(value);
            folders.add(value);
            int slash = value.lastIndexOf('/');
            value = slash < 0 ? "" : value.substring(0, slash);
        }
    }
    /**
     * Every folder and each of its ancestors is added; the case-insensitive TreeSet sorts them and
     * merges paths differing only in case, and getJSONObject throws JSONException when an entry is
     * not an object.
     */
    static SortedSet<String> folders(JSONArray source) throws JSONException {
        SortedSet<String> ordered = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < source.length(); i++) {
            String folder = folder(source.getJSONObject(i));
            while (!folder.isEmpty()) {
                ordered.add(folder);
                int slash = folder.lastIndexOf('/');
                folder = slash < 0 ? "" : folder.substring(0, slash);
            }
        }
        return ordered;
    }

    static String preview(JSONObject note) {
        JSONArray array = note.optJSONArray("Annotations");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Only an attached spoiler on the body field hides the text; a Detached one, or a
                // spoiler on another field, leaves the preview as Text.
                if (item != null && item.optString("Field").equals("body")
                        && item.optString("Kind").equals("spoiler")
                        && !item.optBoolean("Detached")) {
                    return "Скрытый текст · откройте карточку";
                }
            }
        }
        return note.optString("Text");
    }

    static String title(JSONObject n) {
        String explicit = n.optString("Title").trim();
        if (!explicit.isEmpty()) return explicit;

        String body = preview(n);
        // Only the first 512 characters are examined, and their first line, cut to 80 characters,
        // becomes the title; for "  Hello\nWorld" it is "Hello".
        String head = body.substring(0, Math.min(512, body.length())).trim();
        if (head.isEmpty()) return "Без названия";
        String first = head.split("\\R", 2)[0];
        return first.substring(0, Math.min(80, first.length()));
    }
}
