/*
 * Runs background Drive receive passes as a periodic JobService. schedule cancels the job or
 * registers a persisted periodic job with the network type and interval from app settings.
 * onStartJob hands one pass to a single worker thread and reports finished when it ends, and
 * onStopJob interrupts that thread through its Future. The stop check passed to the pass only
 * looks at the thread's interrupt flag, so cancelling the future is what stops the work.
 */
package ru.zalnerio.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DriveReceiveJob extends JobService {
    /**
     * Fixed job id shared by schedule and cancel; scheduling again with the same id replaces the
     * earlier job.
     */
    static final int ID = 5405;
    /**
     * A single thread means that passes submitted by overlapping starts run one after another, not
     * in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> running;
    /**
     * Set by onStopJob so the worker skips jobFinished once the system has already stopped the
     * job.
     */
    private volatile boolean stopped;

    static void schedule(Context c, boolean enabled) {
        JobScheduler scheduler = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        if (!enabled) { scheduler.cancel(ID); return; }
        try {
            AppSettings preferences = AppSettings.read(c);
            JobInfo job = new JobInfo.Builder(ID, new ComponentName(c, DriveReceiveJob.class))
                    .setRequiredNetworkType(preferences.unmetered ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(Math.max(JobInfo.getMinPeriodMillis(), preferences.minutes * 60 * 1000L)).setPersisted(true).build();
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) throw new IllegalStateException("Android не принял фоновое задание");
        } catch (Exception e) { throw new IllegalStateException("Не удалось применить условия фонового получения", e); }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        // Creates the Store on the worker thread, and every path through the handlers below closes
        // it.
        running = worker.submit(() -> { Store s = null; try { s = new Store(this);
            DriveBackground.runOnce(this, s, () -> new DriveReadOnly(new DriveReadOnly.Https(DriveAuth.backgroundToken(this))), () -> { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); }); }
            catch (Exception ignored) { if (s != null) s.close(); if (!stopped) jobFinished(parameters, true); return; }
            catch (Throwable t) { if (s != null) s.close(); if (!stopped) jobFinished(parameters, false); throw t; }
            s.close();
            if (!stopped) jobFinished(parameters, false);
        });
        // Returning true tells the system that work continues after this method returns, until
        // jobFinished is called.
        return true;
    }
    /**
     * Returning true asks the system to reschedule the stopped job, and cancel(true) interrupts
     * the worker so the stop check throws.
     */
    @Override public boolean onStopJob(JobParameters parameters) { stopped = true; Future<?> current = running; if (current != null) current.cancel(true); return true; }
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
