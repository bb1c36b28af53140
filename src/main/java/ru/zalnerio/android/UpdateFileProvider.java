/*
 * Serves downloaded update APK files from the app's cache/updates directory to other apps,
 * read-only. Both openFile and query resolve the URI through file(), so query reports a name and
 * size only for a file that openFile would also open, while insert, delete and update always
 * throw.
 */
package ru.zalnerio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {

    /**
     * Only a single path segment shaped like ZalneRio-<digits and dots>-android.apk resolves, and
     * only to an existing regular file under cache/updates, so no other path can be opened through
     * this provider.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("ZalneRio-[0-9.]+-android\\.apk"))
            throw new FileNotFoundException();
        File file = new File(new File(getContext().getCacheDir(), "updates"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    /**
     * There is nothing to set up, because the cache directory is looked up through getContext() on
     * each call.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused as if the file did not
        // exist.
        if (!mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        try {
            File file = file(uri);
            // The two columns are the standard openable-document display name and size, filled
            // with the file's name and its length in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (Exception error) {
            // A URI that fails validation yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
