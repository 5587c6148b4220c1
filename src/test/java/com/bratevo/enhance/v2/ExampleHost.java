package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.DisplayMetrics;
import android.view.InputChannel;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerPolicyConstants.PointerEventListener;

import com.xiaomi.touchservice.pencilengine.PencilEngineManagerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Plays the Xposed framework and the four hosts of the hooked code under Robolectric. Each host is
 * an installed FLAG_SYSTEM package with its uid, its own context and class loader; its provider
 * calls reach the module's one ConfigProvider as over Binder (its package and uid as the caller),
 * and the runtime endpoints it is handed carry its uid to the peer. Classes using it run with
 * {@code @Config(shadows = ExampleHost.Calls.class)}.
 */
final class ExampleHost {
    /** The hosts in start order, with their uids. */
    static final Map<String, Integer> UIDS = new LinkedHashMap<>();
    static {
        UIDS.put(RuntimeBus.INPUT, 1000);
        UIDS.put(RuntimeBus.UI, 10030);
        UIDS.put(RuntimeBus.MOTION, 1000);
        UIDS.put(RuntimeBus.SETTINGS, 1000);
    }

    final Application module = RuntimeEnvironment.getApplication();
    final IXposedHookLoadPackage entry;
    private final Map<String, Context> contexts = new HashMap<>();
    private final Map<String, ClassLoader> loaders = new HashMap<>();
    /** Each host's own runtime endpoint, as it registered it. */
    private final Map<String, IBinder> endpoints = new ConcurrentHashMap<>();
    /** Each runtime event a host sent to a peer, as "from>to event" (motion with its action). */
    final List<String> sent = new CopyOnWriteArrayList<>();
    /** system_server's window manager ("window"), once system_server started. */
    private Object window;
    /** An input channel's receiver in each app host, through which the framework hands it input. */
    private final Map<String, InputEventReceiver> receivers = new HashMap<>();
    private int sequence;
    /** The run's harness, whose hosts' other contexts (their activities') call as the host too. */
    private static ExampleHost current;

    ExampleHost() throws Exception {
        // The phone's system properties: HyperOS 3, as the module's hosts require.
        ShadowSystemProperties.override("ro.mi.os.version.code", "3");
        ShadowSystemProperties.override("ro.mi.os.version.name", "OS3.0");
        for (String host : UIDS.keySet()) {
            PackageInfo info = new PackageInfo();
            info.packageName = host;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = host;
            info.applicationInfo.uid = UIDS.get(host);
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            // A stand-in host with resources of its own (stubs/<host>/) has its APK beside the module's.
            File apk = new File(new File(module.getApplicationInfo().sourceDir).getParent(), host + ".ap_");
            if (apk.exists()) info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
            shadowOf(module.getPackageManager()).installPackage(info);
        }
        // touchservice's pencil engine: a bind to it connects with the stand-in service's binder.
        shadowOf(module).setComponentNameAndServiceForBindService(new ComponentName(RuntimeBus.MOTION,
                PencilEngineManagerService.class.getName()), new PencilEngineManagerService().onBind(null));
        for (String host : UIDS.keySet()) {
            // system_server runs in the system context; the others in their own package contexts.
            Context base = RuntimeBus.INPUT.equals(host)
                    ? ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()
                    : module.createPackageContext(host, 0);
            contexts.put(host, new HostContext(base, host));
            loaders.put(host, new HostLoader(getClass().getClassLoader()));
        }
        // As the framework does: the first class named in assets/xposed_init, from the module.
        String name;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                module.getAssets().open("xposed_init")))) {
            name = in.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .findFirst().orElseThrow();
        }
        entry = (IXposedHookLoadPackage) Class.forName(name, true, getClass().getClassLoader())
                .getDeclaredConstructor().newInstance();
        current = this;
    }

    Context context(String host) {
        return contexts.get(host);
    }

    Class<?> hostClass(String host, String name) throws ClassNotFoundException {
        return loaders.get(host).loadClass(name);
    }

    /** The framework loading the module into host, then the host's own start calls. */
    void start(String host) throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = param.processName = host;
        param.classLoader = loaders.get(host);
        param.appInfo = module.getPackageManager().getApplicationInfo(host, 0);
        param.isFirstApplication = true;
        // A new system_server: the laser bridge an earlier run in this JVM installed left with its process.
        if (RuntimeBus.INPUT.equals(host)) ReflectionHelpers.setStaticField(LaserMotionBridge.class, "installed", null);
        entry.handleLoadPackage(param);
        if (RuntimeBus.INPUT.equals(host)) {
            // The window manager is published before systemReady. ServiceManager.addService does
            // nothing under Robolectric, whose shadow serves "window" from this cache; the stand-in
            // keeps the framework's own IWindowManager for WindowManagerGlobal.
            Object services = ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowServiceManager.class,
                    "binderServices").get("window");
            Binder cached = ReflectionHelpers.callInstanceMethod(services, "getBinder");
            window = hostClass(host, "com.android.server.wm.WindowManagerService").getConstructor().newInstance();
            ((Binder) window).attachInterface(cached.queryLocalInterface("android.view.IWindowManager"),
                    "android.view.IWindowManager");
            ReflectionHelpers.setField(services, "cachedBinder", window);
            Class<?> service = hostClass(host, "com.android.server.am.ActivityManagerService");
            Class<?> trace = hostClass(host, "com.android.server.utils.TimingsTraceAndSlog");
            XposedBridge.invokeHooked(service.getMethod("systemReady", Runnable.class, trace),
                    service.getConstructor(Context.class).newInstance(context(host)), null,
                    trace.getConstructor().newInstance());
        } else {
            Application app = new Application();
            XposedHelpers.callMethod(app, "attach", context(host));
            XposedBridge.invokeHooked(Instrumentation.class.getMethod("callApplicationOnCreate",
                    Application.class), new Instrumentation(), app);
        }
    }

    /** Sends a runtime event from one host to another's endpoint, as RuntimeBus.send does. */
    boolean send(String from, String to, String event, Bundle body) throws RemoteException {
        IBinder endpoint = endpoints.get(to);
        if (endpoint == null) return false;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(RuntimeBus.DESCRIPTOR);
            data.writeString(event);
            data.writeBundle(body);
            return as(from, () -> endpoint.transact(IBinder.FIRST_CALL_TRANSACTION, data, null,
                    IBinder.FLAG_ONEWAY));
        } finally {
            data.recycle();
        }
    }

    /**
     * An input event reaching host, handed on as the framework does: in system_server by the window
     * manager to its pointer listeners, in an app host by an input channel's receiver of that process
     * (InputEventReceiver.dispatchInputEvent, which native code calls).
     */
    void input(String host, MotionEvent event) throws Throwable {
        if (RuntimeBus.INPUT.equals(host)) {
            for (Object listener : (List<?>) XposedHelpers.getObjectField(window, "listeners"))
                ((PointerEventListener) listener).onPointerEvent(event);
            return;
        }
        InputEventReceiver receiver = receivers.computeIfAbsent(host, name ->
                new InputEventReceiver(new InputChannel(), Looper.getMainLooper()) {
                    @Override public void onInputEvent(InputEvent ignored) {}
                });
        XposedBridge.invokeHooked(InputEventReceiver.class.getDeclaredMethod("dispatchInputEvent", int.class,
                InputEvent.class), receiver, ++sequence, event);
    }

    /** The overlay window with this title added through context's window manager, or null. */
    static View window(Context context, String title) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        for (View view : wm.getViews())
            if (title.contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) return view;
        return null;
    }

    /** The view drawn into a bitmap, at the screen's size when it has not been laid out. */
    static Bitmap draw(View view) {
        if (view.getWidth() == 0) {
            DisplayMetrics screen = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void png(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A one-pointer sample now: a stylus (device 7) or a finger (device 3) on the touch screen. */
    static MotionEvent sample(int action, int tool, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        boolean stylus = tool == MotionEvent.TOOL_TYPE_STYLUS;
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, stylus ? 7 : 3, 0,
                stylus ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The module app's own runtimeStatus call. */
    Bundle runtimeStatus() {
        return module.getContentResolver().call(ConfigProvider.URI, "runtimeStatus", null, null);
    }

    /** Runs what the hosts' threads and the main thread have queued, until all are idle. */
    void idle() {
        for (int round = 0; round < 20; round++) {
            boolean ran = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!looper.getThread().isAlive() || shadow.isIdle()) continue;
                shadow.idle();
                ran = true;
            }
            if (!ran) return;
        }
    }

    private interface Call<T> {
        T run() throws RemoteException;
    }

    /** Runs call on this thread with host's uid as the Binder caller. */
    private static <T> T as(String host, Call<T> call) throws RemoteException {
        int uid = UIDS.get(host);
        ShadowBinder.CallingIdentity previous = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(uid).setPid(uid)
                        .setUserHandle(UserHandle.getUserHandleForUid(uid)).build());
        try {
            return call.run();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(previous);
        }
    }

    private final class HostContext extends ContextWrapper {
        private final ContentResolver resolver;

        HostContext(Context base, String host) {
            super(base);
            resolver = new HostResolver(this, host);
        }

        @Override public ContentResolver getContentResolver() {
            return resolver;
        }

        @Override public Context getApplicationContext() {
            return this;
        }
    }

    /** A host's resolver: its calls go to the provider's Binder side with the host as caller. */
    private final class HostResolver extends ContentResolver {
        private final String host;

        HostResolver(Context context, String host) {
            super(context);
            this.host = host;
        }

        Bundle route(Uri uri, String method, String arg, Bundle extras) {
            IContentProvider provider = acquireProvider(null, uri.getAuthority());
            AttributionSource caller = new AttributionSource(UIDS.get(host), host, null);
            try {
                Bundle reply = as(host, () -> provider.call(caller, uri.getAuthority(), method, arg, extras));
                if (RuntimeBus.REGISTER.equals(method)) {
                    endpoints.put(host, extras.getBinder("endpoint"));
                    for (String peer : new ArrayList<>(reply.keySet())) reply.putBinder(peer, handle(peer, reply.getBinder(peer)));
                }
                return reply;
            } catch (RemoteException died) {
                return null;
            }
        }

        /** A peer endpoint as this host holds it: a transaction through it comes from this host. */
        private IBinder handle(String name, IBinder peer) {
            return new Binder() {
                @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                        throws RemoteException {
                    data.enforceInterface(RuntimeBus.DESCRIPTOR);
                    String event = data.readString();
                    Bundle body = data.readBundle(getClass().getClassLoader());
                    sent.add(host + ">" + name + " " + event + ("motion".equals(event)
                            ? " " + MotionEvent.actionToString(body.getInt("action")) : ""));
                    return as(host, () -> peer.transact(code, data, reply, flags));
                }
            };
        }

        @Override protected IContentProvider acquireProvider(Context context, String authority) {
            return ShadowContentResolver.getProvider(Uri.parse("content://" + authority))
                    .getIContentProvider();
        }

        @Override public boolean releaseProvider(IContentProvider provider) {
            return true;
        }

        @Override protected IContentProvider acquireUnstableProvider(Context context, String authority) {
            return acquireProvider(context, authority);
        }

        @Override public boolean releaseUnstableProvider(IContentProvider provider) {
            return true;
        }

        @Override public void unstableProviderDied(IContentProvider provider) {}
    }

    /**
     * Robolectric calls a provider directly; a host's calls go the Binder way instead, also those
     * through another context in the host's package (a host activity's).
     */
    @Implements(ContentResolver.class)
    public static class Calls extends ShadowContentResolver {
        @RealObject private ContentResolver resolver;

        @Implementation
        @Override protected Bundle call(Uri uri, String method, String arg, Bundle extras) {
            if (resolver instanceof HostResolver) return ((HostResolver) resolver).route(uri, method, arg, extras);
            String host = ReflectionHelpers.<Context>getField(resolver, "mContext").getPackageName();
            return current != null && current.contexts.containsKey(host)
                    ? ((HostResolver) current.context(host).getContentResolver()).route(uri, method, arg, extras)
                    : super.call(uri, method, arg, extras);
        }
    }

    /**
     * A host's class loader. Stand-ins named like system_server classes, which android-all also
     * holds (com.android.server.*), are defined here from the test class path; every other class
     * comes from the test's loader.
     */
    private static final class HostLoader extends ClassLoader {
        HostLoader(ClassLoader parent) {
            super(parent);
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("com.android.server.")) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try {
                    for (URL url : Collections.list(getParent().getResources(name.replace('.', '/') + ".class"))) {
                        if (!"file".equals(url.getProtocol())) continue;
                        try (InputStream in = url.openStream()) {
                            byte[] bytes = in.readAllBytes();
                            return defineClass(name, bytes, 0, bytes.length);
                        }
                    }
                } catch (java.io.IOException error) {
                    throw new ClassNotFoundException(name, error);
                }
                return super.loadClass(name, resolve);
            }
        }
    }
}
