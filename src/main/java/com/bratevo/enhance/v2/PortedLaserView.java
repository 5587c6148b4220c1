/*
 * The view PortedPresentationWindow holds, drawn on the main thread. In laser mode (0) it draws the
 * laser dot at the last position: a blurred halo, a translucent disc with its ring and the solid
 * core. In annotation mode (1) it draws the pen cursor with its tip (penCenterX/Y, fractions of the
 * cursor's size) at the position. Ink is drawn in both modes: while keepPath is set, each position
 * extends the current stroke, and clearing keepPath ends it. A stroke keeps the path colour it began
 * with, so a colour change applies to new ink only. The dot or cursor shows only while
 * presentationVisible; needExist tells the window whether anything is left to show.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class PortedLaserView extends View {
    /** Sizes in pixels, penCenterX/Y as fractions; the colours are the first laser and ink colour. */
    record Style(float inRadius, float outBlur, float outBlurRadius, float outFillRadius, float outWidth,
            float penCenterX, float penCenterY, float penHeight, float penPathWidth, float penWidth,
            int laserColor, int pathColor) {}

    private final Style style;
    private final Drawable cursor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    /** The stroke positions extend while keepPath is set; null until the next one starts. */
    private Stroke stroke;
    private int mode;
    private int laserColor;
    private int pathColor;
    private boolean keepPath;
    private boolean visible;
    private float x;
    private float y;

    PortedLaserView(Context context, Style style, Drawable cursor) {
        super(context);
        this.style = style;
        this.cursor = cursor.mutate();
        this.cursor.setBounds(0, 0, Math.round(style.penWidth()), Math.round(style.penHeight()));
        laserColor = style.laserColor();
        pathColor = style.pathColor();
        if (style.outBlur() > 0)
            halo.setMaskFilter(new BlurMaskFilter(style.outBlur(), BlurMaskFilter.Blur.NORMAL));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The blur mask filter is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    void setKeepPath(boolean keep) {
        keepPath = keep;
        if (!keep) stroke = null;
    }

    boolean hasInk() {
        return !strokes.isEmpty();
    }

    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        if (keepPath) {
            if (stroke == null) {
                stroke = new Stroke(pathColor);
                strokes.add(stroke);
                stroke.path.moveTo(x, y);
            }
            // The first point is a zero-length segment, which the round cap draws as a dot.
            stroke.path.lineTo(x, y);
        }
        invalidate();
    }

    void clearPath() {
        strokes.clear();
        stroke = null;
        invalidate();
    }

    void setLaserColor(int color) {
        laserColor = color;
        invalidate();
    }

    void setPathColor(int color) {
        pathColor = color;
    }

    void setPresentationVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    boolean needExist() {
        return visible || hasInk();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.penPathWidth());
        for (Stroke ink : strokes) {
            paint.setColor(ink.color);
            canvas.drawPath(ink.path, paint);
        }
        if (!visible) return;
        if (mode == 1) {
            canvas.save();
            // The pen's tip, a fraction of the cursor's size from its top left, is at the position.
            canvas.translate(x - style.penCenterX() * style.penWidth(),
                    y - style.penCenterY() * style.penHeight());
            cursor.draw(canvas);
            canvas.restore();
            return;
        }
        halo.setColor(alpha(laserColor, 0x80));
        canvas.drawCircle(x, y, style.outBlurRadius(), halo);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(alpha(laserColor, 0x59));
        canvas.drawCircle(x, y, style.outFillRadius(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.outWidth());
        paint.setColor(alpha(laserColor, 0xB3));
        canvas.drawCircle(x, y, style.outFillRadius(), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(laserColor);
        canvas.drawCircle(x, y, style.inRadius(), paint);
    }

    private static int alpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | alpha << 24;
    }

    private static final class Stroke {
        final Path path = new Path();
        final int color;

        Stroke(int color) {
            this.color = color;
        }
    }
}
