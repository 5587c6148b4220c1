/*
 * Exercises the writing-audio rules without sound: WritingAudioPolicy's per-app lists,
 * capabilities read from an installed plugin's metadata, registry lookup by host, version code and
 * digest, single session ownership across two hosts, and BrateVoService's reload of stored
 * targets. State carries over only through Robolectric's package manager and shared preferences.
 * So installPlugin must come before any capability read that needs the plugin.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import io.github.exampleuser.bratevo.notes.NotesWriterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WritingAudioRulesTest {
    static final String HOST = "com.miui.notes", HOST2 = "com.orion.notein";
    static final String PLUGIN = NotesWriterPlugin.PACKAGE, PLUGIN2 = "io.github.exampleuser.bratevo.hsjpro";
    private final Context app = RuntimeEnvironment.getApplication();
    private final WritingAudioProfile sound = WritingAudioProfile.oplusDefault();

    private void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLUGIN;
        info.applicationInfo.metaData = NotesWriterPlugin.metaData();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test public void policyListsAndPluginDefaults() {
        // The returned pair is {disabled list, enabled list}. The default is on, so turning HOST
        // off appends it after 'x.y' with a comma.
        String[] off = WritingAudioPolicy.setAppEnabled(true, "x.y", "", HOST, false);
        assertArrayEquals(new String[]{"x.y,com.miui.notes", ""}, off);
        assertFalse(WritingAudioPolicy.isEnabled(true, off[0], off[1], HOST));
        // Back to its default an app is listed nowhere; against a default of off it goes to the enabled list.
        assertArrayEquals(new String[]{"x.y", ""}, WritingAudioPolicy.setAppEnabled(true, off[0], off[1], HOST, true));
        // Entries are trimmed, so the padded HOST entry still matches HOST and leaves the first
        // list.
        String[] on = WritingAudioPolicy.setAppEnabled(false, " com.miui.notes ,x.y", "", HOST, true);
        assertArrayEquals(new String[]{"x.y", "com.miui.notes"}, on);
        // With the first flag true and HOST enabled, allows passes despite a false second flag.
        // With the first flag false it refuses even when the second is true.
        assertTrue(WritingAudioPolicy.allows(true, false, on[0], on[1], HOST));
        assertFalse(WritingAudioPolicy.allows(false, true, "", "", HOST));
        assertFalse(WritingAudioPolicy.isEnabled(false, "", "", HOST2));

        // The default comes from the plugin's manifest; without an installed plugin nothing is owned.
        AdapterCapabilities none = AdapterCapabilities.forTarget(app, HOST);
        assertFalse(none.writingAudio || none.ownsAnything());
        installPlugin();
        AdapterCapabilities notes = AdapterCapabilities.forTarget(app, HOST);
        // Once the plugin is installed, its metadata gives HOST writing audio, hover preview and
        // ownership of 6 and 7, but not 5.
        assertTrue(notes.writingAudio && notes.nativeHoverPreview && notes.owns(6) && notes.owns(7));
        assertFalse(notes.owns(5));
        assertEquals("miui-notes", AdapterCapabilities.of(app, PLUGIN).adapterId);
        assertFalse(AdapterCapabilities.of(app, "").ownsAnything());
    }

    /**
     * Each part must agree: 99 is below the minimum 100, 'ffff' differs, and HOST2 has no target.
     * Since 'ab12' matches 'AB12', digests ignore case.
     */
    @Test public void resolveTargetByVersionAndDigest() {
        WritingAudioAdapterRegistry registry = new WritingAudioAdapterRegistry();
        registry.allow(new WritingAudioAdapterRegistry.Target(HOST, "a", 100, "AB12", sound, PLUGIN));
        assertNull(registry.resolveTarget(HOST, 99, "ab12"));
        assertNull(registry.resolveTarget(HOST, 100, "ffff"));
        assertNull(registry.resolveTarget(HOST2, 100, "ab12"));
        assertNotNull(registry.resolveTarget(HOST, 100, "ab12"));
        // Same host and plugin replaces; an empty digest covers any build.
        registry.allow(new WritingAudioAdapterRegistry.Target(HOST, "a", 50, "", sound, PLUGIN));
        // 60 clears the new minimum 50, and 'ffff' passes because the digest is now empty.
        assertEquals(50, registry.resolveTarget(HOST, 60, "ffff").minVersionCode());
        registry.allow(new WritingAudioAdapterRegistry.Target(HOST, "b", 0, "", sound, PLUGIN2));
        List<WritingAudioAdapterRegistry.Target> before = registry.snapshotTargets();
        registry.removePlugin(PLUGIN);
        // The snapshot taken before removal still holds both targets, so it does not track later
        // changes.
        assertEquals(2, before.size());
        assertEquals(PLUGIN2, registry.resolveTarget(HOST, 60, "").pluginPackage());

        // A scale of 1.5, a blank id, a file: URI and a negative minimum version are each refused.
        assertThrows(IllegalArgumentException.class, () -> new WritingAudioProfile("x", null, 1.5f));
        assertThrows(IllegalArgumentException.class, () -> new WritingAudioProfile(" ", null, 1f));
        assertThrows(IllegalArgumentException.class, () -> new WritingAudioProfile("x", "file:///data/x.ogg", 1f));
        assertThrows(IllegalArgumentException.class,
                () -> new WritingAudioAdapterRegistry.Target(HOST, "a", -1, "", sound, PLUGIN));
    }

    /**
     * One owner at a time: HOST2 cannot begin while HOST holds the session, and a non-owner's end
     * is ignored. The owner may begin again, and clear drops any owner.
     */
    @Test public void sessionOwnershipAcrossTwoHosts() {
        WritingAudioSession session = new WritingAudioSession();
        assertTrue(session.begin(HOST, sound));
        assertFalse(session.begin(HOST2, sound));
        session.end(HOST2);
        assertTrue(session.owns(HOST) && !session.owns(HOST2));
        assertTrue(session.begin(HOST, sound));
        session.end(HOST);
        assertTrue(session.begin(HOST2, sound));
        session.clear();
        assertFalse(session.owns(HOST2));
    }

    /**
     * Expects creating the service to keep only kept. '{broken' does not parse, and its HOST2 copy
     * names PLUGIN2, which is not installed.
     */
    @Test public void storedTargetsReloadSkippingBrokenAndPruningUninstalled() {
        installPlugin();
        String kept = "{\"packageName\":\"com.miui.notes\",\"adapterId\":\"a\",\"minVersionCode\":100,"
                + "\"signatureDigest\":\"\",\"profileId\":\"p\",\"sampleUri\":null,\"systemScale\":0.5,"
                + "\"pluginPackage\":\"" + PLUGIN + "\"}";
        SharedPreferences store = app.getSharedPreferences("writing_audio_plugins", 0);
        // commit is synchronous, so the set is stored before the service is created.
        store.edit().putStringSet("targets", Set.of(kept, "{broken",
                kept.replace(PLUGIN, PLUGIN2).replace(HOST, HOST2))).commit();
        ServiceController<BrateVoService> service = Robolectric.buildService(BrateVoService.class).create();
        assertEquals(Set.of(kept), store.getStringSet("targets", null));
        service.destroy();
    }
}
