/*
 * Computes where up to 12 round targets sit on an arc or full ring of radius 132 units around a
 * point, and which target a touch falls on. place validates the bounds, tries a caller's preferred
 * direction, then arcs opening right or left, and finally shifts the ring center so its padded box
 * fits. Each candidate computes its bounding box in the constructor, and itemX, itemY and hit then
 * read that fixed geometry.
 */
package com.bratevo.enhance.v2;

/** Geometry of a ring or arc of up to 12 item targets around a center point. */
final class RingLayout {
    static final int ITEMS_PER_PAGE = 12;
    final float x, y, unit;
    final int count;
    /**
     * True when the layout came from the automatic left/right fallbacks rather than the preferred
     * angle.
     */
    final boolean edgeFallback;
    final float radius, hitRadius, halfWidth;
    final float sweep, start;
    final float left;
    final float right;
    final float top;
    final float bottom;

    private RingLayout(float x, float y, float unit, int count,
            float centerAngle, boolean edgeFallback) {
        this.x = x;
        this.y = y;
        this.unit = unit;
        this.count = count;
        this.edgeFallback = edgeFallback;
        radius = 132f * unit;
        hitRadius = 28f * unit;
        halfWidth = 34f * unit;
        // Twelve items fill a full circle; fewer get 31 degrees per gap with a 20 degree minimum,
        // so 5 items sweep 124 degrees and 1 item 20 degrees.
        float degrees = count == ITEMS_PER_PAGE ? 360f : Math.max(20, (count - 1) * 31);
        sweep = (float) Math.toRadians(degrees);
        start = centerAngle - sweep / 2f;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Samples 181 points along the arc to find its extent, since a partial arc's box is not
        // set by its end points alone.
        for (int step = 0; step <= 180; step++) {
            double angle = start + sweep * step / 180f;
            float ax = x + (float) Math.cos(angle) * radius;
            float ay = y + (float) Math.sin(angle) * radius;
            minX = Math.min(minX, ax);
            maxX = Math.max(maxX, ax);
            minY = Math.min(minY, ay);
            maxY = Math.max(maxY, ay);
        }
        // The box is padded by the target half width plus 8 units, so targets at its extremes stay
        // inside it.
        float inset = halfWidth + unit * 8f;
        left = minX - inset;
        right = maxX + inset;
        top = minY - inset;
        bottom = maxY + inset;
    }

    static RingLayout place(float x, float y, float minX, float minY,
            float maxX, float maxY, float unit, int count) {
        return place(x, y, minX, minY, maxX, maxY, unit, count, Float.NaN);
    }

    /**
     * Tries the preferred center angle first, then an arc opening toward the wider side,
     * then the opposite arc, and finally shifts the first fallback arc into the bounds.
     */
    static RingLayout place(float x, float y, float minX, float minY,
            float maxX, float maxY, float unit, int count, float preferredCenterAngle) {
        // The sum is non-finite when any input is NaN or infinite, so one check rejects all of
        // them.
        if (count < 1 || count > ITEMS_PER_PAGE || !Float.isFinite(x + y + minX + minY + maxX + maxY + unit)
                || unit <= 0f || maxX <= minX || maxY <= minY) {
            throw new IllegalArgumentException("Invalid arc geometry");
        }
        if (Float.isFinite(preferredCenterAngle)) {
            RingLayout resolved = new RingLayout(x, y, unit, count, preferredCenterAngle, false);
            if (resolved.fits(minX, minY, maxX, maxY)) return resolved;
        }
        // The arc opens toward the wider side: angle 0 points right when the center is left of the
        // bounds' middle, pi points left otherwise.
        float centerAngle = x < (minX + maxX) / 2f ? 0f : (float) Math.PI;
        RingLayout primary = new RingLayout(x, y, unit, count, centerAngle, true);
        RingLayout flipped = new RingLayout(x, y, unit, count,
                centerAngle == 0f ? (float) Math.PI : 0f, true);
        if (primary.fits(minX, minY, maxX, maxY)) return primary;
        if (flipped.fits(minX, minY, maxX, maxY)) return flipped;
        // Shifting cannot help when the padded box is larger than the bounds themselves.
        if (primary.right - primary.left > maxX - minX
                || primary.bottom - primary.top > maxY - minY) {
            throw new IllegalArgumentException("Not enough space for arc targets");
        }
        // Moves the box just enough on each axis: if left is 10 below minX, shiftX is 10; if right
        // exceeds maxX by 15, it is -15; a box already inside gets 0.
        float shiftX = Math.max(minX - primary.left, Math.min(0, maxX - primary.right));
        float shiftY = Math.max(minY - primary.top, Math.min(0, maxY - primary.bottom));
        return new RingLayout(x + shiftX, y + shiftY, unit, count, centerAngle, true);
    }

    boolean fits(float minX, float minY, float maxX, float maxY) {
        return left >= minX && top >= minY && right <= maxX && bottom <= maxY;
    }

    float itemX(int index) {
        check(index);
        return x + (float) Math.cos(angle(index)) * radius;
    }

    float itemY(int index) {
        check(index);
        return y + (float) Math.sin(angle(index)) * radius;
    }

    /**
     * Returns the first target whose center lies within hitRadius (28 units) of the touch, or -1;
     * neighbouring centers are at least about 68 units apart, so hit circles do not overlap.
     */
    int hit(float touchX, float touchY) {
        for (int index = 0; index < count; index++) {
            if (Math.hypot(touchX - itemX(index), touchY - itemY(index)) <= hitRadius) {
                return index;
            }
        }
        return -1;
    }

    boolean fullCircle() { return count == ITEMS_PER_PAGE; }

    /**
     * A single item sits at the arc's middle; a full ring divides by count so the last target does
     * not land on the first, while a partial arc divides by count - 1 so targets reach both ends.
     */
    private double angle(int index) {
        return count == 1 ? start + sweep / 2f : start + sweep * index
                / (fullCircle() ? count : count - 1);
    }

    private void check(int index) {
        if (index < 0 || index >= count) throw new IllegalArgumentException("Unknown ring slot");
    }
}
