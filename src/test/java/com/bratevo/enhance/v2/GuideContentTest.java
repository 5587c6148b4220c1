/*
 * Checks GuideContent.steps against the settings it is given. For every topic in ORDER and for
 * both pen models, the number of steps must match the count from the default snapshot, whatever
 * snapshot is passed. The pro slide step's text must follow the current pro slide bindings.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** What GuideDemo relies on: it fixes its pages from the first steps call and indexes later ones. */
@RunWith(RobolectricTestRunner.class)
public class GuideContentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stepCountDoesNotChangeWithTheSettings() {
        Bundle values = new Bundle();
        // Puts every default key plus the schema and revision fields, so the bundle parses as a
        // full snapshot. The same bundle is then changed in place to build a second snapshot.
        ConfigSpec.DEFAULTS.forEach((key, value) -> ConfigStore.put(values, key, value));
        values.putInt("schemaVersion", ConfigSpec.SCHEMA);
        values.putLong("revision", 1);
        ConfigSnapshot defaults = ConfigSnapshot.parse(values);
        // The variant rebinds activation, the screen-off target and both double presses, and turns
        // off the four flags below, so step texts can differ while counts must not.
        values.putString(ConfigSpec.LASER_ACTIVATION, "toggle");
        values.putString(ConfigSpec.SCREEN_OFF_TARGET, "creation");
        values.putString("button2Double", "ring");
        values.putString("proDouble", "ring");
        for (String flag : new String[] {ConfigSpec.RING, ConfigSpec.PREVIEW, ConfigSpec.RULES, ConfigSpec.AUDIO})
            values.putBoolean(flag, false);
        // There are three snapshots to compare against: the defaults, the changed settings and
        // ConfigSnapshot.unavailable().
        List<ConfigSnapshot> snapshots = List.of(defaults, ConfigSnapshot.parse(values), ConfigSnapshot.unavailable());
        for (int topic : GuideContent.ORDER) {
            for (boolean pro : new boolean[] {false, true}) {
                // The default snapshot's count is the reference for each topic and model pair.
                // When another snapshot differs, the message names the pair, such as "2/true".
                int count = GuideContent.steps(context, topic, pro, defaults).length;
                for (ConfigSnapshot snapshot : snapshots)
                    assertEquals(topic + "/" + pro, count, GuideContent.steps(context, topic, pro, snapshot).length);
            }
        }
    }

    @Test
    public void proSlideStepNamesTheProBindingsASlideRuns() {
        Bundle values = ConfigStore.read(context);
        values.putString("proNormalUp", "scrollUp");
        // Index 1 of the pro list for topic 0 must be the slide step. Only the up slide is bound,
        // so the down half reports the default behaviour.
        GuideContent.Step slide = GuideContent.steps(context, 0, true, ConfigSnapshot.parse(values))[1];
        assertEquals("笔身滑动", slide.title());
        assertEquals("向上滑动：向上滚动；向下滑动：使用默认行为", slide.text());
    }
}
