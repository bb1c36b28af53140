/*
 * Precomputes, for each note in a JSONArray, its folder, tag set and a lower-cased search string,
 * then answers searches by scanning those rows. The constructor and search() both poll a
 * BooleanSupplier and abort with InterruptedIOException when it reports true. Rows keep references
 * to the original note objects, so the cached folder, tags and search text reflect the notes as
 * they were at construction.
 */
package ru.zalnerio.android;

import org.json.JSONArray;
import org.json.JSONObject;

/** Поисковый индекс заметок; найденные JSONObject остаются ссылками на
 * исходные объекты, теневая копия данных не создаётся. */
final class LibrarySnapshot {
    final String stamp;
    final int mode;
    final JSONArray notes;
    final WindowsCatalog catalog;
    /**
     * One precomputed note; folder and tags are cached from LibraryNavigation so search() does not
     * recompute them for each query.
     */
    private static final class Row {
        JSONObject note;
        String folder;
        String search;
        java.util.Set<String> tags;
    }
    private final java.util.ArrayList<Row> rows = new java.util.ArrayList<Row>();
    LibrarySnapshot(String stamp, int mode, JSONArray notes, WindowsCatalog catalog,
            java.util.function.BooleanSupplier stopped) throws Exception {
        this.stamp = stamp;
        this.mode = mode;
        this.notes = notes;
        this.catalog = catalog;
        for (int i = 0; i < notes.length(); i++) {
            if (stopped.getAsBoolean()) throw new java.io.InterruptedIOException();
            JSONObject note = notes.getJSONObject(i);
            Row row = new Row();
            row.note = note;
            row.folder = LibraryNavigation.folder(note);
            row.tags = LibraryNavigation.tags(note);
            // Title, text, tags, folder, description and abbreviation are joined with newlines and
            // lower-cased with ROOT, matching the lower-cased query.
            row.search = (note.optString("Title") + "\n"
                    + note.optString("Text") + "\n"
                    + String.join(",", row.tags) + "\n"
                    + row.folder + "\n"
                    + note.optString("Description") + "\n"
                    + note.optString("Abbreviation"))
                    .toLowerCase(java.util.Locale.ROOT);
            rows.add(row);
        }
    }
    java.util.ArrayList<JSONObject> search(String query, String folder,
            String tag, String smart, java.util.function.BooleanSupplier stopped)
            throws Exception {
        java.util.ArrayList<JSONObject> result =
                new java.util.ArrayList<JSONObject>();
        String needle = query.toLowerCase(java.util.Locale.ROOT);
        String base = folder.toLowerCase(java.util.Locale.ROOT);
        int index = 0;
        for (Row row : rows) {
            // The stop flag is polled on rows 0, 64, 128 and so on, keeping the check cheap on
            // large libraries.
            if ((index++ & 63) == 0 && stopped.getAsBoolean()) {
                throw new java.io.InterruptedIOException();
            }
            JSONObject n = row.note;
            // A "filter:name" value uses the catalog filter of that name, and a missing name
            // excludes every row; other values go through LibraryNavigation.matches with an empty
            // folder and tag.
            if (smart.startsWith("filter:")) {
                JSONObject filter = catalog.filters
                        .get(smart.substring(7));
                if (filter == null
                        || !WindowsFilter.matches(n, filter)) continue;
            } else if (!LibraryNavigation.matches(n, "", "", smart)) continue;
            if (!base.isEmpty()
                    && !row.folder.equalsIgnoreCase(folder)
                    && !row.folder.toLowerCase(java.util.Locale.ROOT)
                            .startsWith(base + "/")) continue;
            if (!tag.isEmpty() && !row.tags.contains(tag)) continue;
            boolean deleted = n.optBoolean("Deleted")
                    || n.optBoolean("Purged");
            // The switch runs for filter values too, so deleted or purged notes are dropped unless
            // smart is exactly trash.
            switch (smart) {
                case "trash":
                    if (!deleted) continue;
                    break;
                case "untagged":
                    if (!row.tags.isEmpty() || deleted) continue;
                    break;
                case "conflicts":
                    if (deleted || (!n.optBoolean("_HasConflicts")
                            && !n.optBoolean("_Conflict"))) continue;
                    break;
                case "favorite":
                    if (deleted || !n.optBoolean("Favorite")) continue;
                    break;
                default:
                    if (deleted) continue;
            }
            // Substring match on the cached text; an empty query matches every row that passed the
            // filters.
            if (row.search.contains(needle)) result.add(n);
        }
        return result;
    }
}
