/*
 * Collects and checks the Drive connection, the integrity baseline and the Windows mirror state
 * that outbox operations are built on and reconciled against. config and baseline act as gates
 * that every later step calls first. begin creates an operation from either a local store entry or
 * the current Windows winner. snapshot gathers that winner plus its related Windows versions, and
 * review, compare and apply judge an existing operation against a fresh snapshot, all while
 * holding DrivePull.LOCK.
 */
package ru.zalnerio.android;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Resolves the baseline, its complete Drive snapshot, and the key Windows revision.
final class OutboxSource {
    /**
     * Rejects the Drive settings unless accountHash is exactly 64 lowercase hex characters and
     * folder is 1 to 512 letters, digits, underscores or hyphens; a missing field reads as an
     * empty string through optString, which fails both patterns.
     */
    static JSONObject config(Context context, Store store) throws Exception {
        JSONObject drive = DriveConfig.read(context, store);
        if (!drive.optString("accountHash").matches("[a-f0-9]{64}") || !drive.optString("folder").matches("[A-Za-z0-9_-]{1,512}"))
            throw new IOException("Сначала подключите Google и получите проверенную копию");
        return drive;
    }

    /**
     * The integrity record must list "sources" and must not be marked stale, so no operation is
     * started or reconciled against an unchecked copy.
     */
    static JSONObject baseline(Context context, Store store, JSONObject drive) throws Exception {
        JSONObject integrity = SyncIntegrity.read(context, store, drive);
        if (!integrity.has("sources") || integrity.optBoolean("stale"))
            throw new IOException("Сначала получите и проверьте полную копию Google Drive");
        return integrity;
    }

    // Local-only fields may carry a later UI edit over that same Windows base.
    static JSONObject root(WindowsMirror mirror, JSONObject entry) throws Exception {
        // Any history, conflict, collision or purge flag stops the method before the mirror is
        // read, so a base is only taken from a plain entry.
        if (entry.optBoolean("_Historical") || entry.optBoolean("_Conflict") || entry.optBoolean("_HasConflicts")
            || entry.optBoolean("_RevisionCollision") || entry.optBoolean("Purged"))
            throw new IOException("Сначала требуется разрешение истории или конфликтов");
        // Loads the raw Windows version named by the entry's Id, Revision and mirror digest.
        JSONObject source = mirror.rawVersion(entry.getString("Id"), entry.getString("Revision"),
            entry.getString("_MirrorDigest"));
        JSONObject edited = Outbox.clean(entry);
        // Copies each key of the cleaned entry over the raw version, so where both have a key the
        // entry's value wins.
        for (Iterator<String> iterator = edited.keys(); iterator.hasNext();) {
            String key = iterator.next();
            source.put(key, edited.get(key));
        }
        return source;
    }

    // Locks before reading and leaves the outbox untouched when any evidence differs.
    static JSONObject begin(Context context, Store store, Outbox outbox, String id, String revision, String binding,
        boolean local) throws Exception {
        synchronized (DrivePull.LOCK) {
            JSONObject drive = config(context, store);
            JSONObject baseline = baseline(context, store, drive);
            // Local mode trusts the store entry with the same Id, but only while its Revision is
            // unchanged and it is not Deleted.
            if (local) {
                JSONArray localEntries = store.all();
                for (int index = 0; index < localEntries.length(); index++) {
                    JSONObject candidate = localEntries.getJSONObject(index);
                    if (!candidate.getString("Id").equals(id)) continue;
                    if (!candidate.getString("Revision").equals(revision) || candidate.optBoolean("Deleted"))
                        throw new IOException("Локальная запись изменилась");
                    // The true flag marks the operation as local, which review later uses to
                    // decide whether Windows has changed.
                    return outbox.begin(candidate, baseline, true);
                }
            } else {
                // Builds "accountHash:folder:" with a trailing colon; the caller's binding must
                // match it character for character.
                String current = drive.getString("accountHash") + ":" + drive.getString("folder") + ":";
                if (!current.equals(binding)) throw new IOException("Запись из другой библиотеки; выберите текущую Google-копию");
                try (WindowsMirror mirror = DrivePull.mirror(context, store, drive)) {
                    JSONArray winners = mirror.current(() -> false);
                    for (int index = 0; index < winners.length(); index++) {
                        JSONObject winner = winners.getJSONObject(index);
                        if (!winner.getString("Id").equals(id)) continue;
                        if (!winner.getString("Revision").equals(revision))
                            throw new IOException("Получена новая ревизия. Откройте карточку заново");
                        // The operation is built on the merged Windows root, with local-only edits
                        // kept on top.
                        JSONObject operation = outbox.begin(root(mirror, winner), baseline, false);
                        // Falls back to the winner's mirror digest only when outbox.begin did not
                        // already record a sourceDigest.
                        if (!operation.has("sourceDigest"))
                            operation.put("sourceDigest", winner.getString("_MirrorDigest"));
                        return operation;
                    }
                }
            }
            // Reached when no entry has the Id, including an empty store or mirror, and also after
            // the local loop finishes without a match.
            throw new IOException("Базовая запись не найдена; исходники сохранены");
        }
    }

    static JSONObject review(Context context, Store store, Outbox outbox, String id) throws Exception {
        synchronized (DrivePull.LOCK) {
            JSONObject operation = outbox.operation(id);
            JSONObject snapshot = snapshot(context, store, outbox, id);
            JSONObject reviewed = outbox.review(operation, snapshot.getJSONObject("baseline"));
            JSONArray remotes = snapshot.getJSONArray("remotes");
            // compared is true only when the current remotes hash to the digest stored on the
            // operation under reviewedDigest.
            boolean compared = Reconcile.remoteDigest(snapshot).equals(operation.optString("reviewedDigest"));
            reviewed.put("compared", compared);
            // Without a match, a local operation counts as changed if any Windows version exists,
            // and a Windows-based one unless exactly one remote remains with the same digest as
            // its original; for example, two remotes always block.
            boolean changed = !compared && (
                operation.getBoolean("local") && remotes.length() > 0
                || !operation.getBoolean("local") && (remotes.length() != 1
                    || !Outbox.digest(remotes.getJSONObject(0)).equals(Outbox.digest(operation.getJSONObject("original")))));
            if (changed) reviewed.getJSONArray("blockers")
                .put("Windows-версии изменились — откройте сверку и разрешение конфликтов");
            return reviewed;
        }
    }

    /**
     * Reads the operation's original entry and its related Windows versions into one object,
     * keeping the original first and the others sorted after it.
     */
    static JSONObject snapshot(Context context, Store store, Outbox outbox, String id) throws Exception {
        synchronized (DrivePull.LOCK) {
            JSONObject operation = outbox.operation(id);
            JSONObject drive = config(context, store);
            JSONObject baseline = baseline(context, store, drive);
            String binding = DriveDelta.binding(drive);
            String originalId = operation.getJSONObject("original").getString("Id");
            // The operation is tied to the library it was created in; a different binding aborts
            // before the mirror is opened.
            if (!binding.equals(operation.getString("binding"))) throw new IOException("Подключена другая библиотека");
            JSONArray remotes = new JSONArray();
            JSONArray blockers = new JSONArray();
            JSONArray links = new JSONArray();
            JSONObject clock = new JSONObject();
            String sourceDigest;
            try (WindowsMirror mirror = DrivePull.mirror(context, store, drive)) {
                JSONArray entries = mirror.current(() -> false);
                Set<String> conflicts = new HashSet<>();
                Set<String> remoteDigests = new HashSet<>();
                JSONObject originalEntry = null;
                // Scans every entry, so if an Id appears twice, the last match is used.
                for (int index = 0; index < entries.length(); index++)
                    if (entries.getJSONObject(index).getString("Id").equals(originalId)) originalEntry = entries.getJSONObject(index);
                // Stays empty when the original is missing from the mirror or is purged.
                sourceDigest = "";
                if (originalEntry != null) {
                    clock = Outbox.copy(CardVersions.clock(originalEntry));
                    if (originalEntry.optBoolean("_RevisionCollision")) blockers.put("В Windows есть коллизия одной ревизии. Требуется проверка целостности");
                    JSONArray conflictIds = originalEntry.optJSONArray("_ConflictIds");
                    if (conflictIds != null) for (int index = 0; index < conflictIds.length(); index++) conflicts.add(conflictIds.getString(index));
                    if (originalEntry.optBoolean("Purged")) {
                        // A concrete tombstone is useful evidence, but its identity is
                        // retired and must not be restored.
                        remotes.put(Outbox.clean(originalEntry));
                        blockers.put("Запись окончательно удалена Windows; восстановление этого ID запрещено");
                    } else {
                        sourceDigest = originalEntry.optString("_MirrorDigest");
                        JSONObject source = mirror.rawVersion(originalId, originalEntry.getString("Revision"),
                            sourceDigest);
                        remotes.put(source);
                        remoteDigests.add(Outbox.digest(source));
                    }
                }
                ArrayList<JSONObject> pending = new ArrayList<>();
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    // Skips the original itself and any deleted or purged entries.
                    if (entry.getString("Id").equals(originalId) || entry.optBoolean("Deleted")
                        || entry.optBoolean("Purged")) continue;
                    // A version is related if it names the original as its source or its Id is in
                    // the original's conflict list.
                    boolean family = entry.optString("_SourceId").equals(originalId) || conflicts.contains(entry.getString("Id"));
                    if (!family) continue;
                    // Versions derived from the original are read under the original's Id;
                    // conflicting entries are read under their own.
                    String location = entry.optString("_SourceId").equals(originalId)
                        ? originalId : entry.getString("Id");
                    JSONObject version = mirror.rawVersion(location, entry.getString("Revision"),
                        entry.getString("_MirrorDigest"));
                    // Set.add returns false for a digest already seen, so a copy of the source or
                    // of another version is dropped; links record only conflict Ids that
                    // contribute a new version.
                    if (remoteDigests.add(Outbox.digest(version))) {
                        pending.add(version);
                        if (!location.equals(originalId)) links.put(location);
                    }
                }
                // Sorting compares Revision strings as text, so "10" sorts before "9"; Id breaks
                // ties.
                pending.sort(Comparator.comparing((JSONObject item) -> item.optString("Revision"))
                    .thenComparing(item -> item.optString("Id")));
                // Added after the original, so index 0 stays the original whenever it was found.
                for (JSONObject version : pending) remotes.put(version);
            }
            return new JSONObject().put("binding", binding).put("baseline", baseline).put("remotes", remotes)
                .put("logicalClock", clock).put("links", links).put("sourceDigest", sourceDigest)
                .put("blocked", blockers);
        }
    }

    // Plans the operation against a fresh Windows snapshot.
    static JSONObject compare(Context context, Store store, Outbox outbox, String id) throws Exception {
        // Java locks are reentrant, so snapshot taking the same lock inside this block does not
        // deadlock.
        synchronized (DrivePull.LOCK) { return Reconcile.plan(outbox.operation(id), snapshot(context, store, outbox, id)); }
    }

    static String apply(Context context, Store store, Outbox outbox, JSONObject request, JSONObject resolutions) throws Exception {
        synchronized (DrivePull.LOCK) {
            JSONObject snapshot = snapshot(context, store, outbox, request.getString("operation"));
            // A fingerprint mismatch throws before outbox.reconcile runs, so choices made against
            // an older snapshot are never written.
            if (!Reconcile.fingerprint(snapshot).equals(request.getString("fingerprint")))
                throw new IOException("Windows или опись изменились после открытия сверки. Обновите сравнение; выбранные значения не применены.");
            return outbox.reconcile(request.getString("operation"), snapshot, resolutions);
        }
    }
}
