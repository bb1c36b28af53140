/*
 * Validates raw JSON bytes before an org.json tree is built: the size is capped, the bytes must be
 * strict UTF-8, and a streaming JsonReader pass walks every value to bound nesting and reject
 * repeated names. Only after that pass, and a check that nothing follows the value, is the same
 * text parsed into a JSONObject. Every rejection is an exception, so callers never get a partial
 * object.
 */
package ru.zalnerio.android;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Проверяет JSON до создания полноценного JSON-дерева. */
final class JsonSafety {
    static JSONObject object(byte[] bytes) throws Exception {
        // The cap is checked on the byte count before decoding, so oversized input never becomes a
        // String.
        if (bytes.length > 64 * 1024 * 1024) {
            throw new IOException("JSON превышает предел разбора; исходник сохранён в архиве");
        }
        // REPORT makes malformed or unmappable bytes throw instead of being replaced, so invalid
        // UTF-8 fails here.
        String text = StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(false);
        scan(reader, 0);
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw new IOException("Лишние данные после JSON");
        }
        return new JSONObject(text);
    }

    /**
     * Recursively consumes one value; depth counts its enclosing containers, so a value nested
     * inside more than 64 of them is rejected before it is read.
     */
    private static void scan(JsonReader reader, int depth) throws Exception {
        if (depth > 64) {
            throw new IOException("Слишком глубокая структура JSON");
        }
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                java.util.Set<String> names = new java.util.HashSet<>();
                while (reader.hasNext()) {
                    // HashSet.add returns false for a name already seen in this object, so repeats
                    // are rejected; names are compared exactly, case included.
                    if (!names.add(reader.nextName())) {
                        throw new IOException("Повторяющиеся поля JSON: приём остановлен без замены данных");
                    }
                    scan(reader, depth + 1);
                }
                reader.endObject();
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                while (reader.hasNext()) {
                    scan(reader, depth + 1);
                }
                reader.endArray();
                break;
            case STRING:
            case NUMBER:
                reader.nextString();
                break;
            case BOOLEAN:
                reader.nextBoolean();
                break;
            case NULL:
                reader.nextNull();
                break;
            // Reached for any other token, such as END_DOCUMENT on empty input.
            default:
                throw new IOException("Некорректная структура JSON");
        }
    }
}
