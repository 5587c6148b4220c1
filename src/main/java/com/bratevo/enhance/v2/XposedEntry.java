/*
 * The Xposed entry, named in assets/xposed_init. The framework calls handleLoadPackage once for
 * each package in scope, and each host starts its parts at a public framework hook point:
 * system_server when ActivityManagerService.systemReady has run, an app once its Application is
 * created (Instrumentation.callApplicationOnCreate). A part whose start fails is logged and undone,
 * so its host keeps its native behavior.
 */
package com.bratevo.enhance.v2;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public final class XposedEntry implements IXposedHookLoadPackage {
    /** Last "uiState" SystemUI published (ready, ring, hold, button), for the pen-key routing. */
    static volatile Bundle uiState = new Bundle();

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        switch (lpparam.packageName) {
            case RuntimeBus.INPUT:
                system(lpparam.classLoader);
                break;
            case RuntimeBus.UI:
                start(RuntimeBus.UI, "application hook", () -> onApplication(lpparam, app ->
                        start(RuntimeBus.UI, "ring", () -> withClient(app, client ->
                                new RingHost(app, lpparam.classLoader, client)))));
                break;
            case RuntimeBus.SETTINGS:
                start(RuntimeBus.SETTINGS, "application hook", () -> onApplication(lpparam, app ->
                        start(RuntimeBus.SETTINGS, "settings pages", () -> withClient(app, client ->
                                SettingsHooks.install(app, lpparam.classLoader, client)))));
                break;
            case RuntimeBus.MOTION:
                // touchservice's stylus samples for SystemUI's ring and preview, through MotionListenerBridge.
                start(RuntimeBus.MOTION, "application hook", () -> onApplication(lpparam, app ->
                        start(RuntimeBus.MOTION, "pen motion", () -> withClient(app, client ->
                                new PenMotionHost(app, client)))));
                break;
            default:
                break;
        }
    }

    private static void system(ClassLoader loader) {
        start(RuntimeBus.INPUT, "official actions", () -> OfficialPenActions.initialize(loader));
        // Before MIUI first makes its laser controller: from then on the bridge hands out its own.
        start(RuntimeBus.INPUT, "laser bridge", () -> LaserMotionBridge.install(loader, PenPresentation.create()));
        start(RuntimeBus.INPUT, "system-ready hook", () -> XposedHelpers.findAndHookMethod(
                loader.loadClass("com.android.server.am.ActivityManagerService"), "systemReady",
                Runnable.class, "com.android.server.utils.TimingsTraceAndSlog", new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // The system context: PackageManager and the provider are up by now.
                        systemReady((Context) XposedHelpers.getObjectField(param.thisObject, "mContext"), loader);
                    }
                }));
    }

    private static void systemReady(Context context, ClassLoader loader) {
        // The presentation overlay belongs to the main thread.
        new Handler(Looper.getMainLooper()).post(() ->
                start(RuntimeBus.INPUT, "presentation window", () -> PenPresentation.attach(context)));
        start(RuntimeBus.INPUT, "runtime bus", () -> withClient(context, client -> {
            RuntimeBus[] bus = new RuntimeBus[1];
            bus[0] = new RuntimeBus(context, (event, body) -> {
                if ("officialAction".equals(event)) {
                    if (!OfficialPenActions.run(context, body.getString("id")))
                        bus[0].send(RuntimeBus.UI, "actionError", new Bundle());
                } else if ("uiState".equals(event)) {
                    uiState = body;
                }
            }, client::refresh);
            start(RuntimeBus.INPUT, "pencil engine connection", () -> new PenMotionConnection(context, client));
            start(RuntimeBus.INPUT, "pen motion", () -> new SystemPenMotion(context, client, bus[0]));
            start(RuntimeBus.INPUT, "pen keys", () -> PenKeyRouter.install(context, loader, client, bus[0]));
        }));
    }

    interface Part {
        void start(ConfigClient client) throws Throwable;
    }

    /** Starts a part with its own ConfigClient, closed again when the start fails. */
    private static void withClient(Context context, Part part) throws Throwable {
        ConfigClient client = new ConfigClient(context);
        try {
            part.start(client);
        } catch (Throwable error) {
            client.close();
            throw error;
        }
    }

    /** Runs start once the Application of lpparam's package is created, on the main thread. */
    static void onApplication(XC_LoadPackage.LoadPackageParam lpparam, Consumer<Application> start)
            throws NoSuchMethodException {
        XC_MethodHook.Unhook[] hook = new XC_MethodHook.Unhook[1];
        hook[0] = XposedBridge.hookMethod(Instrumentation.class.getMethod("callApplicationOnCreate",
                Application.class), new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                Application app = (Application) param.args[0];
                // A process may create the Applications of other packages too.
                if (!lpparam.packageName.equals(app.getPackageName())) return;
                hook[0].unhook();
                start.accept(app);
            }
        });
    }

    interface Start {
        void run() throws Throwable;
    }

    /** Runs one part's start; a failure is logged and leaves the host as it was. */
    static void start(String host, String part, Start start) {
        try {
            start.run();
            XposedBridge.log("BrateVo " + host + ": " + part + " started");
        } catch (Throwable error) {
            XposedBridge.log("BrateVo " + host + ": " + part + " failed; native behavior retained");
            XposedBridge.log(error);
        }
    }
}
