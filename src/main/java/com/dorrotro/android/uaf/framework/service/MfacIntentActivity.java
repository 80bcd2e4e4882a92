/*
 * A transparent entry activity that runs one UAF request per launch on the IntentQueue executor
 * and returns the result intent. The work is keyed by an activity ID registered with
 * ActivityTracker. The ID survives recreation through the saved state, so the result reaches
 * whichever instance is registered when the task finishes.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.IntentQueue;
import com.dorrotro.android.client.utils.Logger;

public class MfacIntentActivity extends Activity {

    public static final int DEFAULT_REQUEST_CODE = 0;

    /**
     * Key into ActivityTracker. It is restored from the saved state so a recreated instance keeps
     * the same key.
     */
    private int activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.i(MfacIntentActivity.class.getSimpleName(), "onCreate");

        super.onCreate(savedInstanceState);

        // Only a fresh launch starts a task. A recreated instance just re-registers itself under
        // the saved ID and waits for the task already running.
        if (savedInstanceState == null)
        {
            activityId = ActivityTracker.getActivityTracker().generateActivityId();
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);
            // Process the request in a UafProcessorTask

            IntentQueue.startRequest();

            // startRequest here is paired with finishRequest in onPostExecute.
            new UafProcessorTask(activityId).executeOnExecutor(IntentQueue.getExecutor(), this);
        }
        else
        {
            activityId = savedInstanceState.getInt("activityId");
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this instance, so a result arriving after destroy is routed only to an
        // instance registered later under the same ID.
        ActivityTracker.getActivityTracker().onDestroyActivity(activityId);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("activityId", activityId);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored.
    }

    /**
     * UAF Transaction Dispatcher.
     */
    private static class UafProcessorTask extends AsyncTask<MfacIntentActivity, Void, Intent> {

        /**
         * The task keeps only the activity ID, not the activity. The result is delivered through
         * the tracker to the current instance.
         */
        private final int mActivityId;

        UafProcessorTask(int activityId){
            mActivityId = activityId;
        }

        @Override
        protected Intent doInBackground(MfacIntentActivity... mfacIntentActivities) {

            Logger.i(MfacIntentActivity.class.getSimpleName(), "Starting doInBackground");

            MfacIntentActivity mfacIntentActivity = mfacIntentActivities[0];
            ActivityProxy activity = ActivityProxy.createFromActivity(mfacIntentActivity);
            // The false argument is passed unchanged to UafIntentProcessor.processIntent.
            Intent intent = new UafIntentProcessor().processIntent(activity.getIntent(), activity.getApplicationContext(), activity, false);
            // finish is requested before the result is delivered. The result is applied later on
            // the main thread through the tracker.
            activity.finish();
            return intent;
        }

        @Override
        protected void onPostExecute(Intent intent) {

            super.onPostExecute(intent);
            Logger.i(MfacIntentActivity.class.getSimpleName(), "Starting onPostExecute");

            IntentQueue.finishRequest();

            // A null intent from processing becomes RESULT_CANCELED with no data. Anything else
            // becomes RESULT_OK.
            ActivityTracker.SetResultUpdater updater = new ActivityTracker.SetResultUpdater(intent == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);

            ActivityTracker.getActivityTracker().updateActivity(mActivityId, updater);
        }
    }
}
