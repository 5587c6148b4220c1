/*
 * The tablet and pen art GuideScene draws, built once per process. The tablet frame, its screen
 * and the two pen keys are plain paths centred on their origin: GuideScene draws the frame and
 * screen at 0.91 around the scene centre and places the keys along the pen's axis (the long key
 * covers the note and screenshot keys 17.6 units either side of its centre). No pen pictures ship
 * with the module, so both pens are placeholders: one solid silhouette each, grey for the
 * standard pen and slate for the Pro, drawn to fit the rectangles GuideScene maps them into.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class GuideAssets {
    record Art(Path screen, Path border, Path button, Path longButton,
               Bitmap standardPen, Bitmap proPen) {}

    private static Art art;

    static synchronized Art get(Context context) {
        if (art == null) {
            art = new Art(rounded(365, 240, 24), rounded(385, 260, 40), rounded(9, 5, 5),
                    rounded(30, 5, 5), standardPen(), proPen());
        }
        return art;
    }

    private static Path rounded(float halfWidth, float halfHeight, float radius) {
        Path path = new Path();
        path.addRoundRect(-halfWidth, -halfHeight, halfWidth, halfHeight, radius, radius,
                Path.Direction.CW);
        return path;
    }

    /**
     * Maps onto RectF(0, -21, 531.5, 50): the pen lies along y = 0 (bitmap row 21) with its tip at
     * the left edge.
     */
    private static Bitmap standardPen() {
        Bitmap bitmap = Bitmap.createBitmap(532, 71, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, 21);
        canvas.drawPath(pen(531), paint(0xffa9b0bb));
        return bitmap;
    }

    /**
     * Maps onto RectF(-43, -454, 531, 46), which GuideScene turns by 40 degrees: the pen runs from
     * its tip at the origin (bitmap point 43, 454) up and right at -40 degrees, so the turn lays
     * it along the pen's axis.
     */
    private static Bitmap proPen() {
        Bitmap bitmap = Bitmap.createBitmap(574, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(43, 454);
        canvas.rotate(-40);
        canvas.drawPath(pen(675), paint(0xff4e5666));
        return bitmap;
    }

    /** A pen along +x from its tip at the origin: a 40-unit cone, then a 28-unit-wide body. */
    private static Path pen(float length) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(40, -14);
        path.lineTo(length - 14, -14);
        path.quadTo(length, -14, length, 0);
        path.quadTo(length, 14, length - 14, 14);
        path.lineTo(40, 14);
        path.close();
        return path;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private GuideAssets() {}
}
