/*
 * Reads one BLOB from an allowed table and column into memory in 256 KiB substr slices, checking
 * for cancellation before each slice.
 */
package ru.zalnerio.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

final class SqlBlob {
    static byte[] read(SQLiteDatabase database, String table, String column, long rowId,
            int length, java.util.function.BooleanSupplier isCancelled) throws Exception {
        // Table and column are concatenated into the SQL text, so both must match the fixed lists;
        // length is capped at 64 MiB plus 128 bytes.
        if (!java.util.Arrays.asList("versions", "records", "metadata_packets",
                "source_packets", "cards").contains(table)
                || !java.util.Arrays.asList("body", "payload").contains(column)
                || length < 0 || length > 64 * 1024 * 1024 + 128) {
            throw new java.io.IOException("Недопустимый размер или источник записи");
        }
        byte[] result = new byte[length];
        int offset = 0;
        while (offset < length) {
            if (isCancelled.getAsBoolean()) throw new java.io.InterruptedIOException();
            int count = Math.min(256 * 1024, length - offset);
            // substr is 1-based, hence offset+1; a 600 KiB length reads slices of 256, 256 and 88
            // KiB starting at 1, 262145 and 524289.
            try (Cursor cursor = database.rawQuery("SELECT substr(" + column + ",?,?) "
                            + "FROM " + table + " WHERE rowid=?",
                    new String[]{String.valueOf(offset + 1), String.valueOf(count),
                            String.valueOf(rowId)})) {
                if (!cursor.moveToFirst()) throw new java.io.IOException("Запись отсутствует");
                byte[] part = cursor.getBlob(0);
                // A short slice means the stored value is shorter than length, and that is
                // reported instead of leaving zeros in the result.
                if (part.length != count) throw new java.io.IOException("Неполная запись SQLite");
                System.arraycopy(part, 0, result, offset, count);
                offset += count;
            }
        }
        return result;
    }
}
