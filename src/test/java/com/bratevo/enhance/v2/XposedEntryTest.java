package com.bratevo.enhance.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class XposedEntryTest {
    @Test
    public void systemServerStartsAndRunsOfficialActionsFromTheBus() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        hosts.start(RuntimeBus.INPUT);
        hosts.idle();
        assertTrue(hosts.runtimeStatus().getBoolean("input"));

        ShortCutActionsUtils.requested.clear();
        for (String id : new String[]{"action:partial_screenshot", "action:no_such_action"}) {
            Bundle args = new Bundle();
            args.putString("id", id);
            args.putBoolean("locked", false);
            assertTrue(hosts.send(RuntimeBus.UI, RuntimeBus.INPUT, "officialAction", args));
            hosts.idle();
        }
        assertEquals(List.of("stylus_partial_screenshot"), ShortCutActionsUtils.requested);
    }
}
