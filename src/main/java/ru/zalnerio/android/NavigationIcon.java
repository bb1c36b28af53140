/*
 * Draws a named outline icon as a Drawable. The constructor fixes a kind string and an ARGB color.
 * Each draw maps the drawable's bounds onto a 24-unit square, reconfigures one shared Paint for
 * round-capped strokes, and picks the shapes for the kind through a string switch. Alpha given to
 * setAlpha is stored and multiplied into the color's own alpha at draw time, while a color filter
 * goes straight onto the paint. Kinds that match no case get a lined-page shape.
 */
package ru.zalnerio.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class NavigationIcon extends Drawable {
    private final String kind;
    private final int color;
    /**
     * The paint is reused by every draw call, which resets its color, alpha, style, width, join
     * and cap each time. Of the settings changed after construction, only the color filter carries
     * over between calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Drawable-level alpha from 0 to 255, fully opaque by default. It is kept apart from the paint
     * and combined with the color's alpha in draw.
     */
    private int alpha = 255;

    /**
     * The kind must equal a switch label exactly, case included, to get its own shape; a null kind
     * makes the string switch throw NullPointerException.
     */
    NavigationIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paired with the restore at the end so the translate and scale below do not leak into the
        // caller's canvas.
        canvas.save();
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.translate(getBounds().left, getBounds().top);
        // For 48x48 bounds the scale is 2, so the 1.7 stroke becomes 3.4 pixels wide; non-square
        // bounds stretch shapes and strokes unevenly.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color);
        // Multiplying before dividing keeps integer precision: color alpha 200 with drawable alpha
        // 128 gives 25600 / 255 = 100.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A fresh path per draw. Only the path-based cases fill it; the others draw primitives
        // directly.
        Path path = new Path();
        switch (kind) {
            case "home":
                path.moveTo(2f, 11f); path.lineTo(12f, 2f); path.lineTo(22f, 11f); path.lineTo(19f, 11f); path.lineTo(19f, 22f); path.lineTo(5f, 22f); path.lineTo(5f, 11f); path.close(); canvas.drawPath(path, paint); break;
            case "clock":
                canvas.drawCircle(12f, 12f, 10f, paint); canvas.drawLine(12f, 5f, 12f, 12f, paint); canvas.drawLine(12f, 12f, 18f, 15f, paint); break;
            case "clipboard":
                canvas.drawRoundRect(new RectF(5f, 5f, 19f, 22f), 2f, 2f, paint); canvas.drawRect(new RectF(9f, 2f, 15f, 7f), paint); canvas.drawLine(8f, 12f, 16f, 12f, paint); canvas.drawLine(8f, 16f, 16f, 16f, paint); break;
            case "warning":
                path.moveTo(12f, 2f); path.lineTo(23f, 22f); path.lineTo(1f, 22f); path.close(); canvas.drawPath(path, paint); canvas.drawLine(12f, 8f, 12f, 15f, paint); canvas.drawPoint(12f, 19f, paint); break;
            case "database":
                // Both arcs sweep 0 to 180 degrees, clockwise from the right through the bottom,
                // giving the lower rim and a middle band under the full top ellipse.
                canvas.drawOval(new RectF(4f, 2f, 20f, 8f), paint); canvas.drawLine(4f, 5f, 4f, 20f, paint); canvas.drawLine(20f, 5f, 20f, 20f, paint); canvas.drawArc(new RectF(4f, 17f, 20f, 23f), 0f, 180f, false, paint); canvas.drawArc(new RectF(4f, 9f, 20f, 15f), 0f, 180f, false, paint); break;
            case "globe":
                canvas.drawCircle(12f, 12f, 10f, paint); canvas.drawOval(new RectF(7f, 2f, 17f, 22f), paint); canvas.drawLine(2f, 12f, 22f, 12f, paint); break;
            case "help":
                // The question hook starts at the left of a radius-4 circle centred at (12, 9) and
                // sweeps 270 degrees over the top and right, ending at (12, 13) just below the
                // stem's start.
                canvas.drawCircle(12f, 12f, 10f, paint); canvas.drawArc(new RectF(8f, 5f, 16f, 13f), 180f, 270f, false, paint); canvas.drawLine(12f, 12f, 12f, 15f, paint); canvas.drawPoint(12f, 19f, paint); break;
            case "settings":
                // Eight ticks at 45-degree steps run from radius 8 to 10. For example, i = 2 gives
                // an angle of PI/2 and a tick from (12, 20) to (12, 22).
                canvas.drawCircle(12f, 12f, 6f, paint); canvas.drawCircle(12f, 12f, 2f, paint); for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4d; canvas.drawLine(12f + (float) Math.cos(a) * 8f, 12f + (float) Math.sin(a) * 8f, 12f + (float) Math.cos(a) * 10f, 12f + (float) Math.sin(a) * 10f, paint); } break;
            case "filter":
                path.moveTo(2f, 3f); path.lineTo(22f, 3f); path.lineTo(14f, 12f); path.lineTo(14f, 22f); path.lineTo(10f, 19f); path.lineTo(10f, 12f); path.close(); canvas.drawPath(path, paint); break;
            case "sliders":
                // Track x positions are 5, 12 and 19; i % 2 alternates the knob heights as 7, 15,
                // 7.
                for (int i = 0; i < 3; i++) { float x = 5f + i * 7f; float y = 7f + (i % 2) * 8f; canvas.drawLine(x, 2f, x, 22f, paint); canvas.drawCircle(x, y, 2f, paint); } break;
            case "check":
                canvas.drawLine(3f, 12f, 9f, 19f, paint); canvas.drawLine(9f, 19f, 22f, 4f, paint); break;
            case "edit":
                path.moveTo(3f, 16f); path.lineTo(16f, 3f); path.lineTo(21f, 8f); path.lineTo(8f, 21f); path.lineTo(3f, 21f); path.close(); canvas.drawPath(path, paint); canvas.drawLine(13f, 6f, 18f, 11f, paint); break;
            case "trash":
                canvas.drawRect(new RectF(6f, 7f, 18f, 21f), paint); canvas.drawLine(4f, 4f, 20f, 4f, paint); canvas.drawLine(9f, 1f, 15f, 1f, paint); canvas.drawLine(10f, 10f, 10f, 18f, paint); canvas.drawLine(14f, 10f, 14f, 18f, paint); break;
            case "cloud":
                canvas.drawOval(new RectF(3f, 10f, 21f, 20f), paint); canvas.drawArc(new RectF(7f, 4f, 18f, 16f), 180f, 180f, false, paint); break;
            case "star":
                // Ten vertices 36 degrees apart alternate between outer radius 10 and inner radius
                // 4.5. The -90 degree offset puts vertex 0, the first outer point, at the top,
                // (12, 2).
                for (int i = 0; i < 10; i++) { double a = Math.PI * i / 5d - Math.PI / 2d; float r = i % 2 == 0 ? 10f : 4.5f; float x = 12f + (float) Math.cos(a) * r; float y = 12f + (float) Math.sin(a) * r; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawPath(path, paint); break;
            case "tag":
                path.moveTo(3f, 4f); path.lineTo(12f, 4f); path.lineTo(22f, 14f); path.lineTo(14f, 22f); path.lineTo(3f, 11f); path.close(); canvas.drawPath(path, paint); canvas.drawCircle(7f, 8f, 1f, paint); break;
            case "more":
                canvas.drawCircle(12f, 5f, 1f, paint); canvas.drawCircle(12f, 12f, 1f, paint); canvas.drawCircle(12f, 19f, 1f, paint); break;
            case "folder":
                path.moveTo(3f, 6f); path.lineTo(9f, 6f); path.lineTo(11f, 8f); path.lineTo(21f, 8f); path.lineTo(21f, 20f); path.lineTo(3f, 20f); path.close(); canvas.drawPath(path, paint); break;
            case "keyboard":
                // y takes 9 and 13 and x takes 6, 10, 14 and 18, giving eight key dots above the
                // space bar line.
                canvas.drawRoundRect(new RectF(2f, 5f, 22f, 19f), 2f, 2f, paint); for (int y = 9; y < 15; y += 4) for (int x = 6; x < 20; x += 4) canvas.drawPoint(x, y, paint); canvas.drawLine(7f, 16f, 17f, 16f, paint); break;
            case "image":
                canvas.drawRect(new RectF(2f, 3f, 22f, 21f), paint); canvas.drawCircle(16f, 8f, 2f, paint); path.moveTo(3f, 19f); path.lineTo(9f, 11f); path.lineTo(15f, 19f); canvas.drawPath(path, paint); break;
            case "monitor":
                canvas.drawRect(new RectF(2f, 3f, 22f, 17f), paint); canvas.drawLine(12f, 17f, 12f, 22f, paint); canvas.drawLine(7f, 22f, 17f, 22f, paint); break;
            case "code":
                canvas.drawLine(8f, 5f, 2f, 12f, paint); canvas.drawLine(2f, 12f, 8f, 19f, paint); canvas.drawLine(16f, 5f, 22f, 12f, paint); canvas.drawLine(22f, 12f, 16f, 19f, paint); canvas.drawLine(14f, 3f, 10f, 21f, paint); break;
            case "copy":
                canvas.drawRoundRect(new RectF(8f, 7f, 21f, 22f), 2f, 2f, paint); canvas.drawLine(16f, 3f, 3f, 3f, paint); canvas.drawLine(3f, 3f, 3f, 18f, paint); break;
            case "briefcase":
                canvas.drawRoundRect(new RectF(2f, 7f, 22f, 21f), 2f, 2f, paint); canvas.drawRect(new RectF(8f, 2f, 16f, 7f), paint); canvas.drawLine(2f, 13f, 22f, 13f, paint); break;
            case "lock":
                // The shackle is the top half of an oval spanning y 1 to 16: a 180-degree sweep
                // starting at the left edge.
                canvas.drawRoundRect(new RectF(5f, 10f, 19f, 22f), 2f, 2f, paint); canvas.drawArc(new RectF(8f, 1f, 16f, 16f), 180f, 180f, false, paint); canvas.drawLine(12f, 14f, 12f, 18f, paint); break;
            case "key":
                canvas.drawCircle(8f, 8f, 5f, paint); canvas.drawLine(12f, 12f, 22f, 22f, paint); canvas.drawLine(17f, 17f, 20f, 14f, paint); break;
            case "import":
                canvas.drawLine(12f, 2f, 12f, 16f, paint); canvas.drawLine(7f, 11f, 12f, 16f, paint); canvas.drawLine(17f, 11f, 12f, 16f, paint); canvas.drawLine(3f, 14f, 3f, 22f, paint); canvas.drawLine(3f, 22f, 21f, 22f, paint); canvas.drawLine(21f, 22f, 21f, 14f, paint); break;
            case "book":
                canvas.drawRect(new RectF(3f, 2f, 21f, 22f), paint); canvas.drawLine(8f, 2f, 8f, 22f, paint); break;
            case "coffee":
                // The handle arc starts at the top of its oval (270 degrees) and sweeps 180
                // degrees clockwise down the right side.
                canvas.drawRect(new RectF(3f, 6f, 17f, 18f), paint); canvas.drawArc(new RectF(14f, 7f, 23f, 16f), 270f, 180f, false, paint); canvas.drawLine(2f, 22f, 20f, 22f, paint); break;
            case "previous":
                canvas.drawLine(15f, 4f, 7f, 12f, paint); canvas.drawLine(7f, 12f, 15f, 20f, paint); break;
            case "next":
                canvas.drawLine(9f, 4f, 17f, 12f, paint); canvas.drawLine(17f, 12f, 9f, 20f, paint); break;
            // Page outline with ruled lines at y = 8, 12 and 16.
            default:
                canvas.drawRoundRect(new RectF(5f, 3f, 19f, 22f), 2f, 2f, paint); for (int y = 8; y < 19; y += 4) canvas.drawLine(8f, y, 16f, y, paint); break;
        }
        canvas.restore();
    }

    /**
     * Only stored. It takes effect the next time draw runs.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as TRANSLUCENT for every color and alpha; the stroked outlines leave the rest of
     * the bounds uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
