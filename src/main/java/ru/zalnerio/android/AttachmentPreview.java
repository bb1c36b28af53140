/*
 * Turns one attachment's raw bytes into something that can be shown: a downsampled bitmap,
 * rendered PDF pages, or a UTF-8 text prefix. For PDFs, openPdf copies the bytes into a temporary
 * file in the cache directory, opens a read-only descriptor and a renderer on it, and tries to
 * delete the file at once; page() works only after that. close() releases the renderer, the
 * descriptor and any leftover file, then zeroes the byte array, so no accessor should be used
 * afterwards. cleanOrphans removes preview files that an earlier instance left behind.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class AttachmentPreview implements AutoCloseable {
    final byte[] bytes;
    private ParcelFileDescriptor descriptor;
    PdfRenderer pdf;
    private File temporary;

    AttachmentPreview(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The first decode reads only the bounds, so a missing size or more than 64 million pixels is
     * rejected before any pixel memory is allocated.
     */
    Bitmap image() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 64_000_000L)
            throw new IOException("Изображение повреждено или слишком велико");
        // For example, 5000x3000 fails at sample sizes 1 and 2 (2500 > 2048) and stops at 4, which
        // decodes about 1250x750.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halve the decoded size until both sides fit into 2048 px.
        for (options.inSampleSize = 1; bounds.outWidth / options.inSampleSize > 2048
                || bounds.outHeight / options.inSampleSize > 2048;
             options.inSampleSize *= 2) {
        }
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (image == null) throw new IOException("Формат изображения не распознан");
        return image;
    }

    void openPdf(Context context) throws IOException {
        temporary = File.createTempFile("zalnerio-preview-", ".pdf", context.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
        }
        descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
        pdf = new PdfRenderer(descriptor);
        // The field is cleared only when deletion succeeds, so close() tries again when it fails.
        if (temporary.delete()) temporary = null;
        // An empty document throws here, but the renderer and descriptor stay open until close()
        // is called.
        if (pdf.getPageCount() == 0) throw new IOException("В PDF нет страниц");
    }

    Bitmap page(int index) throws IOException {
        if (pdf == null || index < 0 || index >= pdf.getPageCount())
            throw new IOException("Страница недоступна");
        try (PdfRenderer.Page page = pdf.openPage(index)) {
            if (page.getWidth() <= 0 || page.getHeight() <= 0) throw new IOException("Неверный размер PDF");
            // The scale is capped at 2x and keeps the longer side at 2048 px or less; for example,
            // 612x792 gives 2x (1224x1584), and 3000x1000 gives about 0.683 (2048x683).
            float scale = Math.min(2f, 2048f / Math.max(page.getWidth(), page.getHeight()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // Rendering draws onto the existing pixels, so the white fill gives pages without a
            // painted background an opaque backdrop.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    String text() {
        // The cut at 200,000 bytes can split a multi-byte character, which decodes as a
        // replacement character.
        return new String(bytes, 0, Math.min(bytes.length, 200_000), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // The renderer is closed before its descriptor, and close errors are swallowed so that the
        // later steps still run.
        if (pdf != null) { try { pdf.close(); } catch (Exception ignored) { } pdf = null; }
        if (descriptor != null) { try { descriptor.close(); } catch (Exception ignored) { } descriptor = null; }
        if (temporary != null) { temporary.delete(); temporary = null; }
        // The constructor keeps the caller's array rather than a copy, so the caller's bytes are
        // wiped too.
        Arrays.fill(bytes, (byte) 0);
    }

    static void cleanOrphans(Context context) {
        File[] files = context.getCacheDir().listFiles((directory, name) ->
                name.startsWith("zalnerio-preview-") && name.endsWith(".pdf"));
        // listFiles returns null when the cache directory cannot be listed, and then nothing is
        // deleted.
        if (files != null) for (File file : files) file.delete();
    }
}
