/*
 * Loads the module into the settings host and drives its pages as a user would. The tests cover
 * committing the gesture-timing slider, removing a ring item from its editor, back navigation
 * between sub-pages, the guide's demo dialog, adding an app profile, and the installed pen-app
 * catalog. Config writes go through ConfigProvider and are read back with its getConfig call.
 * Before and after each test, freshProcess undoes the hook registrations and resets the module's
 * static catalog state, so no test inherits hooks or a loaded catalog from another. Background
 * loading is waited for with await, which polls while idling the main looper.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.preference.G;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.widget.SpeedSeekBarPreference;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class SettingsPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each test is a new host process: the module's statics from other tests go. */
    @Before
    @After
    public void freshProcess() {
        // Unhooking and clearing the list, then resetting installed, lets the next host start
        // register its hooks again instead of stacking a second set or skipping installation.
        List<XC_MethodHook.Unhook> hooks = ReflectionHelpers.getStaticField(SettingsHooks.class, "registrations");
        hooks.forEach(XC_MethodHook.Unhook::unhook);
        hooks.clear();
        ReflectionHelpers.setStaticField(SettingsHooks.class, "installed", false);
        ReflectionHelpers.setStaticField(SettingsAppCatalog.class, "context", null);
        // The catalog returns to no context and an empty snapshot built with false, which the
        // catalog test expects to read as not ready until initialize finishes.
        ReflectionHelpers.setStaticField(SettingsAppCatalog.class, "current",
                new SettingsAppCatalog.Snapshot(Map.of(), false));
    }

    @Test
    public void keysPageSliderCommitsThroughTheProvider() throws Throwable {
        ExampleHost hosts = settingsHost();
        PreferenceFragmentCompat page = ExampleGuide.page("keys");
        SpeedSeekBarPreference timing = (SpeedSeekBarPreference) page
                .findPreference("bratevo.v2.gestureTimingMs");
        // The row is inflated from the preference's own layout and bound through invokeHooked, so
        // the module's hook on onBindViewHolder runs and wires the slider.
        View row = LayoutInflater.from(page.getActivity()).inflate(timing.getLayoutResource(), null);
        XposedBridge.invokeHooked(SpeedSeekBarPreference.class.getDeclaredMethod(
                "onBindViewHolder", G.class), timing, new G(row));
        SeekBar bar = row.findViewById(android.R.id.progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The start and stop calls bracket the progress change the way a real drag does. The
        // stored value is checked only after the stop and an idle.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(200);
        drag.onStopTrackingTouch(bar);
        hosts.idle();

        Bundle stored = context.getContentResolver().call(ConfigProvider.URI, "getConfig", null, null);
        // Progress 200 is stored as 300 ms, so the bar's progress and the stored timing are not on
        // the same scale or origin.
        assertEquals(300, stored.getInt("gestureTimingMs"));
        // Revision 1 shows that this single commit was the only write, with no extra commits from
        // the intermediate progress change.
        assertEquals(1, stored.getLong("revision"));
        assertEquals(300, timing.getValue());
    }

    @Test
    public void ringEditorSlotOpensItsItemPageWhoseRemoveDropsTheItem() throws Throwable {
        ExampleHost hosts = settingsHost();
        PreferenceFragmentCompat ring = ExampleGuide.page("ring");
        Preference editor = ring.findPreference("bratevo.v2.ring.editor");
        View row = LayoutInflater.from(ring.getActivity()).inflate(editor.getLayoutResource(), null);
        XposedBridge.invokeHooked(Preference.class.getDeclaredMethod(
                "onBindViewHolder", G.class), editor, new G(row));
        ((ViewGroup) row.findViewWithTag("bratevo.ringEditor")).getChildAt(2).performClick();
        PreferenceFragmentCompat item = ExampleGuide.page(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity());
        ((Preference) item.findPreference("bratevo.v2.remove")).performClick();
        hosts.idle();

        Bundle stored = context.getContentResolver().call(ConfigProvider.URI, "getConfig", null, null);
        assertNull(RingContent.parse(stored.getString("ringContent")).find("action:quick_creation"));
        // After the remove, the item is absent from the stored ring content and two items remain.
        assertEquals(2, RingContent.parse(stored.getString("ringContent")).items.size());
    }

    @Test
    public void backOnASubPageShowsItsParentAndLeavesTheTopPage() throws Throwable {
        settingsHost();
        for (String[] pages : new String[][] {{"button1Short", "keys"},
                {"saveAsTemplate:com.miui.notes", "profile:com.miui.notes"}}) {
            // On a sub-page, the hooked finish does not close the activity. It rewrites the page
            // extra to the parent, for example button1Short to keys and a note template back to
            // its profile page.
            Activity page = ExampleGuide.page(pages[0]).getActivity();
            XposedBridge.invokeHooked(Activity.class.getDeclaredMethod("finish"), page);
            assertEquals(pages[1], page.getIntent().getStringExtra("bratevo.v2.page"));
            assertFalse(page.isFinishing());
        }
        Activity keys = ExampleGuide.page("keys").getActivity();
        // keys is a top page, so finish goes through and the activity is finishing.
        XposedBridge.invokeHooked(Activity.class.getDeclaredMethod("finish"), keys);
        assertTrue(keys.isFinishing());
    }

    @Test
    public void guideCardOpensItsDemoAndContinueClosesItOnTheLastPage() throws Throwable {
        settingsHost();
        GuideDemo demo = ExampleGuide.tap(ExampleGuide.page(), 1);
        // The demo opened by the guide card at index 1 has two pages. Continue moves from step 0
        // to step 1, relabels the button on the last page, and closes the demo when pressed there.
        assertEquals(2, ExampleGuide.pages(demo));
        assertEquals("打开弧形菜单", ExampleGuide.text(demo, "title_tv"));
        assertTrue(ExampleGuide.text(demo, "tip_tv").startsWith("速记键 · 长按：弧形菜单\n"));
        ExampleGuide.press(demo, "continue_bt");
        assertEquals(1, ExampleGuide.step(demo));
        assertEquals("点选项目", ExampleGuide.text(demo, "title_tv"));
        assertEquals("完成", ExampleGuide.text(demo, "continue_bt"));
        ExampleGuide.press(demo, "continue_bt");
        assertFalse(demo.isShowing());
    }

    @Test
    public void addProfileOffersAnInstalledCatalogPenAppAndCommitsItsProfileOnceIntoTheOpenRulesPage() throws Throwable {
        // The app is installed before the host starts, so the catalog's first scan already finds
        // it.
        install("com.myscript.nebo");
        ExampleHost hosts = settingsHost();
        // The rules page is opened before the profile is added, so the assertion at the end shows
        // its app list updating in place.
        PreferenceFragmentCompat rules = ExampleGuide.page("rules");
        PreferenceFragmentCompat page = ExampleGuide.page("addProfile");
        // The pick row appears only once the catalog has loaded on a background thread, hence the
        // await before clicking it.
        await(() -> page.findPreference("bratevo.v2.profilePick.com.myscript.nebo") != null);
        ((Preference) page.findPreference("bratevo.v2.profilePick.com.myscript.nebo")).performClick();
        hosts.idle();

        Bundle stored = context.getContentResolver().call(ConfigProvider.URI, "getConfig", null, null);
        AppProfiles.Profile added = AppProfiles.parse(stored.getString("applicationProfiles")).find("com.myscript.nebo");
        assertEquals("default", added.mode());
        List<String> apps = new ArrayList<>();
        for (Preference row : ExampleSettings.children(rules.findPreference("bratevo.v2.rules.apps")))
            apps.add(row.getTitle().toString());
        // The rules list holds the new app once, under its catalog label, followed by the add row.
        assertEquals(List.of(SettingsAppCatalog.snapshot().label("com.myscript.nebo"), "添加应用配置"), apps);
    }

    @Test
    public void appCatalogListsInstalledPenAppsAndTellsListenersOfChanges() throws Exception {
        install("com.miui.notes");
        SettingsAppCatalog.initialize(context);
        // initialize returns before the scan completes, so the first snapshot is not yet ready.
        assertFalse(SettingsAppCatalog.snapshot().ready());
        await(() -> SettingsAppCatalog.snapshot().ready());
        SettingsAppCatalog.Snapshot first = SettingsAppCatalog.snapshot();
        assertEquals(List.of("com.miui.notes"), List.copyOf(first.packages()));

        AtomicInteger calls = new AtomicInteger();
        Runnable listener = calls::incrementAndGet;
        SettingsAppCatalog.addListener(listener);
        added("com.orion.notein");
        await(() -> SettingsAppCatalog.snapshot().contains("com.orion.notein"));
        // A package broadcast replaces the snapshot with a new object and leaves the earlier one
        // as it was. The registered listener runs once for the change.
        assertNotSame(first, SettingsAppCatalog.snapshot());
        assertTrue(first.contains("com.miui.notes") && !first.contains("com.orion.notein"));
        assertEquals(1, calls.get());

        SettingsAppCatalog.removeListener(listener);
        added("net.huanci.hsjpro");
        await(() -> SettingsAppCatalog.snapshot().contains("net.huanci.hsjpro"));
        // After removeListener, a further package change updates the catalog without calling the
        // old listener.
        assertEquals(1, calls.get());
    }

    /** The module loaded into the stand-in settings host. */
    private static ExampleHost settingsHost() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        hosts.start(RuntimeBus.SETTINGS);
        hosts.idle();
        return hosts;
    }

    private void install(String pkg) {
        // Registering with the shadow package manager sends no broadcast. Only added follows up
        // with ACTION_PACKAGE_ADDED, which the running catalog reacts to.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void added(String pkg) {
        install(pkg);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** Waits for work on background threads whose results arrive on the main thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 10 ms each gives about five seconds. Idling on each try lets results
        // posted to the main thread land, and the final assertion fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
