/*
 * Draws a small ring-and-dot overlay window that follows the pen while enabled. onPenEvent records
 * stats in volatile fields and posts all window work to the main looper, where mView, mLp and
 * mAdded are handled. Each move restarts a 1.2 s hide timer, so the window is removed once moves
 * stop. Disabling removes it too. One process-wide instance is shared through get.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

final class HaloOverlay {
    private static final String TAG = "BrateVoHalo";
    /**
     * Side of the square overlay window in pixels.
     */
    private static final int HALO_SIZE = 96;
    private static final int STROKE_W = 5;
    /**
     * Pressure at or below this counts as hovering rather than touching.
     */
    private static final float HOVER_PRESSURE_EPS = 0.005f;
    private static final long HIDE_TIMEOUT_MS = 1_200L;

    private static HaloOverlay sInstance;

    /**
     * The first caller's application context is kept; contexts passed on later calls are ignored.
     */
    static synchronized HaloOverlay get(Context ctx) {
        if (sInstance == null) sInstance = new HaloOverlay(ctx);
        return sInstance;
    }

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private WindowManager mWm;
    private HaloView mView;
    private WindowManager.LayoutParams mLp;
    private boolean mAdded;
    private volatile boolean mEnabled;

    private volatile long mUpdateCount;
    private volatile float mLastX, mLastY;
    private volatile boolean mLastHover;

    private HaloOverlay(Context ctx) {
        mContext = ctx.getApplicationContext();
        mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    void setEnabled(boolean on) {
        mEnabled = on;
        Log.i(TAG, "halo enabled=" + on);
        // Removal is posted because window changes are made only on the main looper.
        if (!on) mMain.post(new Runnable() { @Override public void run() { hideWindow(); } });
    }

    boolean isEnabled() { return mEnabled; }
    long getUpdateCount() { return mUpdateCount; }

    void onPenEvent(final float x, final float y, float pressure, int action) {
        if (!mEnabled) return;
        // Only MOVE events update the halo.
        if (action != MotionEvent.ACTION_MOVE) return;
        final boolean hover = pressure <= HOVER_PRESSURE_EPS;
        mUpdateCount++;
        mLastX = x; mLastY = y; mLastHover = hover;
        mMain.post(new Runnable() { @Override public void run() {
            showOrMove(x, y, hover);
            // Removing before re-posting restarts the timer, so the halo hides 1200 ms after the
            // last move.
            mMain.removeCallbacks(mHideRunnable);
            mMain.postDelayed(mHideRunnable, HIDE_TIMEOUT_MS);
        }});
    }

    /**
     * A single shared instance, so removeCallbacks can cancel a pending hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override public void run() { hideWindow(); }
    };

    private void ensureView() {
        if (mView != null) return;
        mView = new HaloView(mContext);
        // Not focusable and not touchable, so the overlay never takes input. Layout flags let it
        // reach the screen edges and hang partly off screen.
        mLp = new WindowManager.LayoutParams(
                HALO_SIZE, HALO_SIZE,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        mLp.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts off screen until the first update sets a real position.
        mLp.x = -10000;
        mLp.y = -10000;
        mLp.alpha = 1f;
        mLp.setTitle(TAG);
    }

    private void showOrMove(float x, float y, boolean hover) {
        if (mWm == null) return;
        try {
            ensureView();
            if (!mAdded) {
                mWm.addView(mView, mLp);
                mAdded = true;
                Log.i(TAG, "halo window ADDED");
            }
            // Centres the window on the pen, e.g. x = 500 gives mLp.x = 500 - 48 = 452.
            mLp.x = (int) (x - HALO_SIZE / 2f);
            mLp.y = (int) (y - HALO_SIZE / 2f);
            // Hover draws more opaque than touch.
            mLp.alpha = hover ? 0.85f : 0.55f;
            mView.setHover(hover);
            mWm.updateViewLayout(mView, mLp);
        } catch (Throwable t) {
            Log.e(TAG, "halo window op failed", t);
            // Reset after a failure so the next move tries to add the window again.
            mAdded = false;
        }
    }

    private void hideWindow() {
        try {
            if (mAdded && mView != null && mWm != null) {
                mWm.removeView(mView);
                Log.i(TAG, "halo window REMOVED");
            }
        } catch (Throwable t) {
            Log.e(TAG, "halo remove failed", t);
        } finally {
            // Always reset, even if removal fails, so the next move builds a fresh view and
            // LayoutParams through ensureView.
            mAdded = false;
            mView = null;
        }
    }

    boolean isWindowAdded() { return mAdded; }

    void logSummary() {
        Log.i(TAG, "halo summary enabled=" + mEnabled + " shown=" + mAdded
                + " updates=" + mUpdateCount + " lastX=" + round1(mLastX)
                + " lastY=" + round1(mLastY) + " lastHover=" + mLastHover);
    }

    /**
     * Rounds to one decimal place, e.g. 12.34f becomes 12.3.
     */
    private static double round1(float v) { return Math.round(v * 10.0) / 10.0; }

    private static final class HaloView extends View {
        private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean mHover = true;
        HaloView(Context ctx) {
            super(ctx);
            setBackgroundColor(Color.TRANSPARENT);
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(STROKE_W);
            mRing.setColor(0xFF4FC3F7);
            mDot.setStyle(Paint.Style.FILL);
            mDot.setColor(0xFF4FC3F7);
        }
        void setHover(boolean hover) {
            mHover = hover;
            // One colour for hover and another for touch, applied to both ring and dot.
            int color = hover ? 0xFF4FC3F7 : 0xFFFFB74D;
            mRing.setColor(color);
            mDot.setColor(color);
            invalidate();
        }
        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is inset by the stroke width, so with a 96 px window cx = 48 and r = 43.
            float r = Math.min(cx, cy) - STROKE_W;
            c.drawCircle(cx, cy, r, mRing);
            c.drawCircle(cx, cy, 4f, mDot);
        }
    }
}
