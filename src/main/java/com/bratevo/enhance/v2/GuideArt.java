/*
 * Draws one of four guide illustrations on a fixed 600×320 design canvas, then scales it uniformly
 * and centres it in whatever bounds the drawable is given. draw picks the scene from topic: 0 is
 * keys, 1 is ring, 2 is hover, and any other value is drawWindows. The scenes read the
 * package-visible fields step, progress, finished and showLabels, which this class never writes.
 * All helpers share one Paint, so each sets the colour, width or style it needs, and outline puts
 * the style back to FILL. hit repeats the ring scene's icon geometry so a point can be mapped back
 * to an icon index.
 */
package com.bratevo.enhance.v2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class GuideArt extends Drawable {
    private static final int BLUE = 0xFF3482FF;
    final int topic;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by setAlpha and applied to the whole drawing as a layer, since each helper sets an
     * opaque colour.
     */
    private int alpha = 255;
    int step;
    /**
     * Animation fraction, 0 to 1 in the scenes' arithmetic. For example, hover moves the tip from
     * x 250 at 0 to x 315 at 1.
     */
    float progress = 1f;
    boolean finished;
    boolean showLabels;

    GuideArt(int topic, boolean dark) {
        this.topic = topic;
        this.dark = dark;
    }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The smaller ratio keeps the whole 600×320 scene visible. For bounds of 300×320 the scale
        // is min(0.5, 1) = 0.5, and the translate puts the scaled design centre (150, 80) on the
        // bounds centre.
        float scale = Math.min(r.width() / 600f, r.height() / 320f);
        if (alpha < 255) canvas.saveLayerAlpha(null, alpha); else canvas.save();
        canvas.translate(r.centerX() - 300 * scale, r.centerY() - 160 * scale);
        canvas.scale(scale, scale);
        if (topic == 0) keys(canvas);
        else if (topic == 1) ring(canvas);
        else if (topic == 2) hover(canvas);
        else drawWindows(canvas);
        canvas.restore();
    }

    private int line() { return dark ? 0xFF51555C : 0xFFDFE3E9; }
    private int paper() { return dark ? 0xFF292C32 : 0xFFFFFFFF; }

    private void box(Canvas c, float l, float t, float r, float b, float rad, int color) {
        paint.setColor(color);
        c.drawRoundRect(l, t, r, b, rad, rad, paint);
    }

    private void stroke(Canvas c, float x1, float y1, float x2, float y2, int color, float w) {
        paint.setColor(color);
        paint.setStrokeWidth(w);
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(x1, y1, x2, y2, paint);
    }

    private void circle(Canvas c, float x, float y, float r, int color) {
        paint.setColor(color);
        c.drawCircle(x, y, r, paint);
    }

    /**
     * Switches the shared paint to STROKE only for this circle and restores FILL, so later box and
     * circle calls fill again.
     */
    private void outline(Canvas c, float x, float y, float r, int color, float w) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w);
        circle(c, x, y, r, color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a pen lying horizontally across y 136 to 164, with its tip pointing left to (75, 150).
     * Other scenes rely on that tip point as an anchor.
     */
    private void pen(Canvas c) {
        paint.setShader(new LinearGradient(0, 136, 0, 163, new int[]{
                0xFFBFC4CB, 0xFFF8FAFC, 0xFFD4D9E0, 0xFF9EA6B0}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(112, 136, 520, 164, 14, 14, paint);
        // The shader overrides the paint colour, so it must be cleared or every later shape would
        // be drawn with this gradient.
        paint.setShader(null);
        Path tip = new Path();
        tip.moveTo(112, 136);
        tip.lineTo(75, 150);
        tip.lineTo(112, 164);
        tip.close();
        paint.setColor(0xFFCBD1D8);
        c.drawPath(tip, paint);
        stroke(c, 75, 150, 86, 150, 0xFF6B747F, 4f);
        box(c, 162, 140, 232, 160, 8, 0xFFA1AAB5);
        stroke(c, 197, 143, 197, 157, 0xFFDCE1E8, 1.5f);
        box(c, 277, 140, 305, 160, 9, 0xFFA1AAB5);
    }

    private void keys(Canvas c) {
        c.save();
        c.rotate(-12, 300, 150);
        box(c, 123, 171, 505, 178, 4, dark ? 0xFF1E2025 : 0xFFE8EBF0);
        pen(c);
        // Negative halves of the sine clamp to 0. On step 2 there are two pulses: at progress
        // 0.125 the value is sin(π/2) = 1, giving a halo radius of 27, and at 0.25 it is back to
        // 0. On other steps a single pulse peaks at progress 0.5.
        float pulse = (float) Math.max(0, Math.sin(progress * Math.PI * (step == 2 ? 4 : 1)));
        for (int i = 0; i < 2; i++) {
            float x = 180 + i * 34;
            outline(c, x, 150, 22 + pulse * 5, 0x443482FF, 2);
            circle(c, x, 150, 4, BLUE);
        }
        stroke(c, 180, 128, 180, 82, line(), 2);
        circle(c, 180, 78, 4, BLUE);
        stroke(c, 214, 172, 214, 215, line(), 2);
        circle(c, 214, 220, 4, BLUE);
        stroke(c, 291, 128, 291, 82, line(), 2);
        circle(c, 291, 78, 4, 0xFF929AA6);
        c.restore();
        // Labels are drawn after restore so the text stays upright instead of taking the −12°
        // rotation.
        if (showLabels) {
            label(c, "速记键", 151, 88);
            label(c, "截图键", 231, 267);
            label(c, "焦点键", 300, 62);
        }
    }

    private void label(Canvas c, String text, float x, float y) {
        paint.setColor(dark ? 0xFFBBC2CC : 0xFF7A8594);
        paint.setTextSize(17);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, x, y, paint);
    }

    private void tablet(Canvas c) {
        box(c, 102, 31, 498, 289, 24, dark ? 0xFF191B20 : 0xFFDCE1E8);
        box(c, 108, 37, 492, 283, 20, paper());
        circle(c, 300, 34, 1.4f, 0xFF8C96A4);
        for (int i = 0; i < 4; i++) {
            int y = 88 + i * 27;
            box(c, 136, y, 222 + (i % 2) * 26, y + 6, 3, line());
        }
    }

    private void ring(Canvas c) {
        tablet(c);
        if (finished) {
            outline(c, 300, 160, 23, BLUE, 3);
            stroke(c, 289, 160, 297, 168, BLUE, 3);
            stroke(c, 297, 168, 313, 151, BLUE, 3);
            return;
        }
        // Only step 0 grows the menu from 70% to 100%. The pivot (285, 165) is the menu centre, so
        // it grows in place.
        float scale = step == 0 ? 0.70f + 0.30f * progress : 1f;
        c.save();
        c.scale(scale, scale, 285, 165);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(68);
        paint.setColor(dark ? 0xFF424B59 : 0xFFE6EFFC);
        // The arc's box is centred on (285, 165) with radius 78, and the arc spans −65° to 65°.
        // With a 68-wide round-capped stroke it forms a band under the three icons placed at those
        // same angles.
        c.drawArc(new RectF(207, 87, 363, 243), -65, 130, false, paint);
        paint.setStyle(Paint.Style.FILL);
        float[] angles = {-65, 0, 65};
        for (int i = 0; i < angles.length; i++) {
            double a = Math.toRadians(angles[i]);
            // Icon centres lie on the same radius-78 circle. For example, angle 0 gives (363,
            // 165).
            float x = (float) Math.cos(a) * 78 + 285, y = (float) Math.sin(a) * 78 + 165;
            circle(c, x, y, 25, paper());
            icon(c, x, y, i);
        }
        outline(c, 285, 165, 6, 0xFF82C5FF, 2);
        c.restore();
    }

    private void icon(Canvas c, float x, float y, int item) {
        int color = item == 0 ? 0xFFFFB329 : item == 1 ? BLUE : 0xFF7D85E9;
        if (item == 0) {
            box(c, x - 11, y - 13, x + 11, y + 13, 4, color);
            for (int i = 0; i < 3; i++) stroke(c, x - 5, y - 5 + i * 5, x + 5, y - 5 + i * 5, 0xFFFFFFFF, 2);
        } else if (item == 1) {
            stroke(c, x - 8, y + 8, x + 8, y - 8, color, 6);
            stroke(c, x - 10, y + 10, x - 7, y + 7, color, 3);
        } else {
            for (int sign : new int[]{-1, 1}) {
                stroke(c, x + sign * 11, y - sign * 3, x + sign * 11, y + sign * 11, color, 2.5f);
                stroke(c, x - sign * 3, y + sign * 11, x + sign * 11, y + sign * 11, color, 2.5f);
            }
        }
    }

    private void hover(Canvas c) {
        box(c, 100, 192, 500, 248, 18, dark ? 0xFF252A33 : 0xFFE7EDF7);
        stroke(c, 122, 207, 475, 207, line(), 1);
        float tip = 250 + progress * 65;
        // On step 1 the tap counts as done once progress passes 0.70. The halo is then replaced by
        // a trace from x 265 to the tip, and the pen drops 28 units.
        boolean clicked = step == 1 && progress > 0.70f;
        if (!clicked) {
            // Eleven faint rings, radius 26 down to 16, build a soft halo around the solid ring at
            // 15.
            for (int radius = 26; radius > 15; radius--) outline(c, tip, 199, radius, 0x1285CAFF, 1);
            outline(c, tip, 199, 15, 0xFF83CAFF, 2.5f);
        } else stroke(c, 265, 199, tip, 199, 0xFF8796AA, 2);
        c.save();
        // The translate moves the pen tip (75, 150) to x = tip, at y 199 when clicked and y 171
        // otherwise. The rotate pivots on that tip, so the tip stays put while the body tilts up.
        c.translate(tip - 75, 49 - (clicked ? 0 : 28));
        c.rotate(-52, 75, 150);
        pen(c);
        c.restore();
    }

    private void drawWindows(Canvas c) {
        box(c, 74, 46, 526, 278, 20, dark ? 0xFF191B20 : 0xFFDCE1E8);
        for (int i = 0; i < 2; i++) {
            float left = 82 + i * 224;
            box(c, left, 54, left + 212, 270, 14, paper());
            // The window whose index equals step gets the highlight colour and the button. A step
            // other than 0 or 1 highlights neither.
            box(c, left + 16, 72, left + 196, 100, 8, i == step ? (dark ? 0xFF284A7E : 0xFFE6EFFF) : line());
            for (int row = 0; row < 4; row++) box(c, left + 22, 127 + row * 25,
                    left + 132 + (row % 2) * 37, 133 + row * 25, 3, line());
            if (i == step) {
                box(c, left + 51, 231, left + 161, 252, 10, BLUE);
                circle(c, left + 106, 241, 3, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Returns the index of the ring icon within 27 units of the point, or −1. The point is tested
     * in 600×320 design space directly, without the bounds scale or the step-0 shrink, and the 27
     * versus the drawn radius of 25 gives a small margin.
     */
    int hit(float px, float py) {
        float[] angles = {-65, 0, 65};
        for (int i = 0; i < angles.length; i++) {
            double a = Math.toRadians(angles[i]);
            if (Math.hypot(px - 285 - Math.cos(a) * 78, py - 165 - Math.sin(a) * 78) <= 27) return i;
        }
        return -1;
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Only parts of the bounds are painted and there is no background, so the result is
     * translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 600; }
    @Override public int getIntrinsicHeight() { return 320; }
}
