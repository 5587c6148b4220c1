// Stand-in for the Xposed framework API (which no registry serves), written for this project's
// runs and tests. Only what the project's code uses: reflection helpers and findAndHookMethod.
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class XposedHelpers {
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(
        boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
        short.class, Short.class, int.class, Integer.class, long.class, Long.class,
        float.class, Float.class, double.class, Double.class, void.class, Void.class);
    /** Primitive widening conversions: each type and the types it widens to. */
    private static final Map<Class<?>, List<Class<?>>> WIDENING = Map.of(
        byte.class, List.of(short.class, int.class, long.class, float.class, double.class),
        short.class, List.of(int.class, long.class, float.class, double.class),
        char.class, List.of(int.class, long.class, float.class, double.class),
        int.class, List.of(long.class, float.class, double.class),
        long.class, List.of(float.class, double.class),
        float.class, List.of(double.class));
    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
        "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
        "int", int.class, "long", long.class, "float", float.class, "double", double.class,
        "void", void.class);

    private XposedHelpers() {}

    // ---- methods ----

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(findMethodBestMatch(clazz, methodName, args), null, args);
    }

    /**
     * Hooks the method clazz declares with the given parameter types (Class objects or class
     * names, resolved with clazz's loader); the last argument is the XC_MethodHook.
     */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName,
                                                         Object... parameterTypesAndCallback) {
        if (parameterTypesAndCallback.length == 0
                || !(parameterTypesAndCallback[parameterTypesAndCallback.length - 1]
                     instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        int count = parameterTypesAndCallback.length - 1;
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[count];
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++) {
            Object type = parameterTypesAndCallback[i];
            if (type instanceof Class) types[i] = (Class<?>) type;
            else if (type instanceof String) types[i] = resolveClass((String) type, clazz.getClassLoader());
            else throw new IllegalArgumentException("parameter type must be a Class or String: " + type);
        }
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName
                + Arrays.toString(types).replace('[', '(').replace(']', ')') + "#exact");
        }
        method.setAccessible(true);
        return XposedBridge.hookMethod(method, callback);
    }

    private static Class<?> resolveClass(String name, ClassLoader loader) {
        if (name.endsWith("[]")) {
            return resolveClass(name.substring(0, name.length() - 2), loader).arrayType();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) return primitive;
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded gives a NoClassDefFoundError in this stub,
            // whereas the Xposed API's class lookup throws its own
            // XposedHelpers.ClassNotFoundError.
            NoClassDefFoundError error = new NoClassDefFoundError(name);
            error.initCause(e);
            throw error;
        }
    }

    /** The most specific method named methodName, here or in a superclass, that accepts args. */
    private static Method findMethodBestMatch(Class<?> clazz, String methodName, Object[] args) {
        if (args == null) args = new Object[0];
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            candidates.addAll(Arrays.asList(c.getDeclaredMethods()));
        }
        candidates.addAll(Arrays.asList(clazz.getMethods())); // interface default methods
        Method best = null;
        for (Method m : candidates) {
            if (!m.getName().equals(methodName) || !accepts(m.getParameterTypes(), args)) continue;
            if (best == null || (isMoreSpecific(m.getParameterTypes(), best.getParameterTypes())
                    && !isMoreSpecific(best.getParameterTypes(), m.getParameterTypes()))) {
                best = m;
            }
        }
        if (best == null) {
            StringBuilder types = new StringBuilder();
            for (Object arg : args) {
                if (types.length() > 0) types.append(',');
                types.append(arg == null ? "null" : arg.getClass().getName());
            }
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName
                + '(' + types + ")#bestmatch");
        }
        makeAccessible(best);
        return best;
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) return false;
            } else if (!isAssignable(args[i].getClass(), params[i])) {
                return false;
            }
        }
        return true;
    }

    /** Whether a value of type from can be passed as type to, with (un)boxing and widening. */
    private static boolean isAssignable(Class<?> from, Class<?> to) {
        if (to.isAssignableFrom(from)) return true;
        if (to.isPrimitive()) {
            Class<?> primitive = from.isPrimitive() ? from : unwrap(from);
            if (primitive == null) return false;
            return primitive == to || WIDENING.getOrDefault(primitive, List.of()).contains(to);
        }
        return from.isPrimitive() && to.isAssignableFrom(WRAPPERS.get(from));
    }

    private static boolean isMoreSpecific(Class<?>[] a, Class<?>[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!isAssignable(a[i], b[i])) return false;
        }
        return true;
    }

    private static Class<?> unwrap(Class<?> wrapper) {
        for (Map.Entry<Class<?>, Class<?>> e : WRAPPERS.entrySet()) {
            if (e.getValue() == wrapper) return e.getKey();
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked method reaches the caller as itself, unchanged,
            // in this stub; the Xposed API instead wraps the cause in
            // XposedHelpers.InvocationTargetError, so code that catches that error type behaves
            // differently here.
            throw XposedHelpers.<RuntimeException>sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    /** setAccessible where allowed (a JDK module may refuse; public members still work). */
    private static void makeAccessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException ignored) {}
    }

    /** Rethrows t unchanged, checked or not, from a method that declares no exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // ---- fields ----

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                makeAccessible(field);
                return field;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldError(clazz.getName() + '#' + fieldName);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    public static void setLongField(Object obj, String fieldName, long value) {
        try {
            findField(obj.getClass(), fieldName).setLong(obj, value);
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw accessError(e);
        }
    }

    private static IllegalAccessError accessError(IllegalAccessException e) {
        IllegalAccessError error = new IllegalAccessError(e.getMessage());
        error.initCause(e);
        return error;
    }
}
