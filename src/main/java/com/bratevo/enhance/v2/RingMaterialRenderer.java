/*
 * Draws a translucent round backdrop in three layers: a compositor blur drawable obtained
 * reflectively from the view's root, a tinted fill circle, and then either a runtime-shader rim
 * highlight or a plain stroke ring. attach must run before draw can use blur, and detach drops the
 * drawable. Each optional layer falls back on its first failure and stays off: blur until the next
 * attach, the shader for the renderer's lifetime. The fill and flat stroke always remain.
 */
package com.bratevo.enhance.v2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RuntimeShader;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import de.robv.android.xposed.XposedHelpers;

final class RingMaterialRenderer {
    /**
     * Rim glow fades inward from the radius over a band of (2.8 + 1.2·glass)·density, so with
     * density 2 and glass 0 the band is 5.6. A glint follows the dot product of the outward normal
     * and a light direction shifted by light, and a contact ripple peaks three bands inside the
     * edge. Alpha is capped at 0.8 before opacity, and colour is premultiplied.
     */
    private static final String EDGE_SHADER = """
        uniform float2 center;
        uniform float radius;
        uniform float density;
        uniform float opacity;
        uniform float glass;
        uniform float dark;
        uniform float2 light;
        uniform float contact;
        half4 main(float2 p) {
            float2 q = p - center;
            float len = length(q);
            float2 n = q / max(len, 0.01);
            float d = radius - len;
            float band = (2.8 + glass * 1.2) * density;
            float rim = exp(-max(d, 0.0) / band) * smoothstep(-density, 0.0, d);
            float2 l = normalize(float2(-0.5, -0.8) + light * 0.48);
            float lit = dot(n, l);
            float peak = mix(max(lit, 0.0), lit * lit, glass);
            float glint = pow(peak, 4.0 - glass * 1.5);
            float wave = contact * sin(d / max(density, 0.1) * 0.4) * exp(-abs(d - band * 3.0) / (band * 3.0));
            float alpha = clamp(rim * (0.10 + glint * (0.68 - dark * 0.08)) + max(wave, 0.0) * 0.08, 0.0, 0.8) * opacity;
            half3 color = mix(half3(0.78, 0.88, 1.0), half3(1.0), half(glint));
            return half4(color * half(alpha), half(alpha));
        }
        """;

    private final WindowManager wm;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable blur;
    private RuntimeShader edge;
    /**
     * Last radius sent to the drawable; -1 never matches a radius computed from a non-negative dp,
     * so the first draw after attach always pushes one.
     */
    private int blurRadius = -1;
    private boolean blurFailed;

    RingMaterialRenderer(WindowManager wm) {
        this.wm = wm;
        try {
            // If compilation throws, edge stays null and every draw uses the stroke fallback.
            edge = new RuntimeShader(EDGE_SHADER);
        } catch (Throwable error) {
            Log.w("BrateVoMaterial", "Edge shader unavailable; flat highlight retained", error);
        }
    }

    void attach(View root) {
        // Reset so a failure from an earlier attach does not carry over to the new root.
        blurFailed = false;
        blurRadius = -1;
        try {
            Object impl = XposedHelpers.callMethod(root, "getViewRootImpl");
            blur = (Drawable) XposedHelpers.callMethod(impl, "createBackgroundBlurDrawable");
            // Colour 0 leaves the drawable contributing only blur; the tinted circle drawn
            // afterwards supplies the colour.
            XposedHelpers.callMethod(blur, "setColor", 0);
            blur.setVisible(false, false);
            Log.i("BrateVoMaterial", "Local compositor blur ready; edgeShader=" + (edge != null));
        } catch (Throwable error) {
            blurFailed = true;
            Log.w("BrateVoMaterial", "Local blur unavailable; solid fallback retained", error);
        }
    }

    void detach() {
        // Hide before dropping the reference so the drawable is not left visible.
        hide();
        blur = null;
    }

    void hide() {
        if (blur != null) blur.setVisible(false, false);
    }

    void draw(Canvas canvas, float cx, float cy, float outer, float density, float alpha,
              boolean glass, boolean dark, boolean solid, float lx, float ly, float contact) {
        boolean localBlur = !solid && !blurFailed && blur != null
                && canvas.isHardwareAccelerated();
        try {
            // This turns blur off for this frame only without setting blurFailed, so blur comes
            // back once cross-window blur is enabled again.
            if (localBlur && !wm.isCrossWindowBlurEnabled()) localBlur = false;
            if (localBlur) {
                // With density 2.75 the radius is 38 when glass and 88 otherwise.
                int radius = (int) (density * (glass ? 14 : 32));
                // Skips the reflective call when the radius has not changed since the last frame.
                if (radius != blurRadius) {
                    XposedHelpers.callMethod(blur, "setBlurRadius", radius);
                    blurRadius = radius;
                }
                // A square of side 2·outer with corner radius outer gives a circle.
                blur.setBounds((int) (cx - outer), (int) (cy - outer),
                        (int) (cx + outer), (int) (cy + outer));
                XposedHelpers.callMethod(blur, "setCornerRadius", outer);
                blur.setAlpha((int) (255 * alpha));
                blur.setVisible(true, false);
                blur.draw(canvas);
            }
        } catch (Throwable error) {
            // Any reflective failure disables blur until the next attach.
            localBlur = false;
            blurFailed = true;
            Log.w("BrateVoMaterial", "Local blur failed; fallback retained", error);
        }
        // Stops a drawable left visible by an earlier frame from drawing again.
        if (!localBlur) hide();
        // The tint has a zero alpha byte, and the fill value scaled by alpha fills the top byte;
        // for example 0xF2 at alpha 0.5 gives 121. With blur the fill is more transparent so the
        // blur shows through.
        int tint = dark ? 0x212A3B : 0xF0F5FF;
        int fill = localBlur ? (glass ? (dark ? 0x6C : 0x4C)
                : (dark ? 0xAC : 0x9D)) : (dark ? 0xF2 : 0xF0);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(tint | ((int) (fill * alpha) << 24));
        canvas.drawCircle(cx, cy, outer, paint);
        // The circle is enlarged by one density unit because the shader's smoothstep reaches that
        // far past the radius.
        if (edge != null && !solid && canvas.isHardwareAccelerated()) {
            try {
                edge.setFloatUniform("center", cx, cy);
                edge.setFloatUniform("radius", outer);
                edge.setFloatUniform("density", density);
                edge.setFloatUniform("opacity", alpha);
                edge.setFloatUniform("glass", glass ? 1f : 0f);
                edge.setFloatUniform("dark", dark ? 1f : 0f);
                edge.setFloatUniform("light", lx, ly);
                edge.setFloatUniform("contact", contact);
                paint.setShader(edge);
                // The paint still holds the fill colour's alpha, so it is raised to 255 and the
                // opacity uniform alone sets transparency.
                paint.setAlpha(255);
                canvas.drawCircle(cx, cy, outer + density, paint);
                paint.setShader(null);
            } catch (Throwable error) {
                // Shader errors turn the shader off for the rest of the renderer's life.
                edge = null;
                paint.setShader(null);
                Log.w("BrateVoMaterial", "Edge rendering failed; flat highlight retained", error);
            }
        } else {
            paint.setColor(dark ? 0x557F94B4 : 0xDFFFFFFF);
            // Scales the colour's own alpha: 0xDF (223) at alpha 0.5 becomes 111.
            paint.setAlpha((int) (Color.alpha(paint.getColor()) * alpha));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawCircle(cx, cy, outer, paint);
            // The paint is shared across calls, so fill style is restored.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
