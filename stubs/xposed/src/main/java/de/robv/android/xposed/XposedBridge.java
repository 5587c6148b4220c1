// Stand-in for the Xposed framework API (which no registry serves), written for this project's
// runs and tests. Only what the project's code uses. A JVM cannot patch a loaded method, so hooks
// are kept in a registry and run only when a caller goes through invokeHooked.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.err.println("Xposed: " + text);
    }

    public static void log(Throwable error) {
        System.err.print("Xposed: ");
        error.printStackTrace();
    }

    /** Registers callback for method; callbacks run in the order added. */
    public static XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        if (!(method instanceof Method)) {
            throw new IllegalArgumentException("Only methods can be hooked: " + method);
        }
        if (Modifier.isAbstract(method.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + method);
        }
        if (callback == null) throw new IllegalArgumentException("callback is null");
        synchronized (hooks) {
            List<XC_MethodHook> list = hooks.computeIfAbsent(method, m -> new ArrayList<>());
            if (!list.contains(callback)) list.add(callback);
        }
        return callback.new Unhook(method);
    }

    static void unhookMethod(Member method, XC_MethodHook callback) {
        synchronized (hooks) {
            List<XC_MethodHook> list = hooks.get(method);
            if (list == null) return;
            list.remove(callback);
            if (list.isEmpty()) hooks.remove(method);
        }
    }

    /**
     * Runs method as a hooked call would run on the device: the before-callbacks in order, then
     * the original unless one of them set a result or throwable, then the after-callbacks (of
     * those whose before-callback ran) in reverse order. Returns the result or throws the
     * throwable. A callback that throws is logged and skipped.
     */
    public static Object invokeHooked(Member method, Object thisObject, Object... args)
            throws Throwable {
        XC_MethodHook[] callbacks;
        synchronized (hooks) {
            List<XC_MethodHook> list = hooks.get(method);
            callbacks = list == null ? new XC_MethodHook[0] : list.toArray(new XC_MethodHook[0]);
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args == null ? new Object[0] : args;

        int ran = 0;
        while (ran < callbacks.length) {
            try {
                callbacks[ran].beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(null);
                param.returnEarly = false;
                ran++;
                continue;
            }
            ran++;
            if (param.returnEarly) break;
        }

        if (!param.returnEarly) {
            try {
                Method target = (Method) method;
                target.setAccessible(true);
                param.setResult(target.invoke(param.thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                param.setThrowable(e);
            }
        }

        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                callbacks[i].afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                if (lastThrowable == null) param.setResult(lastResult);
                else param.setThrowable(lastThrowable);
            }
        }

        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }
}
