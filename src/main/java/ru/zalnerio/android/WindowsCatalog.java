/*
 * Builds a browsable catalog by merging replicated object snapshots field by field with vector
 * clocks. For each object id and field, from() keeps the record that prefer() and dominates()
 * choose, counts unresolved concurrent edits and drops objects whose @alive field is not true. It
 * files the survivors into maps by kind, which ordered() and options() then read to arrange names
 * and find display settings.
 */
package ru.zalnerio.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WindowsCatalog {
    /**
     * The folder, tag, filter, set and view maps compare keys ignoring case, so names that differ
     * only in case share one entry.
     */
    final SortedMap<String, JSONObject> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final SortedMap<String, JSONObject> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final SortedMap<String, JSONObject> filters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final SortedMap<String, JSONObject> sets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final SortedMap<String, JSONObject> views = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final SortedMap<String, JSONObject> objects = new TreeMap<>();
    /**
     * Stored item orders are keyed by the order object's name, which ordered() takes as the
     * category.
     */
    final Map<String, JSONArray> orders = new HashMap<>();
    int tombstones;
    int conflicts;

    /**
     * Lists current names in the category's stored order first, matching case-insensitively but
     * returning the current spelling, then the rest. For example, order [b, A] with current [a, c,
     * B] gives [B, a, c], and order entries absent from current are skipped.
     */
    List<String> ordered(String category, Collection<String> current) {
        TreeMap<String, String> remaining = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : current) remaining.put(name, name);
        ArrayList<String> result = new ArrayList<>();
        JSONArray order = orders.get(category);
        if (order != null) {
            for (int index = 0; index < order.length(); index += 1) {
                String name = remaining.remove(order.optString(index));
                if (name != null) result.add(name);
            }
        }
        // Leftover notes and sections keep the order given in current, while other categories fall
        // back to case-insensitive sorted order.
        if (category.equals("notes") || category.equals("sections")) {
            for (String name : current) {
                String found = remaining.remove(name);
                if (found != null) result.add(found);
            }
        } else result.addAll(remaining.values());
        return result;
    }

    /**
     * A folder path wins over a tag, which wins over the view. With an empty folder and tag, view
     * filter:x tries views["filter:x"] and then filters["x"]. View set:y looks up snippet-set:y,
     * and a view without a colon, such as all, looks up all: with an empty identity.
     */
    JSONObject options(String folderPath, String tag, String view) {
        String kind = !folderPath.isEmpty() ? "folder" : !tag.isEmpty() ? "tag"
            : view.startsWith("filter:") ? "filter" : view.startsWith("set:") ? "snippet-set" : view;
        String identity = !folderPath.isEmpty() ? folderPath : !tag.isEmpty() ? tag
            : view.contains(":") ? view.substring(view.indexOf(':') + 1) : "";
        JSONObject viewObject = views.get(kind + ":" + identity);
        if (viewObject != null) return viewObject;
        JSONObject object = kind.equals("filter") ? filters.get(identity)
            : kind.equals("tag") ? tags.get(identity) : null;
        // Only the filter and tag kinds have a fallback; otherwise a fresh, unstored empty object
        // is returned.
        return object != null ? object : new JSONObject();
    }

    /**
     * Backslashes become slashes, each segment is trimmed and blank segments are dropped, so the
     * value " a\ b //c " gives a/b/c.
     */
    static String path(String value) {
        StringBuilder result = new StringBuilder();
        for (String segment : value.replace('\\', '/').split("/")) {
            if (segment.trim().isEmpty()) continue;
            if (result.length() > 0) result.append('/');
            result.append(segment.trim());
        }
        return result.toString();
    }

    // Prefers the record whose clock strictly covers the other's; for concurrent clocks
    // the higher revision wins, then the greater device id.
    static boolean prefer(JSONObject first, JSONObject second) {
        boolean firstCovers = dominates(first, second);
        boolean secondCovers = dominates(second, first);
        if (firstCovers && !secondCovers) return true;
        // When each clock covers the other, the second record is kept, so in from() an incoming
        // field with an equal clock never replaces the stored one.
        if (secondCovers) return false;
        return first.optLong("Revision") > second.optLong("Revision")
            || first.optLong("Revision") == second.optLong("Revision")
            && first.optString("Device").compareTo(second.optString("Device")) > 0;
    }

    /**
     * Returns true when the candidate's counter is at least as high for every device in the losing
     * clock. A missing candidate clock counts as all zeros, and a missing losing clock is always
     * covered. For example, {A:2, B:1} covers {A:2} but not {A:3}.
     */
    static boolean dominates(JSONObject candidate, JSONObject losing) {
        JSONObject candidateClock = candidate.optJSONObject("Clock");
        JSONObject losingClock = losing.optJSONObject("Clock");
        if (losingClock == null) return true;
        for (Iterator<String> devices = losingClock.keys(); devices.hasNext();) {
            String device = devices.next();
            long candidateValue = candidateClock == null ? 0 : candidateClock.optLong(device);
            if (candidateValue < losingClock.optLong(device)) return false;
        }
        return true;
    }

    static WindowsCatalog from(JSONArray snapshots) throws JSONException {
        TreeMap<String, JSONObject> cells = new TreeMap<>();
        Map<String, List<JSONObject[]>> fieldConflicts = new HashMap<>();
        WindowsCatalog result = new WindowsCatalog();
        for (int snapshotIndex = 0; snapshotIndex < snapshots.length(); snapshotIndex += 1) {
            JSONObject objects = snapshots.getJSONObject(snapshotIndex).optJSONObject("Objects");
            if (objects == null) continue;
            for (Iterator<String> ids = objects.keys(); ids.hasNext();) {
                String id = ids.next();
                JSONObject candidate = objects.optJSONObject(id);
                if (candidate == null) continue;
                JSONObject cell = cells.get(id);
                // Kind and Name come from the first snapshot that mentions the id and are not
                // updated by later ones.
                if (cell == null) {
                    cell = new JSONObject().put("Kind", candidate.optString("Kind"))
                        .put("Name", candidate.optString("Name")).put("Fields", new JSONObject());
                    cells.put(id, cell);
                }
                JSONObject incoming = candidate.optJSONObject("Fields");
                JSONObject merged = cell.getJSONObject("Fields");
                // An object without Fields still gets a cell, but because it has no @alive field
                // it is later dropped without counting as a tombstone.
                if (incoming == null) continue;
                for (Iterator<String> fields = incoming.keys(); fields.hasNext();) {
                    String field = fields.next();
                    JSONObject next = incoming.optJSONObject(field);
                    if (next == null) continue;
                    JSONObject previous = merged.optJSONObject(field);
                    // Two records for a field conflict when neither clock covers the other and
                    // their values differ as strings, and each such pair is remembered under
                    // id:field.
                    if (previous != null && !dominates(next, previous) && !dominates(previous, next)
                        && !String.valueOf(next.opt("Value")).equals(String.valueOf(previous.opt("Value"))))
                        fieldConflicts.computeIfAbsent(id + ":" + field, ignored -> new ArrayList<>())
                            .add(new JSONObject[] {previous, next});
                    // A later record whose clock covers both sides of a remembered pair resolves
                    // it, but a pair added in this same step stays, since its newer record does
                    // not cover the older one.
                    List<JSONObject[]> pairs = fieldConflicts.get(id + ":" + field);
                    if (pairs != null)
                        pairs.removeIf(pair -> dominates(next, pair[0]) && dominates(next, pair[1]));
                    if (previous == null || prefer(next, previous)) merged.put(field, next);
                }
            }
        }
        for (Map.Entry<String, JSONObject> entry : cells.entrySet()) {
            JSONObject cell = entry.getValue();
            JSONObject fields = cell.getJSONObject("Fields");
            JSONObject aliveField = fields.optJSONObject("@alive");
            // Only cells whose winning @alive value is true become objects, and a false @alive
            // counts as a tombstone.
            if (aliveField == null || !aliveField.optBoolean("Value")) {
                if (aliveField != null) result.tombstones += 1;
                continue;
            }
            JSONObject values = new JSONObject();
            for (Iterator<String> names = fields.keys(); names.hasNext();) {
                String name = names.next();
                // Flattens each field to its winning Value, then adds _ObjectId, _Kind and _Name,
                // which overwrite any fields of those names.
                values.put(name, fields.getJSONObject(name).opt("Value"));
            }
            String kind = cell.optString("Kind");
            String name = cell.optString("Name");
            values.put("_ObjectId", entry.getKey()).put("_Kind", kind).put("_Name", name);
            result.objects.put(entry.getKey(), values);
            if (kind.equals("folder")) {
                // Folders are keyed by the normalized Path field, falling back to the object name,
                // and of two paths differing only in case the one with the later object id
                // remains.
                String folderPath = path(values.optString("Path", name));
                if (!folderPath.isEmpty()) result.folders.put(folderPath, values);
            } else if (kind.equals("tag")) {
                String tagName = values.optString("Name", name);
                if (!tagName.isEmpty()) result.tags.put(tagName, values);
            } else if (kind.equals("filter")) result.filters.put(values.optString("Id", name), values);
            else if (kind.equals("set")) result.sets.put(name, values);
            else if (kind.equals("view")) result.views.put(name, values);
            else if (kind.equals("order")) {
                JSONArray items = values.optJSONArray("Items");
                if (items != null) result.orders.put(name, items);
            }
        }
        // The conflict count is the number of pairs left unresolved after all snapshots, so one
        // field can add more than one.
        for (List<JSONObject[]> group : fieldConflicts.values()) result.conflicts += group.size();
        return result;
    }
}
