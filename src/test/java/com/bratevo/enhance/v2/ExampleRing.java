package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.robv.android.xposed.XposedHelpers;

/**
 * The ring in the example host: the phone's note apps and other apps, SystemUI's ring window, pen
 * samples from system_server, pen taps on the window, setting changes and a screenshot.
 */
final class ExampleRing {
    private ExampleRing() {}

    /** Stand-ins for the apps behind quick note and quick creation: an activity taking their intent. */
    static void installApps(Context context) throws Exception {
        for (String id : new String[]{"action:quick_note", "action:quick_creation"}) {
            Intent intent = MenuEntry.noteIntent(id);
            ComponentName activity = new ComponentName(intent.getPackage(), intent.getPackage() + ".Editor");
            IntentFilter filter = new IntentFilter(intent.getAction());
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(intent.getType());
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }

    /** SystemUI's ring overlay window, or null when none is added. */
    static View window(Context context) {
        return ExampleHost.window(context, "BrateVoRing");
    }

    /** Where SystemUI's pen-tip preview is drawn ("at x,y"), or "hidden" without a hover preview. */
    static String preview(Context context) {
        View window = window(context);
        Object ring = window == null ? null : XposedHelpers.getObjectField(window, "this$0");
        if (ring == null || !(boolean) XposedHelpers.getObjectField(ring, "hover")) return "hidden";
        return "at " + Math.round((float) XposedHelpers.getObjectField(ring, "tipX")) + ","
                + Math.round((float) XposedHelpers.getObjectField(ring, "tipY"));
    }

    /** The ids of the items the open ring shows, in order. */
    static List<String> items(View window) {
        List<String> ids = new ArrayList<>();
        for (Object entry : (List<?>) XposedHelpers.getObjectField(XposedHelpers.getObjectField(window, "this$0"), "entries"))
            ids.add(((MenuEntry) entry).id);
        return ids;
    }

    /** A pen tap (down, up) on the centre of item id. */
    static void tap(View window, String id) {
        float[] at = at(window, id);
        tap(window, at[0], at[1]);
    }

    /** A pen tap (down, up) at x, y of the window (the screen's coordinates). */
    static void tap(View window, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The centre of item id, or of the ring for null. */
    static float[] at(View window, String id) {
        RingLayout layout = (RingLayout) XposedHelpers.getObjectField(host(window), "layout");
        if (id == null) return new float[]{layout.x, layout.y};
        int index = items(window).indexOf(id);
        return new float[]{layout.itemX(index), layout.itemY(index)};
    }

    /** Whether the ring is open, and the item it has selected. */
    static boolean open(View window) {
        return (Boolean) XposedHelpers.callMethod(XposedHelpers.getObjectField(host(window), "session"), "active");
    }

    static String selection(View window) {
        return (String) XposedHelpers.callMethod(XposedHelpers.getObjectField(host(window), "session"), "selection");
    }

    private static Object host(View window) {
        return XposedHelpers.getObjectField(window, "this$0");
    }

    /** A pen sample as system_server forwards it to SystemUI (SystemPenMotion's keys), on the default display. */
    static void motion(ExampleHost hosts, int action, float x, float y) throws Exception {
        Bundle sample = new Bundle();
        sample.putInt("action", action);
        sample.putFloat("x", x);
        sample.putFloat("y", y);
        sample.putBoolean("orientationValid", false);
        sample.putFloat("orientation", 0f);
        sample.putLong("time", SystemClock.uptimeMillis());
        sample.putInt("device", 2);
        sample.putInt("display", Display.DEFAULT_DISPLAY);
        hosts.send(RuntimeBus.INPUT, RuntimeBus.UI, "motion", sample);
        hosts.idle();
    }

    /** A setting changed as the module's pages change it: prepareEdit, then its commit command. */
    static void set(ExampleHost hosts, String key, Object value) throws Exception {
        Bundle extras = new Bundle();
        ConfigStore.put(extras, "value", value);
        hosts.module.getContentResolver().call(ConfigProvider.URI, ConfigProvider.METHOD_PREPARE_EDIT, key, extras)
                .getParcelable("command", PendingIntent.class).send();
        hosts.idle();
    }

    /** An installed app with a launcher activity. */
    static void installApp(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The texts of the toasts shown after the first from. */
    static List<String> toasts(int from) {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : shown.subList(from, shown.size()))
            texts.add((String) XposedHelpers.getObjectField(Shadow.extract(toast), "text"));
        return texts;
    }

    /**
     * Draws the ring window into a PNG (needs native graphics). The ring animates a selection from
     * the frame that first draws it, so one frame is drawn 400 ms before the one kept.
     */
    static void screenshot(View window, File file) throws Exception {
        Bitmap bitmap = ExampleHost.draw(window);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF7A8793);
        window.draw(canvas);
        ExampleHost.png(bitmap, file);
    }

    /** previewRing from the module app; prints the ring window's items, or the toasts shown instead. */
    static View previewRing(ExampleHost hosts, String state) {
        int toasts = shadowOf(hosts.module).getShownToasts().size();
        hosts.module.getContentResolver().call(ConfigProvider.URI, "previewRing", null, null);
        hosts.idle();
        View ring = window(hosts.context(RuntimeBus.UI));
        System.out.println(state + "previewRing: " + (ring == null ? "no ring window" : "ring window added with " + items(ring))
                + (toasts(toasts).isEmpty() ? "" : ", toasts " + toasts(toasts)));
        return ring;
    }

    /** A pen tap on item id (null: the ring's centre, outside the items) and what followed. */
    static void tapRing(ExampleHost hosts, View ring, String id) {
        int before = ShortCutActionsUtils.requested.size();
        float[] at = at(ring, id);
        tap(ring, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        hosts.idle();
        Intent started = shadowOf(hosts.module).getNextStartedActivity();
        System.out.println("tap " + (id == null ? "outside the items" : "on " + id) + ": ShortCutActionsUtils asked for "
                + ShortCutActionsUtils.requested.subList(before, ShortCutActionsUtils.requested.size())
                + ", app started " + (started == null ? "none" : started.getComponent().flattenToShortString())
                + ", ring " + (open(ring) ? "open" : "closed") + ", window "
                + (window(hosts.context(RuntimeBus.UI)) == null ? "removed" : "still added"));
    }
}
