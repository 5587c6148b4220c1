/*
 * The ring's backdrop: a band along the layout's arc (or the whole ring), filled by
 * RingMaterialRenderer with compositor blur, tint and rim highlight, clipped to the band. It follows
 * the system material as the app sidebar does: Secure background_blur_enable = 1 turns blur on, and
 * with blur on a positive Secure material_style selects the advanced (glass) material; the night
 * mode picks the dark tint. refresh re-reads them and redraws. Coordinates are the view's own, whose
 * origin RingHost puts at the layout's (left, top).
 */
package com.bratevo.enhance.v2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

final class SystemArcMaterial extends View {
    private final RingMaterialRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path band = new Path();
    private float centerX;
    private float centerY;
    private float outer;
    private boolean glass;
    private boolean solid = true;
    private boolean dark;

    SystemArcMaterial(Context context) {
        super(context);
        renderer = new RingMaterialRenderer(context.getSystemService(WindowManager.class));
    }

    void refresh() {
        ContentResolver resolver = getContext().getContentResolver();
        solid = Settings.Secure.getInt(resolver, "background_blur_enable", 0) != 1;
        glass = !solid && Settings.Secure.getInt(resolver, "material_style", 0) > 0;
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        invalidate();
    }

    boolean glass() {
        return glass;
    }

    /**
     * The band is the item arc stroked to twice the target half width with round ends; a full ring
     * gives an annulus. The renderer's circle reaches the band's outer edge.
     */
    void shape(RingLayout layout) {
        centerX = layout.x - layout.left;
        centerY = layout.y - layout.top;
        outer = layout.radius + layout.halfWidth;
        Path arc = new Path();
        arc.addArc(new RectF(centerX - layout.radius, centerY - layout.radius,
                        centerX + layout.radius, centerY + layout.radius),
                (float) Math.toDegrees(layout.start), (float) Math.toDegrees(layout.sweep));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * layout.halfWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        band.reset();
        paint.getFillPath(arc, band);
        invalidate();
    }

    /** A hairline along the band's outline, drawn by RingHost above the backdrop. */
    void drawEdge(Canvas canvas) {
        if (outer <= 0f) return;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(dark ? 0x557F94B4 : 0xDFFFFFFF);
        canvas.drawPath(band, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderer.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        renderer.detach();
        super.onDetachedFromWindow();
    }

    /** The renderer applies the view alpha itself, so it also reaches the blur drawable. */
    @Override
    protected boolean onSetAlpha(int alpha) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outer <= 0f) return;
        int saved = canvas.save();
        canvas.clipPath(band);
        renderer.draw(canvas, centerX, centerY, outer, getResources().getDisplayMetrics().density,
                getAlpha(), glass, dark, solid, 0f, 0f, 0f);
        canvas.restoreToCount(saved);
    }
}
