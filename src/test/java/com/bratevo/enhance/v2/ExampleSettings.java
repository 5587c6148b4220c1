/*
 * Drives the module's settings pages inside the settings host: it taps preference rows, drags
 * reorder handles and ring-editor slots, and prints each commit as read back from the config
 * provider's getConfig call. run snapshots the config first. It then works through the keys page,
 * ring content, rules and app profiles, the guide cards and the ring try-out. At the end it
 * destroys every page it opened and writes each changed key back from the snapshot. The static
 * helpers share hosts and the opened list, so run must set hosts before any helper runs. Nearly
 * every step calls hosts.idle() before reading results, so that posted work has finished.
 */
package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.preference.G;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.miinput.stylus.KeyBoardAndStylusSettingsActivity;
import com.miui.miinput.stylus.StylusPinchSettingsActivity;
import com.miui.miinput.stylus.StylusPinchSettingsFragment;
import com.miui.miinput.stylus.StylusSettingsFragment;
import com.miui.widget.SpeedSeekBarPreference;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import miuix.preference.CheckBoxPreference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings pages in the example host: the stand-in settings host plays the user (opens the
 * stylus settings, binds the rows, taps them; a tap on an entry starts the page openPage names,
 * which the host then opens), and each commit is read back with getConfig.
 */
final class ExampleSettings {
    /**
     * Prefix of the module's preference keys; the helpers prepend it to short keys, so
     * "keysEnabled" looks up "bratevo.v2.keysEnabled".
     */
    private static final String P = "bratevo.v2.";
    private static final String APP = "com.orion.notein";
    private static final String PEN_APP = "com.myscript.nebo";
    /**
     * Assigned at the start of run and read by every static helper, so the helpers only work after
     * run has begun.
     */
    private static ExampleHost hosts;
    /**
     * Every page that open returns, in order, so that run can call each page's onDestroy before
     * the settings are put back.
     */
    private static final List<Object> opened = new ArrayList<>();

    private ExampleSettings() {}

    static void run(ExampleHost host) throws Throwable {
        hosts = host;
        System.out.println("== settings: the settings host's pages, tapped as a user would, each commit read back with getConfig");
        // Snapshot taken before any tap; the final loop restores the six changed keys from it and
        // compares the results against it.
        Bundle saved = ConfigStore.read(hosts.module);
        KeyBoardAndStylusSettingsActivity main = Robolectric.buildActivity(KeyBoardAndStylusSettingsActivity.class).setup().get();
        Object tab = main.getSupportFragmentManager().v("stylus");
        // Called through the hooked path so the module's hook on onCreate runs and adds its rows
        // to the stylus tab before the page is inspected.
        XposedBridge.invokeHooked(StylusSettingsFragment.class.getDeclaredMethod("onCreate", Bundle.class), tab, (Object) null);
        hosts.idle();
        PreferenceFragmentCompat mainPage = (PreferenceFragmentCompat) tab;
        List<String> hidden = new ArrayList<>();
        // Lists the keys of host rows (those without the prefix P) that are not visible, that is,
        // the host items the module hides.
        for (Preference row : children(mainPage.getPreferenceScreen()))
            if (row.getKey() != null && !row.getKey().startsWith(P) && !row.isVisible()) hidden.add(row.getKey());
        System.out.println("main page: " + rows(mainPage.findPreference(P + "category")) + "; host items hidden " + hidden);

        PreferenceFragmentCompat keys = tap(mainPage, "nav.keys");
        tap(keys, "keysEnabled");
        committed("启用按键增强 off", "keysEnabled");
        SpeedSeekBarPreference timing = (SpeedSeekBarPreference) keys.findPreference(P + "gestureTimingMs");
        View row = bind(keys, timing, SpeedSeekBarPreference.class);
        SeekBar bar = row.findViewById(android.R.id.progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking bracket the progress change the way a user drag would; the
        // listener is the one the bound row set on the bar.
        drag.onStartTrackingTouch(bar);
        // The progress is 300 less timing.c.
        bar.setProgress(300 - timing.c);
        drag.onStopTrackingTouch(bar);
        committed("按键识别时间 slider to 300", "gestureTimingMs");
        PreferenceFragmentCompat button = tap(keys, "nav.button1Short");
        for (Preference choice : children(button.findPreference(P + "button1Short.choices")))
            if ("区域截屏".contentEquals(choice.getTitle())) choice.performClick();
        committed(button.getActivity().getTitle() + " 区域截屏", "button1Short");
        // The keys page is tapped again so that a newly opened page shows the committed values.
        keys = tap(mainPage, "nav.keys");
        System.out.println("keys page now: " + rows(keys.findPreference(P + "keys.settings"))
                + ", 速记键 " + rows(keys.findPreference(P + "keys.button1")));

        // Installed before the ring pages open so the content picker can offer it; install waits
        // until the catalog lists the package.
        install(APP, "Notein");
        PreferenceFragmentCompat ring = tap(mainPage, "nav.ring");
        PreferenceFragmentCompat content = tap(ring, "nav.content");
        tap(content, "pick." + APP);
        committed("content picker, Notein checked", "ringContent");
        System.out.println("content picker now: " + rows(content.findPreference(P + "management")));
        drag(content, APP, 0);
        committed("content picker, Notein dragged to the top", "ringContent");
        System.out.println("content picker now: " + rows(content.findPreference(P + "management")));
        ringEditor(mainPage);
        // Starts from the saved ringContent without its quick_creation line and adds APP.
        StringBuilder twelve = new StringBuilder(saved.getString("ringContent").replace("\n+action:quick_creation", "") + "\n+" + APP);
        // Appends numbered apps while the value splits into 12 lines or fewer, so the value ends
        // with 13 lines. For example, 10 lines get app1 to app3 appended. A value already longer
        // than 12 lines is left as it is.
        for (int i = 1; twelve.toString().split("\n").length <= 12; i++) twelve.append("\n+com.example.app").append(i);
        ExampleRing.set(hosts, "ringContent", twelve.toString());
        // The revision and the toast count are taken before the extra pick, so the print can show
        // whether that pick wrote the config and which toasts it showed.
        long revision = config().getLong("revision");
        int toasts = shadowOf(hosts.module).getShownToasts().size();
        tap(content, "pick.action:quick_creation");
        System.out.println("12 items set from the module app, a 13th checked (灵感速记：小米创作): toasts " + ExampleRing.toasts(toasts)
                + ", ringContent still " + RingContent.parse(config().getString("ringContent")).items.size()
                + " items, revision " + (config().getLong("revision") == revision ? "unchanged" : "changed"));

        PreferenceFragmentCompat rules = tap(mainPage, "nav.rules");
        System.out.println("rules page: " + rows(rules.findPreference(P + "rules.adapted")) + "; 添加应用配置 offers "
                + rows(tap(rules, "addProfile").findPreference(P + "profilePicker.apps")));
        PreferenceFragmentCompat profile = tap(rules, "nav.profile:" + APP);
        committed("rules page, Notein opened: its profile added", "applicationProfiles");
        PreferenceFragmentCompat field = tap(profile, "nav.field:" + APP + ":7");
        tap(field, "value.screenshot");
        committed("Notein's 速记键 · 短按 set to 区域截屏", "applicationProfiles");
        // The adapted app's profile page has no 保存为模板 row (manual apps only): its page is opened by name.
        PreferenceFragmentCompat saveAs = open(new Intent().putExtra("bratevo.v2.page", "saveAsTemplate:" + APP));
        toasts = shadowOf(hosts.module).getShownToasts().size();
        tap(saveAs, "saveAs.confirm");
        committed("保存为模板 on saveAsTemplate:" + APP + ", toasts " + ExampleRing.toasts(toasts), "applicationProfiles");
        rules = open(new Intent().putExtra("bratevo.v2.page", "rules"));
        // The profile page is opened by name in a new activity rather than tapped from the rules
        // page.
        System.out.println("rules page now: " + rows(rules.findPreference(P + "rules.adapted")) + "; Notein's profile: "
                + rows(open(new Intent().putExtra("bratevo.v2.page", "profile:" + APP)).findPreference(P + "profile.keys")) + "; 配置模板: "
                + rows(tap(rules, "nav.templates").findPreference(P + "management")));
        // Runs on the rules page opened just above, which stays open while the profile is added.
        penApp(rules);

        PreferenceFragmentCompat guide = tap(mainPage, "nav.guide");
        System.out.println("guide page, cards bound:");
        for (Preference card : children(guide.findPreference(P + "guide.settings"))) {
            View view = bind(guide, card, Preference.class);
            // The image view's id is looked up by the name "image" in the row's own context.
            Drawable picture = ((ImageView) view.findViewById(GuideNative.resource(view.getContext(), "id", "image"))).getDrawable();
            System.out.println("  " + view.getContentDescription() + " | picture " + (picture == null ? "none"
                    : picture.getClass().getSimpleName() + " " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight()));
        }

        ring = tap(mainPage, "nav.ring");
        // The first pass tries the ring as it is. The second pass first turns 启用弧形菜单 off and
        // commits it. When a window opens, it is closed by a tap on the ring's centre, outside the
        // items.
        for (boolean on : new boolean[]{true, false}) {
            if (!on) {
                tap(ring, "ringEnabled");
                committed("启用弧形菜单 off", "ringEnabled");
            }
            toasts = shadowOf(hosts.module).getShownToasts().size();
            tap(ring, "ring.try");
            View window = ExampleRing.window(hosts.context(RuntimeBus.UI));
            System.out.println("试用弧形菜单: " + (window == null ? "no ring window" : "systemui's ring window with "
                    + ExampleRing.items(window)) + ", toasts " + ExampleRing.toasts(toasts));
            if (window != null) ExampleRing.tapRing(hosts, window, null);
        }

        // The pages go (the host's onDestroy), so none of them writes again when the settings are put back.
        for (Object page : opened)
            XposedBridge.invokeHooked(StylusPinchSettingsFragment.class.getDeclaredMethod("onDestroy"), page);
        // The stylus tab, set up by the hooked onCreate, is destroyed through the hooked path as
        // well.
        XposedBridge.invokeHooked(StylusSettingsFragment.class.getDeclaredMethod("onDestroy"), tab);
        List<String> changed = List.of("keysEnabled", "gestureTimingMs", "button1Short", "ringContent", "applicationProfiles", "ringEnabled");
        // Each key is restored through the same prepareEdit and commit path that the module's
        // pages use.
        for (String key : changed) ExampleRing.set(hosts, key, saved.get(key));
        Bundle now = config();
        // Compares String.valueOf of each value, so multi-line strings compare by text and two
        // missing values also count as matching.
        System.out.println("put back from the module app: " + changed + (changed.stream().allMatch(key
                -> String.valueOf(now.get(key)).equals(String.valueOf(saved.get(key)))) ? ", all as before" : ", some differ"));
    }

    /**
     * The 弧形菜单 page's rows in a window of the host's, its editor row holding a RingEditorView: a
     * screenshot, a tap on a slot opening its item page (排列位置, 移除项目), the add slot opening
     * addContent, and a slot dragged to another position; each commit read back with getConfig.
     */
    private static void ringEditor(PreferenceFragmentCompat mainPage) throws Throwable {
        // Opens a new ring page whose rows are bound by hand, because the fragment's list is not
        // populated on its own.
        PreferenceFragmentCompat ring = tap(mainPage, "nav.ring");
        ViewGroup list = ring.getListView();
        for (Preference group : children(ring.getPreferenceScreen())) {
            // Each group's header row is added first, then its children. Check-box rows bind
            // through CheckBoxPreference's onBindViewHolder and all other rows through
            // Preference's.
            list.addView(bind(ring, group, Preference.class));
            for (Preference row : children(group))
                list.addView(bind(ring, row, row instanceof CheckBoxPreference ? CheckBoxPreference.class : Preference.class));
        }
        list.setBackgroundColor(Color.WHITE);
        ScrollView window = new ScrollView(ring.getActivity());
        window.addView(list);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.setTitle("ring page");
        // Putting the list in a window gives it layout, so the screenshot has sizes and the slots
        // have positions for dragSlot.
        ring.getActivity().getWindowManager().addView(window, params);
        hosts.idle();
        // The PNG goes under the buildDir system property, or under "target" when that property is
        // unset.
        File png = new File(System.getProperty("buildDir", "target"), "ring-editor.png");
        ExampleHost.png(ExampleHost.draw(list), png);
        System.out.println("ring page, its editor: " + slots(ring) + "; screenshot " + png);
        PreferenceFragmentCompat item = tapSlot(ring, APP);
        System.out.println("tap on Notein's slot opens " + item.getActivity().getIntent().getStringExtra("bratevo.v2.page")
                + ": " + rows(item.findPreference(P + "management")));
        // Index 2 is the third position, matching the 第 3 项 label.
        tap(tap(item, "nav.position:" + APP), "position.2");
        committed("排列位置, 第 3 项", "ringContent");
        System.out.println("ring page's editor now: " + slots(ring));
        tap(tapSlot(ring, "action:quick_creation"), "remove");
        committed("灵感速记：小米创作's slot, 移除项目", "ringContent");
        PreferenceFragmentCompat add = tapSlot(ring, null);
        tap(add, "pick.action:quick_creation");
        committed("add slot opens " + add.getActivity().getIntent().getStringExtra("bratevo.v2.page")
                + ", 灵感速记：小米创作 checked", "ringContent");
        // Drags the first item's slot onto the third item's slot; both are item indexes, which
        // dragSlot shifts by one to child indexes.
        dragSlot(ring, 0, 2);
        committed("editor, slot 1 dragged onto slot 3", "ringContent");
        System.out.println("ring page's editor now: " + slots(ring));
        ring.getActivity().getWindowManager().removeView(window);
        // The window's last traversal, and with it its removal, wait for a frame.
        ExampleGuide.frames(32);
        hosts.idle();
    }

    private static RingEditorView editor(PreferenceFragmentCompat ring) {
        // The editor is found by its tag anywhere under the ring page's list view.
        return ring.getListView().findViewWithTag("bratevo.ringEditor");
    }

    /** The editor's slots as spoken: position, item and state, or the add slot. */
    private static List<String> slots(PreferenceFragmentCompat ring) {
        List<String> slots = new ArrayList<>();
        RingEditorView editor = editor(ring);
        // Child 0 is skipped because slots start at child 1; tapSlot and dragSlot use the same
        // offset. The trailing hint text is removed so only position, item and state remain.
        for (int i = 1; i < editor.getChildCount(); i++)
            slots.add(editor.getChildAt(i).getContentDescription().toString().replace("，点击编辑，拖动排序", ""));
        return slots;
    }

    /** A tap on the editor's slot of item id (null: the add slot); the page it opened. */
    private static PreferenceFragmentCompat tapSlot(PreferenceFragmentCompat ring, String id) throws Throwable {
        RingEditorView editor = editor(ring);
        // The slot order is read from the editor's own content value, so it follows the last
        // commit.
        RingContent content = RingContent.parse(editor.contentValue);
        // An item's slot is its index plus one, and the add slot comes after the last item. With 3
        // items, the add slot is child 4.
        editor.getChildAt(id == null ? content.items.size() + 1 : content.items.indexOf(content.find(id)) + 1).performClick();
        hosts.idle();
        // The slot's click starts an activity, which is consumed here and opened as a page.
        return open(shadowOf(hosts.module).getNextStartedActivity());
    }

    /** Drags the editor's slot of item index from onto the slot of index to, and lets it go. */
    private static void dragSlot(PreferenceFragmentCompat ring, int from, int to) {
        RingEditorView editor = editor(ring);
        View slot = editor.getChildAt(from + 1), target = editor.getChildAt(to + 1);
        // Offset from the slot to the target within the editor. The events use local coordinates
        // that start at 0,0 on the slot.
        float dx = target.getLeft() - slot.getLeft(), dy = target.getTop() - slot.getTop();
        // With the choreographer paused, frames run only as ExampleGuide.frames advances time, 16
        // ms per step to match the event times.
        ShadowChoreographer.setPaused(true);
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Positions go 0, a quarter, a half, three quarters, then the full offset twice, once
            // for the last move and once for the up. With dx 200 that gives x values 0, 50, 100,
            // 150, 200 and 200.
            MotionEvent event = MotionEvent.obtain(start, start + step * 16, action, dx * Math.min(step, 4) / 4,
                    dy * Math.min(step, 4) / 4, 0);
            slot.dispatchTouchEvent(event);
            event.recycle();
            ExampleGuide.frames(16);
        }
        // Runs 300 ms of frames after the release before idling, so the drop has run before
        // committed reads the config.
        ExampleGuide.frames(300);
        hosts.idle();
        // Unpaused so that later steps get frames without driving them by hand.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * A catalog pen app installed (a stand-in with a launcher activity): its profile added through
     * the rules page's 添加应用配置, one field set, and the saved template applied through 配置方式.
     */
    private static void penApp(PreferenceFragmentCompat rules) throws Throwable {
        install(PEN_APP, "Nebo");
        PreferenceFragmentCompat add = tap(rules, "addProfile");
        System.out.println("Nebo installed, 添加应用配置 offers " + rows(add.findPreference(P + "profilePicker.apps")));
        tap(add, "profilePick." + PEN_APP);
        committed("添加应用配置, Nebo checked", "applicationProfiles");
        System.out.println("rules page, still open: 应用配置 " + rows(rules.findPreference(P + "rules.apps")));
        PreferenceFragmentCompat profile = tap(rules, "nav.profile:" + PEN_APP);
        // The field page returned by the first tap is tapped again on its scroll value.
        tap(tap(profile, "nav.field:" + PEN_APP + ":4"), "value.scroll");
        committed("Nebo's 应用上动作 set to scroll", "applicationProfiles");
        PreferenceFragmentCompat mode = tap(profile, "nav.profileMode:" + PEN_APP);
        // Among the 配置方式 choices, only the one titled Notein is clicked, which is the template
        // saved earlier.
        for (Preference choice : children(mode.findPreference(P + "management")))
            if ("Notein".contentEquals(choice.getTitle())) choice.performClick();
        committed("配置方式 of Nebo, template Notein", "applicationProfiles");
    }

    /** Installs an app with a launcher activity and waits until the settings' app catalog lists it. */
    private static void install(String pkg, String label) throws InterruptedException {
        ExampleRing.installApp(hosts.module, pkg, label);
        // The package-added broadcast is what the settings' app catalog can react to; installApp
        // alone only registers the package.
        hosts.module.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling between polls. If the package
        // never appears, it returns without failing.
        for (int i = 0; i < 500 && !SettingsAppCatalog.snapshot().contains(pkg); i++) {
            Thread.sleep(10);
            hosts.idle();
        }
    }

    /** A tap on the row key of page; the page it opened (openPage's intent, opened by the host), or the same page. */
    private static PreferenceFragmentCompat tap(PreferenceFragmentCompat page, String key) throws Throwable {
        ((Preference) page.findPreference(P + key)).performClick();
        hosts.idle();
        // getNextStartedActivity consumes the intent, so each start is seen once. A row that
        // starts nothing returns the same page.
        Intent started = shadowOf(hosts.module).getNextStartedActivity();
        return started == null ? page : open(started);
    }

    /** The page intent names in a new StylusPinchSettingsActivity of the host, as ExampleGuide opens it. */
    private static PreferenceFragmentCompat open(Intent intent) throws Throwable {
        PreferenceFragmentCompat page = ExampleGuide.page(intent);
        // Every opened page is recorded so that run can destroy it before restoring settings.
        opened.add(page);
        hosts.idle();
        return page;
    }

    /** The row of preference, inflated from its layout and bound through the hooked onBindViewHolder of type. */
    private static View bind(PreferenceFragmentCompat page, Preference preference, Class<?> type) throws Throwable {
        // Inflated without a parent from the preference's own layout resource.
        View row = LayoutInflater.from(page.getActivity()).inflate(preference.getLayoutResource(), null);
        // Invoked through the hooked path so the module's hooks on onBindViewHolder run. type
        // selects the class whose declared method is called.
        XposedBridge.invokeHooked(type.getDeclaredMethod("onBindViewHolder", G.class), preference, new G(row));
        return row;
    }

    /**
     * Binds the content picker's selected rows into its list on the host's window, then drags the
     * handle of id's row over the row at index and lets it go.
     */
    private static void drag(PreferenceFragmentCompat page, String id, int index) throws Throwable {
        ViewGroup list = page.getListView();
        View dragged = null;
        for (Preference item : children(page.findPreference(P + "management"))) {
            View row = bind(page, item, CheckBoxPreference.class);
            list.addView(row);
            // The row whose key matches P plus "pick." plus id is the one to drag; if no row
            // matches, dragged stays null.
            if (item.getKey().equals(P + "pick." + id)) dragged = row;
        }
        WindowManager.LayoutParams window = new WindowManager.LayoutParams();
        window.setTitle("content picker");
        page.getActivity().getWindowManager().addView(list, window);
        // Frames run only as the clock is advanced (the drag's auto-scroll asks for one each frame).
        ShadowChoreographer.setPaused(true);
        hosts.idle();
        View handle = dragged.findViewWithTag("bratevo.reorder");
        // Both are vertical centres in screen coordinates. The events keep x at 10 and move y from
        // the dragged row's centre toward the target row's centre.
        float from = centre(dragged), to = centre(list.getChildAt(index));
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The y value steps in quarters as in dragSlot, and the up event repeats the final
            // position.
            MotionEvent event = MotionEvent.obtain(start, start + step * 16, action, 10, from + (to - from) * Math.min(step, 4) / 4, 0);
            handle.dispatchTouchEvent(event);
            event.recycle();
            ExampleGuide.frames(16);
        }
        ExampleGuide.frames(300);
        hosts.idle();
        // Another 100 ms of frames after the idle, before the list's window is removed.
        ExampleGuide.frames(100);
        page.getActivity().getWindowManager().removeView(list);
        ShadowChoreographer.setPaused(false);
    }

    private static float centre(View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Vertical centre on screen: a row at y 400 with height 100 gives 450.
        return at[1] + row.getHeight() / 2f;
    }

    /** The visible rows of group: title, and summary or value text. */
    private static List<String> rows(Object group) {
        List<String> rows = new ArrayList<>();
        List<Preference> shown = children(group);
        // Sorted by each row's order value, so the printed rows follow that order rather than the
        // list's.
        shown.sort(java.util.Comparator.comparingInt(Preference::getOrder));
        for (Preference row : shown) {
            if (!row.isVisible()) continue;
            Object summary = XposedHelpers.getObjectField(row, "summary");
            Object text = row instanceof miuix.preference.TextPreference ? XposedHelpers.getObjectField(row, "text") : null;
            // For TextPreference rows, a non-null text is shown instead of the summary. Check-box
            // rows get [x] or [ ] by their checked state.
            rows.add(row.getTitle() + (text != null ? " (" + text + ")" : summary != null ? " (" + summary + ")" : "")
                    + (row instanceof CheckBoxPreference box ? box.isChecked() ? " [x]" : " [ ]" : ""));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static List<Preference> children(Object group) {
        // Returned as a new ArrayList, so callers such as rows can sort it without reordering the
        // group's own list.
        return new ArrayList<>((List<Preference>) XposedHelpers.getObjectField(group, "c"));
    }

    private static Bundle config() {
        // The whole config bundle, including the revision that committed prints.
        return hosts.module.getContentResolver().call(ConfigProvider.URI, "getConfig", null, null);
    }

    private static void committed(String what, String key) {
        // Idles first so any write posted by the preceding tap lands before the read. Newlines in
        // values are replaced so each print stays on one line.
        hosts.idle();
        Bundle config = config();
        System.out.println(what + ": " + key + " = " + String.valueOf(config.get(key)).replace("\n", " ")
                + ", revision " + config.getLong("revision"));
    }
}
