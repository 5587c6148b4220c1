/*
 * Opens the arc ring through the config provider's preview call, with both the input host and the
 * UI host running. It then checks the ring's items in order, and checks that tapping one closes
 * the ring and requests the matching stylus shortcut. The last part switches the module off and
 * checks that the same preview call then opens no ring.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class RingHostTest {
    @Test
    public void previewOpensTheRingAndATapSendsTheOfficialAction() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        ExampleRing.installApps(hosts.module);
        hosts.start(RuntimeBus.INPUT);
        hosts.start(RuntimeBus.UI);
        hosts.idle();
        // The provider reports through "sent" that the preview request went out. The idle that
        // follows lets it reach the UI host, where the ring window appears.
        assertTrue(hosts.module.getContentResolver().call(ConfigProvider.URI, "previewRing", null, null).getBoolean("sent"));
        hosts.idle();
        View ring = ExampleRing.window(hosts.context(RuntimeBus.UI));
        assertEquals(List.of("action:quick_note", "action:quick_creation", "action:partial_screenshot"), ExampleRing.items(ring));

        ShortCutActionsUtils.requested.clear();
        ExampleRing.tap(ring, "action:partial_screenshot");
        // 90 ms press feedback, then 100 ms until the action is sent to system_server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        hosts.idle();
        // The tapped item is requested under its stylus shortcut name, and the ring closes after
        // the tap.
        assertEquals(List.of("stylus_partial_screenshot"), ShortCutActionsUtils.requested);
        assertNull(ExampleRing.window(hosts.context(RuntimeBus.UI)));

        // The module switched off: the preview opens no ring.
        ExampleRing.set(hosts, ConfigSpec.ENABLED, false);
        hosts.module.getContentResolver().call(ConfigProvider.URI, "previewRing", null, null);
        hosts.idle();
        assertNull(ExampleRing.window(hosts.context(RuntimeBus.UI)));
    }
}
