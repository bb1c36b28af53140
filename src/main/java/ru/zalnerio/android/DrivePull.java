/*
 * Runs one full receive pass from Drive for a connection while holding a lock shared across the
 * process. It checks that the signed-in account matches the connection, pulls the archive, and
 * imports it into the mirror database inside one transaction. It also prepares the delta plan
 * against an index that is only reused if its stamp matches the mirror. After the database commit
 * it saves the delta index, records success, and stores timing and count statistics. Every long
 * step polls a stop check that also reacts to the connection being switched off or replaced.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class DrivePull {
    /**
     * Serializes passes within the process, so two runs never write the same mirror database and
     * delta index at the same time.
     */
    static final Object LOCK = new Object();
    static WindowsMirror mirror(Context c, Store s, JSONObject connection) throws Exception {
        String account = connection.optString("accountHash");
        // Rejects connections without a confirmed 64-hex account hash before a mirror database is
        // named from it.
        if (!account.matches("[a-f0-9]{64}")) throw new IOException("Нет подтверждённого аккаунта Google");
        return new WindowsMirror(c, s, DriveConfig.accountHash(account + "|" + connection.getString("folder")));
    }
    static int run(Context c, Store s, JSONObject connection, String token, DriveReadOnly.Stop stop) throws Exception {
        DriveReadOnly api = new DriveReadOnly(new DriveReadOnly.Https(token));
        return run(c, s, connection, api, stop);
    }
    static int run(Context c, Store s, JSONObject connection, DriveReadOnly api, DriveReadOnly.Stop stop) throws Exception { synchronized (LOCK) {
        final long[] lastControlCheck = {0};
        // Also stops when the connection is switched off or replaced, checked at most every 250 ms
        DriveReadOnly.Stop controlledStop = () -> { stop.check(); long now = SystemClock.elapsedRealtime();
            // The first call always reads the config. Later calls reread it only if at least 250
            // ms have passed, for example not at 100 ms after the last read but again at 260 ms.
            if (lastControlCheck[0] == 0 || now - lastControlCheck[0] >= 250) {
                lastControlCheck[0] = now;
                JSONObject current = DriveConfig.read(c, s);
                if (!current.optBoolean("connected") || !current.optString("connectionId").equals(connection.optString("connectionId")))
                    throw new InterruptedIOException("Подключение отключено или изменено");
            } };
        controlledStop.check();
        // Compares the hash of the permissionId Google reports with the stored hash, so data from
        // a different account is never imported.
        if (!DriveConfig.accountHash(api.account().getString("permissionId")).equals(connection.optString("accountHash")))
            throw new IOException("Google вернул другой аккаунт. Получение остановлено без смешивания данных.");
        // Resets the api counters so that only this pass's downloads are counted.
        controlledStop.check(); api.downloaded = 0; api.cached = 0; api.downloadedBytes = 0;
        long networkStarted = System.nanoTime(); WindowsMirror m = mirror(c, s, connection);
        try {
            CloudArchive archive = new CloudArchive(c, s, connection); archive.pull(api, connection, controlledStop);
            // The transaction is open before the index is loaded, so the mirror stamp is read and
            // compared on the same database state that the import will change.
            m.getWritableDatabase().beginTransaction();
            JSONObject oldIndex = DriveDelta.load(c, s, connection);
            // An index written against a different mirror state is dropped, which makes prepare do
            // a baseline pass.
            if (oldIndex != null && !oldIndex.optString("mirrorStamp").equals(m.deltaStamp())) oldIndex = null;
            DriveDelta.Plan p = DriveDelta.prepare(api, oldIndex, connection.getString("folder"), controlledStop);
            api.stage("Проверка обычных записей, полей и вложений");
            long fetchStarted = System.nanoTime();
            int imported = m.receiveArchive(archive, connection.getString("password").toCharArray(), controlledStop);
            long typedFetchMs = (System.nanoTime() - fetchStarted) / 1_000_000L;
            int processedFiles = archive.files().length();
            long pullMs = (System.nanoTime() - networkStarted) / 1_000_000L;
            // networkMs is total time minus import time. For example, a 9000 ms pass with a 3000
            // ms import gives 6000 ms network; the import time is added to localMs instead.
            long networkMs = pullMs - typedFetchMs; controlledStop.check();
            long localStarted = System.nanoTime(); SyncIntegrity.ensureAudit(c, s, connection, m, archive, controlledStop);
            // The new mirror stamp is taken inside the transaction, just before commit, so the
            // saved index matches the committed mirror state.
            p.mirrorStamp = m.deltaStamp(); m.getWritableDatabase().setTransactionSuccessful(); m.getWritableDatabase().endTransaction();
            // The index is written only after the database commit. If this write fails, the older
            // index remains, and the stamp check above can discard it on the next pass.
            DriveDelta.commit(c, s, connection, p); controlledStop.check();
            // Success is recorded only if the connection id is still current; otherwise the pass
            // reports an interruption even though the data is committed.
            if (!DriveConfig.success(c, s, connection.optString("connectionId"), imported)) throw new InterruptedIOException("Подключение изменено во время получения");
            long localMs = typedFetchMs + (System.nanoTime() - localStarted) / 1_000_000L;
            DriveConfig.update(c, s, connection.optString("connectionId"), new JSONObject().put("lastNetworkMillis", networkMs)
                    .put("lastLocalMillis", localMs).put("lastDownloaded", archive.downloaded)
                    .put("lastCached", archive.reused).put("lastReusedMetadata", 0)
                    .put("lastSyncMode", p.baseline ? "baseline" : "changes").put("lastChanged", p.changed)
                    .put("lastRemoved", p.removed).put("lastRemoteKnown", p.files.length())
                    .put("lastProcessingMode", "archive").put("lastProcessedFiles", processedFiles));
            return imported;
        } finally { if (m.getWritableDatabase().inTransaction()) m.getWritableDatabase().endTransaction(); m.close(); }
    } }
}
