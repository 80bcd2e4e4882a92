package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the UI of an operation that executes on a background thread.
 * <p>
 * A proxy stands for the caller: an activity ({@link #createFromActivity(Activity)}) or, without UI,
 * the application context ({@link #createFromAppContext(Context, boolean)}). Activities that host a proxy
 * (e.g. {@link WorkerActivity}) attach themselves with {@link #onActivityCreate(AppCompatActivity, Bundle)}.
 * <p>
 * The blocking calls ({@link #startActivityForResult(Intent, Object)}, {@link #executeInActivity(IActivityTask)},
 * {@link #getWorkerActivity()}) must be made on a background thread; the UI work runs on the main thread.
 */
public class ActivityProxy {

    private static final String TAG = "ActivityProxy";
    static final String KEY_PROXY_ID = "com.dorrotro.android.client.utils.ActivityProxy.ID";

    /**
     * Notified when the activity hosting the proxy is destroyed.
     */
    public interface ActivityLifeCycleListener {
        void onActivityDestroy(AppCompatActivity activity);
    }

    /**
     * UI work run by {@link #executeInActivity(IActivityTask)}; it ends by calling {@link #onResult(Object)}.
     */
    public interface IActivityTask {
        void run(AppCompatActivity activity);
    }

    /**
     * Open proxies by their random ID. Guarded by locking the map itself. An entry leaves only
     * through finish() or when a host activity that owns its proxy finishes.
     */
    private static final Map<String, ActivityProxy> proxies = new HashMap<>();
    private static boolean lifecycleRegistered = false;

    private final String id;
    private final Context appContext;
    private final Activity callerActivity;
    private final boolean showUI;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppCompatActivity hostActivity;
    private boolean ownsHostActivity;
    private boolean workerStarted;
    /**
     * Replaced on every detach, so a waiter blocks until the next activity attaches. attach()
     * releases the latch that is current at that moment.
     */
    private CountDownLatch hostLatch = new CountDownLatch(1);
    private ActivityLifeCycleListener listener;

    private final Object resultLock = new Object();
    private CountDownLatch resultLatch;
    private Object result;

    private ActivityProxy(Context context, Activity callerActivity, boolean showUI) {
        this.id = UUID.randomUUID().toString();
        // Falls back to the given context when it has no application context. Lifecycle callbacks
        // are registered only if this ends up an Application.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callerActivity = callerActivity;
        this.showUI = showUI;
        synchronized (proxies) {
            proxies.put(id, this);
        }
        registerLifecycle(appContext);
    }

    /**
     * Creates a proxy for an operation started by an activity.
     * @param activity caller activity
     * @return new proxy; {@link #finish()} it when the operation is over
     */
    public static ActivityProxy createFromActivity(@NonNull Activity activity) {
        return new ActivityProxy(activity, activity, true);
    }

    /**
     * Creates a proxy for an operation started without an activity.
     * @param context any context
     * @param showUI true if the operation may open screens in a new task, false for a background operation
     * @return new proxy; {@link #finish()} it when the operation is over
     */
    public static ActivityProxy createFromAppContext(@NonNull Context context, boolean showUI) {
        return new ActivityProxy(context, null, showUI);
    }

    /**
     * Returns the proxy hosted by or created from the activity, or a new proxy for it.
     * @param activity an activity
     * @return proxy of the activity
     */
    public static ActivityProxy find(@NonNull Activity activity) {
        // The activity hosting a proxy wins over the one a proxy was created from. With no match,
        // a new proxy is registered and stays until it is finished.
        synchronized (proxies) {
            for (ActivityProxy proxy : proxies.values()) {
                if (proxy.hostActivity == activity)
                    return proxy;
            }
            for (ActivityProxy proxy : proxies.values()) {
                if (proxy.callerActivity == activity)
                    return proxy;
            }
        }
        return createFromActivity(activity);
    }

    /**
     * Attaches a created hosting activity to its proxy: the proxy that started it, the one saved in its state
     * or a new one.
     * @param activity hosting activity
     * @param savedInstanceState saved state of the activity
     * @return the proxy of the activity
     */
    public static ActivityProxy onActivityCreate(@NonNull AppCompatActivity activity, Bundle savedInstanceState) {
        // Saved state comes first, so an activity recreated after a configuration change rejoins
        // its proxy. The intent extra is the one set by getWorkerActivity().
        String proxyId = savedInstanceState != null ? savedInstanceState.getString(KEY_PROXY_ID) : null;
        if (proxyId == null && activity.getIntent() != null)
            proxyId = activity.getIntent().getStringExtra(KEY_PROXY_ID);

        ActivityProxy proxy = null;
        if (proxyId != null) {
            synchronized (proxies) {
                proxy = proxies.get(proxyId);
            }
            if (proxy == null)
                Logger.w(TAG, "Proxy of " + activity.getClass().getSimpleName() + " is gone");
        }
        if (proxy == null) {
            // An activity started without a proxy owns its own, and the proxy is dropped when that
            // activity finishes.
            proxy = new ActivityProxy(activity, null, true);
            proxy.ownsHostActivity = true;
        }
        proxy.attach(activity);
        return proxy;
    }

    private void attach(AppCompatActivity activity) {
        CountDownLatch latch;
        synchronized (this) {
            hostActivity = activity;
            // The latch is read under the lock so that it belongs to this attach and not to one a
            // concurrent detach put in place. It is counted down outside the lock.
            latch = hostLatch;
        }
        latch.countDown();
    }

    /**
     * Detaches a destroyed hosting activity.
     * @param activity hosting activity
     */
    public void onActivityDestroy(@NonNull AppCompatActivity activity) {
        synchronized (this) {
            // A destroy of an instance that is no longer attached is ignored.
            if (hostActivity != activity)
                return;
            hostActivity = null;
            hostLatch = new CountDownLatch(1);
            // Only a final destroy allows the next getWorkerActivity() to start a new worker. On
            // recreation the flag stays set, so waiters wait for the new instance and no second
            // worker is started.
            if (activity.isFinishing())
                workerStarted = false;
        }
        if (listener != null)
            listener.onActivityDestroy(activity);

        if (activity.isFinishing()) {
            // nobody gets a result from a UI that is gone
            onResult(null);
            // Proxies created by a caller stay registered until finish().
            if (ownsHostActivity) {
                synchronized (proxies) {
                    proxies.remove(id);
                }
            }
        }
    }

    /**
     * Saves the proxy ID, so that the recreated activity gets the same proxy.
     * @param outState state of the hosting activity
     */
    public void onActivitySaveSate(@NonNull Bundle outState) {
        outState.putString(KEY_PROXY_ID, id);
    }

    public void setListener(ActivityLifeCycleListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the use of the proxy: closes the worker activity it started. The caller activity stays.
     */
    public void finish() {
        final AppCompatActivity worker;
        synchronized (this) {
            // Only a worker this proxy started is closed; a caller activity or a self-hosting
            // activity is left open.
            worker = workerStarted ? hostActivity : null;
            workerStarted = false;
        }
        if (worker != null)
            mainHandler.post(worker::finish);
        synchronized (proxies) {
            proxies.remove(id);
        }
    }

    /**
     * @return true if the proxy can show UI
     */
    public boolean hasActivity() {
        // showUI lets a proxy without an activity open screens in a new task.
        return getActivity() != null || showUI;
    }

    private synchronized Activity getActivity() {
        return hostActivity != null ? hostActivity : callerActivity;
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * @return the intent of the caller (or hosting) activity, null without an activity
     */
    public Intent getIntent() {
        Activity activity = getActivity();
        return activity != null ? activity.getIntent() : null;
    }

    /**
     * @return the package that started the caller activity for result; this application's package otherwise
     */
    public String getCallingPackage() {
        Activity activity = getActivity();
        String callingPackage = activity != null ? activity.getCallingPackage() : null;
        return callingPackage != null ? callingPackage : appContext.getPackageName();
    }

    /**
     * @return the referrer of the caller activity (the EXTRA_REFERRER of its intent or the calling app)
     */
    public Uri getReferrer() {
        Activity activity = getActivity();
        return activity != null ? activity.getReferrer() : null;
    }

    /**
     * @return the package of the app that started the caller activity, as recorded by the system
     */
    public String getRefAppPackage() {
        Activity activity = getActivity();
        if (activity == null)
            return null;
        try {
            // Reads Activity's private mReferrer field. If the field is missing or inaccessible,
            // the code falls back to getReferrer().
            Field field = Activity.class.getDeclaredField("mReferrer");
            field.setAccessible(true);
            Object referrer = field.get(activity);
            if (referrer instanceof String)
                return (String) referrer;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.d(TAG, "mReferrer is not accessible: " + e);
        }
        Uri referrer = activity.getReferrer();
        // Only an android-app referrer carries a package, and the package is its host.
        if (referrer != null && "android-app".equals(referrer.getScheme()))
            return referrer.getHost();
        return null;
    }

    /**
     * @param cls activity class
     * @return an intent for one of this application's activities
     */
    public Intent createIntent(@NonNull Class<?> cls) {
        return new Intent(appContext, cls);
    }

    /**
     * Directs the intent to one of this application's activities, keeping its action, type and extras.
     */
    public void setIntentClass(@NonNull Intent intent, @NonNull Class<?> cls) {
        intent.setComponent(new ComponentName(appContext, cls));
    }

    /**
     * Starts an activity from the caller activity, or in a new task without one.
     * @param intent intent of the activity
     */
    public void startActivity(@NonNull final Intent intent) {
        final Activity activity = getActivity();
        // The flag is set on the calling thread, before posting. Starting from the application
        // context needs a new task.
        if (activity == null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        runOnMain(() -> {
            if (activity != null)
                activity.startActivity(intent);
            else
                appContext.startActivity(intent);
        });
    }

    /**
     * Starts an activity and waits until it sets its result with {@link ActivityInOutParams#setResult(Activity, Object)}
     * or finishes. Not on the main thread.
     * @param intent intent of the activity
     * @param inData data the activity gets with {@link ActivityInOutParams#getIncomingData(Activity)}
     * @return the result of the activity, null if it finished without one
     */
    public Object startActivityForResult(@NonNull Intent intent, Object inData) {
        checkNotMainThread();
        // Published before the start, so the data is in place when the started activity asks for
        // it.
        String paramsId = ActivityInOutParams.publish(inData, intent);
        startActivity(intent);
        try {
            return ActivityInOutParams.waitForResult(paramsId);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.w(TAG, "Interrupted while waiting for " + intent.getComponent());
            return null;
        }
    }

    /**
     * Returns the activity hosting this proxy; starts a {@link WorkerActivity} and waits for it if there is none.
     * @return hosting activity, null if it could not be started
     */
    public AppCompatActivity getWorkerActivity() {
        CountDownLatch latch;
        synchronized (this) {
            if (hostActivity != null)
                return hostActivity;
            // Set under the lock, so concurrent callers start a single worker and all wait on the
            // same latch.
            if (!workerStarted) {
                workerStarted = true;
                Intent intent = createIntent(WorkerActivity.class);
                intent.putExtra(KEY_PROXY_ID, id);
                startActivity(intent);
            }
            latch = hostLatch;
        }
        // The check comes after the start. A main-thread caller gets an already attached host, but
        // must not wait, because attach runs on the main thread.
        checkNotMainThread();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        synchronized (this) {
            // May be null again if the host was destroyed right after attaching.
            return hostActivity;
        }
    }

    /**
     * Runs UI work in the hosting activity on the main thread and waits until it reports its result with
     * {@link #onResult(Object)}. Called on the main thread it runs the work at once and does not wait.
     * @param task UI work
     * @return the result reported by the work, null if the activity was closed
     */
    public Object executeInActivity(@NonNull final IActivityTask task) {
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (resultLock) {
            // Each call gets a fresh latch and a cleared result. onResult() only counts down the
            // latest latch.
            resultLatch = latch;
            result = null;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppCompatActivity activity;
            synchronized (this) {
                activity = hostActivity;
            }
            if (activity == null) {
                Logger.e(TAG, "No activity to run in");
                return null;
            }
            // Runs synchronously. A result exists only if the task called onResult() before
            // returning; otherwise null is returned without waiting.
            task.run(activity);
            synchronized (resultLock) {
                return latch.getCount() == 0 ? result : null;
            }
        }

        final AppCompatActivity activity = getWorkerActivity();
        if (activity == null)
            return null;
        mainHandler.post(() -> task.run(activity));
        try {
            // Released by onResult(), including the null sent when the host finishes.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        synchronized (resultLock) {
            return result;
        }
    }

    /**
     * Reports the result of the work run by {@link #executeInActivity(IActivityTask)}.
     * @param value result
     */
    public void onResult(Object value) {
        synchronized (resultLock) {
            // The first result wins; later calls are ignored until the next executeInActivity().
            if (resultLatch == null || resultLatch.getCount() == 0)
                return;
            result = value;
            resultLatch.countDown();
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Must not be called on the main thread");
    }

    /**
     * Wakes the starters of activities that finish without setting a result.
     */
    private static synchronized void registerLifecycle(Context appContext) {
        // Registered at most once per process. Without an Application context, activities that
        // finish without a result do not wake their starters.
        if (lifecycleRegistered || !(appContext instanceof Application))
            return;
        lifecycleRegistered = true;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // A recreated activity is not finishing, so a configuration change does not end a
                // pending startActivityForResult().
                if (activity.isFinishing())
                    ActivityInOutParams.onActivityFinished(activity);
            }
        });
    }
}
