// Stand-in for the Xposed framework API (which no registry serves), written for this project's
// runs and tests. Only what the project's code uses.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

/** A callback run around a hooked method; see XposedBridge.hookMethod and invokeHooked. */
public abstract class XC_MethodHook {
    public XC_MethodHook() {}

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /** The call being run: target, arguments, and the result or throwable so far. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        /** Set by setResult/setThrowable; before a call, it skips the original method. */
        boolean returnEarly;
        private Map<String, Object> extra;

        MethodHookParam() {}

        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public boolean hasThrowable() { return throwable != null; }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) {
            return extra == null ? null : extra.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            if (extra == null) extra = new HashMap<>();
            extra.put(key, value);
        }
    }

    /** Handle returned by a hook registration; unhook() removes the callback again. */
    public class Unhook {
        private final Member method;

        Unhook(Member method) { this.method = method; }

        public void unhook() { XposedBridge.unhookMethod(method, XC_MethodHook.this); }
    }
}
