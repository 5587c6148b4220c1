/*
 * Supplies the drawables for menu entries. One action id gets a rounded-square icon that is drawn
 * straight onto the canvas in a 40-unit design space. Every other id is mapped by packageFor and
 * then resolved through the catalog snapshot. cached memoizes results by that mapped string, so
 * the three mapped actions share an entry with their package.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

final class MenuIcons {
    /**
     * Keyed by the packageFor result rather than the raw id. Every access locks the map itself,
     * and null icons are never stored, so a failed lookup is retried on the next call.
     */
    private static final Map<String, Drawable> CACHE = new HashMap<>();

    private MenuIcons() {}

    static Drawable icon(Context context, String id) {
        String source = packageFor(id);
        if ("action:partial_screenshot".equals(id)) {
            return new Drawable() {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                @Override
                public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    canvas.save();
                    canvas.translate(bounds.left, bounds.top);
                    // Maps the 40-unit design onto the bounds: with 80×80 bounds the factor is 2,
                    // so the 11-unit corner radius draws as 22 px and the 2-unit stroke as 4 px.
                    canvas.scale(bounds.width() / 40f, bounds.height() / 40f);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xffeaf1ff);
                    canvas.drawRoundRect(0, 0, 40, 40, 11, 11, paint);
                    paint.setColor(0xff3482ff);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // Two overlapping L-shaped strokes: one runs down the left and along the
                    // bottom, the other across the top and down the right.
                    canvas.drawLine(12, 7, 12, 28, paint);
                    canvas.drawLine(12, 28, 33, 28, paint);
                    canvas.drawLine(7, 12, 28, 12, paint);
                    canvas.drawLine(28, 12, 28, 33, paint);
                    canvas.restore();
                }

                @Override
                public void setAlpha(int alpha) {
                    paint.setAlpha(alpha);
                }

                @Override
                public void setColorFilter(ColorFilter filter) {
                    paint.setColorFilter(filter);
                }

                @Override
                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }

                @Override
                public int getIntrinsicWidth() {
                    // 40 dp in pixels; at density 2.75 this rounds 110.0 to 110 px.
                    return Math.round(40f * context.getResources().getDisplayMetrics().density);
                }

                @Override
                public int getIntrinsicHeight() {
                    return getIntrinsicWidth();
                }
            };
        }
        return SettingsAppCatalog.snapshot().icon(context, source);
    }

    /**
     * Lookup and store are separate locked blocks, so icon runs without the lock held; two callers
     * that miss together may both build a drawable, and the later put wins.
     */
    static Drawable cached(Context context, String id) {
        String source = packageFor(id);
        synchronized (CACHE) {
            Drawable cached = CACHE.get(source);
            if (cached != null) return cached;
        }
        Drawable drawable = icon(context, id);
        if (drawable != null) {
            synchronized (CACHE) {
                CACHE.put(source, drawable);
            }
        }
        return drawable;
    }

    static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Any other id passes through unchanged, so a package id is its own source.
     */
    private static String packageFor(String id) {
        if ("action:quick_note".equals(id)) {
            return "com.miui.notes";
        }
        if ("action:quick_creation".equals(id)) {
            return "com.miui.creation";
        }
        return "action:screen_recognition".equals(id) ? "com.miui.voiceassist" : id;
    }
}
