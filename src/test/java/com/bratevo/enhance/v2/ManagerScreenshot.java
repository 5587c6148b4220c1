/*
 * Renders ManagerActivity with native graphics on a 400 by 860 dp, xhdpi screen and saves its
 * decor view as a PNG. Before launch it installs the plugin and host packages and gives them and
 * the app one shared signature. It then requests the plugin's core, creates BrateVoService and
 * registers a settings entry on RuntimeBus, so the screen has these in place when it is created.
 */
package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import io.github.exampleuser.bratevo.notes.NotesWriterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Start command (not in the default test run): launches ManagerActivity with the stand-in writer
 * plugin connected and the settings host registered, and writes target/manager.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ManagerScreenshot {
    @Test
    public void writeScreenshot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Signature ours = new Signature("0a0b0c0d");
        // The app's own package is not installed again, only fetched and signed. The host package
        // also gets a fixed label; the others get none.
        for (String pkg : new String[]{app.getPackageName(), NotesWriterPlugin.PACKAGE, NotesWriterPlugin.HOST}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg.equals(NotesWriterPlugin.HOST) ? "小米笔记" : null;
            if (!pkg.equals(app.getPackageName())) shadowOf(app.getPackageManager()).installPackage(info);
            // The signatures go on the record the package manager holds, fetched after the
            // install. The app's own package is fetched the same way.
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[]{ours});
        }
        new NotesWriterPlugin().requestCore(app);
        // Runs the main looper so work that requestCore posted is done before the service and the
        // activity are created.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(BrateVoService.class).create();
        Bundle settings = new Bundle();
        // The entry needs an endpoint binder and version 1.2 under RuntimeBus.SETTINGS, registered
        // before setupActivity so it is there when the screen is created.
        settings.putBinder("endpoint", new Binder());
        settings.putString("version", "1.2");
        RuntimeBus.register(RuntimeBus.SETTINGS, settings);

        Activity activity = Robolectric.setupActivity(ManagerActivity.class);
        // The file goes to the directory named by the buildDir system property, or to target when
        // it is unset.
        ExampleHost.png(ExampleHost.draw(activity.getWindow().getDecorView()),
                new File(System.getProperty("buildDir", "target"), "manager.png"));
    }
}
