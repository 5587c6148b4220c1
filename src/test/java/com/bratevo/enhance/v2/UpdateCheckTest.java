/*
 * Tests the daily update-check job against a local UpdateServer that serves a temporary JSON feed,
 * with the feed's URL stored in UpdateChecker's preferences before each test. runJob writes a
 * version into the feed and starts the job as the scheduler would. It then polls until the job
 * reports it has finished and returns every notification posted. The cases cover scheduling once
 * and persisting the job, notifying only for a newer version, staying silent on the same version
 * or a failed read, and cancelling when the checker is switched off.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.bratevo.stub.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The id under which sync schedules the job, so getPendingJob can find it and runJob's
     * parameters carry it.
     */
    private static final int JOB_ID = 1179669840;
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    private Path feed;
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        feed = Files.createTempFile("update", ".json");
        server = UpdateServer.start(0, feed);
        // Storing the server's URL under KEY_FEED makes the checker read this test's feed.
        context.getSharedPreferences(UpdateChecker.PREFS, 0).edit()
                .putString(UpdateChecker.KEY_FEED, server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The server is stopped before its temporary feed file is deleted.
        Files.delete(feed);
    }

    /** Runs the job as JobScheduler would and waits for jobFinished; returns what was posted. */
    private List<Notification> runJob(int code, String name) throws Exception {
        Files.writeString(feed, "{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"url\":\"https://exampleuser.github.io/bratevo/\"}");
        UpdateCheckJob job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // The hidden constructor of SDK 35 (Robolectric adds constructors of its own).
        JobParameters parameters = (JobParameters) Arrays.stream(
                JobParameters.class.getConstructors()).filter(c -> c.getParameterCount() == 13)
                .findFirst().get().newInstance(null, null, JOB_ID, null, null, null, 0, false, false, false, null,
                        null, null);
        // onStartJob returning true means the check goes on asynchronously. The loop polls for up
        // to about ten seconds, idling so posted completions run.
        assertTrue(job.onStartJob(parameters));
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dailyJobNotifiesOfNewerVersion() throws Exception {
        UpdateCheckJob.sync(context);
        JobInfo scheduled = scheduler.getPendingJob(JOB_ID);
        UpdateCheckJob.sync(context);
        // A second sync leaves the same pending JobInfo, so an already scheduled job is not
        // replaced.
        assertSame(scheduled, scheduler.getPendingJob(JOB_ID));
        assertTrue(scheduled.isPersisted());
        // Feed version code 53, named 1.3, is newer than the installed 1.2 reported in the next
        // test, so exactly one notification is posted naming it.
        List<Notification> posted = runJob(53, "1.3");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TITLE).contains("1.3"));
    }

    @Test
    public void sameVersionOrFailedReadPostsNothing() throws Exception {
        assertTrue(runJob(52, "1.2").isEmpty());
        // A manual check of the same version posts no notification and instead shows a toast with
        // the current version.
        UpdateChecker.check(context, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已是最新版本 1.2", ShadowToast.getTextOfLatestToast());
        server.stop();
        // With the server stopped the feed cannot be read, so even a newer version posts nothing.
        assertTrue(runJob(53, "1.3").isEmpty());
    }

    @Test
    public void switchOffCancelsJob() {
        UpdateCheckJob.sync(context);
        UpdateChecker.setEnabled(context, false);
        assertNull(scheduler.getPendingJob(JOB_ID));
        // Once switched off, the pending job is cancelled and onStartJob returns false even with
        // null parameters, so the job starts no work.
        assertFalse(Robolectric.buildService(UpdateCheckJob.class).create().get().onStartJob(null));
    }
}
