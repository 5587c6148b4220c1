/*
 * Shows a full-screen overlay window with a radial pen menu (the ring) and a hover pointer, driven
 * by events that arrive through RuntimeBus. Motion payloads are queued under motionLock and
 * drained in batches on the main thread. Every other kind is posted to receive, which opens the
 * ring, runs a quick action or closes. RingSession holds open and selection state, PenPointer
 * tracks pen position and hover, and updateWindow attaches, retouches or removes the overlay to
 * match them, with a 150 ms watchdog polling for expiry while attached. Each open and close bumps
 * interactionVersion, so delayed launches queued by finish or finishAfterFeedback are dropped once
 * the ring state has moved on.
 */
package com.bratevo.enhance.v2;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class RingHost {
    /**
     * All receive, motion and window work is posted to this main-looper handler, so the plain
     * fields below are only touched on the UI thread. The exceptions are pendingMotion and
     * motionPosted, which are guarded by motionLock.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final WindowManager wm;
    private final ConfigClient config;
    private final RuntimeBus bus;
    private final RingView view;
    private final WindowManager.LayoutParams params;
    private final RingSession session = new RingSession();
    /**
     * Guards pendingMotion and motionPosted, which are written from the bus callback and drained
     * on the main thread.
     */
    private final Object motionLock = new Object();
    private final PenMotionQueue<Bundle> pendingMotion = new PenMotionQueue<>();
    private final PenPointer pointer = new PenPointer();
    private boolean attached;
    /**
     * True while a drain runnable is queued, so a burst of motion payloads schedules only one
     * main-thread pass.
     */
    private boolean motionPosted;
    private boolean hover;
    private float tipX;
    private float tipY;
    /**
     * Pen orientation in radians shifted by a quarter turn, or NaN when the payload marks it
     * invalid. Used only to aim the ring's wedge when it opens at the pen.
     */
    private float direction = Float.NaN;
    /**
     * Uptime at which the ring last opened. Touch gestures whose down time is earlier are ignored,
     * so a gesture that began before the ring appeared cannot pick an item.
     */
    private long opened;
    /**
     * Incremented by every open and close. Delayed callbacks capture it and act only if it is
     * still unchanged when they run.
     */
    private long interactionVersion;
    /**
     * Keyguard state captured at open. It chooses the menu entries and the launch rules, and a
     * later mismatch closes an open ring.
     */
    private boolean openedLocked;
    /**
     * Index-aligned with the sectors of layout: sector i from RingLayout.hit maps to
     * entries.get(i).
     */
    private List<MenuEntry> entries = List.of();
    private RingLayout layout;
    /**
     * Ring centre copied from layout. It is the pivot for the open/close scale and the anchor for
     * the selected item's label.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Package from the last focus event. It is passed to config preview checks to decide whether
     * the hover pointer is drawn.
     */
    private String foreground = "";

    RingHost(Context context, ClassLoader loader, ConfigClient config) throws Exception {
        this.context = context;
        this.config = config;
        wm = context.getSystemService(WindowManager.class);
        // Runs before any observer, receiver or bus is registered, so an unsupported system throws
        // without leaving listeners behind.
        HyperOsCompatibility.requireSupported();
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 2018,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setTitle("BrateVoRing");
        // With no inset types fitted, the window covers the system bars too, so view coordinates
        // line up with the screen coordinates used by the layout.
        params.setFitInsetsTypes(0);
        // Called by reflection because the method is not part of the public SDK.
        XposedHelpers.callMethod(params, "setTrustedOverlay");
        view = new RingView(context);
        // Material style and blur setting changes only re-sample the surface material and redraw;
        // window state is untouched.
        ContentObserver materialObserver = new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                view.surface.refresh();
                view.invalidate();
            }
        };
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("material_style"), false, materialObserver);
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("background_blur_enable"), false, materialObserver);
        // A change in animator duration scale can flip reduce(), which switches drawing between
        // animated and instant, so the window is re-evaluated.
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("animator_duration_scale"), false, new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                updateWindow();
            }
        });
        // The bus callback may run off the main thread. Each non-motion event is posted on its
        // own, and any throwable closes the ring instead of escaping into the looper.
        bus = new RuntimeBus(context, (kind, payload) -> {
            if (!"motion".equals(kind)) {
                main.post(() -> {
                    try {
                        receive(kind, payload);
                    } catch (Throwable error) {
                        close();
                        Log.w("BrateVoRing", "Input failed", error);
                    }
                });
                return;
            }
            // Motion is queued rather than posted one by one, so bursts reach receive in batches.
            enqueueMotion(payload);
        }, () -> {
            // Refreshes config on the calling thread, then republishes UI state on the main
            // thread.
            this.config.refresh();
            main.post(this::publishState);
        });
        // Any config change while the ring is open closes it, since entries and layout were built
        // from the previous snapshot. Disabling the module or the ring also closes it.
        config.add(snapshot -> {
            if (session.active() || !snapshot.enabled() || !snapshot.flag("ringEnabled")) {
                close();
            }
            view.surface.refresh();
            view.invalidate();
        });
        // Screen off, system-dialog dismissal, configuration changes and unlock all drop hover
        // state and close the ring without animation.
        IntentFilter stop = new IntentFilter();
        stop.addAction(Intent.ACTION_SCREEN_OFF);
        stop.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        stop.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        stop.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                hover = false;
                pointer.clear();
                close();
            }
        }, stop, Context.RECEIVER_EXPORTED);
    }

    /**
     * Requires the config to be enabled and the screen interactive. It is checked before opening,
     * on every motion event, in updateWindow and before any delayed action runs.
     */
    private boolean usable() {
        return config.get().enabled() && context.getSystemService(PowerManager.class).isInteractive();
    }

    private boolean locked() {
        return context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * Stores a copy of the payload together with its action, device and display (-1 when absent).
     * Only the first payload of a burst posts a drain.
     */
    private void enqueueMotion(Bundle payload) {
        if (payload == null) return;
        synchronized (motionLock) {
            pendingMotion.add(
                    payload.getInt("action"),
                    payload.getInt("device"),
                    payload.getInt("display", -1),
                    new Bundle(payload)
            );
            // A drain is already queued and will pick this payload up.
            if (motionPosted) return;
            motionPosted = true;
        }
        // The queue is emptied under the lock and processed outside it, so the bus thread is not
        // blocked while receive runs. Because motionPosted is cleared in the same locked block, a
        // payload that arrives after the loop posts a fresh drain.
        main.post(() -> {
            ArrayList<Bundle> drained = new ArrayList<>();
            synchronized (motionLock) {
                Bundle queued;
                while ((queued = pendingMotion.poll()) != null) drained.add(queued);
                motionPosted = false;
            }
            // Each payload is handled on its own: a failure closes the ring and logs, and the
            // remaining payloads are still processed.
            for (Bundle queued : drained) {
                try {
                    receive("motion", queued);
                } catch (Throwable error) {
                    close();
                    Log.w("BrateVoRing", "Input failed", error);
                }
            }
        });
    }

    /**
     * Dispatches on kind. "preview" opens with opener 0, "cancel" closes with animation, "focus"
     * records the foreground package, and "action" runs only while usable. Unknown kinds do
     * nothing.
     */
    private void receive(String kind, Bundle payload) {
        if ("preview".equals(kind)) {
            // Returns false when disabled, when the menu has no entries, or when the window could
            // not be attached.
            if (!open(0)) {
                Toast.makeText(context, "快捷环暂不可用，请检查弧形菜单设置", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if ("actionError".equals(kind)) {
            Toast.makeText(context, "此官方功能暂不可用", Toast.LENGTH_SHORT).show();
            return;
        } else if ("motion".equals(kind)) {
            motion(payload);
            return;
        } else if ("focus".equals(kind)) {
            foreground = payload.getString("package", "");
            // Hover and the ring are kept only while the system UI package reports focus; any
            // other app closes them.
            if (!"com.android.systemui".equals(foreground)) {
                hover = false;
                pointer.clear();
                close();
            }
            return;
        } else if ("cancel".equals(kind)) {
            close(true);
        } else if ("action".equals(kind) && usable()) {
            // A missing action string parses as "none", which matches none of the branches below.
            PenAction action = PenAction.parse(payload.getString("action", "none"));
            // While the keyguard is locked, only the ring action gets through. If the ring is
            // disabled, a RING action falls through and does nothing.
            if (!locked() || action == PenAction.RING) {
                if (action == PenAction.RING && config.get().flag("ringEnabled")) {
                    // The pressing button is kept as the session opener and published as "button"
                    // in uiState; it defaults to 1.
                    open(payload.getInt("button", 1));
                    return;
                }
                if (action == PenAction.RECOGNITION) {
                    try {
                        // Starts the assistant's screen recognition through an explicit service
                        // intent. Any failure, including a missing package, becomes a short
                        // notice.
                        Intent intent = new Intent(Intent.ACTION_ASSIST)
                                .setClassName("com.miui.voiceassist", "com.xiaomi.voiceassistant.VoiceService")
                                .putExtra("voice_assist_start_from_key", "long_press_home_key")
                                .putExtra("voice_assist_function_key", "start_screen_recognition");
                        context.startService(intent);
                    } catch (Throwable ignored) {
                        Toast.makeText(context, "小爱识屏暂不可用", Toast.LENGTH_SHORT).show();
                    }
                } else if (action == PenAction.MEDIA) {
                    AudioManager audio = context.getSystemService(AudioManager.class);
                    // A down event followed by an up event forms one complete play/pause key
                    // press.
                    audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                }
            }
        }
    }

    /**
     * Turns one pen sample into pointer, hover, selection and window state. pointer.accept decides
     * whether the sample counts; rejected samples change nothing. While hovering over an open
     * ring, the item under the pen is selected, with a tick only when the selection changes.
     * Contact or leaving hover clears the selection, and contact on an open ring draws a ripple.
     */
    private void motion(Bundle payload) {
        // Once unusable, the ring and hover state are torn down on the next sample instead of
        // waiting for the watchdog.
        if (!usable()) {
            hover = false;
            pointer.clear();
            close();
            return;
        }
        long uptime = SystemClock.uptimeMillis();
        long eventTime = payload.getLong("time");
        float x = payload.getFloat("x");
        float y = payload.getFloat("y");
        PenPointer.Update update = pointer.accept(payload.getInt("action"), payload.getInt("device"), payload.getInt("display", -1),
                wm.getDefaultDisplay().getDisplayId(), eventTime, uptime, x, y);
        if (!update.accepted()) return;
        // A new device closes any ring opened by the previous one before the new position is
        // applied.
        if (update.deviceChanged()) close();
        tipX = pointer.x();
        tipY = pointer.y();
        hover = pointer.hover();
        // For example, an orientation of 0 gives -π/2, which is the same fixed direction open uses
        // on the lock screen.
        direction = payload.getBoolean("orientationValid") ? payload.getFloat("orientation") - 1.57079632679f : Float.NaN;
        if (hover) {
            if (session.active()) {
                String hit = view.hit(x, y);
                if (session.select(hit)) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    view.focusChanged();
                }
            }
        } else {
            if (session.select(null)) view.focusChanged();
            if (update.contact() && session.active()) view.ripple(x, y);
        }
        updateWindow();
    }

    /**
     * Builds the entries and layout, then starts the session. It returns attached, so the result
     * is true only if updateWindow actually added the overlay. Any throwable closes and returns
     * false.
     */
    private boolean open(int opener) {
        if (!usable() || !config.get().flag("ringEnabled")) return false;
        try {
            // Captured first because it chooses the entry list and, via pendingActionValid,
            // whether later actions still apply.
            openedLocked = locked();
            entries = openedLocked ? MenuEntry.locked(context)
                    : MenuEntry.resolve(context, config.get().text("ringContent"));
            if (entries.isEmpty()) {
                Toast.makeText(context, "请先在弧形菜单中添加可用项目", Toast.LENGTH_SHORT).show();
                return false;
            }
            // The usable area is the window bounds minus system-bar and cutout insets. Visibility
            // is ignored, so hidden bars still reserve their space.
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // On the lock screen, or when no recent pen sample exists, the ring is centred on the
            // screen instead of at the pen.
            boolean recent = !openedLocked && pointer.recent(SystemClock.uptimeMillis());
            float centerX = recent ? pointer.x() : bounds.centerX();
            float centerY = recent ? pointer.y() : bounds.centerY();
            // Locked rings always point up by the fixed direction; otherwise the pen orientation
            // is used only when it is recent and finite, and NaN otherwise.
            float wedgeDirection = openedLocked ? -1.57079632679f
                    : recent && Float.isFinite(direction) ? direction : Float.NaN;
            layout = RingLayout.place(centerX, centerY,
                    bounds.left + safe.left, bounds.top + safe.top,
                    bounds.right - safe.right, bounds.bottom - safe.bottom,
                    view.dp(1), entries.size(), wedgeDirection);
            anchorX = layout.x;
            anchorY = layout.y;
            view.configureSurface();
            // Invalidates any delayed action still pending from a previous ring.
            interactionVersion++;
            session.open(opener, SystemClock.uptimeMillis());
            view.pointPressed = false;
            // Recorded after session.open, so touches that began earlier are rejected in
            // onTouchEvent.
            opened = SystemClock.uptimeMillis();
            view.begin();
            updateWindow();
            // Published after updateWindow, so listeners see ring=true only when the window has
            // been set up.
            publishState();
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return attached;
        } catch (Throwable error) {
            close();
            Log.w("BrateVoRing", "Cannot open ring", error);
            return false;
        }
    }

    /**
     * A delayed action still applies only if no open or close happened since it was queued, the
     * config revision is the same, the ring stays closed, the host is usable and the lock state
     * and ring flag are unchanged. For example, a config save during the 90 ms feedback delay
     * changes the revision and drops the action.
     */
    private boolean pendingActionValid(long version, long revision) {
        return version == interactionVersion
                && revision == config.get().revision
                && !session.active()
                && usable()
                && openedLocked == locked()
                && config.get().flag("ringEnabled");
    }

    /**
     * The 90 ms delay matches the pressed-highlight window set in onTouchEvent, so the item's
     * press look finishes before the action starts.
     */
    private void finishAfterFeedback(String id) {
        long version = interactionVersion;
        long revision = config.get().revision;
        main.postDelayed(() -> {
            if (pendingActionValid(version, revision)) finish(id);
        }, 90);
    }

    /**
     * Closes the ring at once, then runs the chosen id. Action ids go to the android side over the
     * bus after a further 100 ms. Any other id is treated as a package and launched only when
     * unlocked. A null id, as the click may return, only closes.
     */
    private void finish(String id) {
        close(false);
        if (id == null) return;
        if (RingContent.isAction(id)) {
            Bundle args = new Bundle();
            args.putString("id", id);
            args.putBoolean("locked", openedLocked);
            // Captured after close(false) has bumped the version, so any later open or close
            // cancels this send.
            long version = interactionVersion;
            long revision = config.get().revision;
            main.postDelayed(() -> {
                if (pendingActionValid(version, revision)
                        && !bus.send("android", "officialAction", args)) {
                    Toast.makeText(context, "系统动作服务暂不可用", Toast.LENGTH_SHORT).show();
                }
            }, 100);
        } else if (!locked()) try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(id);
            // A package without a launcher activity is reported through the same notice as a
            // failed start.
            if (intent == null) throw new IllegalStateException("No launch entry");
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable error) {
            Toast.makeText(context, "此应用暂时无法打开", Toast.LENGTH_SHORT).show();
        }
    }

    private void close() {
        close(false);
    }

    /**
     * Bumps interactionVersion, cancels the session and clears press state. An animated close
     * fades out only when something was open or still visible and the host is usable. A
     * non-animated close resets visibility at once. An animated request with nothing visible, or
     * while unusable, leaves the visibility motion alone, and updateWindow then removes or keeps
     * the window.
     */
    private void close(boolean animated) {
        interactionVersion++;
        boolean wasOpen = session.active();
        boolean shouldAnimate = animated && (wasOpen || view.visibility.value(SystemClock.uptimeMillis()) > 0f);
        // Snapshot taken before cancel, so the fading ring can still be drawn in the state it had
        // when it closed.
        if (wasOpen) view.renderState = session.state();
        session.cancel();
        view.pointPressed = false;
        view.pressedId = null;
        view.pressedUntil = 0;
        if (shouldAnimate && usable()) view.end();
        else if (!animated) view.stop();
        view.requestLayout();
        updateWindow();
        publishState();
    }

    /**
     * Returns early when called before the bus field is assigned. "hold" is always false, and
     * "button" carries the opener stored by session.open.
     */
    private void publishState() {
        if (bus == null) return;
        Bundle state = new Bundle();
        state.putBoolean("ready", usable());
        state.putBoolean("ring", session.active());
        state.putBoolean("hold", false);
        state.putInt("button", session.opener());
        bus.send("android", "uiState", state);
    }

    private void updateWindow() {
        updateWindow(true);
    }

    /**
     * Removes the overlay when unusable or when there is nothing to show: no open ring, no exit
     * animation and no previewed hover. Otherwise it attaches the overlay and sets touchability.
     * The layout is pushed to the window manager only when the not-touchable flag actually flips,
     * not on every motion sample. The watchdog starts on attach and is removed on detach.
     */
    private void updateWindow(boolean invalidate) {
        try {
            if (!usable() || (!session.active() && !view.exiting()
                    && !(hover && config.get().preview(foreground)))) {
                if (attached) wm.removeViewImmediate(view);
                attached = false;
                main.removeCallbacks(watchdog);
                return;
            }
            // Only an open ring takes touches; otherwise the overlay passes them through.
            boolean wasNotTouchable = (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
            if (session.active())
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            else
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if (!attached) {
                wm.addView(view, params);
                attached = true;
                // The first watchdog tick runs 150 ms after attach and reschedules itself while
                // attached.
                main.postDelayed(watchdog, 150);
            } else if (wasNotTouchable != ((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0)) {
                wm.updateViewLayout(view, params);
            }
            // Callers pass false when nothing visible changed, such as watchdog ticks that did not
            // drop hover.
            if (invalidate) view.invalidate();
        } catch (Throwable error) {
            session.cancel();
            hover = false;
            if (view.getParent() != null) try {
                wm.removeViewImmediate(view);
            } catch (Throwable ignored) {
            }
            attached = false;
            Log.w("BrateVoRing", "Window unavailable", error);
        }
    }

    /**
     * Every 150 ms while attached, it expires stale hover and an expired session. It closes when
     * the session expired, the host became unusable, or the lock state changed under an open ring;
     * otherwise it refreshes the window. Once the window is removed, attached is false and the
     * loop stops.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            boolean hoverGone = pointer.expire(SystemClock.uptimeMillis());
            if (hoverGone) {
                hover = false;
                if (session.select(null)) view.focusChanged();
            }
            boolean sessionExpired = session.expire(SystemClock.uptimeMillis());
            if (sessionExpired || !usable()
                    || (session.active() && openedLocked != locked())) close();
            else updateWindow(hoverGone);
            if (attached) main.postDelayed(this, 150);
        }
    };

    /**
     * Full-window view that draws the ring on top of a SystemArcMaterial child and owns all
     * animation and press-feedback state.
     */
    private final class RingView extends FrameLayout {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final SystemArcMaterial surface;
        /**
         * Open progress: it animates towards 1 in begin and towards 0 in end, and drives alpha and
         * scale in dispatchDraw.
         */
        final RingMotion visibility = new RingMotion();
        /**
         * Per-entry focus and press animations keyed by entry id, created on first draw and
         * cleared on begin and stop.
         */
        final Map<String, ItemFeedback> feedback = new HashMap<>();
        RingSession.State renderState = RingSession.State.IDLE;
        long rippleStart;
        float rippleX;
        float rippleY;
        boolean pointPressed;
        String pressedId;
        /**
         * The pressed look stays on pressedId until this uptime even after the finger lifts, so a
         * tapped item still shows as pressed while the ring fades.
         */
        long pressedUntil;
        final Object insetsListener;

        RingView(Context context) throws Exception {
            super(context);
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            surface = new SystemArcMaterial(context);
            // Starts as a 1x1 hidden placeholder; configureSurface later gives it the ring's
            // bounds.
            addView(surface, new FrameLayout.LayoutParams(1, 1));
            surface.setVisibility(INVISIBLE);
            // Turns on window blur pass-through where available and is ignored otherwise.
            try { XposedHelpers.callMethod(this, "setPassWindowBlurEnabled", true); } catch (Throwable ignored) {}
            // Hidden listener type; the touchable region covers the whole view only while the ring is open.
            Class<?> listenerType = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            // The proxy implements the listener by reflection. On each insets computation it
            // empties the touchable region, then widens it to the whole view only while a session
            // is active. Identity-based hashCode and equals let removal match the same proxy that
            // was added. Any other method, such as toString, returns a fixed string.
            insetsListener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, (proxy, method, args) -> {
                if ("onComputeInternalInsets".equals(method.getName())) {
                    try {
                        Object info = args[0];
                        XposedHelpers.callMethod(info, "setTouchableInsets", 3);
                        Region region = (Region) XposedHelpers.getObjectField(info, "touchableRegion");
                        region.setEmpty();
                        if (session.active()) region.set(0, 0, getWidth(), getHeight());
                    } catch (Throwable error) {
                        // If the region cannot be set, the window is made untouchable and the ring
                        // closes, so it cannot stay open without receiving input.
                        failInputRegion(error);
                    }
                    return null;
                }
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                if ("equals".equals(method.getName())) return proxy == args[0];
                return "BrateVoInputRegion";
            });
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                XposedHelpers.callMethod(getViewTreeObserver(), "addOnComputeInternalInsetsListener", insetsListener);
            } catch (Throwable error) {
                failInputRegion(error);
            }
            surface.refresh();
        }

        @Override
        protected void onDetachedFromWindow() {
            try {
                XposedHelpers.callMethod(getViewTreeObserver(), "removeOnComputeInternalInsetsListener", insetsListener);
            } catch (Throwable error) {
                Log.w("BrateVoRing", "Insets listener cleanup failed", error);
            }
            pointPressed = false;
            pressedId = null;
            pressedUntil = 0;
            super.onDetachedFromWindow();
        }

        /**
         * Cancels the session at once. close is posted rather than called, so it does not run
         * inside the callback that failed.
         */
        private void failInputRegion(Throwable error) {
            session.cancel();
            hover = false;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            main.post(RingHost.this::close);
            Log.w("BrateVoRing", "Input region unavailable; ring closed", error);
        }

        float dp(float value) {
            return value * getResources().getDisplayMetrics().density;
        }

        boolean glass() {
            return surface.glass();
        }

        /**
         * True when system animators are disabled; drawing then jumps straight to final states.
         */
        boolean reduce() {
            return !ValueAnimator.areAnimatorsEnabled();
        }

        /**
         * Takes the session state for drawing, drops old item feedback and ripple, and animates
         * visibility towards 1.
         */
        void begin() {
            long now = SystemClock.uptimeMillis();
            renderState = session.state();
            feedback.clear();
            rippleStart = 0;
            visibility.target(1, now, glass(), reduce());
            requestLayout();
        }

        void end() {
            visibility.target(0, SystemClock.uptimeMillis(), glass(), reduce());
        }

        void stop() {
            visibility.reset();
            feedback.clear();
            rippleStart = 0;
            surface.setVisibility(INVISIBLE);
        }

        /**
         * True during an exit fade; updateWindow keeps the window attached until it ends.
         */
        boolean exiting() {
            return !session.active() && visibility.running(SystemClock.uptimeMillis());
        }

        /**
         * Returns null when there is no layout, when the point misses every sector (-1), or when
         * the sector index is beyond the entries.
         */
        String hit(float x, float y) {
            int sector = layout == null ? -1 : layout.hit(x, y);
            if (sector >= 0 && sector < entries.size()) return entries.get(sector).id;
            return null;
        }

        /**
         * Sizes the surface to the layout rectangle, rounding the size up and truncating the
         * offset. For example, left 10.7 and right 210.2 give a width of ceil(199.5) = 200 and a
         * left margin of 10.
         */
        void configureSurface() {
            LayoutParams shape = new LayoutParams(
                    (int) Math.ceil(layout.right - layout.left),
                    (int) Math.ceil(layout.bottom - layout.top));
            shape.leftMargin = (int) layout.left;
            shape.topMargin = (int) layout.top;
            surface.setLayoutParams(shape);
            surface.shape(layout);
            surface.refresh();
        }

        void ripple(float x, float y) {
            rippleX = x;
            rippleY = y;
            rippleStart = SystemClock.uptimeMillis();
            invalidate();
        }

        void focusChanged() {
            invalidate();
        }

        /**
         * Returns false, so the event is not consumed, when the ring is closed or the gesture
         * began before it opened. A down outside every item closes with animation. A down on an
         * item selects and presses it with a 180 ms hold and a ripple. A second finger, or moving
         * off the pressed item, cancels the press and the selection. An up on the same item clicks
         * it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!session.active() || event.getDownTime() < opened) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                String hit = hit(event.getX(), event.getY());
                if (hit == null) {
                    close(true);
                    return true;
                }
                if (session.select(hit)) focusChanged();
                pointPressed = true;
                pressedId = hit;
                pressedUntil = SystemClock.uptimeMillis() + 180;
                ripple(event.getX(), event.getY());
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN
                    || (action == MotionEvent.ACTION_MOVE && pointPressed
                    && !Objects.equals(pressedId, hit(event.getX(), event.getY())))) {
                pointPressed = false;
                pressedId = null;
                pressedUntil = 0;
                if (session.select(null)) focusChanged();
            }
            if (action == MotionEvent.ACTION_UP && pointPressed) {
                String hit = hit(event.getX(), event.getY());
                if (hit != null && hit.equals(pressedId)) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    String id = session.click(hit);
                    // With animations off, the action runs at once. Otherwise the ring fades out
                    // while the tapped item keeps its pressed look for 90 ms before
                    // finishAfterFeedback runs it.
                    if (reduce()) finish(id);
                    else {
                        close(true);
                        pressedId = hit;
                        pressedUntil = SystemClock.uptimeMillis() + 90;
                        finishAfterFeedback(id);
                    }
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pointPressed = false;
                // After a click the session is closed, so pressedId survives here and the fading
                // ring still draws the tapped item as pressed.
                if (session.active()) {
                    pressedId = null;
                    pressedUntil = 0;
                }
            }
            invalidate();
            return true;
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            hover = false;
            pointer.clear();
            close();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            boolean accessibility = reduce();
            float visible = accessibility ? (session.active() ? 1f : 0f) : visibility.value(now);
            float progress = Math.max(0f, Math.min(1f, visible));
            float scale = accessibility ? 1f : (glass() ? 0.93f : 0.96f) + (glass() ? 0.07f : 0.04f) * visible;
            surface.setVisibility(progress > 0f ? VISIBLE : INVISIBLE);
            surface.setAlpha(progress);
            // The pivot is in the surface's own coordinates: the anchor minus the surface's
            // top-left corner.
            surface.setPivotX(anchorX - surface.getLeft());
            surface.setPivotY(anchorY - surface.getTop());
            surface.setScaleX(scale);
            surface.setScaleY(scale);
            super.dispatchDraw(canvas);
            if (layout != null && progress > 0f) {
                boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
                int scaled = canvas.save();
                canvas.scale(scale, scale, anchorX, anchorY);
                // Alpha is applied once to the whole ring layer, so overlapping item circles fade
                // together instead of showing through each other.
                int alpha = canvas.saveLayerAlpha(layout.left, layout.top, layout.right, layout.bottom,
                        (int) (255 * progress));
                int edge = canvas.save();
                // drawEdge works in the surface's coordinates, so the canvas is moved to the
                // surface origin for that call only.
                canvas.translate(surface.getLeft(), surface.getTop());
                surface.drawEdge(canvas);
                canvas.restoreToCount(edge);
                for (int index = 0; index < entries.size(); index++) {
                    MenuEntry entry = entries.get(index);
                    float cx = layout.itemX(index);
                    float cy = layout.itemY(index);
                    boolean selected = entry.id.equals(session.selection());
                    boolean pressed = entry.id.equals(pressedId) && (pointPressed || now < pressedUntil);
                    ItemFeedback item = feedback.computeIfAbsent(entry.id, key -> new ItemFeedback());
                    item.update(selected, pressed, now, accessibility);
                    float focus = accessibility ? (selected ? 1f : 0f)
                            : Math.max(0f, Math.min(1f, item.focus.value(now)));
                    float press = accessibility ? (pressed ? 1f : 0f)
                            : Math.max(0f, Math.min(1f, item.press.value(now)));
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.FILL);
                    // Fill colour moves linearly from the idle colour to the focus colour as focus
                    // goes from 0 to 1.
                    paint.setColor(blendColor(dark ? 0x183A526B : 0x20FFFFFF,
                            0x708AC8FF, focus));
                    // The item radius is 27 dp idle, 30 dp fully focused and 1.5 dp smaller when
                    // pressed; for example, focused and pressed gives 28.5 dp.
                    float radius = 27 + 3 * focus - 1.5f * press;
                    canvas.drawCircle(cx, cy, dp(radius), paint);
                    if (press > 0f) {
                        paint.setColor(Color.argb((int) (64 * press), 138, 200, 255));
                        canvas.drawCircle(cx, cy, dp(radius), paint);
                    }
                    if (entry.icon != null) {
                        int halfSizePx = (int) dp(18 + 1.5f * focus - 0.7f * press);
                        entry.icon.setBounds((int) cx - halfSizePx, (int) cy - halfSizePx, (int) cx + halfSizePx, (int) cy + halfSizePx);
                        entry.icon.draw(canvas);
                        // Entries that are system actions rather than apps get a small badge dot
                        // at the icon's lower right.
                        if (RingContent.isAction(entry.id)) {
                            paint.setColor(0xFF7CC6FF);
                            canvas.drawCircle(cx + dp(16), cy + dp(16), dp(5), paint);
                        }
                    } else {
                        // An entry without an icon is drawn as a rounded-rectangle outline in the
                        // theme's text colour.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(2));
                        paint.setColor(dark ? 0xFFFFFFFF : 0xFF294C69);
                        canvas.drawRoundRect(cx - dp(13), cy - dp(10), cx + dp(13), cy + dp(10), dp(3), dp(3), paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                }
                canvas.restoreToCount(alpha);
                canvas.restoreToCount(scaled);
                // The selected item's label is drawn outside the scale and alpha layers, so it is
                // full size and opaque whenever the ring is at all visible.
                if (session.selection() != null) for (MenuEntry active : entries)
                    if (active.id.equals(session.selection())) {
                        paint.setTextSize(dp(13));
                        paint.setTextAlign(Paint.Align.CENTER);
                        float labelWidth = paint.measureText(active.label) + dp(24);
                        // The label is centred on anchorX but clamped 8 dp inside the edges. For
                        // example, a 200 px label on a 1080 px view with dp(8) = 22 is centred
                        // between 122 and 858.
                        float x = Math.max(dp(8) + labelWidth / 2,
                                Math.min(anchorX, getWidth() - labelWidth / 2 - dp(8)));
                        float labelBaseline = Math.max(dp(35), Math.min(anchorY, getHeight() - dp(30)));
                        paint.setColor(dark ? 0xE0222932 : 0xE0F3F8FF);
                        canvas.drawRoundRect(x - labelWidth / 2, labelBaseline - dp(19),
                                x + labelWidth / 2, labelBaseline + dp(10), dp(12), dp(12), paint);
                        paint.setColor(dark ? 0xFFFFFFFF : 0xFF263C50);
                        canvas.drawText(active.label, x, labelBaseline, paint);
                    }
            }
            // The hover pointer is a radial gradient that is transparent up to the inner radius,
            // peaks in a band about 1 dp wide, and fades out by the outer radius, plus a thin ring
            // just inside that band.
            if (hover && config.get().preview(foreground)) {
                float innerRadius = dp(7);
                float pointerArcRadius = dp(12);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new RadialGradient(tipX, tipY, pointerArcRadius,
                        new int[]{0x0099D9FF, 0x0099D9FF, 0x5599D9FF, 0x0099D9FF},
                        new float[]{0, innerRadius / pointerArcRadius, (innerRadius + dp(1)) / pointerArcRadius, 1}, Shader.TileMode.CLAMP));
                canvas.drawCircle(tipX, tipY, pointerArcRadius, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.4f));
                paint.setColor(0xE0A6DFFF);
                canvas.drawCircle(tipX, tipY, innerRadius - dp(0.7f), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The ripple lasts 320 ms. At 160 ms, r = 0.5 gives radius dp(25.5), stroke dp(1) and
            // alpha 70.
            if (session.active() && !accessibility && rippleStart > 0 && now - rippleStart < 320) {
                float r = (now - rippleStart) / 320f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2) * (1 - r));
                paint.setColor(Color.argb((int) (140 * (1 - r)), 145, 210, 255));
                canvas.drawCircle(rippleX, rippleY, dp(8 + 35 * r), paint);
                paint.setStyle(Paint.Style.FILL);
                postInvalidateOnAnimation();
            }
            if (!accessibility && visibility.running(now)) postInvalidateOnAnimation();
            if (!accessibility) for (ItemFeedback item : feedback.values())
                if (item.focus.running(now) || item.press.running(now)) {
                    postInvalidateOnAnimation();
                    break;
                }
            // While a closed ring is still fading, each frame re-runs updateWindow, which removes
            // the window once the exit animation stops.
            if (!session.active() && progress > 0f) main.post(RingHost.this::updateWindow);
        }

        /**
         * Linear blend per channel. For example, alpha 0x20 and 0x70 at amount 0.5 give 0x48,
         * while amounts 0 and 1 return first and second exactly.
         */
        private int blendColor(int first, int second, float amount) {
            return Color.argb(
                    Math.round(Color.alpha(first) + (Color.alpha(second) - Color.alpha(first)) * amount),
                    Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
                    Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
                    Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
        }

        /**
         * Retargets its motions only when the selected or pressed state flips, so animations
         * already running are not restarted on every frame. Focus follows the glass timing; press
         * never does.
         */
        final class ItemFeedback {
            final RingMotion focus = new RingMotion();
            final RingMotion press = new RingMotion();
            boolean selected;
            boolean pressed;

            void update(boolean nextSelected, boolean nextPressed, long now, boolean accessibility) {
                if (selected != nextSelected) {
                    selected = nextSelected;
                    focus.target(nextSelected ? 1 : 0, now, glass(), accessibility);
                }
                if (pressed != nextPressed) {
                    pressed = nextPressed;
                    press.target(nextPressed ? 1 : 0, now, false, accessibility);
                }
            }
        }
    }
}
