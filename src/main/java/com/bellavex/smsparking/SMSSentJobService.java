package com.bellavex.smsparking;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

/**
 * Job that runs when the SMS content provider changes, then schedules itself again.
 */
public class SMSSentJobService extends JobService {

    /**
     * Scheduling again with this fixed id replaces the pending job, so only one is registered at a
     * time.
     */
    public static int jobId = 123;
    public static JobInfo jobInfo;
    private static final Uri smsUri = Uri.parse("content://sms");
    /**
     * The handler is created when the service is constructed, on the main thread, so the job work
     * runs there.
     */
    private final Handler handler = new Handler();
    private Runnable jobRunnable;
    private JobParameters jobParams;
    private AnalyticsLogger eventLogger = new AnalyticsLogger();

    public static void buildJobInfo(Context context) {
        JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, new ComponentName(context, SMSSentJobService.class.getName()));
        jobBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(smsUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        jobInfo = jobBuilder.build();
    }

    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            int resultCode = jobScheduler.schedule(jobInfo);
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.d(SMSSentJobService.class.getName(), "SMSSentJobService succeeded");
            } else {
                Log.d(SMSSentJobService.class.getName(), "SMSSentJobService failed");
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SMSActivity.smsSentFromDefaultApp = true;

                    if (eventLogger != null) {
                        AnalyticsLogger.logContentViewEvent(SMSActivity.tracker, SMSActivity.firebaseAnalytics, "Button pressed", "Send SMS from default SMS app", "send_sms_from_default_sms_app");
                    }
                    // Without a main screen there is no countdown to restart, but the job is still
                    // scheduled again and finished.
                    if (SMSActivity.instance != null) {
                        SMSActivity.instance.onSmsSent();
                    }
                    buildJobInfo(SMSSentJobService.this);
                    scheduleJob(SMSSentJobService.this);
                    jobFinished(jobParams, false);
                } catch (Exception e) {
                    if (eventLogger != null) {
                        AnalyticsLogger.logException(e);
                    }
                }
            }
        };
        handler.post(jobRunnable);
        // Returning true tells the scheduler that the work goes on after this returns; jobFinished
        // in the runnable ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        handler.removeCallbacks(jobRunnable);
        // The runnable is dropped if it is still pending, and false asks the scheduler not to
        // retry.
        return false;
    }
}
