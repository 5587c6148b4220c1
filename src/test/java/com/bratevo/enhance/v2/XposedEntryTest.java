/*
 * Runs XposedEntry with ExampleHost's shadows. Loading an unrelated package must add no hook and
 * print nothing to System.err. An unknown official action sent from SystemUI to the input host
 * must request no shortcut function and return an actionError to SystemUI.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class XposedEntryTest {
    @Test
    public void aPackageOutsideTheFourStartsNothing() {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = param.processName = "com.example.reader";
        param.classLoader = getClass().getClassLoader();
        // XposedBridge's static hook map; its size before and after shows whether anything was
        // hooked.
        Map<?, ?> hooks = ReflectionHelpers.getStaticField(XposedBridge.class, "hooks");
        int before = hooks.size();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            new XposedEntry().handleLoadPackage(param);
        } finally {
            // Restored in finally so a failure cannot leave stderr redirected for later tests.
            System.setErr(err);
        }
        assertEquals("", log.toString());
        assertEquals(before, hooks.size());
    }

    @Test
    public void anUnknownOfficialActionSendsActionErrorToSystemUi() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        // SystemUI first, so system_server's registration already returns SystemUI's endpoint.
        hosts.start(RuntimeBus.UI);
        hosts.start(RuntimeBus.INPUT);
        hosts.idle();
        // Drops what startup recorded, so the checks see only this send.
        ShortCutActionsUtils.requested.clear();
        hosts.sent.clear();
        Bundle args = new Bundle();
        args.putString("id", "action:no_such_action");
        args.putBoolean("locked", false);
        // send is expected to report delivery even though the action itself fails.
        assertTrue(hosts.send(RuntimeBus.UI, RuntimeBus.INPUT, "officialAction", args));
        hosts.idle();
        assertEquals(List.of(), ShortCutActionsUtils.requested);
        // Entries of sent read 'from>to message'.
        assertTrue(hosts.sent.toString(), hosts.sent.contains(RuntimeBus.INPUT + ">" + RuntimeBus.UI + " actionError"));
    }
}
