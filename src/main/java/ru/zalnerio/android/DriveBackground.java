/*
 * Runs one automatic Drive pull when the stored connection has both connected and auto set, and
 * returns false otherwise. Each config write is tied to the connectionId read at the start, so a
 * disconnect or reconnect during the pass makes the update refuse and the result false.
 */
package ru.zalnerio.android;

import android.content.Context;

import org.json.JSONObject;

final class DriveBackground {
    interface Access {
        DriveReadOnly authorize() throws Exception;
    }

    static boolean runOnce(Context context, Store store, Access access, DriveReadOnly.Stop stop) throws Exception {
        JSONObject drive = DriveConfig.read(context, store);
        if (!drive.optBoolean("connected") || !drive.optBoolean("auto")) return false;
        String connectionId = drive.optString("connectionId");
        if (!DriveConfig.update(context, store, connectionId,
            new JSONObject().put("lastBackgroundAttempt", System.currentTimeMillis()))) return false;
        try {
            // Checks stop before authorizing and again before pulling, so a stop request is
            // noticed between steps.
            stop.check();
            DriveReadOnly client = access.authorize();
            stop.check();
            DrivePull.run(context, store, drive, client, stop);
            return DriveConfig.update(context, store, connectionId,
                new JSONObject().put("lastBackgroundSuccess", System.currentTimeMillis()));
        }
        catch (Exception exception) {
            // Records HTTP error messages as they are and a generic text for everything else, plus
            // a timestamp; a changed connection skips the record, and the exception is rethrown
            // either way.
            DriveConfig.update(context, store, connectionId,
                new JSONObject().put("lastError",
                exception instanceof DriveReadOnly.HttpError ? exception.getMessage() :
                "Фоновое получение не завершено. Проверьте сеть и доступ Google.")
                    .put("lastBackgroundError", System.currentTimeMillis()));
            throw exception;
        }
    }
}
