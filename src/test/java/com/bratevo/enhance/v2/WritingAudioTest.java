/*
 * Drives the whole writing-audio path: the plugin asks BrateVoService for its core binder,
 * registers under its own uid, then sends pen events under the host's uid. Meanwhile the shadowed
 * SoundPool logs each load, play, volume and pause into SOUND. installApps signs this module and
 * PLUGIN with one certificate and OTHER and HOST with another, and maps each uid to one package;
 * the refusal checks depend on this. The calling uid set through ShadowBinder is the state
 * switched between steps, and SOUND is static and cleared before each test.
 */
package com.bratevo.enhance.v2;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.github.exampleuser.bratevo.notes.NotesWriterPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WritingAudioTest.Pool.class)
public class WritingAudioTest {
    /**
     * Static because Robolectric, not the test, creates the shadow.
     */
    static final List<String> SOUND = new ArrayList<>();
    static final String PLUGIN = NotesWriterPlugin.PACKAGE, HOST = NotesWriterPlugin.HOST;
    static final String OTHER = "io.github.exampleuser.bratevo.notein";
    static final int HOST_UID = 10100, PLUGIN_UID = 10101, OTHER_UID = 10102;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Robolectric's SoundPool shadow, also showing loads from a descriptor, volume and pause. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        private SoundPool.OnLoadCompleteListener listener;
        @Implementation protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) { listener = l; }
        /**
         * Logs the first four bytes at the given offset, so the test sees which file was loaded
         * ('load OggS' below).
         */
        @Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) throws Exception {
            ByteBuffer head = ByteBuffer.allocate(4);
            new FileInputStream(fd).getChannel().read(head, offset);
            SOUND.add("load " + new String(head.array()));
            // Completion is posted to the main looper rather than called inline, as SoundPool
            // reports loads later; it reports sample 7 with status 0.
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoadComplete(null, 7, 0));
            return 7;
        }
        @Implementation protected int _play(int id, float l, float r, int p, int loop, float rate, int piid) {
            SOUND.add("play " + id + " loop " + loop);
            return super._play(id, l, r, p, loop, rate, piid);
        }
        /**
         * Logs only the left volume. The test strips 'volume ', seven characters, with
         * substring(7).
         */
        @Implementation protected void _setVolume(int stream, float l, float r) { SOUND.add("volume " + l); }
        @Implementation protected void pause(int stream) { SOUND.add("pause"); }
    }

    private void install(String pkg, int uid, Signature signer, Bundle meta) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.metaData = meta;
        shadowOf(app.getPackageManager()).installPackage(info);
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg), signer);
        // Maps uid to pkg so a calling uid resolves to this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    private static void sign(PackageInfo info, Signature signer) {
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before public void installApps() {
        SOUND.clear();
        // PLUGIN and OTHER carry the same metadata, so only the certificate tells them apart, and
        // PLUGIN's matches this module's.
        Signature ours = new Signature("0a0b0c0d"), theirs = new Signature("0e0f");
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), ours);
        install(PLUGIN, PLUGIN_UID, ours, NotesWriterPlugin.metaData());
        install(OTHER, OTHER_UID, theirs, NotesWriterPlugin.metaData());
        install(HOST, HOST_UID, theirs, null);
    }

    /** DOWN, MOVEs at rising speed, UP, each accepted. */
    private static void stroke(NotesWriterPlugin plugin) {
        assertTrue(plugin.event(PLUGIN, 120, ACTION_DOWN, 0, 1000));
        // Runs the posted load completion before the moves.
        idle();
        float x = 0;
        // 120 is above the stored minimum 100 (see the restart check). x advances by 4, 16, 36 and
        // 64 to 4, 20, 56 and 120 at 1016 to 1064 ms, so speed rises with each move.
        for (int i = 1; i <= 4; i++) assertTrue(plugin.event(PLUGIN, 120, ACTION_MOVE, x += 4 * i * i, 1000 + 16 * i));
        assertTrue(plugin.event(PLUGIN, 120, ACTION_UP, x, 1080));
    }

    @Test public void pluginHandshakeThenStrokePlaysPenSound() {
        NotesWriterPlugin plugin = new NotesWriterPlugin();
        plugin.requestCore(app);
        idle();
        // requestCore has only started the service so far, so there is no binder yet.
        assertNull(plugin.core);
        assertEquals(BrateVoService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Delivering the start hands the plugin the service's plugin binder once the looper idles.
        ServiceController<BrateVoService> service = Robolectric.buildService(BrateVoService.class).create().startCommand(0, 1);
        idle();
        assertSame(service.get().binderForPlugin(), plugin.core);

        // Registration runs as PLUGIN_UID and the events as HOST_UID, as the host app would send
        // them.
        ShadowBinder.setCallingUid(PLUGIN_UID);
        assertTrue(plugin.register(PLUGIN));
        ShadowBinder.setCallingUid(HOST_UID);
        stroke(plugin);
        // DOWN loads the Ogg sample, plays it looping (loop -1) and sets volume 0. Each of the
        // four MOVEs then sets a volume, and UP pauses.
        assertEquals(List.of("load OggS", "play 7 loop -1", "volume 0.0"), SOUND.subList(0, 3));
        assertEquals("pause", SOUND.get(SOUND.size() - 1));
        List<String> volumes = SOUND.subList(3, SOUND.size() - 1);
        assertEquals(4, volumes.size());
        // Each volume must exceed the previous one, following the rising speed.
        for (int i = 1; i < volumes.size(); i++)
            assertTrue(volumes.toString(), Float.parseFloat(volumes.get(i).substring(7)) > Float.parseFloat(volumes.get(i - 1).substring(7)));

        // Switched off globally, or for com.miui.notes only: accepted, silent.
        ConfigStore.write(app, "writingAudioEnabled", false);
        SOUND.clear();
        stroke(plugin);
        ConfigStore.write(app, "writingAudioEnabled", true);
        // Element 0 is the disabled list, here just HOST.
        ConfigStore.write(app, "writingAudioDisabledApps", WritingAudioPolicy.setAppEnabled(true, "", "", HOST, false)[0]);
        stroke(plugin);
        // Both strokes were still accepted, yet nothing reached SOUND.
        assertEquals(List.of(), SOUND);

        // Events from a plugin with another certificate, or from a uid that does not own com.miui.notes.
        assertFalse(plugin.event(OTHER, 120, ACTION_DOWN, 0, 1));
        ShadowBinder.setCallingUid(PLUGIN_UID);
        // PLUGIN_UID does not own HOST, so the same event is refused.
        assertFalse(plugin.event(PLUGIN, 120, ACTION_DOWN, 0, 1));
        // An app naming, for its own package, a plugin that does not serve it, or this module.
        for (String named : new String[]{PLUGIN, app.getPackageName()}) {
            Bundle event = new Bundle();
            event.putString("packageName", OTHER);
            event.putString("pluginPackage", named);
            event.putInt("action", ACTION_DOWN);
            // acceptEvent runs directly as OTHER_UID. PLUGIN's target is for HOST, and the
            // module's own package is refused as well.
            assertFalse(named, service.get().acceptEvent(OTHER_UID, event));
        }

        // Restart: the stale core binder refuses, the plugin asks again, its target (from version 100) is kept.
        service.destroy();
        service = Robolectric.buildService(BrateVoService.class).create();
        ShadowBinder.setCallingUid(HOST_UID);
        // The old instance's binder refuses even a CANCEL.
        assertFalse(plugin.event(PLUGIN, 120, ACTION_CANCEL, 0, 1));
        plugin.requestCore(app);
        idle();
        assertSame(service.get().binderForPlugin(), plugin.core);
        // 90 is below and 100 is at the stored minimum, which shows the target survived the
        // restart.
        assertFalse(plugin.event(PLUGIN, 90, ACTION_DOWN, 0, 1));
        assertTrue(plugin.event(PLUGIN, 100, ACTION_DOWN, 0, 1));

        shadowOf(app.getPackageManager()).deletePackage(PLUGIN);
        service.destroy();
        service = Robolectric.buildService(BrateVoService.class).create();
        // The reload leaves an empty set under the key, not a missing key.
        assertEquals(Set.of(), app.getSharedPreferences("writing_audio_plugins", 0).getStringSet("targets", null));
        service.destroy();
    }
}
