/*
 * Drives ManagerActivity under Robolectric. Starting it schedules the update job and asks for the
 * notification permission, and its rows show the touch service and plugin status. Buttons pick the
 * pen model, export and import settings through the document picker, and turn the daily update
 * check off. Export and import run over streams registered with the content resolver, so the
 * exported bytes can be fed back in as an import. A failed import must show its reason and leave
 * the stored values and revision as they were. The helpers find views by visible text and answer
 * the picker in place of a user.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.exampleuser.bratevo.notes.NotesWriterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
    /**
     * This id is looked up in the scheduler to see whether the update job is pending. It is
     * present after launch and gone once the daily check is off.
     */
    private static final int JOB_ID = 1179669840;
    private final Context app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must match the text, so a missing or doubled label fails here with the
        // text as the message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Taps the button, answers the document picker with uri and returns the picker's action. */
    private static String pick(Activity activity, String button, Uri uri) {
        find(activity, button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The click must have started an activity for result. Its intent is answered with the uri
        // and is also returned so the caller can check the action.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return request.getAction();
    }

    private static void importText(Activity activity, String text) {
        Uri uri = Uri.parse("content://docs/in.json");
        // The resolver serves these bytes for the uri, so the import reads the given text as the
        // file content.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(activity, "导入设置", uri));
    }

    @Test
    public void screenShowsStatusAndDrivesModelBackupAndUpdates() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = NotesWriterPlugin.PACKAGE;
        plugin.versionName = "1.0";
        plugin.setLongVersionCode(100); // another version than a row cached by an earlier test in this JVM
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // No touchservice in this run, though an earlier test in this JVM may have started one.
        ReflectionHelpers.<Map<String, ?>>getStaticField(RuntimeBus.class, "directory").remove(RuntimeBus.MOTION);
        Activity activity = Robolectric.setupActivity(ManagerActivity.class);
        assertNotNull(scheduler.getPendingJob(JOB_ID));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The status text is the second child of the row that holds the touch service label.
        assertEquals("未连接", ((TextView) ((ViewGroup) find(activity, "触控服务").getParent()).getChildAt(1)).getText());
        find(activity, "版本 1.0 · 已安装");

        find(activity, "焦点笔 Pro").performClick();
        assertEquals("pro", UiPreferences.model(app));

        Uri out = Uri.parse("content://docs/out.json");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(out, exported);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(activity, "导出设置", out));
        assertEquals("设置已导出", ShadowToast.getTextOfLatestToast());
        // The value is changed after export, so the import has something to restore: 250 must come
        // back from the file. The revision then reads 2, one more than the failed-import test sees
        // after this same single write.
        ConfigStore.write(app, "gestureTimingMs", 300);
        importText(activity, exported.toString());
        assertEquals("设置已导入", ShadowToast.getTextOfLatestToast());
        assertEquals(250, ConfigStore.read(app).getInt("gestureTimingMs"));
        assertEquals(2, ConfigStore.read(app).getLong("revision"));

        // Turning the daily check off must both clear the flag and cancel the pending job.
        find(activity, "每天检查新版本").performClick();
        assertFalse(UpdateChecker.isEnabled(app));
        assertNull(scheduler.getPendingJob(JOB_ID));
    }

    @Test
    public void damagedOrForeignImportShowsErrorAndChangesNothing() {
        ConfigStore.write(app, "gestureTimingMs", 300);
        Activity activity = Robolectric.setupActivity(ManagerActivity.class);
        // A truncated file and a file with another format value fail with different messages.
        // Neither may write, so the value stays 300 and the revision stays 1.
        importText(activity, "{\"format\":\"bratevo-settings\",\"formatVersion\":1,\"sett");
        assertEquals("导入失败，设置未更改：文件已损坏", ShadowToast.getTextOfLatestToast());
        importText(activity, "{\"format\":\"other\"}");
        assertEquals("导入失败，设置未更改：这不是焦点笔增强的设置备份", ShadowToast.getTextOfLatestToast());
        assertEquals(300, ConfigStore.read(app).getInt("gestureTimingMs"));
        assertEquals(1, ConfigStore.read(app).getLong("revision"));
    }
}
