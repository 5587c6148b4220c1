package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;

/**
 * The README's start command for the hooked code (not one of the tests):
 * mvn -B -q test -Dtest=ExampleHostMain -Dsurefire.failIfNoSpecifiedTests=false
 * Loads the module into the four stand-in hosts, prints each host's start (the entry's log lines),
 * the runtime endpoints registered, and what system_server did for SystemUI's officialAction events.
 * Then SystemUI's ring: previewRing, hover by motion samples, taps on items and outside them, an
 * installed app in the content, the lock screen, the ring off and no usable item; <buildDir>/ring.png.
 * Last, a tap on the settings host's 弧形菜单 guide card opens GuideDemo: its pages, a setting changed
 * while it is open, a screenshot (<buildDir>/guide.png), and the Pro pen model's steps, its 笔身滑动
 * text following a changed proNormalUp.
 * Then the settings host's pages (ExampleSettings.run): the main page's group, commits from the
 * keys, content, ring editor (<buildDir>/ring-editor.png; a slot's item page, the add slot, a drag),
 * rules (also a catalog pen app's profile: added, a field, a template) and ring pages,
 * the guide cards, a refused 13th ring item; settings put back.
 * Then the pen motion feed: a stylus hover path with a finger sample in between, delivered to each
 * motion source (system_server's pointer listener, touchservice's input), what reached SystemUI and
 * where its pen-tip preview is; then again with the ring and the preview off.
 * Then the pen keys (ExamplePen.run): standard and Pro key events through system_server's hooked key
 * interception and what each bound action did.
 * Then up/down (direction): the note key bound to up in com.miui.notes, its window the display's lower
 * half, whose profile gives page, scroll, then swipe (the input injected), and a finger tap that drops
 * a pending swipe.
 * Last the laser (ExampleLaser.run): the module's controller in the stand-in input service, the dot
 * following its pointer calls (<buildDir>/laser.png), annotation ink and colours by pen keys, off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ExampleHost.Calls.class, ExampleInput.class, ExamplePen.Power.class})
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
        ring(hosts);
        guide(hosts);
        ExampleSettings.run(hosts);
        motion(hosts);
        ExamplePen.run(hosts);
        direction(hosts);
        ExampleLaser.run(hosts);
    }

    /** Up/down by the note key in com.miui.notes: its page and swipe adapters, a finger tap while a swipe is pending. */
    private static void direction(ExampleHost hosts) throws Throwable {
        System.out.println("== up/down: rules on, the note key's short press bound to up, com.miui.notes's profile naming up's adapter,"
                + " its focused window the 320x470 display's lower half (0,235-320,470)");
        Bundle saved = ConfigStore.read(hosts.module);
        ExamplePen pen = new ExamplePen(hosts);
        ExampleRing.set(hosts, "button1Short", "up");
        ExampleRing.set(hosts, ConfigSpec.RULES, true);
        // The last run taps a finger on the touch screen while the swipe waits for its first frame.
        for (String adapter : new String[]{"page", "scroll", "swipe", "swipe with a finger tap"}) {
            ExampleRing.set(hosts, ConfigSpec.PROFILES, AppProfiles.parse("v4").select("com.miui.notes", "custom", "")
                    .set("com.miui.notes", 4, adapter.split(" ")[0]).encode());
            pen.focus("com.miui.notes", new Rect(0, 235, 320, 470));
            int before = ExampleInput.events.size();
            pen.press(ExamplePen.STANDARD, ExamplePen.NOTE, 50);
            if (adapter.contains("tap")) for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                hosts.input(RuntimeBus.INPUT, ExampleInput.finger(action, 100, 100));
            pen.advance(500);
            System.out.println("up " + adapter + ", note key in com.miui.notes: injected " + ExampleInput.since(before));
        }
        pen.focus("com.android.browser");
        int before = ExampleInput.events.size();
        pen.press(ExamplePen.STANDARD, ExamplePen.NOTE, 50);
        pen.advance(500);
        System.out.println("note key in com.android.browser (no profile, native): its own key to the app, injected "
                + ExampleInput.since(before));
        ExampleRing.set(hosts, "button1Short", saved.getString("button1Short"));
        ExampleRing.set(hosts, ConfigSpec.RULES, saved.getBoolean(ConfigSpec.RULES));
        ExampleRing.set(hosts, ConfigSpec.PROFILES, saved.getString(ConfigSpec.PROFILES));
    }

    /**
     * SystemUI's ring: previewRing from the module app, pen samples from system_server hovering
     * over items, pen taps on the window, an app in the content, the lock screen, the ring switched
     * off and a content with no usable item. Puts the settings and the keyguard back at the end.
     */
    private static void ring(ExampleHost hosts) throws Exception {
        System.out.println("== ring: previewRing from the module app, motion from system_server, pen taps on the window");
        ExampleRing.installApps(hosts.module);
        View ring = ExampleRing.previewRing(hosts, "");
        for (String id : new String[]{"action:quick_note", "action:partial_screenshot"}) {
            float[] at = ExampleRing.at(ring, id);
            ExampleRing.motion(hosts, id.endsWith("note") ? MotionEvent.ACTION_HOVER_ENTER : MotionEvent.ACTION_HOVER_MOVE, at[0], at[1]);
            System.out.println("hover over " + id + ": " + ExampleRing.selection(ring) + " selected");
        }
        File png = new File(System.getProperty("buildDir", "target"), "ring.png");
        ExampleRing.screenshot(ring, png);
        System.out.println("screenshot of the open ring: " + png);
        float[] at = ExampleRing.at(ring, "action:partial_screenshot");
        ExampleRing.motion(hosts, MotionEvent.ACTION_HOVER_EXIT, at[0], at[1]);
        System.out.println("hover exit: " + (ExampleRing.selection(ring) == null ? "no item selected" : ExampleRing.selection(ring) + " selected"));
        ExampleRing.tapRing(hosts, ring, "action:partial_screenshot");
        ring = ExampleRing.previewRing(hosts, "");
        ExampleRing.tapRing(hosts, ring, null);

        String app = "com.example.sketchbook";
        ExampleRing.installApp(hosts.module, app, "速写本");
        ExampleRing.set(hosts, "ringContent", ConfigSpec.DEFAULTS.get("ringContent") + "\n+" + app);
        ring = ExampleRing.previewRing(hosts, "ringContent with the installed app " + app + ", ");
        ExampleRing.tapRing(hosts, ring, app);

        shadowOf(hosts.module.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ring = ExampleRing.previewRing(hosts, "lock screen (the content still has " + app + "), ");
        float[] centre = ExampleRing.at(ring, null);
        Rect screen = hosts.context(RuntimeBus.UI).getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        System.out.println("ring centre " + (int) centre[0] + "," + (int) centre[1] + ", screen centre " + screen.centerX() + "," + screen.centerY());
        ExampleRing.tapRing(hosts, ring, "action:partial_screenshot");
        shadowOf(hosts.module.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);

        ExampleRing.set(hosts, "ringEnabled", false);
        ExampleRing.previewRing(hosts, "ringEnabled off, ");
        ExampleRing.set(hosts, "ringEnabled", true);
        ExampleRing.set(hosts, "ringContent", "v1\n-action:quick_note\n-action:quick_creation\n-action:partial_screenshot\n+com.example.not_installed");
        ExampleRing.previewRing(hosts, "no usable item, ");
        ExampleRing.set(hosts, "ringContent", ConfigSpec.DEFAULTS.get("ringContent"));
    }

    /** The settings host's guide page: a card tap opens GuideDemo, its pages, a setting change, Pro steps. */
    private static void guide(ExampleHost hosts) throws Throwable {
        System.out.println("== guide: the settings host's guide page, a tap on the 弧形菜单 card");
        // Frames run only as the clock is advanced, so a looping scene can be watched over time.
        ShadowChoreographer.setPaused(true);
        PreferenceFragmentCompat page = ExampleGuide.page();
        int ring = -1;
        for (int id : GuideContent.ORDER)
            if ("弧形菜单".contentEquals(page.findPreference("bratevo.v2.guide.card." + id).getTitle())) ring = id;
        GuideDemo demo = ExampleGuide.tap(page, ring);
        System.out.println("dialog " + (demo == null ? "not opened" : "opened with " + ExampleGuide.pages(demo) + " pages"));
        if (demo == null) return;
        guidePage(demo);
        ExampleRing.set(hosts, "button2Double", "ring");
        System.out.println("button2Double set to ring from the module app, the open dialog's text now: "
                + ExampleGuide.text(demo, "tip_tv").replace('\n', ' '));
        ExampleGuide.frames(2000);
        File png = new File(System.getProperty("buildDir", "target"), "guide.png");
        ExampleHost.png(ExampleHost.draw(demo.getWindow().getDecorView()), png);
        System.out.println("screenshot of page 1, scene at " + String.format("%.2f", ExampleGuide.scene(demo, 0).progress) + ": " + png);
        while (demo.isShowing()) {
            System.out.print("继续: ");
            ExampleGuide.press(demo, "continue_bt");
            if (demo.isShowing()) guidePage(demo);
            else System.out.println("dialog closed");
        }
        demo = ExampleGuide.tap(page, ring);
        ExampleGuide.press(demo, "skip_bt");
        System.out.println("reopened, 跳过 on page 1: dialog " + (demo.isShowing() ? "still open" : "closed"));
        ExampleRing.set(hosts, "button2Double", "none");

        System.out.println("== guide by pen model: the page left, uiModel set from the module app, the page opened again");
        for (String model : new String[]{"standard", "pro"}) {
            page.getActivity().finish();
            UiPreferences.model(hosts.module, model);
            hosts.idle();
            page = ExampleGuide.page();
            for (int topic : new int[]{0, 5}) {
                demo = ExampleGuide.tap(page, topic);
                StringBuilder titles = new StringBuilder();
                for (int i = 0; i < ExampleGuide.pages(demo); i++) {
                    titles.append(i == 0 ? "" : ", ").append(ExampleGuide.text(demo, "title_tv"));
                    ExampleGuide.press(demo, "continue_bt");
                }
                System.out.println(model + " " + GuideContent.TITLES[topic] + ": " + titles);
            }
        }
        demo = ExampleGuide.tap(page, 0);
        ExampleGuide.press(demo, "continue_bt");
        System.out.println("pro " + ExampleGuide.text(demo, "title_tv") + ": " + ExampleGuide.text(demo, "tip_tv").replace('\n', ' '));
        ExampleRing.set(hosts, "proNormalUp", "scrollUp");
        System.out.println("proNormalUp set to scrollUp from the module app, the open dialog's text now: "
                + ExampleGuide.text(demo, "tip_tv").replace('\n', ' '));
        ExampleGuide.press(demo, "skip_bt");
        ExampleRing.set(hosts, "proNormalUp", "default");
        page.getActivity().finish();
        UiPreferences.model(hosts.module, "auto");
        hosts.idle();
        ShadowChoreographer.setPaused(false);
    }

    /** Prints the dialog's current page, and its drawn scene over half a second. */
    private static void guidePage(GuideDemo demo) {
        int step = ExampleGuide.step(demo);
        float before = ExampleGuide.scene(demo, step).progress;
        ExampleGuide.frames(500);
        System.out.println("page " + (step + 1) + "/" + ExampleGuide.pages(demo) + ": " + ExampleGuide.text(demo, "title_tv")
                + " | " + ExampleGuide.text(demo, "tip_tv").replace('\n', ' ') + " | [" + ExampleGuide.text(demo, "continue_bt")
                + "] | scene " + String.format("%.2f -> %.2f", before, ExampleGuide.scene(demo, step).progress));
    }

    /** The pen motion feed into SystemUI from each source, preview on, then ring and preview off. */
    private static void motion(ExampleHost hosts) throws Throwable {
        // Two seconds on, every host's runtime heartbeat has fetched the peers started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hosts.idle();
        String[] sources = {RuntimeBus.INPUT, RuntimeBus.MOTION};
        System.out.println("== pen motion, preview on; touchservice's pencil engine " + engine(hosts));
        for (String host : sources) motionPath(hosts, host);
        ExampleRing.set(hosts, ConfigSpec.RING, false);
        ExampleRing.set(hosts, ConfigSpec.PREVIEW, false);
        ExampleRing.set(hosts, ConfigSpec.AUDIO, false);
        System.out.println("== pen motion, ring, preview and writing sound off; touchservice's pencil engine " + engine(hosts));
        for (String host : sources) motionPath(hosts, host);
        ExampleRing.set(hosts, ConfigSpec.RING, true);
        ExampleRing.set(hosts, ConfigSpec.PREVIEW, true);
        ExampleRing.set(hosts, ConfigSpec.AUDIO, true);
    }

    /** A stylus hover path delivered in host with a finger sample in between, and what SystemUI got. */
    private static void motionPath(ExampleHost hosts, String host) throws Throwable {
        int stylus = MotionEvent.TOOL_TYPE_STYLUS;
        int[][] steps = {{MotionEvent.ACTION_HOVER_ENTER, stylus, 200, 300}, {MotionEvent.ACTION_HOVER_MOVE, stylus, 240, 330},
                {MotionEvent.ACTION_HOVER_MOVE, stylus, 280, 360}, {MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 600, 900},
                {MotionEvent.ACTION_HOVER_ENTER, stylus, 300, 380}};
        for (int[] step : steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            int before = hosts.sent.size();
            MotionEvent event = ExampleHost.sample(step[0], step[1], step[2], step[3]);
            hosts.input(host, event);
            event.recycle();
            hosts.idle();
            System.out.println(host + ": " + (step[1] == stylus ? "stylus " : "finger ") + MotionEvent.actionToString(step[0])
                    + " " + step[2] + "," + step[3] + " -> sent " + hosts.sent.subList(before, hosts.sent.size()).stream()
                    .filter(sent -> sent.contains(" motion ")).toList()
                    + ", preview " + ExampleRing.preview(hosts.context(RuntimeBus.UI)));
        }
    }

    private static String engine(ExampleHost hosts) {
        return shadowOf(hosts.module).getBoundServiceConnections().stream()
                .anyMatch(connection -> connection instanceof PenMotionConnection) ? "bound" : "unbound";
    }
}
