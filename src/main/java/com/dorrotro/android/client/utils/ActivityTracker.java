package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks activities by ID across their recreation, so that a background task can hand its result
 * to the current instance of the activity that started it; an update made while no instance exists is applied
 * when the activity is created again.
 */
public class ActivityTracker {

    /**
     * Change applied to a tracked activity on the main thread.
     */
    public interface IActivityUpdater {
        void update(Activity activity);
    }

    /**
     * Sets the result of the activity and finishes it.
     */
    public static class SetResultUpdater implements IActivityUpdater {
        private final int resultCode;
        private final Intent data;

        public SetResultUpdater(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public void update(Activity activity) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    private static ActivityTracker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Activity> activities = new HashMap<>();
    private final Map<Integer, IActivityUpdater> pendingUpdates = new HashMap<>();
    private int nextId = 1;

    public static synchronized ActivityTracker getActivityTracker() {
        if (instance == null)
            instance = new ActivityTracker();
        return instance;
    }

    public synchronized int generateActivityId() {
        return nextId++;
    }

    /**
     * Registers the (re)created activity and applies an update that waits for it.
     */
    public void onCreateActivity(int activityId, Activity activity) {
        IActivityUpdater pending;
        synchronized (this) {
            activities.put(activityId, activity);
            pending = pendingUpdates.remove(activityId);
        }
        if (pending != null)
            handler.post(() -> update(activityId, pending));
    }

    public synchronized void onDestroyActivity(int activityId) {
        activities.remove(activityId);
    }

    /**
     * Applies the update to the activity on the main thread, or keeps it until the activity is created again.
     */
    public void updateActivity(int activityId, IActivityUpdater updater) {
        if (Looper.myLooper() == Looper.getMainLooper())
            update(activityId, updater);
        else
            handler.post(() -> update(activityId, updater));
    }

    private void update(int activityId, IActivityUpdater updater) {
        Activity activity;
        synchronized (this) {
            activity = activities.get(activityId);
            if (activity == null) {
                pendingUpdates.put(activityId, updater);
                return;
            }
        }
        updater.update(activity);
    }
}
