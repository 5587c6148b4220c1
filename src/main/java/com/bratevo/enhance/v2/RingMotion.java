/*
 * Moves one float toward a target along a spring curve, critically damped or underdamped, within a
 * fixed duration. Cubic corrections make the curve land exactly on the target with zero slope at
 * the end. Retargeting samples the current value and speed, so motion stays continuous. Times must
 * use the same units as the durations.
 */
package com.bratevo.enhance.v2;

final class RingMotion {
    private float velocity;
    private float target;
    private float from;
    private float damping = 1f;
    private long start;
    private int duration;

    void target(float next, long now, boolean bouncy, boolean snap) {
        float y = value(now);
        float vel = speed(now);
        from = y;
        target = next;
        start = now;
        // Damping goes below 1, which allows overshoot, only when the motion is bouncy and rising.
        damping = bouncy && next > y ? .78f : 1f;
        // Falling motions take 200 (bouncy) or 140, rising ones 360 or 220, and snap uses 0, which
        // jumps straight to the target.
        duration = snap ? 0 : next < y ? bouncy ? 200 : 140 : bouncy ? 360 : 220;
        // raw works in normalized time t in [0,1], so speed is multiplied by duration.
        velocity = vel * duration;
    }

    float value(long now) {
        if (duration == 0 || now - start >= duration) return target;
        double t = Math.max(0, now - start) / (double) duration;
        // correction is the spring's leftover at t=1. Because blend(1)=1, tangent(1)=0 and
        // tangent'(1)=1, subtracting both terms gives value(1)=target with zero slope.
        double correction = raw(1, false) - target;
        return (float) (raw(t, false) - correction * blend(t)
                - raw(1, true) * tangent(t));
    }

    private float speed(long now) {
        if (duration == 0 || now - start >= duration) return 0f;
        double t = Math.max(0, now - start) / (double) duration;
        double correction = raw(1, false) - target;
        // The derivative of value with respect to t, divided by duration to give speed per clock
        // unit.
        return (float) ((raw(t, true) - correction * (6 * t - 6 * t * t)
                - raw(1, true) * (3 * t * t - 2 * t)) / duration);
    }

    private static double blend(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double tangent(double t) {
        return t * t * (t - 1);
    }

    private double raw(double t, boolean derivative) {
        double x = from - target;
        double n = 8f * damping;
        double decay = Math.exp(-n * t);
        if (damping >= 1f) {
            // Critically damped case: (x + b·t)·e^(−n·t) starts at x with slope velocity.
            double b = velocity + n * x;
            return derivative ? decay * (b - n * (x + b * t))
                    : target + decay * (x + b * t);
        }
        // d is the damped oscillation frequency for the underdamped case.
        double d = Math.sqrt(1f - damping * damping) * 8;
        double b = (velocity + n * x) / d;
        double wave = x * Math.cos(d * t) + b * Math.sin(d * t);
        if (derivative) {
            double slope = -x * Math.sin(d * t) + b * Math.cos(d * t);
            return decay * (d * slope - n * wave);
        }
        return target + decay * wave;
    }

    boolean running(long now) {
        // False after a snap, and also when there was nothing to move.
        return duration > 0 && now - start < duration
                && (from != target || velocity != 0);
    }

    void reset() {
        from = target = velocity = 0f;
        duration = 0;
    }
}
