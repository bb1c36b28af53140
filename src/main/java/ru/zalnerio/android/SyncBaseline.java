/*
 * Checks that a planned sync exchange rests on the same baseline as the expected one and reports a
 * dry run. requireSame needs three string fields to be non-empty and equal and rejects either side
 * marked stale; dryRun runs that check and returns a result that forbids cloud writes.
 */
package ru.zalnerio.android;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncBaseline {
    static void requireSame(JSONObject expected, JSONObject planned) throws Exception {
        for (String field : new String[]{"binding", "heads", "mirrorStamp"}) {
            // A field missing or empty on the expected side fails even when planned is empty too.
            if (expected.optString(field).isEmpty()
                    || !expected.optString(field).equals(planned.optString(field)))
                throw new IOException("Базовая версия или библиотека изменились. Перечитайте облако до подготовки обмена.");
        }
        if (expected.optBoolean("stale") || planned.optBoolean("stale"))
            throw new IOException("Полнота снимка не подтверждена");
    }

    static JSONObject dryRun(JSONObject expected, JSONObject planned) throws Exception {
        requireSame(expected, planned);
        // Reached only after the check passes; cloudWriteAllowed is always false, with the unmet
        // conditions listed.
        return new JSONObject().put("baseUnchanged", true).put("cloudWriteAllowed", false)
            .put("requires", new JSONArray()
                .put("Явное включение нового протокола записи")
                .put("Сохранение неизвестных полей и исходных версий")
                .put("Разрешение конфликтов и подтверждение всех зависимостей"));
    }
}
