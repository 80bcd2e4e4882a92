package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts an activity from a background thread and waits for its result (the older form of
 * {@link ActivityProxy#startActivityForResult(Intent, Object)}).
 * The started activity registers itself with {@link #setActivity(Activity, Intent)} and answers with
 * {@link #setResult(Intent, Object)}; the first result counts.
 */
public final class ActivityStarter {

    private static final String TAG = "ActivityStarter";
    private static final String KEY_STARTER_ID = "com.dorrotro.android.client.utils.ActivityStarter.ID";

    public enum State {
        /** started, the activity has not registered yet */
        New,
        /** the activity is shown and has no result yet */
        Started,
        /** the result is set (or the starter is gone) */
        Completed
    }

    private static final class Request {
        State state = State.New;
        Activity activity;
        Object result;
        final CountDownLatch done = new CountDownLatch(1);
    }

    private static final Map<String, Request> requests = new HashMap<>();

    private ActivityStarter() {
    }

    /**
     * Starts the activity and waits for its result. Not on the main thread.
     * @param context context to start from
     * @param intent intent of the activity
     * @param data data of the request (not handed to the activity)
     * @param timeoutMillis time to wait for the user
     * @return result of the activity, {@link Outcome#TIMEOUT} when the time is over
     */
    public static Object startActivityForResult(Context context, Intent intent, Object data, int timeoutMillis) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Must not be called on the main thread");

        String id = UUID.randomUUID().toString();
        Request request = new Request();
        synchronized (requests) {
            requests.put(id, request);
        }
        intent.putExtra(KEY_STARTER_ID, id);
        context.startActivity(intent);

        try {
            if (!request.done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                Logger.w(TAG, "No result in " + timeoutMillis + " ms");
                complete(request, Outcome.TIMEOUT);
                synchronized (requests) {
                    if (request.activity != null) {
                        final Activity activity = request.activity;
                        new Handler(Looper.getMainLooper()).post(activity::finish);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (requests) {
            requests.remove(id);
            return request.result;
        }
    }

    private static Request getRequest(Intent intent) {
        String id = intent.getStringExtra(KEY_STARTER_ID);
        if (id == null)
            return null;
        synchronized (requests) {
            return requests.get(id);
        }
    }

    private static void complete(Request request, Object result) {
        synchronized (requests) {
            if (request.state == State.Completed)
                return;
            request.state = State.Completed;
            request.result = result;
        }
        request.done.countDown();
    }

    /**
     * @param intent intent of the started activity
     * @return state of the request; {@link State#Completed} when no starter waits
     */
    public static State getState(Intent intent) {
        Request request = getRequest(intent);
        if (request == null)
            return State.Completed;
        synchronized (requests) {
            return request.state;
        }
    }

    /**
     * Registers the (re)created activity of the request.
     */
    public static void setActivity(Activity activity, Intent intent) {
        Request request = getRequest(intent);
        if (request == null)
            return;
        synchronized (requests) {
            request.activity = activity;
            if (request.state == State.New)
                request.state = State.Started;
        }
    }

    /**
     * Sets the result of the request, unless it is completed already, and wakes the starter.
     */
    public static void setResult(Intent intent, Object result) {
        Request request = getRequest(intent);
        if (request == null)
            return;
        complete(request, result);
    }
}
