/*
 * The pen apps the settings pages list: PenAppCatalog's installed packages with their labels,
 * read off the main thread on the first initialize and again whenever a package is added, removed
 * or changed. Each read that differs from the last publishes a new Snapshot on the main thread and
 * then runs the listeners there; pages compare snapshots by identity.
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class SettingsAppCatalog {
    static final class Snapshot {
        private final Map<String, String> labels;
        private final boolean ready;

        Snapshot(Map<String, String> labels, boolean ready) {
            this.labels = labels;
            this.ready = ready;
        }

        Collection<String> packages() { return labels.keySet(); }
        String label(String pkg) { return labels.getOrDefault(pkg, pkg); }
        boolean contains(String pkg) { return labels.containsKey(pkg); }
        /** False until the first read has finished. */
        boolean ready() { return ready; }
        /** Any package's icon, listed or not (MenuIcons asks for the apps behind actions too). */
        Drawable icon(Context context, String pkg) {
            return AppIconResolver.INSTANCE.iconForPackage(context, pkg);
        }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static volatile Snapshot current = new Snapshot(Map.of(), false);
    private static Context context;

    static synchronized void initialize(Context caller) {
        if (context != null) return;
        Context app = caller.getApplicationContext();
        context = app != null ? app : caller;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) { load(); }
        }, filter);
        load();
    }

    static Snapshot snapshot() { return current; }

    static void addListener(Runnable listener) { listeners.addIfAbsent(listener); }

    static void removeListener(Runnable listener) { listeners.remove(listener); }

    private static void load() {
        new Thread(() -> {
            Map<String, String> labels = new LinkedHashMap<>();
            try {
                for (String pkg : PenAppCatalog.installed(context)) {
                    labels.put(pkg, MenuEntry.label(context, pkg));
                }
            } catch (RuntimeException error) {
                Log.w("BrateVoSettings", "Application list unavailable", error);
            }
            Map<String, String> read = Collections.unmodifiableMap(labels);
            main.post(() -> {
                if (current.ready && current.labels.equals(read)) return;
                current = new Snapshot(read, true);
                for (Runnable listener : listeners) listener.run();
            });
        }, "BrateVoApps").start();
    }

    private SettingsAppCatalog() {}
}
