// Stand-in, not product code: the phone's PDF engine. The framework's PdfRenderer hands its work
// to android.graphics.pdf.PdfProcessor, whose engine is native (pdfium through PdfDocumentProxy),
// and Robolectric has none. This shadow of PdfProcessor has only the members PdfRenderer calls and
// does them with PDFBox: it reads the document through the descriptor's FileDescriptor (the
// descriptor stays PdfRenderer's to close) and draws pages into the Bitmap. Bytes that are not a
// PDF fail here with the IOException the phone's PdfRenderer throws. Registered in robolectric.properties.
// PdfRenderer then closes the descriptor through Robolectric's FileDescriptor interceptor, which
// reflects on java.io.FileDescriptor: surefire's argLine opens java.io for it.
package ru.zalnerio.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class PdfRendererStandIn {
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ensurePdfDestroyed();
        // Not closed: closing the stream would close PdfRenderer's descriptor.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        try {
            document = Loader.loadPDF(in.readAllBytes());
        } catch (IOException notPdf) {
            throw new IOException("Unable to load the document!", notPdf);
        }
    }

    @Implementation
    protected int getNumPages() { return document.getNumberOfPages(); }

    @Implementation
    protected int getPageWidth(int index) { return (int) size(index).getWidth(); }

    @Implementation
    protected int getPageHeight(int index) { return (int) size(index).getHeight(); }

    /** The shown part of the page in points, turned as the page says. */
    private PDRectangle size(int index) {
        PDRectangle box = document.getPage(index).getCropBox();
        return document.getPage(index).getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    /** PDFBox reads a page when it draws it: opening and closing one holds nothing. */
    @Implementation
    protected void retainPage(int index) { }

    @Implementation
    protected void releasePage(int index) { }

    /** Draws the page over the bitmap's pixels, fitted to the clip unless a transform is given, as PdfProcessor does. */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Rect area = clip != null ? clip : new Rect(0, 0, width, height);
        if (transform == null) {
            transform = new Matrix();
            transform.postScale(area.width() / (float) getPageWidth(index), area.height() / (float) getPageHeight(index));
            transform.postTranslate(area.left, area.top);
        }
        float[] values = new float[9];
        transform.getValues(values);
        // PDFBox clears the page's area before drawing, the phone's engine does not: the page goes on a
        // clear layer that is then laid over the bitmap, so what the page leaves unpainted stays as it was.
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        try {
            graphics.setBackground(new Color(0, true));
            graphics.clipRect(area.left, area.top, area.width(), area.height());
            graphics.transform(new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X],
                    values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]));
            new PDFRenderer(document).renderPageToGraphics(index, graphics);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        if (document == null) return;
        try { document.close(); } catch (IOException ignored) { }
        document = null;
    }
}
