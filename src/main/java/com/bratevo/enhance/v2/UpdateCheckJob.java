/*
 * Schedules and runs a persisted daily update check through JobScheduler. sync may only run in the
 * module's own package; it cancels the job when update checks are disabled and otherwise schedules
 * it once, leaving an existing pending job untouched. onStartJob runs UpdateChecker.check on a
 * single background thread and posts completion back to the main thread. The active field ties
 * that completion to the job that started it, so a check that was stopped meanwhile does not call
 * jobFinished.
 */
package com.bratevo.enhance.v2;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Daily network-constrained update check. */
public final class UpdateCheckJob extends JobService {
    private static final String TAG = "BrateVoUpdates";
    private static final int JOB_ID = 1179669840;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the periodic interval.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Parameters of the job in progress, read and written on the main thread; cleared by
     * completion, onStopJob or onDestroy.
     */
    private JobParameters active;
    private Future<?> running;

    static void sync(Context context) {
        if (!"io.github.exampleuser.bratevo".equals(context.getPackageName()))
            throw new SecurityException("Module process required");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) throw new IllegalStateException("JobScheduler unavailable");
        if (!UpdateChecker.isEnabled(context)) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // Keep an existing schedule; disabling the gate above cancels it.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(
                context, UpdateCheckJob.class)).setRequiredNetworkType(
                JobInfo.NETWORK_TYPE_ANY).setPeriodic(DAY_MS)
                .setPersisted(true).build();
        // A failed schedule is only logged; the next sync call tries again because no job is
        // pending.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
            Log.w(TAG, "Could not schedule daily update check");
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false when disabled ends the job at once with no work outstanding.
        if (!UpdateChecker.isEnabled(this)) return false;
        active = parameters;
        running = executor.submit(() -> {
            try {
                // The job's own network is passed so the request can use the network that
                // satisfied the constraint; RuntimeExceptions are logged so completion is still
                // posted.
                UpdateChecker.check(getApplicationContext(), false, parameters.getNetwork());
            } catch (RuntimeException error) {
                Log.w(TAG, "Daily update check failed", error);
            }
            main.post(() -> {
                if (active == parameters) {
                    active = null;
                    running = null;
                    jobFinished(parameters, false);
                }
            });
        });
        // True tells the scheduler that work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // A stop for parameters that are not the active job is answered with false, meaning no
        // reschedule.
        if (active != parameters) return false;
        active = null;
        // cancel(true) interrupts the worker; any completion it still posts is ignored because
        // active no longer matches.
        if (running != null) running.cancel(true);
        running = null;
        // Reschedule only while the update check stays enabled.
        return UpdateChecker.isEnabled(this);
    }

    @Override
    public void onDestroy() {
        active = null;
        if (running != null) running.cancel(true);
        executor.shutdownNow();
        super.onDestroy();
    }
}
