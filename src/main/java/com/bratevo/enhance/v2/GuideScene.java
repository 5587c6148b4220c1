/*
 * Draws one animated illustration for a guide from a numbered topic and step, choosing between a
 * standard pen bitmap and a pro pen bitmap. draw() fits a fixed 1000 by 580 coordinate space into
 * the drawable's bounds. It then paints the tablet frame and branches by topic to a scene method.
 * Each scene reads the shared progress field and turns it into fades, motion and stroke reveals
 * through GuideMotion helpers. All drawing goes through one shared Paint, so every helper resets
 * the paint state it depends on before it draws.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Vector art and bitmaps come from GuideAssets once, in the constructor; any of them may be null,
 * and each drawing path checks the one it needs before using it.
 */
final class GuideScene extends Drawable {
    private static final int BLUE = 0xff3682ff;
    private static final float MOUSE_PEN_ANGLE = -42f;
    private static final float MOUSE_PEN_SCALE = 0.70f;
    private final int topic;
    private final int step;
    private final boolean pro;
    private final boolean dark;
    /**
     * Shared by every helper. fill() resets shader, colour and style, but stroke width, cap,
     * typeface and text settings carry over between helpers unless the next helper sets them
     * again.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set by setAlpha and applied to the whole scene as a layer, since fill() sets the paint's
     * alpha.
     */
    private int alpha = 255;
    private final Path screen;
    private final Path border;
    private final Path button;
    private final Path longButton;
    private final Bitmap standardPen;
    private final Bitmap proPen;
    /**
     * measure, segment, position and tangent are scratch objects reused by writing() on each call;
     * segment is reset before every use, so nothing leaks from one call to the next.
     */
    private final PathMeasure measure = new PathMeasure();
    private final Path segment = new Path();
    private final float[] position = new float[2];
    private final float[] tangent = new float[2];
    /**
     * Animation time read by every scene at draw time. Nothing in this class changes it or
     * invalidates itself, so a new value shows only on the next draw.
     */
    float progress;

    GuideScene(Context context, int topic, int step, boolean pro) {
        this.topic = topic;
        this.step = step;
        this.pro = pro;
        // Night mode is sampled once here; a later configuration change does not reach an existing
        // instance.
        dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GuideAssets.Art art = GuideAssets.get(context);
        screen = art.screen();
        border = art.border();
        button = art.button();
        longButton = art.longButton();
        standardPen = art.standardPen();
        proPen = art.proPen();
    }

    /**
     * Worked example of the fit: bounds of 500 by 580 at the origin give scale min(0.5, 1.0) =
     * 0.5, dx = 250 - 250 = 0 and dy = 290 - 145 = 145, so the scene is letterboxed vertically and
     * centred.
     */
    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Fit the 1000x580 scene into the bounds, centred.
        float scale = Math.min(r.width() / 1000f, r.height() / 580f);
        // The save here is paired with the restore at the end of the method, so the fit transform
        // never leaks to the caller's canvas.
        if (alpha < 255) canvas.saveLayerAlpha(null, alpha); else canvas.save();
        float dx = r.centerX() - 500f * scale;
        float dy = r.centerY() - 290f * scale;
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        // Topic 0 draws only the enlarged pen and no tablet. Topic 6 and any unlisted topic fall
        // through to notes(), with topic 6 step 1 also driving the screen-wake fade inside
        // tablet().
        if (topic == 0) keys(canvas);
        else {
            tablet(canvas);
            switch (topic) {
                case 1: ring(canvas); break;
                case 2: hover(canvas); break;
                case 3: profiles(canvas); break;
                case 4: handwriting(canvas); break;
                case 5: presentation(canvas); break;
                case 7: audio(canvas); break;
                default: notes(canvas); break;
            }
        }
        // When the pro pen art is absent, a notice is shown instead. It sits at the scene centre
        // for topic 0, where no tablet is drawn, and near the bottom edge otherwise.
        if (pro && proPen == null) {
            label(canvas, "当前系统未提供此笔型的示意素材", 500f, topic == 0 ? 290f : 555f, 22,
                    dark ? 0xffa7adb8 : 0xff777e89);
        }
        canvas.restore();
    }

    /**
     * paper() is the lit screen colour and muted() the placeholder-line colour; both switch on the
     * night flag.
     */
    private int paper() { return dark ? 0xff27292e : 0xffffffff; }
    private int muted() { return dark ? 0xff606575 : 0xffdfe3ec; }

    /**
     * Setting the colour also overwrites the paint's alpha, so any translucency must be packed
     * into the colour passed here.
     */
    private void fill(int color) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * line(), box() and dot() each call fill() first, so they can follow any stroke-style drawing
     * without inheriting STROKE style.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        fill(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void box(Canvas canvas, float l, float t, float r, float b,
                     float radius, int color) {
        fill(color);
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    private void dot(Canvas canvas, float x, float y, float radius, int color) {
        fill(color);
        canvas.drawCircle(x, y, radius, paint);
    }

    private void label(Canvas canvas, String text, float x, float y,
                       int size, int color) {
        fill(color);
        paint.setTypeface(Typeface.create("mipro-medium", Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * The frame and screen paths are drawn in their own space, centred at (500, 285) and scaled by
     * 0.91. Without both paths nothing of the tablet is drawn, including the status bar.
     */
    private void tablet(Canvas canvas) {
        if (screen == null || border == null) return;
        // Only topic 6 step 1 animates the screen from near-black to paper; every other case uses
        // 1, which gives the fully lit colour and full-alpha status bar.
        float wake = topic == 6 && step == 1 ? GuideMotion.screenWake(progress) : 1f;
        canvas.save();
        canvas.translate(500f, 285f);
        canvas.scale(0.91f, 0.91f);
        fill(0xff373737);
        canvas.drawPath(border, paint);
        fill(blend(0xff111318, paper(), wake));
        canvas.drawPath(screen, paint);
        canvas.restore();
        // During the wake step the status bar is skipped entirely rather than faded.
        if (topic == 6 && step == 1) return;
        // saveLayerAlpha takes 0 to 255, so wake is scaled by 255 and rounded, for example 0.5
        // gives 128.
        int save = canvas.saveLayerAlpha(0, 0, 1000, 580, Math.round(wake * 255f));
        line(canvas, 180, 112, 820, 112, muted(), 2);
        dot(canvas, 192, 89, 6, muted());
        dot(canvas, 214, 89, 6, muted());
        dot(canvas, 236, 89, 6, muted());
        canvas.restoreToCount(save);
    }

    private void pen(Canvas canvas, float x, float y, float angle, float scale,
                     boolean showKeys) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(angle);
        canvas.scale(scale, scale);
        // The pro pen gets its own extra rotation and scale so its bitmap lines up with the
        // caller's angle, and it never shows key overlays.
        if (pro) {
            if (proPen != null) {
                canvas.save();
                canvas.rotate(40f);
                canvas.scale(0.854f, 0.854f);
                fill(0xffffffff);
                canvas.drawBitmap(proPen, null,
                        new RectF(-43f, -454f, 531f, 46f), paint);
                canvas.restore();
            }
        } else if (standardPen != null) {
            // Outside topic 0 the standard pen is nudged by (-12, 1). mousePen repeats this shift
            // so its key overlays land on the same spot.
            if (topic != 0) canvas.translate(-12f, 1f);
            fill(0xffffffff);
            canvas.drawBitmap(standardPen, null,
                    new RectF(0, -21, 531.5f, 50), paint);
            if (showKeys) {
                // The long key is hidden in topic 5, and the short key is drawn only in topics 5
                // and 0. Both are placed by fixed offsets along the pen's local x axis.
                if (topic != 5 && longButton != null) {
                    canvas.save();
                    canvas.translate(141.211f, -0.5f);
                    fill(BLUE);
                    canvas.drawPath(longButton, paint);
                    canvas.restore();
                }
                if ((topic == 5 || topic == 0) && button != null) {
                    canvas.save();
                    canvas.translate(199.106f, -0.438f);
                    // In topic 0, any step after the first shows the short key in grey, and keys()
                    // paints the animated blue press over it.
                    fill(topic == 0 && step > 0 ? 0xff777d88 : BLUE);
                    canvas.drawPath(button, paint);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
    }

    /**
     * Every branch works in the same pen transform: origin (110, 300), rotated -8 degrees and
     * scaled 1.5. Topic 0 skips pen's (-12, 1) shift, so offsets such as 199.106 match the key
     * drawn by pen().
     */
    private void keys(Canvas canvas) {
        float press = step == 0 ? 0f : GuideMotion.keyPress(step, progress);
        // Keys are drawn on every step: at rest on step 0, and after it with the short key grey
        // under the press overlay.
        pen(canvas, 110, 300, -8, 1.5f, true);
        if (pro) {
            if (step == 0) {
                // Without pro art there is nothing to annotate, so the caption is skipped and
                // draw() shows the notice instead.
                if (proPen == null) return;
                label(canvas, "感应区域", 530, 450, 24, BLUE);
            } else {
                canvas.save();
                canvas.translate(110, 300);
                canvas.rotate(-8);
                canvas.scale(1.5f, 1.5f);
                if (step == 1) {
                    // The sensing dot slides from x 245 to 315 along the pen as travel goes from 0
                    // to 1. It fades out as touch rises, with alpha (1 - touch) * 140, so touch
                    // 0.5 gives 70.
                    float x = 245 + GuideMotion.travel(progress) * 70;
                    float touch = GuideMotion.between(progress, 0.80f, 0.96f);
                    dot(canvas, x, 0, 13, ((int) ((1 - touch) * 140)
                            << 24) | 0x3682ff);
                } else {
                    // The alpha byte is packed above BLUE's RGB: press 0.4 gives (int) 50 << 24 |
                    // 0x3682ff, which is 0x323682ff.
                    dot(canvas, 250, 0, 15, ((int) (press * 125) << 24)
                            | 0x3682ff);
                    keyRipple(canvas, 250, 0.20f, 0.34f);
                    keyRipple(canvas, 250, 0.39f, 0.53f);
                }
                canvas.restore();
            }
            return;
        }
        // Standard pen, steps after 0: the press overlay and ripples are drawn in the pen
        // transform because keyRipple draws at y = 0 in local space.
        if (step != 0) {
            canvas.save();
            canvas.translate(110, 300);
            canvas.rotate(-8);
            canvas.scale(1.5f, 1.5f);
            if (button != null && press > 0) {
                canvas.save();
                canvas.translate(199.106f, -0.438f);
                fill(((int) (press * 170) << 24) | 0x3682ff);
                canvas.drawPath(button, paint);
                canvas.restore();
            }
            // Step 1 uses one long ripple window; later steps use two short windows, one per
            // press.
            if (step == 1) keyRipple(canvas, 199.106f, 0.18f, 0.76f);
            else {
                keyRipple(canvas, 199.106f, 0.20f, 0.34f);
                keyRipple(canvas, 199.106f, 0.39f, 0.53f);
            }
            canvas.restore();
            label(canvas, step == 1 ? "短暂按住焦点键" : "快速连按焦点键",
                    650, 443, 26, BLUE);
            return;
        }
        // Step 0 callouts: each key's local x is turned into scene space by hand with the same -8
        // degree rotation and 1.5 scale. For 199.106 this gives about (405.8, 258.4), where a
        // leader line runs up to its caption.
        String[] labels = {"速记键", "截图键", "焦点键"};
        float[] xs = {123.606f, 158.817f, 199.106f};
        for (int i = 0; i < 3; i++) {
            float px = 110 + xs[i] * 1.5f * (float) Math.cos(Math.toRadians(-8));
            float py = 300 + xs[i] * 1.5f * (float) Math.sin(Math.toRadians(-8));
            // Caption x positions are picked per index from an inline array, spaced 110 apart.
            float tx = new float[]{240, 350, 460}[i];
            line(canvas, px, py - 8, tx, 182, muted(), 2);
            dot(canvas, px, py, 3, BLUE);
            label(canvas, labels[i], tx, 163, 23,
                    dark ? 0xffcccccc : 0xff666666);
        }
    }

    /**
     * Draws two expanding stroke rings centred at (x, 0) in the caller's current transform, active
     * only while progress is inside the start to end window.
     */
    private void keyRipple(Canvas canvas, float x, float start, float end) {
        float local = GuideMotion.between(progress, start, end);
        // The open interval check means nothing is drawn exactly at the window's endpoints.
        if (local <= 0 || local >= 1) return;
        for (int i = 0; i < 2; i++) {
            float offset = i * 0.25f;
            // The second ring starts a quarter of the window later and fades on a later schedule,
            // so the two rings stagger.
            float appear = GuideMotion.between(local, offset + 0.12f,
                    offset + 0.35f);
            float fade = 1 - GuideMotion.between(local, 0.65f + i * 0.12f,
                    0.90f + i * 0.10f);
            fill(((int) (105 * appear * fade) << 24) | 0x3682ff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // The radius grows with local time: at local 0.5 the inner ring is 14 + 10 = 24 and
            // the outer is 28 + 10 = 38.
            canvas.drawCircle(x, 0, 14 + i * 14 + 20 * local, paint);
        }
        // Restores FILL because the shared paint was left in STROKE style by the loop.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a radial menu of three items on an arc around (545, 275). The pen rests over the
     * centre, then travels out to the item at angle 0, where a focus ring pulses on step 1.
     */
    private void ring(Canvas canvas) {
        for (int i = 0; i < 4; i++) {
            float y = 166 + i * 43;
            line(canvas, 198, y, 390 + (i % 2) * 65, y,
                    muted(), 9);
        }

        // The menu layer fades and scales in together from the same pulse value.
        float appear = GuideMotion.pulse(progress, 0.18f, 0.34f,
                0.70f, 0.84f);
        // saveLayerAlpha also saves the matrix, so restoreToCount below also undoes the scale
        // about the menu centre.
        int save = canvas.saveLayerAlpha(400, 100, 760, 450,
                Math.round(255 * appear));
        float scale = 0.92f + 0.08f * appear;
        canvas.scale(scale, scale, 545, 275);

        fill(dark ? 0xff38475e : 0xffe2edfc);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(88);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A thick round-capped arc from -80 to +80 degrees forms the menu band behind the three
        // item dots.
        canvas.drawArc(new RectF(425, 155, 665, 395), -80, 160,
                false, paint);

        // Items sit at -80, 0 and 80 degrees on radius 120. Index 1 lands at (665, 275), the same
        // point used by the focus ring and by the pen at full travel.
        for (int i = 0; i < 3; i++) {
            double angle = Math.toRadians(-80 + i * 80);
            float x = 545 + 120 * (float) Math.cos(angle);
            float y = 275 + 120 * (float) Math.sin(angle);
            dot(canvas, x, y, 32, paper());
            symbol(canvas, x, y, i);
        }

        float focus = step == 1 ? GuideMotion.pulse(progress, 0.52f, 0.58f,
                0.63f, 0.70f) : 0f;
        if (focus > 0f) {
            fill(((int) (85 * focus) << 24) | 0x3682ff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawCircle(665, 275, 36 - 3 * focus, paint);
        }
        canvas.restoreToCount(save);

        // Step 0 holds the pen at the centre; later steps move it by travel * 120, so travel 1
        // reaches x 665.
        float travel = step == 0 ? 0f : GuideMotion.pulse(progress, 0.36f,
                0.52f, 0.76f, 0.96f);
        float penX = 545 + travel * 120;
        // The pen is lifted 20 units until focus rises, and it touches down only during the focus
        // pulse.
        float penY = 275 - (1 - focus) * 20;
        halo(canvas, 545, 275, 10);
        pen(canvas, penX, penY, -35 + travel * 11 + focus * 5, 0.62f,
                step == 0);
    }

    /**
     * Three small glyphs selected by id: 0 a filled box with three white lines, 1 a thick
     * diagonal, and any other id four connected strokes. Callers reuse ids 0 and 1 in several
     * scenes.
     */
    private void symbol(Canvas canvas, float x, float y, int id) {
        int color = id == 0 ? 0xffffaf23 : id == 1 ? BLUE : 0xff7880db;
        if (id == 0) {
            box(canvas, x - 15, y - 19, x + 15, y + 19, 5, color);
            for (int i = 0; i < 3; i++) {
                line(canvas, x - 8, y - 7 + i * 7, x + 8, y - 7 + i * 7,
                        0xffffffff, 2);
            }
        } else if (id == 1) {
            line(canvas, x - 12, y + 12, x + 12, y - 12, color, 8);
        } else {
            line(canvas, x - 16, y - 18, x - 16, y + 11, color, 3);
            line(canvas, x - 16, y + 11, x + 20, y + 11, color, 3);
            line(canvas, x + 13, y + 18, x + 13, y - 11, color, 3);
            line(canvas, x + 13, y - 11, x - 20, y - 11, color, 3);
        }
    }

    /**
     * Nine translucent 1-pixel rings outside radius build a soft glow, then a solid ring is drawn
     * at radius itself.
     */
    private void halo(Canvas canvas, float x, float y, float radius) {
        for (int i = 9; i > 0; i--) {
            fill(0x0b6fc7ff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawCircle(x, y, radius + i, paint);
        }
        fill(0xff7bcaff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * Step 1 reuses writing() with its halo option. Other steps loop the pen along a figure-eight
     * with no stroke.
     */
    private void hover(Canvas canvas) {
        if (step == 1) {
            Path path = new Path();
            path.moveTo(350, 300);
            path.cubicTo(410, 235, 485, 350, 565, 270);
            writing(canvas, path, 0xff7a8290, 3, 0.68f, true);
            return;
        }
        double angle = progress * Math.PI * 2;
        // x follows sin(angle) and y follows sin(2 * angle), which traces a figure-eight. At
        // progress 0.25 the point is (545, 285).
        float x = 460 + 85 * (float) Math.sin(angle);
        float y = 285 + 24 * (float) Math.sin(angle * 2);
        // The pen tip is drawn 22 units above the halo, so it hovers instead of touching.
        halo(canvas, x, y, 16);
        pen(canvas, x, y - 22, -43 + 9 * (float) Math.sin(angle), 0.68f, false);
    }

    /**
     * Two side-by-side panels hand an active state from the left one to the right one as
     * middleShift rises. Step 0 keeps it on the left.
     */
    private void profiles(Canvas canvas) {
        float middleShift = step == 0 ? 0 : GuideMotion.pulse(progress,
                0.28f, 0.42f, 0.72f, 0.88f);
        for (int i = 0; i < 2; i++) {
            float x = 170 + i * 335;
            box(canvas, x, 137, x + 320, 468, 12, dark ? 0xff33363d : 0xfff4f6fa);
            for (int j = 0; j < 4; j++) {
                float y = 230 + j * 37;
                line(canvas, x + 30, y, x + 230 + (j % 2) * 38, y,
                        muted(), 8);
            }
            // The two panels use complementary weights, so exactly one looks active at either end
            // of the shift.
            float activeIntensity = i == 0 ? 1 - middleShift : middleShift;
            box(canvas, x + 14, 151, x + 306, 195, 8,
                    blend(muted(), 0x293682ff, activeIntensity));
            label(canvas, i == 0 ? "笔记" : "视频", x + 160, 181, 22,
                    blend(0xff9298a3, BLUE, activeIntensity));

            // The applied badge fades with its panel's weight through a layer clipped to the badge
            // row.
            int save = canvas.saveLayerAlpha(x, 390, x + 320, 454,
                    Math.round(activeIntensity * 255));
            box(canvas, x + 42, 400, x + 278, 444, 22, BLUE);
            label(canvas, "已应用专属配置", x + 160, 429, 21, 0xffffffff);
            canvas.restoreToCount(save);
        }
        // The marker dot slides from x 330 to 665, the same 335 spacing as the panels.
        dot(canvas, 330 + middleShift * 335, 356, 9, BLUE);
    }

    /**
     * Shows a line of text and a gesture stroke per step. The displayed text switches to its
     * edited form once the change pulse passes 0.5.
     */
    private void handwriting(Canvas canvas) {
        box(canvas, 206, 156, 794, 247, 14, dark ? 0xff363b45 : 0xfff1f4fa);
        int textColor = dark ? 0xffd7dce6 : 0xff566071;
        boolean changed = GuideMotion.pulse(progress,
                0.55f, 0.68f, 0.80f, 0.95f) > 0.5f;
        // Before the change, and always on step 2, the original text is shown. After it, steps 1
        // and 3 have their own text and step 4 and higher share the last form.
        String labelText = step == 0 ? "记下此刻的灵感"
                : !changed || step == 2 ? "真诚与热爱"
                : step == 1 ? "真诚"
                : step == 3 ? "真诚 与热爱" : "真诚快乐与热爱";
        int labelColor = step == 2 && changed ? BLUE : textColor;
        // Step 4 after the change splits the text over two lines instead of using labelText.
        if (step == 4 && changed) {
            label(canvas, "真诚", 500, 190, 30, labelColor);
            label(canvas, "与热爱", 500, 229, 30, labelColor);
        } else {
            label(canvas, labelText, 500, 213, 32, labelColor);
        }
        Path path = new Path();
        // Each step has its own gesture path over the text box; every step above 4 uses the final
        // shape.
        if (step == 0) {
            path.moveTo(325, 350);
            path.cubicTo(365, 300, 347, 414, 390, 357);
            path.cubicTo(430, 303, 414, 404, 464, 348);
            path.cubicTo(500, 407, 560, 300, 650, 339);
        } else if (step == 1) {
            path.moveTo(380, 195);
            path.lineTo(610, 218);
            path.lineTo(400, 185);
            path.lineTo(590, 205);
        } else if (step == 2) {
            path.addOval(new RectF(366, 169, 632, 231),
                    Path.Direction.CW);
        } else if (step == 3) {
            path.moveTo(500, 163);
            path.lineTo(500, 238);
        } else if (step == 4) {
            path.moveTo(440, 170);
            path.lineTo(440, 226);
            path.lineTo(555, 226);
        } else {
            path.moveTo(442, 237);
            path.lineTo(500, 169);
            path.lineTo(558, 237);
        }
        writing(canvas, path, BLUE, 4, 0.64f, false);
    }

    /**
     * Steps 4 and up are the mouse scenes. Steps 0, 1 and 3 have their own scenes, and step 2 or
     * any other value falls through to colors().
     */
    private void presentation(Canvas canvas) {
        if (step >= 4) {
            mouse(canvas);
            return;
        }
        if (step == 0) {
            float x = 440 + GuideMotion.travel(progress) * 130;
            halo(canvas, x, 277, 11);
            pen(canvas, x, 258, MOUSE_PEN_ANGLE, 0.57f, false);
            return;
        }
        if (step == 1) {
            Path path = new Path();
            path.moveTo(250, 320);
            path.cubicTo(340, 185, 440, 380, 520, 230);
            path.cubicTo(590, 170, 670, 305, 755, 200);
            writing(canvas, path, PenPresentation.COLORS[0], 6, 0.56f, false);
            return;
        }
        if (step == 3) {
            // The page label flips only while both factors are high: 1 * 1 = 1 shows the second
            // page, but once rightRollIn drops below 0.5 it flips back.
            float leftRollOut = GuideMotion.between(progress, 0.25f, 0.55f);
            float rightRollIn = 1 - GuideMotion.between(progress, 0.78f, 0.95f);
            boolean second = leftRollOut * rightRollIn > 0.5f;
            label(canvas, second ? "第 2 页" : "第 1 页",
                    500, 235, 34, dark ? 0xffd7dce6 : 0xff566071);
            for (int i = 0; i < 3; i++) {
                float y = 280 + i * 37;
                line(canvas, 290, y, 710 - i * 45, y, muted(), 8);
            }
            // The hint text differs between the pro and standard pen.
            label(canvas, pro ? "上滑 / 下滑" : "应用上 / 应用下",
                    500, 455, 24, BLUE);
            return;
        }
        colors(canvas);
    }

    /**
     * Steps 4 and 7 show the cursor fading in or out over a workspace, step 5 clicks a menu item
     * and any later step drags a file between two boxes. Every branch finishes by drawing the pen
     * with its key overlays.
     */
    private void mouse(Canvas canvas) {
        if (step == 4 || step == 7) {
            mouseWorkspace(canvas);
            // Step 4 fades the cursor with the entry curve and step 7 with the exit curve; the
            // rest of the workspace stays fully opaque.
            int save = canvas.saveLayerAlpha(0, 0, 1000, 580,
                    Math.round(255 * (step == 4
                            ? GuideMotion.mouseEntryCursor(progress)
                            : GuideMotion.mouseExitCursor(progress))));
            cursor(canvas, 535, 251);
            canvas.restoreToCount(save);
            // keyPress(2, ...) reuses the double-press timing of the keys scene, matching the two
            // ripple windows requested by the true flag.
            mousePen(canvas, 185, 445, GuideMotion.keyPress(2, progress), 0,
                    true, false);
            return;
        }
        if (step == 5) {
            float move = GuideMotion.mouseMove(progress);
            float click = GuideMotion.mouseClick(progress);
            box(canvas, 440, 155, 755, 340, 12,
                    dark ? 0xff363b45 : 0xfff1f4fa);
            label(canvas, "文件", 510, 201, 25,
                    dark ? 0xffd7dce6 : 0xff566071);
            line(canvas, 475, 222, 705, 222, muted(), 4);
            // The menu item goes from its resting colour to BLUE as click rises, while its text
            // goes the other way, from BLUE to white.
            box(canvas, 495, 243, 700, 307, 8,
                    blend(dark ? 0xff515b69 : 0xffdce6f4, BLUE, click));
            label(canvas, "打开", 597, 284, 23,
                    blend(BLUE, 0xffffffff, click));
            // The cursor moves from (330, 205) to (525, 263) at move 1, which is the halo centre
            // used for the click flash.
            cursor(canvas, 330 + 195 * move, 205 + 58 * move);
            if (click > 0) {
                int flash = canvas.saveLayerAlpha(0, 0, 1000, 580,
                        Math.round(180 * click));
                halo(canvas, 525, 263, 12);
                canvas.restoreToCount(flash);
            }
            mousePen(canvas, 185 + 60 * move, 445 - 10 * move, 0, click,
                    false, true);
            return;
        }
        // The dragged copy, its glyph and the cursor all shift by 280 * move, so at move 1 the
        // copy sits over the right-hand box.
        float move = GuideMotion.mouseDrag(progress);
        float visible = GuideMotion.mouseDragVisibility(progress);
        float press = GuideMotion.mouseDragPress(progress);
        box(canvas, 260, 177, 430, 310, 10, dark ? 0xff363b45 : 0xfff1f4fa);
        box(canvas, 560, 177, 730, 310, 10, dark ? 0xff363b45 : 0xfff1f4fa);
        label(canvas, "文件", 345, 340, 22,
                dark ? 0xffb6bdca : 0xff697384);
        label(canvas, "文件夹", 645, 340, 22,
                dark ? 0xffb6bdca : 0xff697384);
        int copy = canvas.saveLayerAlpha(0, 0, 1000, 580,
                Math.round(255 * visible));
        box(canvas, 285 + 280 * move, 199, 405 + 280 * move, 288, 8,
                dark ? 0xff586f92 : 0xffc9ddf8);
        symbol(canvas, 345 + 280 * move, 243, 0);
        cursor(canvas, 306 + 280 * move, 211);
        canvas.restoreToCount(copy);
        // The side-key press is driven by the drag press value; ripples use the side key window
        // for steps other than 5.
        mousePen(canvas, 185 + 50 * move, 445 - 8 * move, 0, press, false, true);
    }

    private void mouseWorkspace(Canvas canvas) {
        box(canvas, 440, 155, 755, 340, 12, dark ? 0xff363b45 : 0xfff1f4fa);
        label(canvas, "文件", 510, 201, 25, dark ? 0xffd7dce6 : 0xff566071);
        line(canvas, 475, 222, 705, 222, muted(), 4);
        line(canvas, 475, 253, 670, 253, muted(), 4);
        line(canvas, 475, 284, 635, 284, muted(), 4);
    }

    /**
     * Draws the pen at the fixed mouse angle and scale, then rebuilds the same transform,
     * including pen's (-12, 1) shift, so press overlays and ripples align with the keys.
     */
    private void mousePen(Canvas canvas, float x, float y, float buttonPress,
                          float sidePress, boolean buttonRipple,
                          boolean sideRipple) {
        pen(canvas, x, y, MOUSE_PEN_ANGLE, MOUSE_PEN_SCALE, false);
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(MOUSE_PEN_ANGLE);
        canvas.scale(MOUSE_PEN_SCALE, MOUSE_PEN_SCALE);
        canvas.translate(-12, 1);
        if (button != null && buttonPress > 0) {
            canvas.save();
            canvas.translate(199.106f, -0.438f);
            fill(((int) (buttonPress * 190) << 24) | 0x3682ff);
            canvas.drawPath(button, paint);
            canvas.restore();
        }
        if (button != null && sidePress > 0) {
            canvas.save();
            // The side key is drawn with the same short key path, just placed at a different
            // offset along the pen.
            canvas.translate(123.606f, -0.438f);
            fill(((int) (sidePress * 190) << 24) | 0x3682ff);
            canvas.drawPath(button, paint);
            canvas.restore();
        }
        if (buttonRipple) {
            keyRipple(canvas, 199.106f, 0.20f, 0.34f);
            keyRipple(canvas, 199.106f, 0.39f, 0.53f);
        }
        if (sideRipple) {
            // Step 5 ripples the side key later, around the click; the drag scene uses an earlier
            // window.
            keyRipple(canvas, 123.606f, step == 5 ? 0.60f : 0.26f,
                    step == 5 ? 0.76f : 0.47f);
        }
        canvas.restore();
    }

    /**
     * Builds a fresh arrow path at (x, y) on each call; the tip is the given point and the body
     * extends down and right.
     */
    private void cursor(Canvas canvas, float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + 2, y + 30);
        path.lineTo(x + 9, y + 24);
        path.lineTo(x + 16, y + 39);
        path.lineTo(x + 22, y + 36);
        path.lineTo(x + 15, y + 21);
        path.lineTo(x + 25, y + 20);
        path.close();
        fill(dark ? 0xffffffff : 0xff252c38);
        canvas.drawPath(path, paint);
    }

    /**
     * Requires PenPresentation.COLORS to hold at least six entries for the palette row, and uses
     * index 0 elsewhere.
     */
    private void colors(Canvas canvas) {
        for (int i = 0; i < 6; i++) {
            dot(canvas, 290 + i * 84, 408, 16, PenPresentation.COLORS[i]);
        }
        // The earlier stroke is drawn complete and fixed. The animated stroke starts at its end
        // point (460, 220), so the two join into one line.
        Path previous = new Path();
        previous.moveTo(235, 260);
        previous.cubicTo(290, 145, 390, 355, 460, 220);
        fill(0xffff001f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        canvas.drawPath(previous, paint);

        Path current = new Path();
        current.moveTo(460, 220);
        current.cubicTo(530, 100, 590, 345, 680, 215);
        writing(canvas, current, 0xff007aff, 6, 0.56f, false);
        label(canvas, "已有笔迹保留原色", 500, 462, 22,
                dark ? 0xffbbbbbb : 0xff777777);
    }

    /**
     * Step 0 shows two app tiles. Later steps fade in a lit-screen message, pulse two rings at the
     * tap point and lower the pen onto it.
     */
    private void notes(Canvas canvas) {
        if (step == 0) {
            for (int i = 0; i < 2; i++) {
                float x = 400 + i * 200;
                box(canvas, x - 60, 220, x + 60, 340, 22,
                        dark ? 0xff3a3e48 : 0xfff1f4fa);
                symbol(canvas, x, 278, i);
                label(canvas, i == 0 ? "笔记" : "小米创作", x, 380, 23, 0xff818896);
            }
            return;
        }
        int wake = canvas.saveLayerAlpha(0, 0, 1000, 580,
                Math.round(GuideMotion.screenWake(progress) * 255));
        label(canvas, "屏幕已点亮", 500, 345, 29,
                dark ? 0xffffffff : 0xff455064);
        box(canvas, 339, 368, 661, 452, 14, dark ? 0xff4a5260 : 0xffffffff);
        label(canvas, "笔记 / 小米创作", 500, 419, 23, BLUE);
        canvas.restoreToCount(wake);
        float ripple = GuideMotion.pulse(progress, 0.35f, 0.40f,
                0.52f, 0.60f);
        // Both rings grow over the same 0.35 to 0.60 window but from different base radii, 12 and
        // 8, so they stay apart.
        if (ripple > 0) {
            fill(((int) (170 * ripple) << 24) | 0x3682ff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            canvas.drawCircle(500, 285, 12 + 54 * GuideMotion.between(
                    progress, 0.35f, 0.60f), paint);
            canvas.drawCircle(500, 285, 8 + 32 * GuideMotion.between(
                    progress, 0.35f, 0.60f), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The pen starts 40 units above the tap point and touches (500, 285) when screenTouch
        // reaches 1.
        pen(canvas, 500, 285 - (1 - GuideMotion.screenTouch(progress)) * 40,
                -45, 0.48f, false);
    }

    /**
     * A grey waveform is traced by writing() while four groups of arcs pulse at the sides.
     */
    private void audio(Canvas canvas) {
        Path wave = new Path();
        wave.moveTo(220, 305);
        wave.cubicTo(300, 170, 385, 415, 490, 245);
        wave.cubicTo(560, 150, 650, 335, 730, 245);
        writing(canvas, wave, 0xff8992a1, 3, 0.52f, false);
        float pop = GuideMotion.pulse(progress, 0.30f, 0.36f,
                0.66f, 0.70f);
        for (int side : new int[]{-1, 1}) {
            for (int row = 0; row < 2; row++) {
                // Groups sit at x 145 and 855 and y 185 and 395. Left arcs open to the right
                // (start -55) and right arcs open to the left (start 125).
                float x = 500 + side * 355;
                float y = 185 + row * 210;
                for (int ring = 0; ring < 3; ring++) {
                    // The wobble depends only on progress, so every ring in every group breathes
                    // in step, six cycles per unit of progress.
                    float wobble = 4 * (float) Math.sin(progress
                            * Math.PI * 12);
                    float r = 15 + ring * 14 + wobble;
                    // Outer rings are fainter: ring 2 at full pop gets alpha 70 - 36 = 34.
                    fill(((int) ((70 - ring * 18) * pop) << 24) | 0x3682ff);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    canvas.drawArc(new RectF(x - r, y - r, x + r, y + r),
                            side < 0 ? -55 : 125, 110, false, paint);
                }
            }
        }
        // Step 1 adds a progress bar filled to x 520 with a knob at its end.
        if (step == 1) {
            line(canvas, 330, 438, 670, 438, muted(), 8);
            line(canvas, 330, 438, 520, 438, BLUE, 8);
            dot(canvas, 520, 438, 12, BLUE);
        }
    }

    /**
     * Reveals path with time, fades it near the end and draws the pen at a separate travel point.
     * When withHalo is true it also draws a halo that shows only while the pen is lifted.
     */
    private void writing(Canvas canvas, Path path, int color, float width,
                         float size, boolean withHalo) {
        // forceClosed is false, so an open path's length counts only the drawn curve and does not
        // add a closing segment.
        measure.setPath(path, false);
        float length = measure.getLength();
        // Reveal runs from 0.30 to 0.70 progress. With a length of 400 and a reveal of 0.5,
        // getSegment copies the first 200 units.
        float reveal = GuideMotion.between(progress, 0.30f, 0.70f);
        float contact = GuideMotion.contact(progress);
        float fade = 1 - GuideMotion.between(progress, 0.80f, 0.95f);
        segment.reset();
        // startWithMoveTo is true, so the segment begins with a move to the start point of the
        // path.
        measure.getSegment(0, length * reveal, segment, true);
        // Keeps the RGB of color and replaces its alpha with the fade value, so the input alpha is
        // ignored.
        fill((color & 0xffffff) | (Math.round(fade * 255) << 24));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(segment, paint);
        // The pen follows travel, not reveal, so it can lead or trail the visible stroke.
        measure.getPosTan(length * GuideMotion.travel(progress), position,
                tangent);
        // The halo's alpha is the inverse of contact: fully visible while lifted and gone while
        // touching.
        if (withHalo) {
            int halo = canvas.saveLayerAlpha(0, 0, 1000, 580,
                    Math.round((1f - contact) * 255f));
            halo(canvas, position[0], position[1], 16);
            canvas.restoreToCount(halo);
        }
        // The pen is lifted 22 units without contact and tilts with the tangent's y component,
        // plus 5 degrees when touching.
        pen(canvas, position[0],
                position[1] - (1f - contact) * 22,
                -40 + tangent[1] * 10 + contact * 5,
                size, false);
    }

    /**
     * Linear blend per channel, alpha included. For example, black to white at 0.5 gives
     * round(127.5) = 128 per colour channel, which is 0xff808080.
     */
    private static int blend(int a, int b, float amount) {
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * amount),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * amount),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * amount),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * amount));
    }

    /**
     * Alpha is kept for draw()'s layer; the colour filter goes onto the shared paint, and fill()
     * never touches it, so a set filter applies to every later draw.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Intrinsic size matches the scene coordinate space that draw() scales into the bounds.
     */
    @Override public int getIntrinsicWidth() { return 1000; }
    @Override public int getIntrinsicHeight() { return 580; }
}
