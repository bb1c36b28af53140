/*
 * Folds a card's revision records into one view using vector clocks stored under "Clock". union
 * takes the maximum for each key, dominates tests strict ordering, and canonical and sameContent
 * compare contents through sorted-key serialisation. project validates and sorts the records, then
 * merges them into a representative card, turning concurrent edits into read-only conflict copies.
 * markActive later recomputes _HasConflicts across the combined card list, counting only conflict
 * copies that are present and neither deleted nor purged.
 */
package ru.zalnerio.android;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CardVersions {
    static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }
    /**
     * optJSONObject yields null for a missing or non-object Clock, and both cases become an empty
     * clock.
     */
    static JSONObject clock(JSONObject card) { JSONObject value = card.optJSONObject("Clock"); return value != null ? value : new JSONObject(); }

    static JSONObject union(JSONObject a, JSONObject b) throws JSONException {
        // Working on a copy leaves a's clock untouched, and optLong reads missing keys as 0; for
        // example, {A:3,B:1} and {B:2,C:4} give {A:3,B:2,C:4}.
        JSONObject result = new JSONObject(clock(a).toString()), other = clock(b);
        for (Iterator<String> keys = other.keys(); keys.hasNext(); ) {
            String key = keys.next(); result.put(key, Math.max(result.optLong(key), other.optLong(key)));
        }
        return result;
    }

    /**
     * Every counter of a must be at least b's, and at least one must be greater; equal clocks and
     * concurrent clocks both return false in either direction.
     */
    static boolean dominates(JSONObject a, JSONObject b) {
        JSONObject left = clock(a), right = clock(b);
        boolean strict = false;
        for (Iterator<String> keys = right.keys(); keys.hasNext(); ) {
            String key = keys.next(); if (left.optLong(key) < right.optLong(key)) return false;
        }
        for (Iterator<String> keys = left.keys(); keys.hasNext(); ) {
            String key = keys.next(); if (left.optLong(key) > right.optLong(key)) strict = true;
        }
        return strict;
    }

    /**
     * Keys are sorted and every element gets a trailing comma, so the text is deterministic for
     * comparison but is not valid JSON.
     */
    static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject source) {
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) keys.add(iterator.next());
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) text.append(JSONObject.quote(key)).append(':').append(canonical(source.get(key))).append(',');
            return text.append('}').toString();
        }
        if (value instanceof JSONArray source) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < source.length(); i++) text.append(canonical(source.get(i))).append(',');
            return text.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    static boolean sameContent(JSONObject a, JSONObject b) throws JSONException {
        JSONObject left = copy(a), right = copy(b);
        // Clocks and these bookkeeping fields are ignored, so two records with identical user
        // content still compare equal.
        for (String key : new String[]{"Clock", "_MirrorDigest", "_WindowsReadOnly"}) {
            left.remove(key);
            right.remove(key);
        }
        return canonical(left).equals(canonical(right));
    }

    // Folds the revision history of one card into a representative version plus read-only conflict copies.
    static JSONArray project(JSONArray records) throws Exception {
        if (records.length() == 0) return new JSONArray();
        List<JSONObject> versions = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) versions.add(copy(records.getJSONObject(i)));
        // Sorting by Revision and then _MirrorDigest fixes the fold order for distinct pairs,
        // whatever order the input arrives in.
        versions.sort(Comparator.comparing((JSONObject value) -> value.optString("Revision"))
                .thenComparing(value -> value.optString("_MirrorDigest")));
        // The first sorted record's Id defines the card, and any record with another Id aborts the
        // whole projection.
        String originalId = versions.get(0).getString("Id");
        TreeMap<String, JSONObject> conflicts = new TreeMap<>();
        JSONObject representative = null;
        boolean collision = false;
        Map<String, JSONObject> byRevision = new HashMap<>();
        for (JSONObject version : versions) {
            if (!version.getString("Id").equals(originalId))
                throw new JSONException("История разных заметок");
            if (version.has("Clock") && !(version.opt("Clock") instanceof JSONObject))
                throw new JSONException("Некорректные часы");
            JSONObject clock = clock(version);
            // A clock may have at most 256 entries and the revision must be non-empty; getLong
            // below throws on non-numeric counters.
            if (clock.length() > 256 || version.optString("Revision").isEmpty())
                throw new JSONException("Некорректная ревизия");
            for (Iterator<String> keys = clock.keys(); keys.hasNext();)
                if (clock.getLong(keys.next()) < 0)
                    throw new JSONException("Некорректные часы");
            JSONObject existingRevision = byRevision.putIfAbsent(version.getString("Revision"), version);
            // The same Revision with different content marks a collision, which is reported
            // through _RevisionCollision.
            if (existingRevision != null && !sameContent(existingRevision, version)) collision = true;
            if (representative == null) { representative = version; continue; }
            JSONObject combined = union(representative, version);
            // A purge always wins. Between two purged records, the representative wins when its
            // revision string is greater or equal, and the result is an emptied tombstone carrying
            // the merged clock, with Created set to the winner's Updated time.
            if (representative.optBoolean("Purged") || version.optBoolean("Purged")) {
                JSONObject winner = representative.optBoolean("Purged") && (!version.optBoolean("Purged")
                        || representative.getString("Revision").compareTo(version.getString("Revision")) >= 0)
                        ? representative : version;
                representative = new JSONObject()
                        .put("Id", originalId).put("Title", "").put("Text", "").put("Tags", "")
                        .put("Deleted", true).put("Purged", true).put("LocalOnly", winner.optBoolean("LocalOnly"))
                        .put("Revision", winner.getString("Revision")).put("Clock", combined)
                        .put("Created", winner.optString("Updated")).put("Updated", winner.optString("Updated"))
                        .put("Source", "");
            } else if (representative.getString("Revision").equals(version.getString("Revision"))) {
                // Duplicate revisions keep the first record and merge only their clocks.
                representative.put("Clock", combined);
            } else if (dominates(representative, version)) {
                // The version is older and is dropped; when the version dominates instead, the
                // final else replaces the representative with it.
                continue;
            } else if (!dominates(version, representative)) {
                // Concurrent edits: the higher revision wins, the other is kept as a conflict copy.
                JSONObject winner = representative.getString("Revision")
                        .compareTo(version.getString("Revision")) >= 0
                        ? representative : version;
                // The winner is the greater revision string, and ties go to the current
                // representative.
                JSONObject loser = winner == representative ? version : representative;
                String source = originalId + ":" + loser.getString("Revision");
                // The id comes from the original id and the loser's revision, so the same losing
                // edit always maps to the same copy, and putIfAbsent keeps only the first one.
                String conflictId = "conflict-" + WindowsMirror.hash(source.getBytes(StandardCharsets.UTF_8))
                        .toUpperCase(Locale.ROOT);
                JSONObject conflict = copy(loser).put("Id", conflictId);
                String loserTitle = loser.optString("Title");
                // Only a fallback title is truncated to 80 characters; an explicit title is kept
                // whole.
                String title = loserTitle.trim().isEmpty() ? LibraryNavigation.title(loser) : loserTitle;
                conflict.put("Title", "Конфликт · " + (loserTitle.trim().isEmpty()
                                ? title.substring(0, Math.min(80, title.length())) : title))
                        .put("Deleted", false).put("_Conflict", true);
                JSONObject task = conflict.optJSONObject("Task");
                // Reminders are turned off so that a conflict copy does not fire the same reminder
                // again.
                if (task != null) task.put("ReminderEnabled", false);
                conflicts.putIfAbsent(conflictId, conflict);
                // The merged clock lets the new representative dominate both of the branches it
                // replaced.
                representative = copy(winner).put("Clock", combined);
            } else representative = version;
        }
        JSONArray result = new JSONArray();
        JSONArray conflictIds = new JSONArray();
        for (String id : conflicts.keySet()) conflictIds.put(id);
        // _HasConflicts is also set for a revision collision or when the card itself is a conflict
        // copy.
        representative.put("_ConflictIds", conflictIds).put("_WindowsReadOnly", true)
                .put("_SourceId", originalId).put("_HistoryCount", records.length())
                .put("_HasConflicts", !conflicts.isEmpty() || collision || originalId.startsWith("conflict-"))
                .put("_Conflict", originalId.startsWith("conflict-")).put("_RevisionCollision", collision);
        result.put(representative);
        // Conflict copies follow the representative in conflict-id order, because the TreeMap
        // keeps its keys sorted.
        for (JSONObject conflict : conflicts.values())
            result.put(conflict.put("_WindowsReadOnly", true).put("_SourceId", originalId)
                    .put("_HistoryCount", records.length()).put("_HasConflicts", true));
        return result;
    }

    /**
     * The array is changed in place and returned; when Ids repeat, the last card with that Id is
     * the one looked up.
     */
    static JSONArray markActive(JSONArray cards) throws JSONException {
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < cards.length(); i++)
            byId.put(cards.getJSONObject(i).getString("Id"), cards.getJSONObject(i));
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            boolean hasConflicts = card.optBoolean("_RevisionCollision");
            if (card.optBoolean("_Conflict")) {
                // A conflict copy counts as an open conflict only while it is neither deleted nor
                // purged.
                hasConflicts = !card.optBoolean("Deleted") && !card.optBoolean("Purged");
            } else {
                JSONArray ids = card.optJSONArray("_ConflictIds");
                if (ids != null)
                    for (int index = 0; index < ids.length(); index++) {
                        JSONObject conflict = byId.get(ids.getString(index));
                        // Listed ids that are missing from the array are ignored.
                        if (conflict != null && !conflict.optBoolean("Deleted")
                                && !conflict.optBoolean("Purged")) hasConflicts = true;
                    }
            }
            card.put("_HasConflicts", hasConflicts);
        }
        return cards;
    }
}
