/*
 * A job-scheduler entry point whose only work is to start DalvenoService, tagging the intent's
 * "from" extra with this class's simple name.
 */
package com.dalveno.svc;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ServiceStarter;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

@TargetApi(21)
public class DalvenoJobService extends JobService {
    /**
     * Fixed at false, so neither info log runs.
     */
    final boolean debug = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        if(debug){
            FileLogger.info("the job is started: " + params);
        }

        try{
            Intent it = new Intent(this.getApplicationContext(), DalvenoService.class);
            it.putExtra("from", DalvenoJobService.class.getSimpleName());
            // Any exception from building or starting the intent is swallowed, so onStartJob still
            // returns false.
            ServiceStarter.startServiceSafely(this, it);
        }catch (Exception ex){
            // ignored
        }

        // false means no work remains for this job, since it only launches DalvenoService and never
        // calls jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        if(debug){
            FileLogger.info("the job is stopped: " + params);
        }

        // Returning false tells the scheduler not to reschedule the job after it is stopped.
        return false;
    }
}
