package com.bratevo.enhance.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class SettingsHooks {
    private static final String PREFIX = "bratevo.v2.";
    private static final String SUBPAGE =
        "com.miui.miinput.stylus.StylusPinchSettingsActivity";
    private static final String PAGE = "bratevo.v2.page";
    private static final int[] PROFILE_FIELDS = {
        7, 0, 1, 8, 2, 3, 4, 5, 6, 9, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 10, 11, 12
    };
    private static final int[] KEY_FIELDS = {
        7, 0, 1, 8, 2, 3
    };
    private static final int[] DIRECTION_FIELDS = {
        4, 5
    };
    private static final int[] VISUAL_FIELDS = {
        6
    };
    private static final int[] PRO_FIELDS = {
        9, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 10, 11, 12
    };
    private static final Map<Object, Binding> bindings =
        new WeakHashMap<>();
    private static final Map<Object, String> childPages =
        new WeakHashMap<>();
    private static final ArrayList<XC_MethodHook.Unhook> registrations =
        new ArrayList<>();

    private static ClassLoader loader;
    private static ConfigClient config;
    private static boolean installed;
    private static PageRefresh refreshing;

    private static void probeDependencies(ClassLoader classLoader)
        throws Exception {
        Class<?>[] tabs = settingsTabs(classLoader);
        if (tabs == null || tabs.length == 0)
            throw new IllegalStateException("settings tab array is empty");
        Class<?> tab = tabs[0];
        requirePreferenceScreen(tab);
        Class<?> preference =
            classLoader.loadClass("androidx.preference.Preference");
        preference.getDeclaredMethod("setTitle", CharSequence.class);
        lifecycleNames(tab);
    }

    private static Class<?>[] settingsTabs(ClassLoader classLoader) {
        try {
            Class<?> entry = classLoader.loadClass(
                "com.miui.miinput.stylus.KeyBoardAndStylusSettingsActivity");
            for (Field field : entry.getDeclaredFields()) {
                if (field.getType() != Class[].class
                    || !Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    Class<?>[] tabs = (Class<?>[]) field.get(null);
                    if (tabs != null && tabs.length > 0) return tabs;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Class<?> subpageFragment(ClassLoader classLoader)
        throws Exception {
        Class<?> activity = classLoader.loadClass(SUBPAGE);
        for (Field field : activity.getDeclaredFields()) {
            if (field.getType() != String.class
                || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof String className
                    && className.contains(".")) {
                    return classLoader.loadClass(className);
                }
            } catch (Throwable ignored) {}
        }
        throw new IllegalStateException(
            "subpage fragment class not found on " + activity.getName());
    }

    private static void requirePreferenceScreen(Class<?> type) {
        for (Class<?> current = type; current != null && current != Object.class;
             current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals("getPreferenceScreen")
                    && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    return;
                }
            }
        }
        StringBuilder shape = new StringBuilder();
        for (Class<?> current = type; current != null && current != Object.class;
             current = current.getSuperclass()) {
            shape.append("\n  ").append(current.getName()).append(':');
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterTypes().length != 0
                    || method.getReturnType() == void.class) continue;
                shape.append(' ').append(method.getName());
            }
        }
        throw new IllegalStateException("getPreferenceScreen not found on "
            + type.getName() + shape);
    }

    private static String[] lifecycleNames(Class<?> type) {
        String create = hasMethod(type, "onCreate", Bundle.class)
            ? "onCreate" : "c0";
        String resume = hasMethod(type, "onResume") ? "onResume" : "m0";
        String destroy = hasMethod(type, "onDestroy") ? "onDestroy" : "f0";
        if (!hasMethod(type, create, Bundle.class))
            throw new IllegalStateException("no onCreate-like method on "
                + type.getName());
        Log.i("BrateVoSettings", "lifecycle " + type.getName()
            + " -> " + create + "/" + resume + "/" + destroy);
        return new String[] {create, resume, destroy};
    }

    private static boolean hasMethod(Class<?> type, String name,
            Class<?>... parameters) {
        try {
            type.getDeclaredMethod(name, parameters);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String describeProbeFailure(Throwable error) {
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        String detail = cause.getMessage();
        if (cause instanceof ClassNotFoundException) {
            return "missing class " + detail;
        }
        if (cause instanceof NoSuchMethodException) {
            return "missing method " + detail;
        }
        return cause.getClass().getSimpleName() + ": " + detail;
    }

    static void install(Context context, ClassLoader classLoader,
                        ConfigClient configClient) throws Exception {
        if (installed) return;
        loader = classLoader;
        config = configClient;
        try {
            probeDependencies(classLoader);
        } catch (Throwable error) {
            Log.e("BrateVoSettings", "Settings hooks unavailable: "
                + describeProbeFailure(error) + " | os="
                + HyperOsCompatibility.describe(), error);
            throw error;
        }
        Class<?> main = settingsTabs(classLoader)[0];
        Class<?> child = subpageFragment(classLoader);
        classLoader.loadClass("androidx.preference.Preference");
        MethodHandle[] superCalls = new MethodHandle[3];
        String[] childNames = lifecycleNames(child);
        for (int index = 0; index < childNames.length; index++) {
            Method method = superclassMethod(child, childNames[index],
                index == 0 ? new Class<?>[] {Bundle.class} : new Class<?>[0]);
            superCalls[index] = MethodHandles
                .privateLookupIn(child, MethodHandles.lookup())
                .unreflectSpecial(method, child);
        }
        try {
            String[] mainNames = lifecycleNames(main);
            hookMain(main, mainNames[0], Bundle.class);
            hookMain(main, mainNames[1]);
            register(main, "b", boolean.class, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    Binding binding = bindings.get(param.thisObject);
                    if (binding != null) binding.changed(config.get());
                }
            });
            register(main, mainNames[2], new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    unbind(param.thisObject);
                }
            });

            hookChild(child, childNames[0], superCalls[0], Bundle.class);
            hookChild(child, childNames[1], superCalls[1]);
            hookChild(child, childNames[2], superCalls[2]);
            register(superclassMethod(child, "onViewCreated", View.class, Bundle.class),
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        if (!childPages.containsKey(param.thisObject)) return;
                        View list = (View) call(param.thisObject, "getListView");
                        if (list == null) return;
                        Runnable fitPosition = () -> {
                            boolean scrollable = list.canScrollVertically(1)
                                || list.canScrollVertically(-1);
                            list.setNestedScrollingEnabled(scrollable);
                            list.setOverScrollMode(scrollable
                                ? View.OVER_SCROLL_IF_CONTENT_SCROLLS
                                : View.OVER_SCROLL_NEVER);
                            ViewParent parent = list.getParent();
                            if (parent != null && parent.getClass().getName().equals(
                                    "miuix.springback.view.SpringBackLayout")) {
                                call(parent, "setSpringBackEnable", scrollable);
                            }
                        };
                        // Re-check whether the subpage can scroll after every layout pass.
                        list.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                            list.post(fitPosition));
                        list.post(fitPosition);
                    }
                });
            hookNavigation(classLoader.loadClass(SUBPAGE));
            hookOfficialGuide(classLoader);
            hookWelcomeGuide(classLoader);
            hookGuideViews(classLoader);

            context.getContentResolver().registerContentObserver(
                ConfigProvider.UI_URI, false, new ContentObserver(
                    new Handler(Looper.getMainLooper())) {
                    @Override public void onChange(boolean selfChange) {
                        Set<Activity> activities = Collections.newSetFromMap(
                            new IdentityHashMap<>());
                        for (Object fragment : new ArrayList<>(bindings.keySet())) {
                            Activity activity = activity(fragment);
                            if (activity != null && !activity.isFinishing()) {
                                activities.add(activity);
                            }
                        }
                        for (Activity activity : activities) {
                            activity.recreate();
                        }
                    }
                });
            new RuntimeBus(context, (page, extras) -> {}, configClient::refresh);
            installed = true;
        } catch (Throwable error) {
            for (XC_MethodHook.Unhook hook : registrations) hook.unhook();
            registrations.clear();
            throw new IllegalStateException("Settings hooks rolled back", error);
        }
    }

    private static void hookGuideViews(ClassLoader classLoader)
        throws Exception {
        // Wrap the group decoration draw so card offsets are applied and then restored.
        register(classLoader.loadClass("miuix.preference.v"), "f", Canvas.class,
            classLoader.loadClass("androidx.recyclerview.widget.RecyclerView"),
            classLoader.loadClass("androidx.recyclerview.widget.F"),
            new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    param.setObjectExtra("bratevo.cardOffsets",
                        MenuPickerViews.beginGroupDraw((ViewGroup) param.args[1]));
                }

                @Override protected void afterHookedMethod(MethodHookParam param) {
                    MenuPickerViews.endGroupDraw((Map)
                        param.getObjectExtra("bratevo.cardOffsets"));
                }
            });

        Class<?> adapter = classLoader.loadClass("androidx.preference.G");
        register(classLoader.loadClass("androidx.preference.Preference"),
            "onBindViewHolder", adapter, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    String key = (String) call(param.thisObject, "getKey");
                    View root = (View) XposedHelpers.getObjectField(
                        param.args[0], "itemView");
                    boolean menuRow = key != null
                        && (key.startsWith(PREFIX + "add.")
                        || key.startsWith(PREFIX + "pick.")
                        || key.startsWith(PREFIX + "profilePick.")
                        || key.startsWith(PREFIX + "nav.profile:"));
                    AppRowStyle.bind(root, menuRow);
                    if (key != null && key.startsWith(PREFIX + "guide.card.")) {
                        GuideNative.card(param.thisObject, param.args[0],
                            Integer.parseInt(key.substring(
                                key.lastIndexOf('.') + 1)));
                    }
                    if ((PREFIX + "ring.editor").equals(key)) {
                        ringEditor((ViewGroup) root);
                    }
                }
            });
        register(classLoader.loadClass("com.miui.widget.SpeedSeekBarPreference"),
            "onBindViewHolder", adapter, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    String key = (String) call(param.thisObject, "getKey");
                    if (key == null || !key.startsWith(PREFIX)) return;
                    Context context = ((View) XposedHelpers.getObjectField(
                        param.args[0], "itemView")).getContext();
                    SettingsSlider.bind(param.thisObject, param.args[0],
                        value -> edit(context, key.substring(PREFIX.length()),
                            value));
                }
            });
        register(classLoader.loadClass("miuix.preference.CheckBoxPreference"),
            "onBindViewHolder", adapter, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    String key = (String) call(param.thisObject, "getKey");
                    if (key == null || !key.startsWith(PREFIX + "pick.")) return;
                    View root = (View) XposedHelpers.getObjectField(
                        param.args[0], "itemView");
                    MenuPickerViews.bind(root, key.substring(
                        (PREFIX + "pick.").length()),
                        SettingsHooks::currentContent,
                        (item, position) -> edit(root.getContext(), "ringContent",
                            currentContent().position(item, position).encode()));
                }
            });
    }

    private static void hookOfficialGuide(ClassLoader classLoader)
        throws Exception {
        Class<?> guide = classLoader.loadClass(
            "com.miui.miinput.stylus.VirtualLaserGuideActivity");
        Class<?> result = guide.getDeclaredMethod("b", int.class).getReturnType();
        if (result != void.class) {
            throw new NoSuchMethodException("Unexpected official guide page signature");
        }

        register(guide, "b", int.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                if (param.hasThrowable() || (Integer) param.args[0] != 4) return;
                ConfigSnapshot state = config.get();
                if (!state.enabled() || !state.flag("keysEnabled"))
                    return;
                try {
                    Activity activity = (Activity) param.thisObject;
                    Resources resources = activity.getResources();
                    TextView caption = activity.findViewById(
                        resources.getIdentifier("tip_tv", "id",
                            "com.miui.securitycore"));
                    if (caption != null) {
                        caption.setText("下图为应用上／下动作的翻页示例。"
                            + "请先在按键设置中绑定这两个动作；短按默认为不执行操作，"
                            + "实际响应取决于当前应用配置。");
                    }
                } catch (Throwable error) {
                    Log.w("BrateVoSettings",
                        "Official guide caption unavailable", error);
                }
            }
        });
    }

    private static void hookWelcomeGuide(ClassLoader classLoader)
        throws Exception {
        Class<?> listener = classLoader.loadClass("t2.o");
        Class<?> handler = classLoader.loadClass("t2.q");
        if (listener.getDeclaredField("b").getType() != handler
            || !Handler.class.isAssignableFrom(
            handler.getDeclaredField("a").getType())) {
            throw new NoSuchFieldException("Unexpected native welcome-guide signature");
        }

        register(listener, "onClick", View.class, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                ConfigSnapshot state = config.get();
                if (!state.enabled() || !state.flag("keysEnabled"))
                    return;
                View clicked = (View) param.args[0];
                if (clicked == null) return;
                try {
                    Context context = clicked.getContext();
                    Resources resources = context.getResources();
                    int learnId = resources.getIdentifier("btn_learnToUse",
                        "id", "com.miui.securitycore");
                    int videoId = resources.getIdentifier("video_view_notes",
                        "id", "com.miui.securitycore");
                    if (learnId == 0 || videoId == 0 || clicked.getId() != learnId
                        || clicked.getRootView().findViewById(videoId) == null) {
                        return;
                    }
                    Object owner = XposedHelpers.getObjectField(param.thisObject, "b");
                    Handler securityHandler =
                        (Handler) XposedHelpers.getObjectField(owner, "a");
                    context.startActivity(new Intent()
                        .setClassName("com.miui.securitycore", SUBPAGE)
                        .putExtra(PAGE, "guide")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    securityHandler.sendEmptyMessage(2);
                    param.setResult(null);
                } catch (Throwable error) {
                    Log.w("BrateVoSettings",
                        "Welcome guide redirect unavailable", error);
                }
            }
        });
    }

    private static void hookMain(Class<?> type, String method,
                                 Object... parameters) {
        Object[] arguments = new Object[parameters.length + 1];
        System.arraycopy(parameters, 0, arguments, 0, parameters.length);
        arguments[parameters.length] = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                if (param.hasThrowable()) return;
                try {
                    injectMain(param.thisObject);
                    config.refresh();
                } catch (Throwable error) {
                    Log.e("BrateVoSettings", "Main settings insertion failed", error);
                }
            }
        };
        register(type, method, arguments);
    }

    private static void hookChild(Class<?> type, String method,
                                  MethodHandle superCall,
                                  Class<?>... parameters) throws Exception {
        Object[] arguments = new Object[parameters.length + 1];
        System.arraycopy(parameters, 0, arguments, 0, parameters.length);
        arguments[parameters.length] = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param)
            {
                Activity activity = activity(param.thisObject);
                String page = "onCreate".equals(method)
                    ? activity == null ? null
                        : activity.getIntent().getStringExtra(PAGE)
                    : childPages.get(param.thisObject);
                if (!validPage(page)) return;
                childPages.put(param.thisObject, page);
                try {
                    superCall.bindTo(param.thisObject)
                        .invokeWithArguments(param.args);
                    if ("onCreate".equals(method)) {
                        createPage(param.thisObject, page);
                    } else if ("onResume".equals(method)) {
                        SettingsAppCatalog.initialize(activity);
                        setTitle(param.thisObject, title(page));
                        config.refresh();
                    } else {
                        unbind(param.thisObject);
                        childPages.remove(param.thisObject);
                    }
                } catch (Throwable error) {
                    Log.e("BrateVoSettings", "Module subpage failed: " + page,
                        error);
                    if (activity != null && !"onDestroy".equals(method)) {
                        Toast.makeText(activity,
                            "此设置页暂不可用", Toast.LENGTH_SHORT).show();
                        activity.getIntent().removeExtra(PAGE);
                        activity.finish();
                    }
                }
                param.setResult(null);
            }
        };
        register(type, method, arguments);
    }

    private static void hookNavigation(Class<?> type) throws Exception {
        register(superclassMethod(type, "onNewIntent", Intent.class),
            new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param)
                {
                    if (!type.isInstance(param.thisObject)) return;
                    Activity activity = (Activity) param.thisObject;
                    Intent intent = (Intent) param.args[0];
                    boolean hadPage = validPage(activity.getIntent()
                        .getStringExtra(PAGE));
                    boolean hasPage = validPage(intent.getStringExtra(PAGE));
                    Log.i("BrateVoSettings", "onNewIntent was=" + hadPage
                        + " now=" + hasPage + " page="
                        + intent.getStringExtra(PAGE) + " activity="
                        + activity.getClass().getSimpleName());
                    if (!hadPage && !hasPage) return;
                    try {
                        if (hadPage && hasPage) {
                            showPage(activity, intent.getStringExtra(PAGE));
                        } else {
                            activity.setIntent(intent);
                            activity.recreate();
                        }
                        param.setResult(null);
                    } catch (Throwable error) {
                        Log.e("BrateVoSettings", "Page navigation failed", error);
                    }
                }
            });
        register(superclassMethod(type, "finish"), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (!type.isInstance(param.thisObject)) return;
                Activity activity = (Activity) param.thisObject;
                String page = parent(activity.getIntent()
                    .getStringExtra(PAGE));
                if (page == null) return;
                try {
                    showPage(activity, page);
                    param.setResult(null);
                } catch (Throwable error) {
                    Log.e("BrateVoSettings", "Page return failed", error);
                }
            }
        });
    }

    private static void showPage(Activity activity, String page)
        throws Exception {
        if (!page.equals(activity.getIntent().getStringExtra(PAGE))) {
            activity.setIntent(new Intent(activity.getIntent())
                .putExtra(PAGE, page));
            activity.recreate();
            return;
        }
        Object manager = call(activity, "getSupportFragmentManager");
        Object fragment = call(manager, "v", "miui_stylus_pinch_fragment");
        if (fragment == null) {
            StringBuilder fragments = new StringBuilder();
            try {
                @SuppressWarnings("unchecked")
                List<Object> active = (List<Object>) call(manager, "P");
                if (active != null) for (Object value : active) {
                    fragments.append("\n  ").append(value.getClass().getName())
                        .append(" tag=").append(call(value, "getTag"));
                }
            } catch (Throwable ignored) {}
            throw new IllegalStateException("Missing settings fragment (tag="
                + "miui_stylus_pinch_fragment) activity="
                + activity.getClass().getName() + fragments);
        }
        unbind(fragment);
        childPages.put(fragment, page);
        activity.setIntent(new Intent(activity.getIntent()).putExtra(PAGE, page));
        createPage(fragment, page);
    }

    private static Method superclassMethod(Class<?> type,
                                           String name,
                                           Class<?>... parameters)
        throws Exception {
        for (Class<?> current = type.getSuperclass(); current != null;
             current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(name);
    }

    private static void register(Class<?> type, String method,
                                 Object... parameters) {
        registrations.add(XposedHelpers.findAndHookMethod(type, method, parameters));
    }

    private static void register(Method method, XC_MethodHook hook) {
        registrations.add(XposedBridge.hookMethod(method, hook));
    }

    private static void injectMain(Object fragment) throws Exception {
        SettingsAppCatalog.initialize((Context) call(fragment, "requireContext"));
        if (bindings.containsKey(fragment)) {
            bindings.get(fragment).changed(config.get());
            return;
        }
        Object screen = call(fragment, "getPreferenceScreen");
        Object guide = call(fragment, "findPreference", "guide");
        Object effects = call(fragment, "findPreference", "stylus_effects_settings");
        if (screen == null || guide == null || effects == null
            || call(fragment, "findPreference", PREFIX + "category") != null) {
            return;
        }

        Context context = (Context) call(fragment, "requireContext");
        Binding binding = new Binding(context);
        binding.updates.add(state -> applyMainPreview(fragment, context));
        Object category = preference(context, "miuix.preference.PreferenceCategory",
                "category", "功能设置", null);
        call(category, "onAttachedToHierarchy", call(fragment, "getPreferenceManager"));
        Object standard = navigation(context, category, "keys",
            "全局按键设置", "标准版焦点笔");
        Object pro = navigation(context, category, "pro",
            "手势设置", "焦点笔 Pro");
        binding.updates.add(state -> {
            call(standard, "setVisible", !previewPro(context));
            call(pro, "setVisible", previewPro(context));
        });
        navigation(context, category, "rules", "应用配置文件", "为不同应用设置专属操作");
        Object ring = navigation(context, category, "ring", "弧形菜单", "添加常用功能与应用");
        navigation(context, category, "official", "息屏灵感速记", "息屏落笔，随时记录");
        toggle(binding, category, "previewEnabled", "笔尖预览",
            "悬停时显示落笔位置");
        toggle(binding, category, "writingAudioEnabled", "书写声音反馈",
            "在支持的应用中书写时播放纸张摩擦声；可在各应用配置里单独关闭");
        navigation(context, category, "guide", "使用指南", "了解触控笔的功能与操作");

        for (String key : new String[] {"guide", "function",
                "stylus_quick_note_screen_off", "touch_film_stylus_quick_operations",
                "stylus_quick_write", "stylus_screen_shot",
                "stylus_function_settings", "stylus_effects_settings"}) {
            Object item = call(fragment, "findPreference", key);
            if (item == null) continue;
            boolean visible = (Boolean) call(item, "isVisible");
            binding.updates.add(state -> call(item, "setVisible",
                !state.enabled() && visible));
        }

        binding.updates.add(state -> call(ring, "h",
            state.available ? "添加常用功能与应用" : "配置暂不可用"));
        int order = (Integer) call(guide, "getOrder");
        Map<Object, Integer> orders = new LinkedHashMap<>();
        for (String key : new String[] {"guide", "function"}) {
            Object item = call(fragment, "findPreference", key);
            if (item != null) orders.put(item, (Integer) call(item, "getOrder"));
        }
        try {
            for (Map.Entry<Object, Integer> entry : orders.entrySet()) {
                call(entry.getKey(), "setOrder", entry.getValue() + 1);
            }
            // Take the guide's original order so the group shows just above it.
            call(category, "setOrder", order);
            add(screen, category);
            bind(fragment, binding);
            Log.i("BrateVoSettings", "Inserted one native group before guide");
        } catch (Throwable error) {
            call(screen, "k", category);
            for (Map.Entry<Object, Integer> entry : orders.entrySet()) {
                call(entry.getKey(), "setOrder", entry.getValue());
            }
            throw error;
        }
    }

    private static void applyMainPreview(Object fragment, Context context) {
        String model = UiPreferences.model(context);
        if ("auto".equals(model)) return;
        boolean pro = "pro".equals(model);
        Object standard = XposedHelpers.getObjectField(fragment, "t");
        Object advanced = XposedHelpers.getObjectField(fragment, "v");
        Object proFunction = XposedHelpers.getObjectField(fragment, "u");
        Object container = XposedHelpers.getObjectField(fragment, "q");
        if (standard != null) {
            if (call(standard, "getParent") == null) add(container, standard);
            call(standard, "setVisible", !pro);
            call(standard, "setIcon", GuideNative.resource(context,
                "drawable", "stylus_with_laser_diagram"));
        }
        if (advanced != null) call(advanced, "setVisible", pro);
        if (proFunction != null) call(proFunction, "setVisible", false);
    }

    private static void createPage(Object fragment, String page) throws Exception {
        SystemClock.uptimeMillis();
        Context context = (Context) call(fragment, "requireContext");
        SettingsAppCatalog.initialize(context);
        SettingsAppCatalog.Snapshot catalog = SettingsAppCatalog.snapshot();
        Object screen;
        if (refreshing != null) {
            screen = call(fragment, "getPreferenceScreen");
        } else {
            final Class<?> preferenceScreenClass;
            try {
                preferenceScreenClass = loader.loadClass(
                    "androidx.preference.PreferenceScreen");
            } catch (Throwable error) {
                throw new IllegalStateException(
                    "androidx.preference.PreferenceScreen not visible to "
                    + loader, error);
            }
            screen = preferenceScreenClass.getConstructor(
                Context.class, AttributeSet.class).newInstance(context, null);
            call(screen, "setPersistent", false);
            call(screen, "setTitle", title(page));
            call(screen, "onAttachedToHierarchy", call(fragment, "getPreferenceManager"));
            call(fragment, "setPreferenceScreen", screen);
        }
        setTitle(fragment, title(page));
        Binding binding = new Binding(context);
        if (page.equals("content") || page.startsWith("item:")
            || page.startsWith("replace:") || page.startsWith("position:")
            || page.equals("selectContent") || page.equals("addContent")
            || page.equals("addProfile") || page.startsWith("profile:")
            || page.startsWith("field:") || page.startsWith("profileMode:")
            || page.startsWith("copyProfile:") || page.startsWith("copyTarget:")
            || page.equals("templates") || page.equals("addTemplate")
            || page.startsWith("template:") || page.startsWith("saveAsTemplate:")
            || page.startsWith("templateField:")) {
            managementPage(fragment, page, context, screen, binding);
        } else if (Arrays.asList(ProBindings.KEYS).contains(page)) {
            int index = Arrays.asList(ProBindings.KEYS).indexOf(page);
            List<String> options = ProBindings.options(index);
            choices(binding, screen, page, title(page), options.toArray(),
                options.stream().map(ProBindings::label).toArray(String[]::new),
                null);
            if (index == 4 || index == 5) {
                Object launch = category(context, screen, "pro.launch", "打开应用");
                TreeMap<String, String> ordered = new TreeMap<>();
                for (String packageName : SettingsAppCatalog.snapshot().packages()) {
                    ordered.put(appLabel(context, packageName) + packageName,
                        packageName);
                }
                for (String packageName : ordered.values()) {
                    command(context, launch, "launch." + packageName,
                        appLabel(context, packageName), null,
                        () -> edit(context, page, "app:" + packageName));
                }
            }
        } else if (page.startsWith("button")
            || Arrays.asList(ConfigSpec.PRO_GESTURES).contains(page)) {
            ArrayList<PenAction> actions = new ArrayList<>();
            for (PenAction action : PenAction.values()) {
                if (action != PenAction.NATIVE) actions.add(action);
            }
            Object[] values = new Object[actions.size()];
            String[] labels = new String[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                values[i] = actions.get(i).id;
                labels[i] = actions.get(i).label;
            }
            choices(binding, screen, page,
                page.startsWith("pro") ? "焦点笔 Pro" : "标准版焦点笔",
                values, labels, null);
        } else {
            Object group = category(context, screen, page + ".settings", title(page));
            switch (page) {
                case "official": {
                    Object note = preference(context,
                        "miuix.preference.CheckBoxPreference", "screenOffNote",
                        "息屏灵感速记", "息屏时用笔点击屏幕，直接开始记录");
                    listener(note, "setOnPreferenceChangeListener", args -> {
                        edit(context, "screenOffNote", args[1]);
                        return false;
                    });
                    binding.updates.add(state -> {
                        call(note, "setEnabled", state.available);
                        call(note, "setChecked", state.flag("screenOffNote"));
                    });
                    add(group, note);
                    choices(binding, screen, "screenOffTarget", "打开方式",
                        new Object[] {"note", "creation"},
                        new String[] {"笔记", "小米创作"},
                        new String[] {"快速记录文字与手写笔记",
                            "打开画布，记录创作灵感"});
                    break;
                }
                case "preview": {
                    toggle(binding, group, "previewEnabled", "蓝色笔尖预览",
                        "悬空时显示，正常落笔时收起");
                    information(context, group, "preview.position", "固定圆环样式",
                        "圆环内部透明，小范围向外泛光；离开感应范围后自动收起");
                    break;
                }
                case "pro": {
                    Object pinch = navigation(context, group, "proPinch",
                        "轻捏一次", null);
                    binding.updates.add(state -> call(pinch, "h",
                        PenAction.parse(state.text("proPinch")).label));
                    slider(binding, group, "proPinchInterval", "连续轻捏间隔",
                        220, 600, 10);
                    slider(binding, group, "proHoldTime", "轻捏保持时长",
                        300, 1500, 10);
                    Object modeGroup = group;
                    for (int i = 0; i < ProBindings.KEYS.length; i++) {
                        if (i == 0 || i == 4 || i == 6) {
                            modeGroup = category(context, screen, "pro.group." + i,
                                i == 0 ? "普通模式" : i == 4 ? "全局组合" : "鼠标模式");
                        }
                        String key = ProBindings.KEYS[i];
                        Object entry = navigation(context, modeGroup, key,
                            ProBindings.TITLES[i], null);
                        binding.updates.add(state -> call(entry, "h",
                            ProBindings.label(state.text(key))));
                    }
                    navigation(context, group, "rules", "应用配置文件",
                        "继承全局默认，或使用应用专属配置与模板");
                    information(context, group, "pro.double", "双击笔身",
                        "双击笔身退出激光或鼠标模式，与连续轻捏两次分别设置。");
                    information(context, group, "pro.laser", "演示中切换颜色",
                        "激光或圈注时，上滑切换上一色，下滑切换下一色。已有笔迹保持原色，退出演示后恢复滑动配置。");
                    Object hardware = category(context, screen, "pro.hardware",
                        "系统手势设置");
                    command(context, hardware, "pro.pinch.hardware", "轻捏开关与力度",
                        "保留系统的轻捏开关和压力调节；开启后执行上方所选动作",
                        () -> openOfficial(context, SUBPAGE));
                    command(context, hardware, "pro.double.hardware", "双击笔身开关",
                        "保留系统双击笔身退出演示的功能",
                        () -> openOfficial(context,
                            "com.miui.miinput.stylus.StylusDoubleClickSettingsActivity"));
                    Object slide = preference(context,
                        "miuix.preference.CheckBoxPreference", "pro.slide.hardware",
                        "启用笔身滑动", "系统滑动开关控制 Pro 是否上报滑动手势");
                    call(slide, "setChecked", Settings.System.getInt(
                        context.getContentResolver(), "stylus_slide_option", 1) != 0);
                    listener(slide, "setOnPreferenceChangeListener",
                        args -> Settings.System.putInt(context.getContentResolver(),
                            "stylus_slide_option",
                            Boolean.TRUE.equals(args[1]) ? 1 : 0));
                    add(hardware, slide);
                    information(context, hardware, "pro.testing", "Pro 兼容预览",
                        "已接入当前系统的 Pro 手势链路，仍需焦点笔 Pro 实笔验证。笔尖预览和弧形菜单共用现有设置。");
                    break;
                }
                case "keys": {
                    toggle(binding, group, "keysEnabled", "启用按键增强",
                        "标准版按键与 Pro 手势使用自定义设置");
                    slider(binding, group, "gestureTimingMs", "按键识别时间",
                        100, 400, 1);
                    for (int button = 1; button <= 3; button++) {
                        if (button == 3) {
                            choices(binding, screen, "laserActivation",
                                "焦点键 · 激光笔模式启用方式",
                                new Object[] {"hold", "toggle"},
                                new String[] {"按住开启", "按住切换"},
                                new String[] {"按住显示激光，松开隐藏",
                                    "长按一次开启，再长按一次关闭"});
                            information(context,
                                category(context, screen, "focus.help", "演示操作"),
                                "focus.color", "演示中切换颜色",
                                "激光或圈注时，短按速记键切换上一色，短按截图键切换下一色。已有笔迹保持原色。");
                            Object mouse = category(context, screen, "focus.mouse",
                                "鼠标模式");
                            information(context, mouse, "focus.mouse.enter",
                                "双击焦点键切换",
                                "未启用激光或圈注时，快速双击焦点键进入鼠标模式；再次双击退出。");
                            information(context, mouse, "focus.mouse.buttons",
                                "点击与拖动",
                                "速记键为鼠标左键，截图键为右键；按住对应按键并移动笔可拖动。切换应用、窗口、状态栏或解锁时保持鼠标模式，息屏时退出；锁屏亮屏时也可进入鼠标模式。");
                        } else {
                            Object keys = category(context, screen,
                                "keys.button" + button, buttonName(button));
                            for (String press : new String[] {"Short", "Long", "Double"}) {
                                String key = "button" + button + press;
                                Object entry = navigation(context, keys, key,
                                    press.equals("Short") ? "短按功能"
                                        : press.equals("Long") ? "长按功能"
                                        : "快速双击功能", null);
                                binding.updates.add(state -> call(entry, "h",
                                    PenAction.parse(state.text(key)).label));
                            }
                        }
                    }
                    information(context, group, "keys.timing", "短按响应",
                        "为区分长按和快速双击，部分短按会稍后响应。识别为长按或双击后，不再触发短按。");
                    break;
                }
                case "ring": {
                    toggle(binding, group, "ringEnabled", "启用弧形菜单",
                        "弹出时取笔尖位置与朝向；点击图标执行，点击浮窗外取消");
                    information(context, group, "ring.material", "跟随系统材质",
                        "使用应用侧边栏的系统材质设置，自动适配明暗与高级材质状态");
                    navigation(context, group, "content", "菜单内容",
                        "选择项目并拖动排序，最多 12 项");
                    Object editor = preference(context,
                        "androidx.preference.Preference", "ring.editor", null, null);
                    call(editor, "setSelectable", false);
                    add(group, editor);
                    binding.updates.add(state -> {
                        View list = (View) call(fragment, "getListView");
                        View shown = list == null ? null
                            : list.findViewWithTag("bratevo.ringEditor");
                        if (shown != null) ringEditor((ViewGroup) shown.getParent());
                    });
                    Object tryRing = preference(context,
                        "miuix.preference.TextPreference", "ring.try",
                        "试用弧形菜单", "点选项目可执行对应功能");
                    listener(tryRing, "setOnPreferenceClickListener", args -> {
                        Bundle result = context.getContentResolver()
                            .call(ConfigProvider.URI, "previewRing", null, null);
                        if (result == null || !result.getBoolean("sent")) {
                            Toast.makeText(context,
                                "快捷环尚未就绪，请确认 SystemUI 已加载模块",
                                Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    });
                    add(group, tryRing);
                    break;
                }
                case "guide": {
                    call(group, "setTitle", "了解你的焦点笔");
                    for (int id : GuideContent.ORDER) {
                        Object card = preference(context,
                            "androidx.preference.Preference",
                            "guide.card." + id, GuideDemo.TITLES[id],
                            GuideDemo.SUMMARIES[id]);
                        call(card, "setLayoutResource", GuideNative.resource(context,
                            "layout", "stylus_function_guide_preference_layout"));
                        listener(card, "setOnPreferenceClickListener", args -> {
                            if (binding.demo != null) binding.demo.dismiss();
                            binding.demo = GuideDemo.show(context, config, id,
                                previewPro(context));
                            return true;
                        });
                        add(group, card);
                    }
                    information(context,
                        category(context, screen, "guide.help", "使用说明"),
                        "guide.disable", "停用与恢复",
                        "在 LSPosed 中禁用本模块并重启平板，可恢复系统原有行为。");
                    break;
                }
                case "rules": {
                    String stored = config.get().text("applicationProfiles");
                    String reconciled = AdaptedProfiles.reconcile(context, stored);
                    if (!reconciled.equals(stored)) {
                        edit(context, "applicationProfiles", reconciled);
                    }
                    toggle(binding, group, "rulesEnabled", "启用应用配置文件",
                        "随当前操作的窗口切换，未设置的项目沿用全局设置");
                    Object adaptedGroup = category(context, screen, "rules.adapted",
                        "已适配的应用");
                    information(context, adaptedGroup, "rules.adapted.hint",
                        "这些应用由专门的适配插件支持，无需手动添加配置",
                        "插件的连接状态可在「焦点笔增强」管理器查看。");
                    AppProfiles profiles = AppProfiles.parse(
                        config.get().text("applicationProfiles"));
                    List<AdaptedApps.Entry> adaptedApps =
                        new ArrayList<>(AdaptedApps.all());
                    Collator usCollator = Collator.getInstance(Locale.US);
                    adaptedApps.sort((left, right) -> usCollator.compare(
                        appLabel(context, left.targetPackage),
                        appLabel(context, right.targetPackage)));
                    for (AdaptedApps.Entry app : adaptedApps) {
                        Object entry = navigation(context, adaptedGroup,
                            "profile:" + app.targetPackage,
                            appLabel(context, app.targetPackage),
                            profileSourceLabel(profiles,
                                profiles.find(app.targetPackage)));
                        call(entry, "setIcon",
                            MenuIcons.icon(context, app.targetPackage));
                    }
                    Object apps = category(context, screen, "rules.apps", "应用配置");
                    AppProfiles current = AppProfiles.parse(
                        config.get().text("applicationProfiles"));
                    ArrayList<AppProfiles.Profile> ordered =
                        new ArrayList<>(current.profiles);
                    Collator collator = Collator.getInstance(Locale.CHINA);
                    ordered.sort((left, right) -> {
                        int compared = collator.compare(appLabel(context, left.pkg()),
                            appLabel(context, right.pkg()));
                        return compared == 0 ? left.pkg().compareTo(right.pkg())
                            : compared;
                    });
                    for (AppProfiles.Profile profile : ordered) {
                        if (!isManuallyManaged(profile.pkg())) continue;
                        call(navigation(context, apps, "profile:" + profile.pkg(),
                            appLabel(context, profile.pkg()),
                            profileSourceLabel(current, profile)), "setIcon",
                            MenuIcons.icon(context, profile.pkg()));
                    }
                    Object addProfile = preference(context,
                        "miuix.preference.TextButtonPreference", "addProfile",
                        "添加应用配置", null);
                    try {
                        call(addProfile, "setIconSpaceReserved", true);
                    } catch (Throwable error) {
                        try {
                            float density = context.getResources()
                                .getDisplayMetrics().density;
                            addProfile.getClass().getMethod("setIconSpaceReserved",
                                boolean.class).invoke(addProfile, true);
                        } catch (Throwable ignored) {}
                    }
                    listener(addProfile, "setOnPreferenceClickListener", args -> {
                        openPage(context, "addProfile");
                        return true;
                    });
                    add(apps, addProfile);
                    navigation(context,
                        category(context, screen, "rules.templates", "复用设置"),
                        "templates", "配置模板", "将同一套操作用于多个应用");
                    rebuildOnChange(fragment, page, binding);
                    break;
                }
                default:
                    break;
            }
        }
        bind(fragment, binding);
        if (usesAppCatalog(page)) {
            binding.catalogChanged = () -> {
                if (bindings.get(fragment) != binding
                    || SettingsAppCatalog.snapshot() == catalog) return;
                Activity activity = activity(fragment);
                if (activity == null || activity.isFinishing()
                    || activity.isDestroyed()) return;
                try {
                    refreshPage(fragment, page);
                } catch (Exception error) {
                    Log.w("BrateVoSettings", "Application list refresh failed",
                        error);
                }
            };
            SettingsAppCatalog.addListener(binding.catalogChanged);
        }
    }

    private static void reloadPreviewModel(Context context, String model,
                                           Object fragment) {
        context.getSharedPreferences("bratevo_ui_preview", Context.MODE_PRIVATE)
            .edit().putString("model", model).apply();
        try {
            unbind(fragment);
            createPage(fragment, "debug");
        } catch (Exception error) {
            Log.w("BrateVoSettings", "Preview refresh failed", error);
        }
    }

    private static String adaptedSummary(Context context, AdaptedApps.Entry app) {
        try {
            context.getPackageManager().getPackageInfo(app.pluginPackage, 0);
        } catch (Throwable error) {
            return "适配插件未安装";
        }
        AppProfiles profiles = AppProfiles.parse(config.get().text(
            "applicationProfiles"));
        AppProfiles.Profile managed = profiles.find(app.targetPackage);
        if (managed == null) return "已安装适配插件，使用全局默认";
        return managed.enabled() ? "专属配置 · 已启用" : "专属配置 · 已停用";
    }

    // Pages that list applications and refresh when the installed apps change.
    private static boolean usesAppCatalog(String page) {
        return page.equals("rules") || page.equals("content")
            || page.equals("addContent") || page.equals("selectContent")
            || page.equals("addProfile") || page.startsWith("profile:")
            || page.startsWith("copyProfile:") || page.startsWith("copyTarget:")
            || page.startsWith("item:") || page.startsWith("replace:")
            || page.startsWith("saveAsTemplate:")
            || page.startsWith("position:")
            || Arrays.asList(ProBindings.KEYS).contains(page);
    }

    private static void managementPage(Object fragment, String page,
                                       Context context, Object screen,
                                       Binding binding)
        throws Exception {
        ConfigSnapshot state = config.get();
        RingContent content = RingContent.parse(state.text("ringContent"));
        AppProfiles profiles = AppProfiles.parse(state.text("applicationProfiles"));
        Object group = category(context, screen, "management", title(page));
        if (page.equals("content") || page.equals("addContent")
            || page.equals("selectContent")) {
            menuPicker(fragment, context, screen, group, binding, content);
        } else if (page.startsWith("position:")) {
            String id = page.substring(9);
            if (content.find(id) != null) {
                for (int position = 0; position < content.items.size(); position++) {
                    String summary = appLabel(context, content.items.get(position).id());
                    int index = position;
                    command(context, group, "position." + position, "第 " + (position + 1) + " 项",
                        content.items.get(position).id().equals(id) ? "当前位置" : summary, () -> {
                            binding.nextPage = "content";
                            edit(context, "ringContent",
                                currentContent().position(id, index).encode());
                        });
                }
            }
        } else if (page.startsWith("item:")) {
            String id = page.substring(5);
            RingContent.Item item = content.find(id);
            if (item == null) {
                navigation(context, group, "content", "返回菜单内容", null);
            } else {
                navigation(context, group, "replace:" + id, "项目内容", appLabel(context, id));
                navigation(context, group, "position:" + id, "排列位置",
                    "第 " + (content.items.indexOf(item) + 1) + " 项");
                if (!item.enabled()) {
                    command(context, group, "restore", "恢复到菜单", "此项目在旧版中已停用", () -> {
                        binding.nextPage = "content";
                        edit(context, "ringContent",
                            currentContent().enable(id, true).encode());
                    });
                }
                command(context, group, "remove", "移除项目", null, () -> {
                    binding.nextPage = "content";
                    edit(context, "ringContent", currentContent().remove(id).encode());
                });
            }
        } else if (page.equals("addProfile")) {
            appPicker(fragment, context, screen, group, binding, profiles);
        } else if (page.startsWith("replace:")) {
            String oldId = page.substring(8);
            Consumer<String> replaceWith = id -> {
                binding.nextPage = "content";
                edit(context, "ringContent",
                    currentContent().replace(oldId, id).encode());
            };
            Object official = category(context, screen, "official.actions", "官方动作");
            Object applications = category(context, screen, "application.actions", "应用");
            for (String action : new String[] {"action:quick_note",
                    "action:quick_creation",
                    "action:partial_screenshot",
                    "action:screen_recognition"}) {
                if (content.find(action) != null) continue;
                iconCommand(context, official, "add." + action, action,
                    MenuEntry.available(context, action) ? null
                        : "目标不可用，安装后生效",
                    () -> replaceWith.accept(action));
            }
            Collator collator = Collator.getInstance(Locale.CHINA);
            Comparator<String> comparator = (left, right) -> {
                int order = collator.compare(left, right);
                return order != 0 ? order : left.compareTo(right);
            };
            TreeMap<String, String> ordered = new TreeMap<>(comparator);
            for (String packageName : SettingsAppCatalog.snapshot().packages()) {
                if (content.find(packageName) != null) continue;
                ordered.put(appLabel(context, packageName) + "\u0000"
                    + packageName, packageName);
            }
            for (String packageName : ordered.values()) {
                iconCommand(context, applications, "add." + packageName, packageName,
                    packageName, () -> replaceWith.accept(packageName));
            }
        } else if (page.equals("templates") || page.equals("addTemplate")
            || page.startsWith("template:")) {
            if (page.equals("templates")) {
                information(context, group, "template.count",
                    "已创建 " + profiles.templates.size() + " 个模板",
                    "模板可套用到多个应用配置；应用仍可逐项覆盖。");
                navigation(context, group, "addTemplate", "创建模板", null);
                for (AppProfiles.Template template : orderedTemplates(profiles)) {
                    navigation(context, group, "template:" + template.id(),
                        template.name(), "编辑模板内容");
                }
            } else if (page.equals("addTemplate")) {
                information(context, group, "template.help", "配置模板",
                    "输入名称后创建一个继承全局的模板，再进入模板页设置各项覆盖。");
                Object name = preference(context,
                    "androidx.preference.EditTextPreference",
                    "template.name", "模板名称", "例如：阅读应用");
                listener(name, "setOnPreferenceChangeListener", args -> {
                    String value = String.valueOf(args[1]).trim();
                    AppProfiles.validName(value);
                    AppProfiles current = currentProfiles();
                    String id = uniqueTemplateId(current, value);
                    binding.nextPage = "template:" + id;
                    edit(context, "applicationProfiles",
                        current.saveTemplate(id, value, AppProfiles.defaults())
                            .encode());
                    return true;
                });
                add(group, name);
            } else {
                String id = page.substring(9);
                AppProfiles.Template template = profiles.template(id);
                if (template == null) {
                    navigation(context, group, "templates", "返回配置模板", null);
                } else {
                    Object name = preference(context,
                        "androidx.preference.EditTextPreference",
                        "template.rename", "模板名称",
                        template.name());
                    try { call(name, "setText", template.name()); }
                    catch (Throwable ignored) {}
                    listener(name, "setOnPreferenceChangeListener", args -> {
                        edit(context, "applicationProfiles",
                            currentProfiles().renameTemplate(id,
                                String.valueOf(args[1]).trim()).encode());
                        return true;
                    });
                    add(group, name);
                    for (int field : PROFILE_FIELDS) {
                        if (!fieldVisible(context, field)) continue;
                        navigation(context, group, "templateField:" + id + ":"
                            + field, fieldTitle(field), fieldLabel(field,
                                template.values().get(field)));
                    }
                    command(context, group, "template.delete", "删除模板",
                        "使用此模板的应用恢复全局默认，已保存的自定义设置仍保留", () -> {
                            binding.nextPage = "templates";
                            edit(context, "applicationProfiles",
                                currentProfiles().removeTemplate(id).encode());
                        });
                }
            }
        } else if (page.startsWith("templateField:")) {
            String[] parts = page.split(":");
            String id = parts[1];
            int field = Integer.parseInt(parts[2]);
            AppProfiles.Template template = profiles.template(id);
            if (template != null) {
                directionHelp(context, group, field);
                for (String value : AppProfiles.options(field)) {
                    command(context, group, "template.value." + value,
                        fieldLabel(field, value),
                        value.equals(template.values().get(field)) ? "当前选择" : null,
                        () -> edit(context, "applicationProfiles",
                            currentProfiles().setTemplate(id, field, value).encode()));
                }
            }
        } else if (page.startsWith("profile:")) {
            String target = page.substring(8);
            AppProfiles.Profile selected = profiles.find(target);
            boolean adapted = AdaptedApps.isAdapted(target);
            if (selected == null && adapted) {
                profiles = profiles.select(target, "default", "");
                edit(context, "applicationProfiles", profiles.encode());
                selected = profiles.find(target);
            }
            if (selected == null) navigation(context, group, "rules", "返回应用配置文件", null);
            else {
                AdapterCapabilities capabilities =
                    AdapterCapabilities.forTarget(context, target);
                if (adapted) {
                    information(context, group, "profile.adapted.hint",
                        "此应用由专用适配插件管理",
                        "按键与手势由应用自身处理，仅下方未锁定的项目可调整。");
                } else {
                    navigation(context, group, "profileMode:" + target, "配置方式",
                        profileSourceLabel(profiles, selected));
                    if (selected.mode().equals("template")) {
                        information(context, group, "profile.template.help",
                            "跟随模板", "模板更新会自动应用。修改下方任意项会复制当前模板值并转为自定义。");
                    }
                }
                AppProfiles reconciled = applyLocks(context, profiles, target,
                    capabilities);
                AppProfiles.Profile visible = reconciled.find(target);
                List<String> effective = reconciled.effective(visible);
                bindFields(context, category(context, screen, "profile.keys",
                    "按键动作"), target, visible, effective, capabilities, KEY_FIELDS);
                Object direction = category(context, screen, "profile.direction", "方向滚动");
                information(context, direction, "profile.dir.hint",
                    "把笔身滑动或方向键翻译成应用能理解的操作", null);
                bindFields(context, direction, target, visible, effective,
                    capabilities, DIRECTION_FIELDS);
                Object visual = category(context, screen, "profile.feedback", "书写反馈");
                bindFields(context, visual, target, visible, effective,
                    capabilities, VISUAL_FIELDS);
                if (adapted) {
                    ConfigSnapshot latest = config.get();
                    boolean enabledByDefault = capabilities.writingAudio;
                    boolean enabled = WritingAudioPolicy.isEnabled(
                        enabledByDefault, latest.text("writingAudioDisabledApps"),
                        latest.text("writingAudioEnabledApps"), target);
                    Object toggle = preference(context,
                        "miuix.preference.CheckBoxPreference",
                        "profile.audio.toggle", "书写声音反馈",
                        enabledByDefault ? "该应用默认开启" : "该应用默认关闭");
                    call(toggle, "setChecked", enabled);
                    listener(toggle, "setOnPreferenceChangeListener", args -> {
                        boolean value = Boolean.TRUE.equals(args[1]);
                        ConfigSnapshot current = config.get();
                        String[] lists = WritingAudioPolicy.setAppEnabled(
                            enabledByDefault,
                            current.text("writingAudioDisabledApps"),
                            current.text("writingAudioEnabledApps"),
                            target, value);
                        edit(context, "writingAudioDisabledApps", lists[0]);
                        edit(context, "writingAudioEnabledApps", lists[1]);
                        return false;
                    });
                    add(visual, toggle);
                    if (!latest.flag("writingAudioEnabled")) {
                        information(context, visual, "profile.audio.global",
                            "全局总开关已关闭", "需先在「功能设置」中打开「书写声音反馈」，此应用的设置才会生效。");
                    }
                }
                if (previewPro(context)) {
                    bindFields(context, category(context, screen, "profile.pro", "Pro 手势"),
                        target, visible, effective, capabilities, PRO_FIELDS);
                }
                if (!adapted) {
                    Object saveTemplate = preference(context, "miuix.preference.TextPreference",
                        "saveAsTemplate", "保存为模板", "把当前配置存为模板，供其他应用套用");
                    listener(saveTemplate, "setOnPreferenceClickListener", args -> {
                        openPage(context, "saveAsTemplate:" + target);
                        return true;
                    });
                    add(group, saveTemplate);
                }
                command(context, group, "profile.defaults", "恢复默认",
                    adapted ? "未锁定的项目恢复为跟随全局；由应用接管的项目保持不变"
                        : "全部字段跟随全局，配置项保留在列表中",
                    () -> edit(context, "applicationProfiles",
                        (adapted ? resetUnlocked(currentProfiles(), target,
                            capabilities) : currentProfiles().select(target,
                            "default", "")).encode()));
            }
        } else if (page.startsWith("profileMode:")) {
            String target = page.substring(12);
            AppProfiles.Profile selected = profiles.find(target);
            if (selected != null) {
                command(context, group, "mode.default", "全局默认",
                    selected.mode().equals("default") ? "当前选择"
                        : "全部字段跟随全局，保留已保存的自定义设置", () -> edit(
                        context, "applicationProfiles",
                        currentProfiles().select(target, "default", "")
                            .encode()));
                command(context, group, "mode.custom", "自定义",
                    selected.mode().equals("custom") ? "当前选择"
                        : "使用此应用保存的设置", () -> edit(
                        context, "applicationProfiles",
                        currentProfiles().select(target, "custom", "")
                            .encode()));
                for (AppProfiles.Template template : orderedTemplates(profiles)) {
                    command(context, group, "mode.template." + template.id(),
                        template.name(), selected.mode().equals("template")
                            && selected.template().equals(template.id())
                            ? "当前选择" : "跟随模板的设置",
                        () -> edit(context, "applicationProfiles",
                            currentProfiles().select(target, "template",
                                template.id()).encode()));
                }
                navigation(context, group, "templates", "管理配置模板", null);
            }
        } else if (page.startsWith("copyProfile:")) {
            String source = page.substring(12);
            if (profiles.find(source) == null) {
                navigation(context, group, "rules", "返回应用配置文件", null);
            } else {
                information(context, group, "copy.source", "来源：" + appLabel(context, source),
                    "选择目标后可核对复制内容。继承项继续跟随全局；复制后不再跟随来源模板更新。");
                Collator collator = Collator.getInstance(Locale.CHINA);
                Comparator<String> comparator = (left, right) -> {
                    int order = collator.compare(left, right);
                    return order != 0 ? order : left.compareTo(right);
                };
                TreeMap<String, String> ordered = new TreeMap<>(comparator);
                for (String packageName : SettingsAppCatalog.snapshot().packages()) {
                    if (packageName.equals(source)
                        || !isManuallyManaged(packageName)) continue;
                    ordered.put(appLabel(context, packageName) + "\u0000"
                        + packageName, packageName);
                }
                for (String packageName : ordered.values()) {
                    navigation(context, group, "copyTarget:" + source + ":" + packageName,
                        appLabel(context, packageName),
                        profiles.find(packageName) == null ? "新建配置"
                            : "已有配置，确认后覆盖");
                }
            }
        } else if (page.startsWith("copyTarget:")) {
            String[] parts = page.split(":");
            String source = parts[1];
            String target = parts[2];
            AppProfiles.Profile selected = profiles.find(source);
            AppProfiles.Profile destination = profiles.find(target);
            if (selected == null) {
                navigation(context, group, "rules", "返回应用配置文件", null);
            } else {
                information(context, group, "copy.source", "来源：" + appLabel(context, source), source);
                information(context, group, "copy.target", "目标：" + appLabel(context, target), target);
                information(context, group, "copy.help", "复制为自定义配置",
                    "继承项继续跟随全局；不跟随来源模板更新。" + (destination == null
                        ? "新配置沿用来源的启用状态。" : "覆盖目标保存的设置，保留目标的启用状态。"));
                List<String> effective = profiles.effective(selected);
                for (int field : PROFILE_FIELDS) {
                    if (!fieldVisible(context, field)) continue;
                    information(context, group, "copy.field." + field, fieldTitle(field),
                        fieldLabel(field, effective.get(field)));
                }
                command(context, group, "copy.confirm",
                    destination == null ? "确认创建配置" : "确认覆盖配置",
                    appLabel(context, target), () -> applyProfileCopy(
                        state, context, source, target, binding));
            }
        } else if (page.startsWith("saveAsTemplate:")) {
            String source = page.substring(15);
            AppProfiles.Profile selected = profiles.find(source);
            if (selected == null) {
                navigation(context, group, "rules", "返回应用配置文件", null);
            } else {
                List<String> effective = profiles.effective(selected);
                int customized = 0;
                for (int field = 0; field < AppProfiles.FIELDS; field++) {
                    if (!"inherit".equals(effective.get(field))) customized++;
                }
                information(context, group, "saveAs.count",
                    "包含 " + customized + " 个已自定义的项目",
                    customized == 0 ? "当前全部跟随全局默认，存成模板不会带上任何设置"
                        : "继承全局的项目不会写入模板");
                String baseName = appLabel(context, source);
                information(context, group, "saveAs.name", "模板名称", baseName
                    + "（保存后可在模板页重命名）");
                command(context, group, "saveAs.confirm", "保存模板",
                    "保存后可在其他应用的「配置方式」里选择", () -> {
                        String id = "t" + Long.toString(System.currentTimeMillis(), 36);
                        try {
                            binding.nextPage = "templates";
                            edit(context, "applicationProfiles",
                                currentProfiles().saveTemplate(id, baseName,
                                    currentProfiles().effective(selected)).encode());
                            Toast.makeText(context, "已保存模板：" + baseName,
                                Toast.LENGTH_SHORT).show();
                        } catch (IllegalArgumentException error) {
                            Toast.makeText(context, "无法保存模板：" + error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        } else if (page.startsWith("field:")) {
            String[] parts = page.split(":");
            String pkg = parts[1];
            int field = Integer.parseInt(parts[2]);
            AppProfiles.Profile selected = profiles.find(pkg);
            if (selected != null) {
                directionHelp(context, group, field);
                for (String value : AppProfiles.options(field)) {
                    command(context, group, "value." + value, fieldLabel(field, value),
                        value.equals(profiles.effective(selected).get(field)) ? "当前选择" : null,
                        () -> edit(context, "applicationProfiles",
                            currentProfiles().set(pkg, field, value).encode()));
                }
            }
        }
        if (page.equals("content") || page.equals("addContent")
            || page.equals("selectContent") || page.equals("addProfile")) return;
        rebuildOnChange(fragment, page, binding);
    }

    static void applyProfileCopy(ConfigSnapshot captured, Context context,
                                 String source, String target,
                                 Binding binding) {
        if (config.get().revision != captured.revision) {
            Toast.makeText(context, "配置已更新，请核对页面后重试",
                Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String encoded = currentProfiles().copy(source, target).encode();
            binding.nextPage = "profile:" + target;
            edit(context, "applicationProfiles", encoded);
        } catch (IllegalArgumentException error) {
            Toast.makeText(context, "应用配置已达存储上限",
                Toast.LENGTH_SHORT).show();
        }
    }

    private static void bindFields(Context context, Object group,
                                   String target,
                                   AppProfiles.Profile profile,
                                   List<String> values,
                                   AdapterCapabilities adapter,
                                   int[] fields)
        throws Exception {
        for (int field : fields) {
            if (!fieldVisible(context, field)) continue;
            String title = fieldTitle(field);
            if (adapter.owns(field)) {
                information(context, group,
                    "locked." + target + "." + field, title,
                    field == 6 && adapter.nativeHoverPreview
                        ? "由应用自身提供，此处不可调整" : "由应用自身处理，不可调整");
                continue;
            }
            navigation(context, group, "field:" + target + ":" + field, title,
                fieldLabel(field, values.get(field)));
        }
    }

    private static AppProfiles applyLocks(Context context, AppProfiles profiles,
                                          String target,
                                          AdapterCapabilities adapter) {
        if (!adapter.ownsAnything()) return profiles;
        String encoded = profiles.encode();
        String locked = AdaptedProfiles.reconcile(context, encoded);
        if (locked.equals(encoded)) return profiles;
        AppProfiles result = AppProfiles.parse(locked);
        edit(context, "applicationProfiles", locked);
        return result;
    }

    private static AppProfiles resetUnlocked(AppProfiles profiles,
                                             String target,
                                             AdapterCapabilities adapter)
    {
        for (int field = 0; field < AppProfiles.FIELDS; field++) {
            if (!adapter.owns(field)) {
                profiles = profiles.set(target, field, "inherit");
            }
        }
        return profiles.set(target, -2, "true");
    }

    private static String lockedValue(int field) {
        return AdaptedProfiles.lockedValue(field);
    }

    private static boolean isManuallyManaged(String target) {
        // Adapted apps are managed through their plugin, not by hand.
        return target != null && !AdaptedApps.isAdapted(target);
    }

    private static String profileSourceLabel(AppProfiles profiles,
                                             AppProfiles.Profile profile) {
        if (profile == null) return "全局默认";
        switch (profile.mode()) {
        case "template":
            AppProfiles.Template template =
                profiles.template(profile.template());
            return template == null ? "自定义" : template.name();
        case "default": return "全局默认";
        default: return "自定义";
        }
    }

    private static RingContent currentContent() {
        return RingContent.parse(config.get().text("ringContent"));
    }

    // The ring page's editor row holds one RingEditorView, built anew once ringContent changes.
    private static void ringEditor(ViewGroup row) {
        View old = row.findViewWithTag("bratevo.ringEditor");
        RingContent content = currentContent();
        if (old instanceof RingEditorView shown
            && shown.contentValue.equals(content.encode())) return;
        if (old != null) row.removeView(old);
        Context context = row.getContext();
        RingEditorView editor = new RingEditorView(context, content,
            page -> openPage(context, page),
            (id, index) -> edit(context, "ringContent",
                currentContent().position(id, index).encode()));
        editor.setTag("bratevo.ringEditor");
        row.addView(editor, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static String appLabel(Context context,
                                   String packageName) {
        return RingContent.isAction(packageName)
            ? MenuEntry.label(context, packageName)
            : SettingsAppCatalog.snapshot().label(packageName);
    }

    private static boolean appAvailable(Context context, String packageName) {
        return RingContent.isAction(packageName)
            ? MenuEntry.available(context, packageName)
            : SettingsAppCatalog.snapshot().contains(packageName);
    }

    private static void appPicker(Object fragment, Context context, Object screen,
                                  Object group, Binding binding,
                                  AppProfiles initialProfiles)
        throws Exception {
        call(group, "setTitle", "已选应用 · " + initialProfiles.profiles.size());
        Object available = category(context, screen, "profilePicker.apps",
            "应用 · 按名称排序");
        if (!SettingsAppCatalog.snapshot().ready()) {
            information(context, available, "apps.loading",
                "正在读取应用列表", null);
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        Map<String, String> labels = new HashMap<>();
        Comparator<String> comparator = (left, right) -> {
            int order = collator.compare(
                labels.computeIfAbsent(left,
                    key -> appLabel(context, key)),
                labels.computeIfAbsent(right,
                    key -> appLabel(context, key)));
            return order != 0 ? order : left.compareTo(right);
        };
        TreeSet<String> names = new TreeSet<>(comparator);
        for (AppProfiles.Profile profile : initialProfiles.profiles) {
            if (isManuallyManaged(profile.pkg())) names.add(profile.pkg());
        }
        for (String packageName : SettingsAppCatalog.snapshot().packages()) {
            if (isManuallyManaged(packageName)) names.add(packageName);
        }
        TreeMap<String, Object> choices = new TreeMap<>(comparator);
        for (String packageName : names) {
            boolean selected = initialProfiles.find(packageName) != null;
            choices.put(packageName, profileChoice(context,
                selected ? group : available, packageName, selected));
        }

        final String[] lastState = new String[] {initialProfiles.encode()};
        Map<String, Boolean> rendered = new HashMap<>();
        for (AppProfiles.Profile profile : initialProfiles.profiles) {
            rendered.put(profile.pkg(), true);
        }
        binding.updates.add(state -> {
            String encoded = state.text("applicationProfiles");
            if (encoded.equals(lastState[0])) return;
            AppProfiles parsed = AppProfiles.parse(encoded);
            call(group, "setTitle", "已选应用 · " + parsed.profiles.size());
            try {
                for (AppProfiles.Profile profile : parsed.profiles) {
                    if (!choices.containsKey(profile.pkg())
                        && isManuallyManaged(profile.pkg())) {
                        choices.put(profile.pkg(), profileChoice(
                            context, group, profile.pkg(), true));
                    }
                }
            } catch (Exception error) {
                throw new IllegalStateException("Cannot bind imported profile", error);
            }
            int changed = 0;
            int order = 0;
            // Move each app whose selection changed between the selected and
            // available groups, keeping its preference id.
            for (Map.Entry<String, Object> choice : choices.entrySet()) {
                String pkg = choice.getKey();
                Object preference = choice.getValue();
                boolean on = parsed.find(pkg) != null;
                Boolean before = rendered.get(pkg);
                if (before == null || before != on) {
                    Object targetGroup = on ? group : available;
                    Object oldGroup = call(preference, "getParent");
                    if (oldGroup != targetGroup) {
                        long id = ((Number) call(preference, "getId")).longValue();
                        call(oldGroup, "k", preference);
                        call(preference, "setOrder", order);
                        add(targetGroup, preference);
                        XposedHelpers.setLongField(preference, "mId", id);
                    }
                    call(preference, "setChecked", on);
                    rendered.put(pkg, on);
                    changed++;
                }
                order++;
            }
            lastState[0] = encoded;
            if (changed > 0) refreshList(fragment);
        });
    }

    private static Object profileChoice(Context context, Object group,
                                        String pkg, boolean checked)
        throws Exception {
        Object preference = preference(context, "miuix.preference.CheckBoxPreference",
            "profilePick." + pkg, appLabel(context, pkg), null);
        call(preference, "setIcon", MenuIcons.cached(context, pkg));
        call(preference, "setChecked", checked);
        listener(preference, "setOnPreferenceChangeListener", args -> {
            try {
                AppProfiles current = currentProfiles();
                edit(context, "applicationProfiles",
                    (Boolean.TRUE.equals(args[1])
                        ? current.select(pkg, "default", "")
                        : current.remove(pkg)).encode());
            } catch (IllegalArgumentException error) {
                Toast.makeText(context, "应用配置已达存储上限", Toast.LENGTH_SHORT).show();
            }
            return false;
        });
        add(group, preference);
        return preference;
    }

    private static void menuPicker(Object fragment, Context context, Object screen,
                                   Object group, Binding binding,
                                   RingContent initialContent)
        throws Exception {
        call(group, "setTitle", "已选项目 · " + initialContent.items.size() + " / 12");
        Object official = category(context, screen, "picker.official", "官方动作");
        Object applications = category(context, screen, "picker.apps",
            "应用 · 按名称排序");
        if (!SettingsAppCatalog.snapshot().ready()) {
            information(context, applications, "apps.loading",
                "正在读取应用列表", null);
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        Map<String, String> labels = new HashMap<>();
        Comparator<String> comparator = (left, right) -> {
            int order = collator.compare(
                labels.computeIfAbsent(left,
                    key -> appLabel(context, key)),
                labels.computeIfAbsent(right,
                    key -> appLabel(context, key)));
            return order != 0 ? order : left.compareTo(right);
        };
        TreeSet<String> candidates = new TreeSet<>(comparator);
        candidates.add("action:quick_note");
        candidates.add("action:quick_creation");
        candidates.add("action:partial_screenshot");
        candidates.add("action:screen_recognition");
        for (RingContent.Item item : initialContent.items) {
            candidates.add(item.id());
        }
        candidates.addAll(SettingsAppCatalog.snapshot().packages());
        TreeMap<String, Object> choices = new TreeMap<>(comparator);
        for (String packageName : candidates) {
            boolean selected = initialContent.find(packageName) != null;
            Object preference = menuChoice(context, selected ? group
                : RingContent.isAction(packageName) ? official
                : applications, packageName, selected);
            // Selected items follow the menu order; the rest keep their sorted position.
            call(preference, "setOrder", selected
                ? initialContent.items.indexOf(initialContent.find(packageName))
                : choices.size());
            choices.put(packageName, preference);
        }
        call(official, "setVisible", hasUnselectedOfficial(initialContent));

        final String[] lastState = new String[] {initialContent.encode()};
        binding.updates.add(state -> {
            String encoded = state.text("ringContent");
            if (encoded.equals(lastState[0])) return;
            View list = (View) call(fragment, "getListView");
            MenuPickerViews.beforeContentUpdate(list);
            RingContent content = RingContent.parse(encoded);
            call(group, "setTitle", "已选项目 · "
                + content.items.size() + " / 12");
            try {
                for (RingContent.Item imported : content.items) {
                    if (!choices.containsKey(imported.id())) {
                        choices.put(imported.id(), menuChoice(
                            context, group, imported.id(), true));
                    }
                }
            } catch (Exception error) {
                throw new IllegalStateException(
                    "Cannot bind imported menu item", error);
            }
            int order = 0;
            // Moving a preference to another group keeps its preference id.
            for (Map.Entry<String, Object> entry : choices.entrySet()) {
                String packageName = entry.getKey();
                Object preference = entry.getValue();
                RingContent.Item item = content.find(packageName);
                boolean on = item != null;
                Object targetGroup = on ? group : RingContent.isAction(packageName) ? official
                    : applications;
                Object oldGroup = call(preference, "getParent");
                if (oldGroup != targetGroup) {
                    long id = ((Number) call(preference, "getId")).longValue();
                    call(oldGroup, "k", preference);
                    call(preference, "setOrder", on
                        ? content.items.indexOf(item) : order);
                    add(targetGroup, preference);
                    XposedHelpers.setLongField(preference, "mId", id);
                } else {
                    call(preference, "setOrder", on
                        ? content.items.indexOf(item) : order);
                }
                call(preference, "setChecked", on);
                order++;
            }
            lastState[0] = encoded;
            call(official, "setVisible", hasUnselectedOfficial(content));
            refreshList(fragment);
            MenuPickerViews.afterContentUpdate(list);
        });
    }

    private static boolean hasUnselectedOfficial(RingContent content) {
        for (String official : new String[] {"action:quick_note",
                "action:quick_creation",
                "action:partial_screenshot",
                "action:screen_recognition"}) {
            if (content.find(official) == null) return true;
        }
        return false;
    }

    private static Object menuChoice(Context context, Object group,
                                     String packageName, boolean checked)
        throws Exception {
        Object preference = preference(context, "miuix.preference.CheckBoxPreference",
            "pick." + packageName, appLabel(context, packageName),
            appAvailable(context, packageName) ? null : "目标暂不可用");
        call(preference, "setIcon", MenuIcons.icon(context, packageName));
        call(preference, "setChecked", checked);
        listener(preference, "setOnPreferenceChangeListener", args -> {
            RingContent current = currentContent();
            boolean add = (Boolean) args[1];
            if (add && current.items.size() >= RingContent.MAX_ITEMS) {
                Toast.makeText(context, "最多添加 12 项，请先取消一项",
                    Toast.LENGTH_SHORT).show();
                return false;
            }
            edit(context, "ringContent",
                (add ? current.add(packageName) : current.remove(packageName))
                    .encode());
            return false;
        });
        add(group, preference);
        return preference;
    }

    private static AppProfiles currentProfiles() {
        return AppProfiles.parse(config.get().text("applicationProfiles"));
    }

    private static List<AppProfiles.Template> orderedTemplates(
        AppProfiles profiles) {
        ArrayList<AppProfiles.Template> ordered =
            new ArrayList<>(profiles.templates);
        Collator collator = Collator.getInstance(Locale.CHINA);
        ordered.sort((left, right) -> {
            int compared = collator.compare(left.name(), right.name());
            return compared != 0 ? compared : left.id().compareTo(right.id());
        });
        return ordered;
    }

    private static String fieldTitle(int field) {
        if (field >= 13) {
            String group = field >= 19 ? "鼠标 · "
                : field >= 17 ? "全局 · " : "普通 · ";
            return "Pro · " + group
                + ProBindings.TITLES[field - 13];
        }
        return new String[] {
            "速记键 · 长按", "速记键 · 快速双击", "截图键 · 长按",
            "截图键 · 快速双击", "应用上动作", "应用下动作", "笔尖预览",
            "速记键 · 短按",
            "截图键 · 短按", "Pro · 轻捏", "Pro · 双击笔身",
            "Pro · 向上滑动", "Pro · 向下滑动"
        }[field];
    }

    private static boolean fieldVisible(Context context, int field) {
        return field != 10
            && field != 11
            && field != 12
            && (field < 9 || previewPro(context));
    }

    private static String proTitle(int field) {
        return new String[] {"轻捏功能", "双击笔身功能", "向上滑动", "向下滑动"}[field];
    }

    static boolean previewPro(Context context) {
        return UiPreferences.pro(context);
    }

    private static String previewLabel(Context context) {
        String preference = context.getSharedPreferences("bratevo_ui_preview",
            Context.MODE_PRIVATE).getString("model", "auto");
        if (preference.equals("auto")) return "跟随已连接的笔";
        return preference.equals("pro")
            ? "焦点笔 Pro · 仅界面预览" : "标准版焦点笔 · 仅界面预览";
    }

    private static void openOfficial(Context context, String className) {
        try {
            context.startActivity(new Intent().setClassName("com.miui.securitycore", className));
        } catch (Exception error) {
            Toast.makeText(context, "此系统功能暂不可用", Toast.LENGTH_SHORT).show();
            Log.w("BrateVoSettings", "Official page unavailable", error);
        }
    }

    private static void openOfficialLesson(Context context, int position) {
        if (position == 4) {
            try {
                context.getPackageManager().getPackageInfo(
                    "com.miui.handwriting", 0);
                context.startActivity(new Intent().setClassName(
                    "com.miui.handwriting",
                    "com.miui.handwriting.GuideActivity"));
                return;
            } catch (Exception ignored) {}
        }
        String className = "com.miui.miinput.stylus." + switch (position) {
            case 4 -> "MiuiHandWritingGuideActivity";
            case 5 -> "VirtualLaserGuideActivity";
            case 6 -> "QuickOperationsGuideActivity";
            default -> "TouchFilmLaserGuideActivity";
        };
        openOfficial(context, className);
    }

    private static void directionHelp(Context context, Object group,
                                      int field)
        throws Exception {
        if (field != 4 && field != 5) {
            return;
        }
        information(context, group, "direction.help", "按应用选择适配方式",
            "滚轮需要应用支持鼠标滚动；滑动在焦点窗口内部执行，上动作查看前面的内容，下动作查看后面的内容。“反向”只反转当前这项的执行方向；如需交换两键效果，请将上、下两项都选为反向。窗口移动、切换或真实触摸会取消滑动。不同应用需分别试用。");
    }

    private static String fieldLabel(int field, String value) {
        if ("inherit".equals(value)) {
            return "继承全局默认";
        }
        if (field >= 13) {
            return ProBindings.label(value);
        }
        if (field >= 4 && field <= 6) {
            if (field == 6) {
                return "true".equals(value) ? "开启" : "关闭";
            }
            return DirectionAdapter.parse(value).label;
        }
        return PenAction.parse(value).label;
    }

    private static void iconCommand(Context context, Object group,
                                    String key, String packageName, String summary,
                                    Runnable action)
        throws Exception {
        Object preference = preference(context, "androidx.preference.Preference",
            key, appLabel(context, packageName), summary);
        call(preference, "setIcon", MenuIcons.icon(context, packageName));
        listener(preference, "setOnPreferenceClickListener", args -> {
            action.run();
            return true;
        });
        add(group, preference);
    }

    private static void command(Context context, Object group, String key,
                                String title, String summary,
                                Runnable action)
        throws Exception {
        Object preference = preference(context, "miuix.preference.TextPreference",
            key, title, summary);
        listener(preference, "setOnPreferenceClickListener", args -> {
            action.run();
            return true;
        });
        add(group, preference);
    }

    private static void rebuildOnChange(Object fragment, String page,
                                        Binding binding) {
        long revision = config.get().revision;
        binding.updates.add(state -> {
            if (state.revision == revision || binding.rebuildPosted) return;
            binding.rebuildPosted = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bindings.get(fragment) != binding) return;
                Activity activity = activity(fragment);
                if (activity == null || activity.isFinishing()) return;
                try {
                    if (binding.nextPage != null && !binding.nextPage.equals(page)) {
                        showPage(activity, binding.nextPage);
                    } else {
                        refreshPage(fragment, page);
                    }
                } catch (Exception error) {
                    Log.w("BrateVoSettings", "Refresh failed", error);
                }
            });
        });
    }

    private static void toggle(Binding binding, Object group,
                               String key, String title,
                               String summary) throws Exception {
        Object preference = preference(binding.context,
            "miuix.preference.CheckBoxPreference", key, title, summary);
        listener(preference, "setOnPreferenceChangeListener", args -> {
            edit(binding.context, key, args[1]);
            return false;
        });
        binding.updates.add(state -> {
            call(preference, "setEnabled", state.available);
            call(preference, "setChecked", state.flag(key));
        });
        add(group, preference);
    }

    private static void choices(Binding binding, Object screen, String key,
                                String title, Object[] values,
                                String[] labels, String[] summaries)
        throws Exception {
        Object choiceGroup = preference(binding.context,
            "miuix.preference.SingleChoicePreferenceCategory",
            key + ".choices", title, null);
        // The laser activation choices use the plain category layout.
        if ("laserActivation".equals(key)) {
            call(choiceGroup, "setLayoutResource", GuideNative.resource(
                binding.context, "layout", "miuix_preference_category_layout"));
        }
        add(screen, choiceGroup);
        ArrayList<Object> preferences = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            final Object value = values[i];
            Object preference = preference(binding.context,
                "miuix.preference.SingleChoicePreference",
                key + "." + i, labels[i],
                summaries == null ? null : summaries[i]);
            XposedHelpers.setObjectField(preference, "o", String.valueOf(value));
            listener(preference, "setOnPreferenceClickListener", args -> {
                edit(binding.context, key, value);
                return true;
            });
            add(choiceGroup, preference);
            preferences.add(preference);
        }
        binding.updates.add(state -> {
            String current = state.text(key);
            call(choiceGroup, "setEnabled", state.available);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(current)) {
                    call(choiceGroup, "n", preferences.get(i));
                }
            }
        });
    }

    private static void slider(Binding binding, Object group, String key,
                               String title, int min, int max, int step)
        throws Exception {
        Object preference = preference(binding.context,
            "com.miui.widget.SpeedSeekBarPreference", key, title, null);
        call(preference, "setLayoutResource", GuideNative.resource(
            binding.context, "layout", "miui_seekbar_preference_layout"));
        XposedHelpers.setBooleanField(preference, "h", false);
        XposedHelpers.setIntField(preference, "c", min);
        call(preference, "g", max);
        // Snap the new value to the step and clamp it to [min, max].
        listener(preference, "setOnPreferenceChangeListener", args -> {
            int value = Math.max(min, Math.min(max, Math.round(
                (((Number) args[1]).intValue() - min) / (float) step) * step + min));
            edit(binding.context, key, value);
            return false;
        });
        binding.updates.add(state -> {
            int value = state.number(key);
            call(preference, "setEnabled", state.available);
            if (!SettingsSlider.dragging(preference)) {
                call(preference, "h", value, true);
            }
        });
        add(group, preference);
    }

    private static void edit(Context context, String key, Object value) {
        try {
            Bundle arguments = new Bundle();
            ConfigStore.put(arguments, "value", value);
            Bundle result = context.getContentResolver().call(
                ConfigProvider.URI, "prepareEdit", key, arguments);
            PendingIntent pending = result == null ? null
                : result.getParcelable("command");
            if (pending == null) throw new IllegalStateException("No edit command");
            pending.send();
        } catch (Throwable error) {
            Log.w("BrateVoSettings", "Edit failed", error);
            Toast.makeText(context, "设置未保存，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private static Object preference(Context context,
                                     String className,
                                     String key, String title,
                                     String summary)
        throws Exception {
        Class<?> type = loader.loadClass(className);
        Object preference = refreshing == null
            ? null : refreshing.old.get(PREFIX + key);
        if (preference == null || preference.getClass() != type) {
            try {
                preference = type.getConstructor(Context.class)
                    .newInstance(context);
            } catch (NoSuchMethodException ignored) {
                preference = type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, null);
            }
        }
        if (refreshing != null) refreshing.used.add(preference);
        call(preference, "setPersistent", false);
        call(preference, "setKey", PREFIX + key);
        call(preference, "setTitle", title);
        call(preference, "setSummary", summary);
        return preference;
    }

    private static Object category(Context context, Object parent,
                                   String key, String title)
        throws Exception {
        Object group = preference(context,
            "miuix.preference.PreferenceCategory", key, title, null);
        add(parent, group);
        return group;
    }

    private static Object navigation(Context context, Object parent,
                                     String page, String title,
                                     String summary)
        throws Exception {
        Object preference = preference(context,
            "miuix.preference.TextPreference", "nav." + page, title, null);
        if (summary != null) call(preference, "h", summary);
        listener(preference, "setOnPreferenceClickListener", args -> {
            openPage(context, page);
            return true;
        });
        add(parent, preference);
        return preference;
    }

    private static void openPage(Context context, String page) {
        Log.i("BrateVoSettings", "openPage " + page + " -> " + SUBPAGE);
        context.startActivity(new Intent()
            .setClassName("com.miui.securitycore", SUBPAGE)
            .putExtra(PAGE, page));
    }

    private static void information(Context context, Object parent,
                                    String key, String title,
                                    String summary)
        throws Exception {
        Object preference = preference(context,
            "miuix.preference.TextPreference", key, title, summary);
        call(preference, "setSelectable", false);
        add(parent, preference);
    }

    private static void listener(Object target, String method,
                                 Callback callback)
        throws Exception {
        Method setter = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (method.equals(candidate.getName())
                && candidate.getParameterTypes().length == 1) {
                setter = candidate;
                break;
            }
        }
        if (setter == null) throw new NoSuchMethodException(method);
        Class<?> type = setter.getParameterTypes()[0];
        setter.invoke(target, Proxy.newProxyInstance(loader, new Class[] {type},
            (proxy, invokedMethod, args) -> {
                if ("equals".equals(invokedMethod.getName())) return proxy == args[0];
                if ("hashCode".equals(invokedMethod.getName()))
                    return System.identityHashCode(proxy);
                if ("toString".equals(invokedMethod.getName()))
                    return "BrateVoPreferenceListener";
                try {
                    return callback.invoke(args);
                } catch (Throwable error) {
                    Log.w("BrateVoSettings", "Preference action failed", error);
                    return false;
                }
            }));
    }

    private static Object call(Object target, String method,
                               Object... arguments) {
        return XposedHelpers.callMethod(target, method, arguments);
    }

    private static void add(Object parent, Object preference) {
        if (refreshing != null) {
            int order = refreshing.orders.getOrDefault(parent, 0);
            refreshing.orders.put(parent, order + 1);
            call(preference, "setOrder", order);
            Object oldParent = call(preference, "getParent");
            if (oldParent != null && oldParent != parent) {
                long id = ((Number) call(preference, "getId")).longValue();
                call(oldParent, "k", preference);
                call(parent, "g", preference);
                XposedHelpers.setLongField(preference, "mId", id);
                return;
            }
        }
        call(parent, "g", preference);
    }

    private static void refreshList(Object fragment) {
        View list = (View) call(fragment, "getListView");
        if (list == null) return;
        list.post(() -> {
            list.requestLayout();
            list.invalidate();
            list.sendAccessibilityEvent(
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
    }

    private static void refreshPage(Object fragment, String page)
        throws Exception {
        PageRefresh pending = new PageRefresh();
        pending.collect(call(fragment, "getPreferenceScreen"));
        unbind(fragment);
        refreshing = pending;
        try {
            createPage(fragment, page);
            for (Object old : pending.old.values()) {
                if (pending.used.contains(old)) continue;
                Object parent = call(old, "getParent");
                if (parent != null) call(parent, "k", old);
            }
        } finally {
            refreshing = null;
        }
        refreshList(fragment);
    }

    private static Activity activity(Object fragment) {
        return (Activity) call(fragment, "getActivity");
    }

    private static void setTitle(Object fragment, String title) {
        Activity activity = activity(fragment);
        if (activity == null) return;
        activity.setTitle(title);
        activity.setTaskDescription(
            new ActivityManager.TaskDescription("手写笔"));
    }

    private interface Callback {
        Object invoke(Object[] arguments);
    }

    private static final class PageRefresh {
        final Map<String, Object> old = new LinkedHashMap<>();
        final Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Object, Integer> orders = new IdentityHashMap<>();

        void collect(Object group) throws Exception {
            Field children = loader.loadClass("androidx.preference.PreferenceGroup")
                .getDeclaredField("c");
            children.setAccessible(true);
            for (Object child : new ArrayList<>((List<?>) children.get(group))) {
                String key = (String) call(child, "getKey");
                if (key != null) old.put(key, child);
                try {
                    if (loader.loadClass("androidx.preference.PreferenceGroup")
                        .isInstance(child)) {
                        collect(child);
                    }
                } catch (ClassNotFoundException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
    }

    static final class Binding implements ConfigClient.Listener {
        final Context context;
        final ArrayList<Consumer<ConfigSnapshot>> updates = new ArrayList<>();
        String nextPage;
        boolean rebuildPosted;
        Runnable catalogChanged;
        GuideDemo demo;

        Binding(Context context) { this.context = context; }

        @Override public void changed(ConfigSnapshot state) {
            for (Consumer<ConfigSnapshot> update : updates) update.accept(state);
        }
    }

    private static boolean validPage(String page) {
        if (page == null) return false;
        if (Arrays.asList(ProBindings.KEYS).contains(page)) return true;
        if (List.of("ring", "preview", "keys", "pro", "rules",
                "guide", "content", "addContent", "selectContent",
                "addProfile", "official", "templates",
                "addTemplate").contains(page)
            || page.matches("button[12](Short|Long|Double)")
            || Arrays.asList(ConfigSpec.PRO_GESTURES).contains(page)) {
            return true;
        }
        if (page.startsWith("replace:")) {
            return RingContent.validId(page.substring(8));
        }
        if (page.startsWith("position:")) {
            return RingContent.validId(page.substring(9));
        }
        if (page.startsWith("item:")) {
            return RingContent.validId(page.substring(5));
        }
        if (page.startsWith("profile:")) {
            return RingContent.validId(page.substring(8))
                && !RingContent.isAction(page.substring(8));
        }
        if (page.startsWith("saveAsTemplate:")) {
            return RingContent.validId(page.substring(15))
                && !RingContent.isAction(page.substring(15));
        }
        if (page.startsWith("profileMode:")) {
            return RingContent.validId(page.substring(12))
                && !RingContent.isAction(page.substring(12));
        }
        if (page.startsWith("copyProfile:")) {
            return RingContent.validId(page.substring(12))
                && !RingContent.isAction(page.substring(12));
        }
        if (page.startsWith("copyTarget:")) {
            String[] parts = page.split(":");
            return parts.length == 3 && !parts[1].equals(parts[2])
                && RingContent.validId(parts[1])
                && !RingContent.isAction(parts[1])
                && RingContent.validId(parts[2])
                && !RingContent.isAction(parts[2]);
        }
        if (page.startsWith("field:")) {
            String[] parts = page.split(":");
            return parts.length == 3 && RingContent.validId(parts[1])
                && parts[2].matches("[0-9]|1[0-9]|2[0-4]");
        }
        if (page.startsWith("template:")) {
            return AppProfiles.templateId(page.substring(9));
        }
        if (page.startsWith("templateField:")) {
            String[] parts = page.split(":");
            return parts.length == 3 && AppProfiles.templateId(parts[1])
                && parts[2].matches("[0-9]|1[0-9]|2[0-4]");
        }
        return false;
    }

    private static String parent(String page) {
        if (page == null) return null;
        if (page.equals("content")) return "ring";
        if (page.equals("addContent")) return "ring";
        if (page.startsWith("item:")) return "content";
        if (page.equals("selectContent")) return "content";
        if (page.startsWith("replace:")) {
            return "item:" + page.substring(8);
        }
        if (page.startsWith("position:")) {
            return "item:" + page.substring(9);
        }
        if (page.equals("addProfile") || page.startsWith("profile:")) {
            return "rules";
        }
        if (page.startsWith("field:")) {
            return "profile:" + page.split(":")[1];
        }
        if (page.startsWith("profileMode:")) {
            return "profile:" + page.substring(12);
        }
        if (page.startsWith("copyProfile:")) {
            return "profile:" + page.substring(12);
        }
        if (page.startsWith("saveAsTemplate:")) {
            return "profile:" + page.substring(15);
        }
        if (page.startsWith("copyTarget:")) {
            return "copyProfile:" + page.split(":")[1];
        }
        if (page.equals("templates") || page.equals("addTemplate")) {
            return "rules";
        }
        if (page.startsWith("templateField:")) {
            return "template:" + page.split(":")[1];
        }
        if (page.startsWith("template:")) {
            return "templates";
        }
        if (page.startsWith("button")) return "keys";
        if (Arrays.asList(ConfigSpec.PRO_GESTURES).contains(page)) {
            return "pro";
        }
        return Arrays.asList(ProBindings.KEYS).contains(page) ? "pro" : null;
    }

    private static String title(String page) {
        if (Arrays.asList(ProBindings.KEYS).contains(page)) {
            return ProBindings.TITLES[Arrays.asList(ProBindings.KEYS)
                .indexOf(page)];
        }
        if (page.startsWith("button")) {
            String press = page.endsWith("Short") ? "短按"
                : page.endsWith("Long") ? "长按" : "快速双击";
            return buttonName(page.charAt(6) - '0') + " · " + press;
        }
        if (Arrays.asList(ConfigSpec.PRO_GESTURES).contains(page)) {
            return "Pro · " + proTitle(Arrays.asList(
                ConfigSpec.PRO_GESTURES).indexOf(page));
        }
        if (page.startsWith("item:")) return "菜单项目";
        if (page.startsWith("replace:") || page.equals("selectContent")) {
            return "选择项目内容";
        }
        if (page.startsWith("position:")) return "排列位置";
        if (page.startsWith("profile:")) return "应用配置";
        if (page.startsWith("saveAsTemplate:")) return "保存为模板";
        if (page.startsWith("profileMode:")) return "配置方式";
        if (page.startsWith("copyProfile:")) return "复制到其他应用";
        if (page.startsWith("copyTarget:")) return "确认复制配置";
        if (page.startsWith("templateField:")) {
            return fieldTitle(Integer.parseInt(page.split(":")[2]));
        }
        if (page.startsWith("template:")) return "编辑模板";
        if (page.startsWith("field:")) {
            return fieldTitle(Integer.parseInt(page.split(":")[2]));
        }
        switch (page) {
            case "content": case "addContent": return "菜单内容";
            case "official": return "灵感速记";
            case "preview": return "笔尖预览";
            case "pro": return "焦点笔 Pro";
            case "keys": return "全局按键设置";
            case "ring": return "弧形菜单";
            case "debug": return "界面预览机型";
            case "guide": return "使用指南";
            case "rules": return "应用配置文件";
            case "addProfile": return "添加应用配置";
            case "templates": return "配置模板";
            case "saveAsTemplate": return "保存为模板";
            case "addTemplate": return "创建模板";
            default: return "焦点笔增强";
        }
    }

    private static String uniqueTemplateId(AppProfiles profiles,
                                           String name) {
        String base = "template_" + Integer.toHexString(name.hashCode());
        if (!AppProfiles.templateId(base)) base = "template_1";
        String id = base;
        for (int index = 2; profiles.template(id) != null; index++) {
            id = base + "_" + index;
        }
        return id;
    }

    private static String buttonName(int button) {
        switch (button) {
            case 1: return "速记键";
            case 2: return "截图键";
            case 3: return "焦点键";
            default: throw new IllegalArgumentException("Unknown pen button");
        }
    }

    private static void bind(Object fragment, Binding binding) {
        bindings.put(fragment, binding);
        config.add(binding);
    }

    private static void unbind(Object fragment) {
        Binding binding = bindings.remove(fragment);
        if (binding != null) {
            config.remove(binding);
            if (binding.catalogChanged != null) {
                SettingsAppCatalog.removeListener(binding.catalogChanged);
            }
            if (binding.demo != null) {
                binding.demo.dismiss();
                binding.demo = null;
            }
        }
    }

    private SettingsHooks() {}
}
