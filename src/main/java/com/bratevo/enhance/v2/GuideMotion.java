/*
 * Pure timing curves for the guide scenes. Each curve maps loop progress in 0..1 to a weight built
 * on a clamped smootherstep ease. between ramps over one window, and pulse multiplies a rise by
 * one minus a fall. The named curves fix those windows for each gesture. duration gives the loop
 * length in milliseconds for a group and step.
 */
package com.bratevo.enhance.v2;

final class GuideMotion {

    static long duration(int group, int step) {
        // Group 0 step 2 loops in 2800 ms and other group 0 steps in 3600 ms; group 1 uses 4600 ms
        // and every other group 4800 ms.
        if (group == 0) return step == 2 ? 2800L : 3600L;
        if (group == 1) return 4600L;
        return 4800L;
    }

    /**
     * t is not clamped, so values outside 0..1 extrapolate past a or b.
     */
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    static float ease(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        // Clamps to 0..1, then applies 6x^5-15x^4+10x^3, which is 0 at 0 and 1 at 1 with flat
        // ends; at x=0.5 it gives 0.125*4 = 0.5.
        return x * x * x * (x * (6f * x - 15f) + 10f);
    }

    static float between(float progress, float from, float to) {
        // Rescales progress into the window, e.g. between(0.5, 0.30, 0.70) = ease(0.5) = 0.5;
        // before from it is 0 and after to it is 1.
        return ease((progress - from) / (to - from));
    }

    /**
     * Zero before rise, one between riseEnd and fall, zero after fallEnd; contact(0.5) = 1 and
     * contact(0.25) = 0.5.
     */
    static float pulse(float progress, float rise, float riseEnd,
            float fall, float fallEnd) {
        return between(progress, rise, riseEnd) *
                (1f - between(progress, fall, fallEnd));
    }

    static float contact(float progress) {
        return pulse(progress, 0.20f, 0.30f, 0.70f, 0.80f);
    }

    static float travel(float progress) {
        return between(progress, 0.30f, 0.70f) *
                (1f - between(progress, 0.82f, 0.98f));
    }

    static float screenTouch(float progress) {
        return between(progress, 0.22f, 0.35f) *
                (1f - between(progress, 0.60f, 0.72f));
    }

    static float screenWake(float progress) {
        return between(progress, 0.52f, 0.70f) *
                (1f - between(progress, 0.80f, 0.97f));
    }

    static float mouseEntryCursor(float progress) {
        return between(progress, 0.54f, 0.68f) *
                (1f - between(progress, 0.82f, 0.96f));
    }

    static float mouseExitCursor(float progress) {
        return between(progress, 0.08f, 0.18f) *
                (1f - between(progress, 0.64f, 0.80f));
    }

    static float mouseMove(float progress) {
        return between(progress, 0.22f, 0.53f) *
                (1f - between(progress, 0.80f, 0.92f));
    }

    static float mouseClick(float progress) {
        return pulse(progress, 0.60f, 0.65f, 0.69f, 0.75f);
    }

    static float mouseDrag(float progress) {
        return between(progress, 0.34f, 0.68f) *
                (1f - between(progress, 0.84f, 0.94f));
    }

    static float mouseDragPress(float progress) {
        return pulse(progress, 0.26f, 0.34f, 0.72f, 0.78f);
    }

    /**
     * A sum rather than a product: 1 until 0.80, down to 0 by 0.84, then back to 1 by 0.99.
     */
    static float mouseDragVisibility(float progress) {
        return 1f - between(progress, 0.80f, 0.84f) +
                between(progress, 0.94f, 0.99f);
    }

    /**
     * Key 1 is one long press; any other key gets two short taps.
     */
    static float keyPress(int key, float progress) {
        if (key == 1) return pulse(progress, 0.18f, 0.28f, 0.60f, 0.76f);
        return pulse(progress, 0.20f, 0.25f, 0.28f, 0.34f) +
                pulse(progress, 0.39f, 0.44f, 0.47f, 0.53f);
    }

    private GuideMotion() {}
}
