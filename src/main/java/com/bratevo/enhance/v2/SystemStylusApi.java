/*
 * Wraps a vendor input manager class found by name, resolving its singleton once and invoking its
 * stylus methods reflectively. getInstance caches the outcome of the first attempt, success or
 * failure, so every later call, isAvailable included, returns the same object or null without
 * retrying. Each operation looks up its method on the instance's runtime class at call time. It
 * turns any lookup or invocation error into a false return plus a log line, so callers only ever
 * see booleans. Package-scoped calls use the current process package when given null.
 */
package com.bratevo.enhance.v2;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Thin reflection façade over MIUI's {@code miui.hardware.input.MiuiInputManager}.
 *
 * <p>Every call is resolved reflectively and fails soft, returning false when the
 * class or method is absent.
 */
final class SystemStylusApi {
    private static final String TAG = "BrateVoApi";

    private static final String CLS_INPUT_MANAGER = "miui.hardware.input.MiuiInputManager";

    private static volatile boolean sAvailable;
    /**
     * Marks that resolution has been attempted; once true, getInstance never retries, even if the
     * first attempt failed.
     */
    private static volatile boolean sInitTried;
    private static volatile Object sInstance;

    private SystemStylusApi() {}

    /** Lazily resolve the MiuiInputManager instance once. */
    static synchronized Object getInstance() {
        // The method is synchronized, so the check and the set below are atomic and concurrent
        // first callers resolve the class only once.
        if (sInitTried) return sInstance;
        // Set before the attempt so that a throwing lookup still counts as tried.
        sInitTried = true;
        try {
            Class<?> managerClass = Class.forName(CLS_INPUT_MANAGER);
            // getInstance is a static method, hence the null receiver.
            sInstance = managerClass.getMethod("getInstance").invoke(null);
            sAvailable = sInstance != null;
            Log.i(TAG, "MiuiInputManager available=" + sAvailable
                    + " instance=" + sInstance);
        } catch (Throwable t) {
            Log.w(TAG, "MiuiInputManager unavailable: " + t);
            sInstance = null;
            sAvailable = false;
        }
        return sInstance;
    }

    static boolean isAvailable() {
        return getInstance() != null;
    }

    /**
     * Per-app stylus posture, via
     * {@code MiuiInputManager#enableStylusPostureForApp(String, boolean)}.
     *
     * @param pkg app package the posture applies to, or null for the current process package
     */
    static boolean setStylusPosture(String pkg, boolean enable) {
        Object mgr = getInstance();
        if (mgr == null) {
            Log.w(TAG, "setStylusPosture skipped: no MiuiInputManager");
            return false;
        }
        if (pkg == null) pkg = currentPackage();
        try {
            // Looked up with the exact parameter types String and primitive boolean; a missing
            // overload throws NoSuchMethodException, which the catch below turns into false.
            Method m = mgr.getClass().getMethod("enableStylusPostureForApp", String.class, boolean.class);
            // True means only that the call returned without throwing; the void result says
            // nothing about whether the setting took effect.
            m.invoke(mgr, pkg, enable);
            Log.i(TAG, "setStylusPosture pkg=" + pkg + " enable=" + enable + " invoked");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "setStylusPosture failed pkg=" + pkg + " enable=" + enable, t);
            return false;
        }
    }

    /** Per-app touch-film protection, MiuiInputManager#enableStylusTouchFilmForApp. */
    static boolean setStylusTouchFilm(String pkg, boolean enable) {
        Object mgr = getInstance();
        if (mgr == null) return false;
        if (pkg == null) pkg = currentPackage();
        try {
            Method m = mgr.getClass().getMethod("enableStylusTouchFilmForApp", String.class, boolean.class);
            m.invoke(mgr, pkg, enable);
            Log.i(TAG, "setStylusTouchFilm pkg=" + pkg + " enable=" + enable + " invoked");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "setStylusTouchFilm failed pkg=" + pkg, t);
            return false;
        }
    }

    /** Virtual laser mode, MiuiInputManager#setStylusVirtualLaserStatus. */
    static boolean setVirtualLaser(boolean on) {
        Object mgr = getInstance();
        if (mgr == null) return false;
        try {
            Method m = mgr.getClass().getMethod("setStylusVirtualLaserStatus", boolean.class);
            m.invoke(mgr, on);
            Log.i(TAG, "setVirtualLaser on=" + on + " invoked");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "setVirtualLaser failed", t);
            return false;
        }
    }

    /** Hide the pointer cursor, MiuiInputManager#hideCursor. */
    static boolean hideCursor() {
        Object mgr = getInstance();
        if (mgr == null) return false;
        try {
            // Unlike the setters, this reports the returned value: only Boolean TRUE gives true,
            // while null or any other object gives false.
            Object result = mgr.getClass().getMethod("hideCursor").invoke(mgr);
            Log.i(TAG, "hideCursor result=" + result);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            Log.e(TAG, "hideCursor failed", t);
            return false;
        }
    }

    /**
     * Whether the system reports handwriting input enabled; false also when the
     * query is unavailable or fails.
     */
    static boolean isHandwritingEnabled() {
        Object mgr = getInstance();
        if (mgr == null) return false;
        try {
            Object result = mgr.getClass().getMethod("isHandwritingEnabled").invoke(mgr);
            Log.i(TAG, "isHandwritingEnabled=" + result);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            Log.w(TAG, "isHandwritingEnabled failed", t);
            return false;
        }
    }

    /**
     * Asks ActivityThread for the current process package; a null answer or any reflection failure
     * falls back to a fixed package name.
     */
    private static String currentPackage() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object pkg = activityThread.getMethod("currentPackageName").invoke(null);
            return pkg == null ? "com.xiaomi.touchservice" : pkg.toString();
        } catch (Throwable t) {
            return "com.xiaomi.touchservice";
        }
    }
}
