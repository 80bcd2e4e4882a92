package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Hands objects to a started activity and its result back to the starter, without serializing them.
 * <p>
 * The starter publishes the incoming data under an ID carried by the intent; the started activity reads it
 * with {@link #getIncomingData(Activity)} and answers with {@link #setResult(Activity, Object)}.
 * The first result counts: results set later (e.g. while the activity finishes) are ignored.
 * {@link ActivityProxy#startActivityForResult(Intent, Object)} waits for that result.
 */
public final class ActivityInOutParams {

    private static final String TAG = "ActivityInOutParams";
    static final String KEY_PARAMS_ID = "com.dorrotro.android.client.utils.ActivityInOutParams.ID";

    private static final class Entry {
        Object incomingData;
        boolean consumed;
        Object result;
        boolean hasResult;
        final CountDownLatch done = new CountDownLatch(1);
    }

    private static final Map<String, Entry> entries = new HashMap<>();

    private ActivityInOutParams() {
    }

    /**
     * Publishes data for the activity started with the given intent.
     * @param data incoming data of the activity
     * @param intent intent that starts the activity
     * @return the ID the intent carries
     */
    public static String publish(Object data, Intent intent) {
        String id = UUID.randomUUID().toString();
        Entry entry = new Entry();
        entry.incomingData = data;
        synchronized (entries) {
            entries.put(id, entry);
        }
        intent.putExtra(KEY_PARAMS_ID, id);
        return id;
    }

    private static String getId(Activity activity) {
        Intent intent = activity.getIntent();
        return intent == null ? null : intent.getStringExtra(KEY_PARAMS_ID);
    }

    private static Entry getEntry(Activity activity) {
        String id = getId(activity);
        if (id == null)
            return null;
        synchronized (entries) {
            return entries.get(id);
        }
    }

    /**
     * Checks the parameters of a created activity.
     * An activity whose parameters are lost (the process was restarted) is finished.
     * @param activity created activity
     * @return true if the activity has its incoming parameters, false if they were lost or already taken
     */
    public static boolean onActivityCreate(Activity activity) {
        Entry entry = getEntry(activity);
        if (entry == null) {
            Logger.e(TAG, activity.getClass().getSimpleName() + " has no parameters, finishing");
            activity.finish();
            return false;
        }
        synchronized (entries) {
            return !entry.consumed;
        }
    }

    /**
     * @param activity started activity
     * @return the data published for the activity
     */
    public static Object getIncomingData(Activity activity) {
        Entry entry = getEntry(activity);
        if (entry == null)
            return null;
        synchronized (entries) {
            return entry.incomingData;
        }
    }

    /**
     * Returns the data published for the activity and drops it, so that a recreated activity does not take it again.
     * @param activity started activity
     * @return the data published for the activity
     */
    public static Object getDataAndRemove(Activity activity) {
        Entry entry = getEntry(activity);
        if (entry == null)
            return null;
        synchronized (entries) {
            Object data = entry.incomingData;
            entry.incomingData = null;
            entry.consumed = true;
            return data;
        }
    }

    /**
     * Sets the result of the activity, unless one is set already, and wakes the starter.
     * @param activity started activity
     * @param result result handed to the starter
     */
    public static void setResult(Activity activity, Object result) {
        Entry entry = getEntry(activity);
        if (entry == null) {
            Logger.w(TAG, "No starter waits for the result of " + activity.getClass().getSimpleName());
            return;
        }
        synchronized (entries) {
            if (entry.hasResult)
                return;
            entry.result = result;
            entry.hasResult = true;
        }
        entry.done.countDown();
    }

    /**
     * Wakes the starter of a finished activity which did not set a result; the starter gets null.
     */
    static void onActivityFinished(Activity activity) {
        Entry entry = getEntry(activity);
        if (entry != null)
            entry.done.countDown();
    }

    /**
     * Waits until the activity started with the given params ID has a result or has finished.
     * @return the result, null if the activity finished without one
     */
    static Object waitForResult(String id) throws InterruptedException {
        Entry entry;
        synchronized (entries) {
            entry = entries.get(id);
        }
        if (entry == null)
            return null;
        try {
            entry.done.await();
            synchronized (entries) {
                return entry.result;
            }
        } finally {
            synchronized (entries) {
                entries.remove(id);
            }
        }
    }
}
