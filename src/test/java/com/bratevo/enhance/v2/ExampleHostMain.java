package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The README's start command for the hooked code (not one of the tests):
 * mvn -B -q test -Dtest=ExampleHostMain -Dsurefire.failIfNoSpecifiedTests=false
 * Loads the module into the four stand-in hosts, prints each host's start (the entry's log lines),
 * the runtime endpoints registered, and what system_server did for SystemUI's officialAction events.
 * Then the module app's previewRing opens SystemUI's ring, and a tap on an item runs its action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class ExampleHostMain {
    @Test
    public void run() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        for (String host : ExampleHost.UIDS.keySet()) {
            System.out.println("== " + host + " (uid " + ExampleHost.UIDS.get(host) + ")");
            hosts.start(host);
            hosts.idle();
        }
        Bundle status = hosts.runtimeStatus();
        String[] keys = {"input", "ui", "motion", "settings"};
        String[] names = ExampleHost.UIDS.keySet().toArray(new String[0]);
        System.out.println("== runtimeStatus");
        for (int i = 0; i < keys.length; i++) {
            System.out.println(names[i] + ": " + (status.getBoolean(keys[i])
                    ? "runtime endpoint registered, version " + status.getString(keys[i] + "Version")
                    : "no runtime endpoint"));
        }
        System.out.println("== officialAction from " + RuntimeBus.UI + " to " + RuntimeBus.INPUT);
        for (String id : new String[]{"action:partial_screenshot", "action:no_such_action"}) {
            Bundle args = new Bundle();
            args.putString("id", id);
            args.putBoolean("locked", false);
            int before = ShortCutActionsUtils.requested.size();
            boolean accepted = hosts.send(RuntimeBus.UI, RuntimeBus.INPUT, "officialAction", args);
            hosts.idle();
            System.out.println(id + ": " + (accepted ? "accepted" : "refused") + ", ShortCutActionsUtils asked for "
                    + ShortCutActionsUtils.requested.subList(before, ShortCutActionsUtils.requested.size()));
        }
        System.out.println("== ring: previewRing from the module app, then a tap on partial screenshot");
        ExampleRing.installApps(hosts.module);
        hosts.module.getContentResolver().call(ConfigProvider.URI, "previewRing", null, null);
        hosts.idle();
        View ring = ExampleRing.window(hosts.context(RuntimeBus.UI));
        System.out.println("ring window " + (ring == null ? "not added" : "added with " + ExampleRing.items(ring)));
        if (ring != null) {
            int before = ShortCutActionsUtils.requested.size();
            ExampleRing.tap(ring, "action:partial_screenshot");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            hosts.idle();
            System.out.println("tap: ShortCutActionsUtils asked for " + ShortCutActionsUtils.requested.subList(before,
                    ShortCutActionsUtils.requested.size()) + ", ring window " + (ExampleRing.window(hosts.context(RuntimeBus.UI)) == null ? "removed" : "still added"));
        }
    }
}
