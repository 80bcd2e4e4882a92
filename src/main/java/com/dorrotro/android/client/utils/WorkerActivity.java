/*
 * Activity that ties its lifetime to an ActivityProxy: onCreate obtains the proxy for this
 * instance and its saved state, onDestroy hands the activity back to it, and getActivityProxy
 * exposes it, returning null before onCreate runs.
 */
package com.dorrotro.android.client.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WorkerActivity extends AppCompatActivity {
    private ActivityProxy activityProxy = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityProxy = ActivityProxy.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null proxy, for example when onActivityCreate returned null, is logged and the destroy
        // call to the proxy is skipped.
        if(activityProxy == null){
            Logger.e("WorkerActivity", "Activity recreated after proxy removed");
            return;
        }
        activityProxy.onActivityDestroy(this);
    }

    public ActivityProxy getActivityProxy(){
        return activityProxy;
    }
}
