/*
 * Replaces the input service's laser pointer controller with a dynamic proxy that forwards every
 * pointer call to a caller-supplied Sink. `install` first checks by reflection that every class,
 * method signature and field type it relies on matches, and refuses to start if the service
 * already holds its own controller. It then hooks the display id, viewport and screen-state
 * setters so that changes are pushed to the sink, and forces the stylus shortcut manager's
 * laser-key paths to report no interception. The hook on obtainLaserPointerController goes in
 * last. Only one Installation can exist at a time, through the static `installed`. Once the proxy
 * has been handed out, `close` refuses to run.
 */
package com.bratevo.enhance.v2;

import android.util.Log;
import android.view.KeyEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

final class LaserMotionBridge {
    private static final String TAG = "BrateVoLaserBridge";
    /**
     * Set only at the very end of a successful install and cleared by close, so a non-null value
     * always means every hook is in place.
     */
    private static volatile Installation installed;

    /**
     * Receives both the forwarded pointer-interface calls and the display id, viewport and
     * screen-state values copied from the service fields.
     */
    interface Sink {
        boolean canShowPointer();

        void displayId(int displayId);

        void displayViewports(List<?> viewports);

        void fade(int transition);

        void getPosition(float[] position);

        void move(float dx, float dy);

        void resetPosition();

        void screenState(boolean on);

        void setPosition(float x, float y);

        void unfade(int transition);
    }

    /**
     * Holds three flags. `active` means the hooks should intercept. `healthy` turns false after
     * any failure and stops all forwarding. `served` means the proxy has been returned at least
     * once, which blocks close.
     */
    static final class Installation implements AutoCloseable {
        private volatile boolean active;
        /**
         * Only ever set to false, by unhealthy; nothing sets it back, so one failed callback
         * disables the bridge until the process restarts.
         */
        private volatile boolean healthy = true;
        private final List<XC_MethodHook.Unhook> hooks = new ArrayList<>();
        private final Object proxy;
        private final Method getLocalService;
        private final Class<?> internalType;
        private final Field displayViewports;
        private final Field isScreenOn;
        private final Field officialController;
        private final Field pointerDisplayId;
        private volatile boolean served;
        private final Field serviceFromLocal;
        private final Sink sink;

        /**
         * Each field and method lookup throws if the name is absent, so a constructed Installation
         * always has every handle it needs. The proxy's handler sends every call to invoke.
         */
        private Installation(Sink sink, Class<?> pointerInterface, Class<?> serviceClass, Class<?> internalType, Class<?> localServiceClass, Class<?> localServicesClass) throws Exception {
            this.sink = sink;
            this.internalType = internalType;
            this.officialController = LaserMotionBridge.field(serviceClass, "mLaserPointerController");
            this.pointerDisplayId = LaserMotionBridge.field(serviceClass, "mPointerDisplayId");
            this.displayViewports = LaserMotionBridge.field(serviceClass, "mDisplayViewports");
            this.isScreenOn = LaserMotionBridge.field(serviceClass, "mIsScreenOn");
            // this$0 is the enclosing service instance of the local-service object, which lets
            // currentService step from the registered local service to the service itself.
            this.serviceFromLocal = LaserMotionBridge.field(localServiceClass, "this$0");
            this.getLocalService = localServicesClass.getDeclaredMethod("getService", Class.class);
            this.getLocalService.setAccessible(true);
            this.proxy = Proxy.newProxyInstance(pointerInterface.getClassLoader(), new Class[]{pointerInterface}, (proxy, method, args) -> invoke(proxy, method, args));
        }

        /**
         * Returns null when no local service is registered for internalType; requireUnclaimed
         * treats that as unclaimed.
         */
        private Object currentService() throws Exception {
            Object localService = this.getLocalService.invoke(null, this.internalType);
            return localService == null ? null : this.serviceFromLocal.get(localService);
        }

        /**
         * Throws when the service's controller field is already set, because a proxy returned
         * later would run alongside that existing controller.
         */
        private void requireUnclaimed(Object service) throws Exception {
            if (service != null && this.officialController.get(service) != null) {
                throw new IllegalStateException("Official laser controller already exists; restart system_server");
            }
        }

        /**
         * Called once, on the first claim, to hand the sink the state the service had before any
         * update hook fired. A failure here marks the bridge unhealthy, but claim still returns
         * the proxy.
         */
        private void sync(Object service) {
            try {
                this.sink.displayId(this.pointerDisplayId.getInt(service));
                this.sink.displayViewports(LaserMotionBridge.viewports(this.displayViewports.get(service)));
                this.sink.screenState(this.isScreenOn.getBoolean(service));
            } catch (Throwable e) {
                unhealthy("Initial laser display state unavailable", e);
            }
        }

        /**
         * The log says a restart is needed because the proxy stays bound after this, and it now
         * answers every call with false or null.
         */
        private void unhealthy(String message, Throwable e) {
            this.healthy = false;
            Log.e(LaserMotionBridge.TAG, message + "; restart required after native binding", e);
        }

        // Forwards pointer controller calls to the sink while the bridge is active and healthy.
        private Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Only equals, hashCode and toString reach a proxy from Object. They are answered with
            // identity semantics before the active check, so the proxy behaves in maps and logs
            // even when disabled.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(name)) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(name)) {
                    return "BrateVoLaserPointerProxy";
                }
            }
            if (!this.active || !this.healthy) {
                // canShowPointer returns a primitive boolean, so it must get false; returning null
                // would fail on unboxing. The other methods return void, so null suits them.
                return "canShowPointer".equals(name) ? false : null;
            }
            try {
                switch (name) {
                    case "setPosition":
                        // Proxy arguments arrive boxed; install has checked that these parameters
                        // are float, so the float casts match.
                        this.sink.setPosition((float) args[0], (float) args[1]);
                        break;
                    case "getPosition":
                        // The caller's array is passed straight through, so whatever the sink
                        // writes into it is what the caller reads back.
                        this.sink.getPosition((float[]) args[0]);
                        break;
                    case "move":
                        this.sink.move((float) args[0], (float) args[1]);
                        break;
                    case "fade":
                        this.sink.fade((int) args[0]);
                        break;
                    case "unfade":
                        this.sink.unfade((int) args[0]);
                        break;
                    case "resetPosition":
                        this.sink.resetPosition();
                        break;
                    case "canShowPointer":
                        return this.sink.canShowPointer();
                    case "setDisplayId":
                        this.sink.displayId((int) args[0]);
                        break;
                    case "setDisplayViewPort":
                        this.sink.displayViewports(LaserMotionBridge.viewports(args[0]));
                        break;
                    default:
                        // Any name outside the nine checked methods throws here; the catch below
                        // turns that into an unhealthy bridge and a null return.
                        throw new AbstractMethodError(name);
                }
                return null;
            } catch (Throwable e) {
                unhealthy("Laser callback failed: " + name, e);
                if ("canShowPointer".equals(name)) {
                    return false;
                }
                return null;
            }
        }

        /**
         * Runs before the original obtainLaserPointerController. If the service already has its
         * own controller, the bridge deactivates and lets the original method run. Otherwise it
         * syncs state on the first call and returns the proxy. It is synchronized with update so
         * that the first sync and later updates do not interleave.
         */
        private synchronized void claim(XC_MethodHook.MethodHookParam param) {
            if (!this.active) {
                return;
            }
            try {
                if (this.officialController.get(param.thisObject) != null) {
                    this.active = false;
                    Log.e(LaserMotionBridge.TAG, "Official laser controller appeared before proxy binding; bridge disabled");
                    return;
                }
                if (!this.served) {
                    this.served = true;
                    sync(param.thisObject);
                }
                // Setting a result in a before-hook skips the original method, so the service
                // never builds its own controller while the bridge is active.
                param.setResult(this.proxy);
            } catch (Throwable e) {
                unhealthy("Cannot bind laser proxy", e);
                // served is set even on failure because the proxy is still handed out and may be
                // kept, which must keep close from running.
                this.served = true;
                param.setResult(this.proxy);
            }
        }

        // kind: 0 = display id, 1 = display viewports, otherwise screen state
        private void update(Object service, int kind) {
            // Updates wait until the first claim; before that, sync copies the current values
            // instead, so nothing is lost.
            synchronized (this) {
                if (this.active && this.served && this.healthy) {
                    try {
                        // These run after the original setter, so the field already holds the new
                        // value and is read in place of the hook argument.
                        if (kind == 0) {
                            this.sink.displayId(this.pointerDisplayId.getInt(service));
                        } else if (kind == 1) {
                            this.sink.displayViewports(LaserMotionBridge.viewports(this.displayViewports.get(service)));
                        } else {
                            this.sink.screenState(this.isScreenOn.getBoolean(service));
                        }
                    } catch (Throwable e) {
                        unhealthy("Laser display state update failed", e);
                    }
                }
            }
        }

        /**
         * Throws once the proxy has been served. Otherwise it deactivates, removes every hook
         * while ignoring per-hook failures so the rest still go, and unregisters itself.
         */
        @Override
        public synchronized void close() {
            if (this.served) {
                throw new IllegalStateException("Native may retain the proxy; restart system_server to remove it");
            }
            this.active = false;
            for (XC_MethodHook.Unhook unhook : this.hooks) {
                try {
                    unhook.unhook();
                } catch (Throwable e) {
                }
            }
            this.hooks.clear();
            // Clears the static only if it refers to this instance, so rolling back a failed
            // install cannot unregister a different installation.
            if (LaserMotionBridge.installed == this) {
                LaserMotionBridge.installed = null;
            }
        }
    }

    /**
     * Null becomes an empty immutable list; any other non-List value throws ClassCastException,
     * which every caller catches and turns into an unhealthy bridge.
     */
    private static List<?> viewports(Object obj) {
        return obj == null ? List.of() : (List<?>) obj;
    }

    /**
     * Synchronized on the class, so two concurrent calls cannot both pass the installed check.
     */
    static synchronized Installation install(ClassLoader classLoader, final Sink sink) throws Exception {
        if (sink == null) {
            throw new IllegalArgumentException("sink");
        }
        if (installed != null) {
            throw new IllegalStateException("Laser bridge already installed");
        }
        HyperOsCompatibility.requireSupported();
        Class<?> serviceClass = classLoader.loadClass("com.android.server.input.MiuiInputManagerService");
        Class<?> internalClass = classLoader.loadClass("com.android.server.input.MiuiInputManagerInternal");
        Class<?> localServiceClass = classLoader.loadClass("com.android.server.input.MiuiInputManagerService$LocalService");
        Class<?> localServicesClass = classLoader.loadClass("com.android.server.LocalServices");
        Class<?> pointerInterface = classLoader.loadClass("com.miui.server.input.stylus.laser.PointerControllerInterface");
        Class<?> laserControllerClass = classLoader.loadClass("com.miui.server.input.stylus.laser.LaserPointerController");
        Class<?> shortcutManagerClass = classLoader.loadClass("com.miui.server.input.stylus.MiuiStylusShortcutManager");
        // Each of the nine pointer methods must exist with exactly these parameter and return
        // types, matching the casts in invoke.
        require(pointerInterface, "setPosition", Void.TYPE, Float.TYPE, Float.TYPE);
        require(pointerInterface, "getPosition", Void.TYPE, float[].class);
        require(pointerInterface, "move", Void.TYPE, Float.TYPE, Float.TYPE);
        require(pointerInterface, "fade", Void.TYPE, Integer.TYPE);
        require(pointerInterface, "unfade", Void.TYPE, Integer.TYPE);
        require(pointerInterface, "resetPosition", Void.TYPE);
        require(pointerInterface, "canShowPointer", Boolean.TYPE);
        require(pointerInterface, "setDisplayId", Void.TYPE, Integer.TYPE);
        require(pointerInterface, "setDisplayViewPort", Void.TYPE, List.class);
        // Requiring exactly nine declared methods on an interface ensures that the switch in
        // invoke covers every method the proxy can receive.
        if (pointerInterface.getDeclaredMethods().length != 9 || !pointerInterface.isInterface()) throw new NoSuchMethodException("Unexpected pointer interface");
        require(serviceClass, "obtainLaserPointerController", pointerInterface);
        require(localServiceClass, "obtainLaserPointerController", pointerInterface);
        require(serviceClass, "updatePointerDisplayId", Void.TYPE, Integer.TYPE);
        require(serviceClass, "updateDisplayViewport", Void.TYPE, List.class);
        require(serviceClass, "setScreenState", Void.TYPE, Boolean.TYPE);
        require(shortcutManagerClass, "shouldInterceptKey", Boolean.TYPE, KeyEvent.class);
        require(shortcutManagerClass, "interceptLaserKey", Boolean.TYPE, KeyEvent.class);
        require(shortcutManagerClass, "interceptP81CLaserKey", Boolean.TYPE, KeyEvent.class);
        require(shortcutManagerClass, "onVirtualLaserDoubleClickEvent", Integer.TYPE, KeyEvent.class);
        require(shortcutManagerClass, "onVirtualLaserSettingsChanged", Void.TYPE, Integer.TYPE);
        // Field types are checked so that getInt, getBoolean, the List cast and the this$0 step
        // cannot fail on a type mismatch later.
        if (field(serviceClass, "mLaserPointerController").getType() != laserControllerClass || field(serviceClass, "mPointerDisplayId").getType() != Integer.TYPE || field(serviceClass, "mDisplayViewports").getType() != List.class || field(serviceClass, "mIsScreenOn").getType() != Boolean.TYPE || field(localServiceClass, "this$0").getType() != serviceClass) {
            throw new NoSuchFieldException("Unexpected laser service fields");
        }
        Installation installation = new Installation(sink, pointerInterface, serviceClass, internalClass, localServiceClass, localServicesClass);
        // First check, done before any hook exists, so a claimed service fails without touching
        // anything.
        installation.requireUnclaimed(installation.currentService());
        // claim and update synchronize on this same installation, so any hook that fires during
        // setup waits until install has finished or rolled back.
        synchronized (installation) {
            try {
                installation.hooks.add(XposedHelpers.findAndHookMethod(serviceClass, "updatePointerDisplayId", Integer.TYPE, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                        installation.update(param.thisObject, 0);
                    }
                }));
                installation.hooks.add(XposedHelpers.findAndHookMethod(serviceClass, "updateDisplayViewport", List.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                        installation.update(param.thisObject, 1);
                    }
                }));
                installation.hooks.add(XposedHelpers.findAndHookMethod(serviceClass, "setScreenState", Boolean.TYPE, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                        installation.update(param.thisObject, 2);
                    }
                }));
                for (String name : new String[]{"shouldInterceptKey", "interceptLaserKey", "interceptP81CLaserKey"}) {
                    installation.hooks.add(XposedHelpers.findAndHookMethod(shortcutManagerClass, name, KeyEvent.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                            if (installation.active) {
                                // Forcing false skips these shortcut-manager methods entirely
                                // while the bridge is active.
                                param.setResult(false);
                            }
                        }
                    }));
                }
                installation.hooks.add(XposedHelpers.findAndHookMethod(shortcutManagerClass, "onVirtualLaserDoubleClickEvent", KeyEvent.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        if (installation.active) {
                            // The int 1 is autoboxed to Integer, which matches the method's int
                            // return type.
                            param.setResult(1);
                        }
                    }
                }));
                installation.hooks.add(XposedHelpers.findAndHookMethod(shortcutManagerClass, "onVirtualLaserSettingsChanged", Integer.TYPE, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        if (installation.active) {
                            param.setResult(null);
                        }
                    }
                }));
                // Checked again just before activation, because the service may have created its
                // own controller while the earlier hooks were going in.
                installation.requireUnclaimed(installation.currentService());
                // active must be true before the obtain hook exists; otherwise the first claim
                // would return early and the original method would run.
                installation.active = true;
                installation.hooks.add(XposedHelpers.findAndHookMethod(serviceClass, "obtainLaserPointerController", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        installation.claim(param);
                    }
                }));
                // Published only after every hook has succeeded.
                installed = installation;
            } catch (Throwable e) {
                // claim cannot run until this synchronized block exits, so served is still false
                // here and close can unhook everything without throwing.
                installation.close();
                throw new IllegalStateException("Laser bridge hooks rolled back", e);
            }
        }
        return installation;
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * getDeclaredMethod throws NoSuchMethodException for a missing name or parameter list. The
     * return type is then compared by identity, with primitives given as Void.TYPE, Integer.TYPE
     * and so on.
     */
    private static void require(Class<?> owner, String name, Class<?> returnType, Class<?>... parameterTypes) throws Exception {
        if (owner.getDeclaredMethod(name, parameterTypes).getReturnType() != returnType) {
            throw new NoSuchMethodException("Unexpected signature: " + owner.getName() + "." + name);
        }
    }
}
