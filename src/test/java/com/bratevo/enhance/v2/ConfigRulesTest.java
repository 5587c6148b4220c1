/*
 * Checks AppProfiles and RingContent as pure text models: each edit returns a new value, encode
 * and parse round-trip exactly, and malformed text or ids are refused with
 * IllegalArgumentException. Profiles are tested through templates, per-app modes and value lookup
 * with a fallback; ring content is tested through ordered edits and its item limit.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConfigRulesTest {
    @Test
    public void profilesRoundTripWithProfileAndTemplate() {
        // A copy of the defaults is edited at index 6, so the saved template differs from them in
        // that one value.
        List<String> values = new ArrayList<>(AppProfiles.defaults());
        values.set(6, "true");
        // The template name has a space, an equals sign and non-ASCII text, so encode must escape
        // it to keep the round trip exact.
        AppProfiles profiles = AppProfiles.parse("v4")
                .saveTemplate("template_1", "阅读 模板=1", values)
                .select("com.miui.notes", "template", "template_1")
                .select("com.orion.notein", "custom", "")
                .set("com.orion.notein", 13, "volumeUp");
        String text = profiles.encode();
        AppProfiles again = AppProfiles.parse(text);
        // Re-encoding the parsed text must reproduce it character for character.
        assertEquals(text, again.encode());
        assertEquals("阅读 模板=1", again.template("template_1").name());
        // com.miui.notes uses template mode, so index 6 is read from template_1 ("true") rather
        // than from the fallback.
        assertEquals("true", again.value("com.miui.notes", 6, "false"));
        assertTrue(again.enablesPreview());
        assertEquals("volumeUp", again.value("com.orion.notein", 13, "default"));
    }

    @Test
    public void valueFallsBackWhenDisabledOrInherited() {
        // In custom mode only the indexes that were set have values; any other index, and any
        // unlisted app, returns the caller's fallback.
        AppProfiles profiles = AppProfiles.parse("v4").select("com.example.reader", "custom", "")
                .set("com.example.reader", 0, "note");
        assertEquals("note", profiles.value("com.example.reader", 0, "ring"));
        assertEquals("ring", profiles.value("com.example.reader", 1, "ring"));
        assertEquals("ring", profiles.value("com.other.app", 0, "ring"));
        // After key -2 is set to "false", even the stored index 0 gives the fallback.
        assertEquals("ring", profiles.set("com.example.reader", -2, "false").value("com.example.reader", 0, "ring"));
        // Returning to default mode drops the custom values from lookup.
        assertEquals("ring", profiles.select("com.example.reader", "default", "").value("com.example.reader", 0, "ring"));
    }

    @Test
    public void removingTemplateReturnsItsProfilesToDefault() {
        // Removing a template that an app still selects must not leave a dangling reference; that
        // app goes back to default mode.
        AppProfiles profiles = AppProfiles.parse("v4")
                .saveTemplate("template_1", "t", AppProfiles.defaults())
                .select("com.miui.notes", "template", "template_1")
                .removeTemplate("template_1");
        assertNull(profiles.template("template_1"));
        assertEquals("default", profiles.find("com.miui.notes").mode());
    }

    @Test
    public void badProfileTextIsRefused() {
        // The cases are an empty text, the older "v3" header, a value not accepted at index 0, an
        // index out of range, and an unknown line kind.
        for (String bad : new String[]{"", "v3", "v4\np com.miui.notes on custom 0=nonsense",
                "v4\np com.miui.notes on custom 99=note", "v4\nx"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AppProfiles.parse(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> AppProfiles.validName(" "));
    }

    @Test
    public void ringContentRoundTripAndEdits() {
        RingContent ring = RingContent.parse(
                "v1\n+action:quick_note\n+action:quick_creation\n+action:partial_screenshot");
        // Traced: add appends notes (4 items), position moves it to the front, replace keeps
        // quick_creation's slot, and remove drops quick_note, leaving 3 items.
        RingContent edited = ring.add("com.miui.notes").position("com.miui.notes", 0)
                .replace("action:quick_creation", "com.miui.creation").remove("action:quick_note");
        assertEquals(List.of("com.miui.notes", "com.miui.creation", "action:partial_screenshot"),
                edited.items.stream().map(RingContent.Item::id).toList());
        assertEquals(edited.encode(), RingContent.parse(edited.encode()).encode());
    }

    @Test
    public void ringContentRefusesThirteenthItemAndBadIds() {
        RingContent ring = RingContent.parse("v1");
        // Twelve adds fill the ring, so the thirteenth add must throw.
        for (int i = 0; i < 12; i++) ring = ring.add("com.example.app" + i);
        RingContent full = ring;
        assertThrows(IllegalArgumentException.class, () -> full.add("com.example.app12"));
        assertThrows(IllegalArgumentException.class, () -> RingContent.parse("v1\n+not a package"));
        assertThrows(IllegalArgumentException.class, () -> RingContent.parse("v1\n+com.a.b\n+com.a.b"));
        assertFalse(RingContent.validId("action:unknown"));
    }
}
