/*
 * Shows a full-screen, non-touchable overlay holding a PortedLaserView that draws a laser cursor
 * or an annotation path at positions fed from any thread. render, clearInk and setColor queue
 * closures onto the main looper through submit, while position calls coalesce into a single
 * pending Motion. All view and window state is touched only on the main thread. The window is
 * added when the view reports needExist and removed when it no longer does. inkStored receives the
 * current ink epoch when a position first puts ink on an empty view. close is final: later calls
 * are ignored, and its queued task detaches the window.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.LongConsumer;

public final class PortedPresentationWindow implements AutoCloseable {
    private static final String TAG = "BrateVoPresentation";
    private static final String MODULE_PACKAGE = "io.github.exampleuser.bratevo";
    // Hidden WindowManager.LayoutParams.TYPE_POINTER
    private static final int LASER_WINDOW_TYPE = 2018;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LongConsumer inkStored;
    private final WindowManager windows;
    private final WindowManager.LayoutParams params;
    private final PortedLaserView view;
    /**
     * Guards closed and pendingMotion, which callers on other threads read and write.
     */
    private final Object queueLock = new Object();

    private PresentationState.Mode mode = PresentationState.Mode.IDLE;
    /**
     * Advanced by clearInk, so inkStored can report which clear a new stroke follows.
     */
    private long inkEpoch;
    /** Last epoch queued by the public clearInk, under queueLock, so queued clears differ. */
    private long requestedEpoch;
    private Motion pendingMotion;
    private boolean drawing;
    private boolean positioned;
    private boolean attached;
    private boolean closed;

    public PortedPresentationWindow(Context host) throws PackageManager.NameNotFoundException {
        this(host, epoch -> { });
    }

    PortedPresentationWindow(Context host, LongConsumer inkStored)
            throws PackageManager.NameNotFoundException {
        // Enforced because the view and main handler are created here and must belong to the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Construct on the main thread");
        Objects.requireNonNull(host);
        this.inkStored = Objects.requireNonNull(inkStored);
        // The style dimensions and the cursor drawable are loaded from the module package context,
        // whose resources the R ids refer to.
        Context module = host.createPackageContext(MODULE_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
        Resources resources = module.getResources();
        PortedLaserView.Style style = new PortedLaserView.Style(
                resources.getDimension(R.dimen.bratevo_port_laser_in_radius),
                resources.getDimension(R.dimen.bratevo_port_laser_out_blur),
                resources.getDimension(R.dimen.bratevo_port_laser_out_blur_radius),
                resources.getDimension(R.dimen.bratevo_port_laser_out_fill_radius),
                resources.getDimension(R.dimen.bratevo_port_laser_out_width),
                resources.getFloat(R.dimen.bratevo_port_laser_pen_center_x),
                resources.getFloat(R.dimen.bratevo_port_laser_pen_center_y),
                resources.getDimension(R.dimen.bratevo_port_laser_pen_height),
                resources.getDimension(R.dimen.bratevo_port_laser_pen_path_width),
                resources.getDimension(R.dimen.bratevo_port_laser_pen_width),
                0xFFFF001F,
                0xFFFF0000);
        Drawable cursor = Objects.requireNonNull(module.getDrawable(R.drawable.bratevo_port_laser_pen));
        view = new PortedLaserView(module, style, cursor);
        view.setForceDarkAllowed(false);
        windows = Objects.requireNonNull(host.getSystemService(WindowManager.class));
        params = layoutParams();
    }

    // The public methods enqueue guarded mutations so non-view callers need not
    // know UI-thread rules while preserving submission order. Positions bypass
    // the queue entirely and keep only the newest motion.
    public void render(PresentationState.Snapshot state) {
        Objects.requireNonNull(state);
        submit(() -> {
            mode = state.mode();
            drawing = state.drawing();
            // The view takes 1 for annotation drawing and 0 for every other mode.
            view.setMode(mode == PresentationState.Mode.ANNOTATION ? 1 : 0);
            // The path is kept only while annotating, drawing and holding a valid position.
            view.setKeepPath(mode == PresentationState.Mode.ANNOTATION
                    && drawing && positioned);
            refreshWindow();
        });
    }

    public void position(float x, float y) {
        synchronized (queueLock) {
            if (closed) return;
            // A motion already queued is updated in place, so a burst of calls costs one
            // main-thread post and only the last coordinates are applied.
            if (pendingMotion != null) {
                pendingMotion.x = x;
                pendingMotion.y = y;
                return;
            }
            Motion motion = new Motion(x, y);
            pendingMotion = motion;
            main.post(() -> {
                synchronized (queueLock) {
                    if (closed) return;
                    // The slot is cleared only if it still holds this motion; if submit already
                    // nulled it, a later position posts its own motion.
                    if (pendingMotion == motion) pendingMotion = null;
                }
                // Negative or non-finite coordinates count as off screen, which hides the
                // presentation; for example, (-1, 200) sets positioned to false and leaves the
                // view position unchanged.
                positioned = Float.isFinite(motion.x) && Float.isFinite(motion.y)
                        && motion.x >= 0f && motion.y >= 0f;
                view.setKeepPath(mode == PresentationState.Mode.ANNOTATION
                        && drawing && positioned);
                // Comparing ink before and after setPosition detects the first stroke point on an
                // empty view, such as after clearInk, so the epoch is reported once per stroke
                // start.
                boolean beforeStroke = view.hasInk();
                if (positioned) view.setPosition(motion.x, motion.y);
                if (!beforeStroke && view.hasInk()) inkStored.accept(inkEpoch);
                refreshWindow();
            });
        }
    }

    public void clearInk() {
        // The public overload advances the epoch by one from the last one it queued.
        synchronized (queueLock) {
            clearInk(++requestedEpoch);
        }
    }

    void clearInk(long epoch) {
        submit(() -> {
            inkEpoch = epoch;
            view.clearPath();
            refreshWindow();
        });
    }

    public void setColor(int color) {
        submit(() -> {
            view.setLaserColor(color);
            view.setPathColor(color);
        });
    }

    @Override
    public void close() {
        // One close owns the state until the final main-thread removal completes.
        synchronized (queueLock) {
            if (closed) return;
            closed = true;
            pendingMotion = null;
            // The removal is queued after any pending changes; those changes see closed and skip,
            // so this is the last change made to the view.
            main.post(() -> {
                view.setKeepPath(false);
                view.clearPath();
                view.setPresentationVisible(false);
                if (attached) {
                    windows.removeViewImmediate(view);
                    attached = false;
                }
            });
        }
    }

    private void submit(Runnable change) {
        synchronized (queueLock) {
            if (closed) return;
            // Dropping pendingMotion makes the next position post a new motion after this change,
            // which keeps submission order; a motion that is already posted still runs with its
            // latest coordinates.
            pendingMotion = null;
            main.post(() -> {
                if (!closed) change.run();
            });
        }
    }

    private void refreshWindow() {
        boolean presentationMode = mode == PresentationState.Mode.LASER
                || mode == PresentationState.Mode.ANNOTATION;
        view.setPresentationVisible(positioned && presentationMode);
        // If addView fails, the failure is logged and attached stays false, so the next refresh
        // tries to add the window again.
        if (view.needExist() && !attached) {
            try {
                windows.addView(view, params);
                attached = true;
            } catch (RuntimeException error) {
                Log.w(TAG, "Cannot add presentation window", error);
            }
        } else if (!view.needExist() && attached) {
            windows.removeViewImmediate(view);
            attached = false;
        }
    }

    private static WindowManager.LayoutParams layoutParams() {
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        result.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        result.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        result.type = LASER_WINDOW_TYPE;
        result.format = PixelFormat.TRANSLUCENT;
        result.gravity = Gravity.TOP | Gravity.START;
        result.x = 0;
        result.y = 0;
        result.width = result.height = WindowManager.LayoutParams.MATCH_PARENT;
        try {
            // setTrustedOverlay is a hidden method reached through reflection; if it cannot be
            // called, construction fails instead of showing the overlay.
            Method setTrusted = WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay");
            setTrusted.setAccessible(true);
            setTrusted.invoke(result);
        } catch (ReflectiveOperationException | SecurityException error) {
            throw new IllegalStateException("Trusted laser overlay unavailable", error);
        }
        result.setTitle("laser");
        return result;
    }

    private static final class Motion {
        float x;
        float y;

        Motion(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
