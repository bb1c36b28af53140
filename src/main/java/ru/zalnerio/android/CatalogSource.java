/*
 * Builds a snapshot of catalog inputs by merging mirror rows with pending per-card outbox
 * operations, then uses it to open, preview, stage and review a catalog proposal. Every entry
 * point takes DrivePull.LOCK and then Outbox.LOCK, in that order, and rebuilds the snapshot inside
 * them, so the checks and the action see the same state. begin hands out the binding, parent,
 * active flag and fingerprint. preview and save compare these against a fresh snapshot through
 * check and checkParent, and throw IOException if anything moved. review compares a stored
 * snapshot's baseline and queueStamp with current state and collects any mismatch as a blocker.
 */
package ru.zalnerio.android;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assembles catalog inputs under the pull and outbox monitors.
 */
final class CatalogSource {
    /**
     * Returns baseline, metadata packets, per-card entries, a mirror inventory and a queueStamp
     * digest. Callers compare these against a later call to detect change.
     */
    static JSONObject snapshot(Context context, Store store, Outbox outbox)
            throws Exception {
        // Java monitors are reentrant, so callers that already hold both locks can call this
        // without deadlock. Keeping the same lock order as the callers avoids lock-order
        // inversion.
        synchronized (DrivePull.LOCK) {
            synchronized (Outbox.LOCK) {
                JSONObject config = OutboxSource.config(context, store);
                JSONObject baseline = OutboxSource.baseline(context, store, config);
                JSONObject cards = new JSONObject();
                JSONObject inventory = new JSONObject();
                JSONObject itemOps = new JSONObject();
                JSONArray ops = outbox.list(DriveDelta.binding(config), false);
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject marker = ops.getJSONObject(i);
                    // Catalog markers are skipped, so itemOps holds only per-card operations keyed
                    // by the proposed card Id. If two operations share an Id, the later one in the
                    // list replaces the earlier.
                    if (marker.optString("kind").equals("catalog")) continue;
                    JSONObject operation = outbox.operation(marker.getString("id"));
                    itemOps.put(operation.getJSONObject("proposed").getString("Id"), operation);
                }
                JSONArray packets;
                // The packets are read before the rows, and the mirror is closed by
                // try-with-resources even if a row lookup throws.
                try (WindowsMirror mirror = DrivePull.mirror(context, store, config)) {
                    packets = mirror.metadataPackets();
                    JSONArray rows = mirror.current(() -> false);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // Rows flagged _Conflict are left out of both cards and inventory.
                        if (row.optBoolean("_Conflict")) continue;
                        String id = row.getString("Id");
                        // A purged row supplies its own cleaned copy as the received value. Other
                        // rows fetch the raw version by revision and mirror digest.
                        JSONObject received = row.optBoolean("Purged")
                                ? Outbox.clean(row) : mirror.rawVersion(id, row.getString("Revision"),
                                row.getString("_MirrorDigest"));
                        JSONObject itemOperation = itemOps.optJSONObject(id);
                        // value shows the queued proposal when one exists and the received copy
                        // otherwise. queueOp is an empty string when no operation is queued for
                        // the card.
                        JSONObject card = new JSONObject()
                                .put("value", itemOperation == null ? received
                                        : itemOperation.getJSONObject("proposed"))
                                .put("received", received)
                                .put("logicalClock", CardVersions.clock(row))
                                .put("conflict", row.optBoolean("_HasConflicts")
                                        || row.optBoolean("_RevisionCollision"))
                                .put("digest", row.optString("_MirrorDigest"))
                                .put("queueOp", itemOperation == null ? ""
                                        : itemOperation.getString("id"));
                        cards.put(id, card);
                        inventory.put(id, new JSONObject()
                                .put("revision", row.optString("Revision"))
                                .put("digest", row.optString("_MirrorDigest"))
                                .put("conflict", card.getBoolean("conflict")));
                    }
                }
                // Queued cards that are absent from the mirror are accepted only if the operation
                // is marked local. Their received value and digest come from the operation's
                // original, and they carry no logicalClock or conflict keys.
                for (String id : CatalogChanges.keys(itemOps)) {
                    if (cards.has(id)) continue;
                    JSONObject operation = itemOps.getJSONObject(id);
                    if (!operation.optBoolean("local")) throw new IOException(
                            "Карточка очереди исчезла из полученной копии");
                    cards.put(id, new JSONObject()
                            .put("value", operation.getJSONObject("proposed"))
                            .put("received", operation.getJSONObject("original"))
                            .put("queueOp", operation.getString("id"))
                            .put("digest", Outbox.digest(operation.getJSONObject("original"))));
                }
                // The digest of this card-to-operation map becomes queueStamp, so adding, removing
                // or replacing any queued card operation changes the stamp.
                JSONObject queueIds = new JSONObject();
                for (String id : CatalogChanges.keys(itemOps)) {
                    JSONObject operation = itemOps.getJSONObject(id);
                    queueIds.put(id, operation.getString("id"));
                    // A baseline mismatch marks the card staleOp instead of failing the snapshot.
                    // The card entry always exists here, because the loop above adds every queued
                    // Id.
                    try {
                        SyncBaseline.requireSame(operation.getJSONObject("baseline"), baseline);
                    } catch (Exception e) {
                        cards.getJSONObject(id).put("staleOp", true);
                    }
                }
                return new JSONObject().put("baseline", baseline).put("packets", packets)
                        .put("cards", cards).put("inventory", inventory)
                        .put("queueStamp", Outbox.digest(queueIds));
            }
        }
    }

    static JSONObject begin(Context context, Store store, Outbox outbox)
            throws Exception {
        synchronized (DrivePull.LOCK) {
            synchronized (Outbox.LOCK) {
                // snapshot re-enters the locks already held here.
                JSONObject input = snapshot(context, store, outbox);
                String binding = input.getJSONObject("baseline").getString("binding");
                JSONObject current = outbox.catalogCurrent(binding);
                // An already staged catalog is reused only if its baseline and queueStamp still
                // match the fresh snapshot. Otherwise the call throws rather than silently
                // reopening the catalog.
                if (current != null) {
                    SyncBaseline.requireSame(current.getJSONObject("baseline"),
                            input.getJSONObject("baseline"));
                    if (!current.optString("queueStamp").equals(input.optString("queueStamp")))
                        throw new IOException("Зависимые предложения карточек изменились. "
                                + "Сохранённый каталог требует отдельной сверки");
                }
                // The catalog is either built fresh from the input or is the stored proposal.
                // active records which case applied, so checkParent can later detect a catalog
                // being staged or removed.
                return new JSONObject().put("binding", binding)
                        .put("parent", outbox.catalogParent(binding))
                        .put("active", current != null)
                        .put("fingerprint", CatalogChanges.fingerprint(input))
                        .put("catalog", current == null
                                ? CatalogChanges.initial(input)
                                : current.getJSONObject("proposed"));
            }
        }
    }

    static JSONObject preview(Context context, Store store, Outbox outbox,
                              JSONObject expected, JSONObject controls) throws Exception {
        synchronized (DrivePull.LOCK) {
            synchronized (Outbox.LOCK) {
                JSONObject input = snapshot(context, store, outbox);
                // The fingerprint and binding are checked before the parent. Either failure throws
                // before anything is prepared.
                check(expected, input);
                checkParent(outbox, expected);
                return CatalogChanges.prepare(
                        outbox.catalogCurrent(expected.getString("binding")),
                        input, controls, store.meta("deviceId"));
            }
        }
    }

    /**
     * Fails when the stored parent differs from the one handed out by begin, or when a current
     * catalog has appeared or disappeared since then.
     */
    static void checkParent(Outbox outbox, JSONObject expected) throws Exception {
        if (!expected.getString("parent").equals(outbox.catalogParent(expected.getString("binding")))
                || expected.getBoolean("active") != (outbox.catalogCurrent(
                expected.getString("binding")) != null))
            throw new IOException("Каталог очереди изменился или снят. "
                    + "Откройте его заново");
    }

    /**
     * Compares the fingerprint and the binding taken from the baseline. A difference in either
     * means the inputs changed after begin.
     */
    static void check(JSONObject expected, JSONObject actual) throws Exception {
        if (!expected.getString("fingerprint").equals(CatalogChanges.fingerprint(actual))
                || !expected.getString("binding").equals(
                actual.getJSONObject("baseline").getString("binding")))
            throw new IOException("Получена новая база или изменились зависимости. "
                    + "Обновите каталог; ничего не применено");
    }

    static String save(Context context, Store store, Outbox outbox,
                       JSONObject expected, JSONObject controls) throws Exception {
        synchronized (DrivePull.LOCK) {
            synchronized (Outbox.LOCK) {
                JSONObject input = snapshot(context, store, outbox);
                check(expected, input);
                checkParent(outbox, expected);
                // Staging uses the parent captured by begin, not a freshly read one. checkParent
                // has just confirmed the two are equal under the same locks.
                return outbox.catalogStage(input, controls, expected.getString("parent"));
            }
        }
    }

    static JSONArray review(Context context, Store store, Outbox outbox,
                            JSONObject snapshot) throws Exception {
        // The array is round-tripped through toString, so the blockers added below do not mutate
        // the caller's snapshot.
        JSONArray blockers = new JSONArray(snapshot.getJSONArray("blockers").toString());
        // No lock is held across the comparison; only the snapshot call itself runs under the
        // locks.
        JSONObject current = snapshot(context, store, outbox);
        try {
            SyncBaseline.requireSame(snapshot.getJSONObject("baseline"),
                    current.getJSONObject("baseline"));
            if (!snapshot.optString("queueStamp").equals(current.optString("queueStamp")))
                throw new IOException("Изменились зависимые предложения карточек");
        } catch (Exception e) {
            blockers.put(e.getMessage());
        }
        // This blocker is appended unconditionally, so review never returns an empty array.
        blockers.put("Облачная запись выключена");
        return blockers;
    }
}
