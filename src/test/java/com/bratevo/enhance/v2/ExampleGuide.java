package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.miinput.stylus.StylusPinchSettingsActivity;
import com.miui.miinput.stylus.StylusPinchSettingsFragment;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The guide in the example host: the settings host's guide page, a tap on a card, and its GuideDemo. */
final class ExampleGuide {
    private ExampleGuide() {}

    /** The module's guide page in the host's StylusPinchSettingsActivity, opened as openPage does. */
    static PreferenceFragmentCompat page() throws Throwable {
        return page("guide");
    }

    static PreferenceFragmentCompat page(String page) throws Throwable {
        return page(new Intent().putExtra("bratevo.v2.page", page));
    }

    /** The page the intent names (openPage's), in a new StylusPinchSettingsActivity. */
    static PreferenceFragmentCompat page(Intent intent) throws Throwable {
        StylusPinchSettingsActivity activity = Robolectric.buildActivity(StylusPinchSettingsActivity.class,
                intent).create().get();
        Object fragment = activity.getSupportFragmentManager().v("miui_stylus_pinch_fragment");
        XposedBridge.invokeHooked(StylusPinchSettingsFragment.class.getDeclaredMethod("onCreate", Bundle.class),
                fragment, (Object) null);
        return (PreferenceFragmentCompat) fragment;
    }

    /** A tap on the guide card of topic; the dialog it opened, or null. */
    static GuideDemo tap(PreferenceFragmentCompat page, int topic) {
        ((Preference) page.findPreference("bratevo.v2.guide.card." + topic)).performClick();
        return ShadowDialog.getLatestDialog() instanceof GuideDemo demo && demo.isShowing() ? demo : null;
    }

    /** The text of the host view named id (title_tv, tip_tv, continue_bt). */
    static String text(GuideDemo demo, String id) {
        return ((TextView) demo.findViewById(GuideNative.resource(demo.getContext(), "id", id))).getText().toString();
    }

    /** A tap on the host button named id (continue_bt, skip_bt), then time for the page turn or the close fade. */
    static void press(GuideDemo demo, String id) {
        demo.findViewById(GuideNative.resource(demo.getContext(), "id", id)).performClick();
        frames(400);
    }

    /** Runs the main thread for ms, frame by frame, as the screen would. */
    static void frames(int ms) {
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static int step(GuideDemo demo) {
        return (Integer) XposedHelpers.getObjectField(demo, "step");
    }

    static int pages(GuideDemo demo) {
        return ((List<?>) XposedHelpers.getObjectField(demo, "pages")).size();
    }

    /** The drawn scene of page i, as its GuideMedia shows it. */
    static GuideScene scene(GuideDemo demo, int i) {
        GuideMedia media = (GuideMedia) ((List<?>) XposedHelpers.getObjectField(demo, "pages")).get(i);
        return (GuideScene) ((ImageView) media.getChildAt(0)).getDrawable();
    }
}
