/*
 * Tests ActivityProxy.executeInActivity, which runs a callback inside a WorkerActivity started
 * from the caller and blocks until the callback reports through onResult. Each call runs on a
 * background task while the main looper is idled, so the worker can start. One test also checks
 * that finish closes the worker, and the other that a new worker is started after the previous one
 * was destroyed.
 */
package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityProxyTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    @Test
    public void executeInActivityRunsInAWorkerActivityUntilFinish() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        // executeInActivity blocks, so it runs on a background task; the value passed to onResult
        // becomes the task's result.
        FutureTask<Object> answer = Background.start(() ->
                proxy.executeInActivity(activity -> proxy.onResult(activity.getClass().getSimpleName())));
        // Takes the WorkerActivity started from the caller, so the callback has an activity to run
        // in.
        WorkerActivity worker = Background.startedActivity(caller, WorkerActivity.class).get();
        Background.idleUntil(answer::isDone, 5000);
        assertEquals("WorkerActivity", answer.get(5, TimeUnit.SECONDS));
        // The worker holds the same proxy that started it.
        assertEquals(proxy, worker.getActivityProxy());

        proxy.finish();
        // finish takes effect through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(worker.isFinishing());
    }

    @Test
    public void executeInActivityStartsANewWorkerAfterTheUserClosedTheLastOne() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        FutureTask<Object> first = Background.start(() -> proxy.executeInActivity(activity -> proxy.onResult("one")));
        ActivityController<WorkerActivity> worker = Background.startedActivity(caller, WorkerActivity.class);
        Background.idleUntil(first::isDone, 5000);
        assertEquals("one", first.get(5, TimeUnit.SECONDS));

        // A user closing the worker is modelled by finishing it and taking it through pause, stop
        // and destroy.
        worker.get().finish();
        worker.pause().stop().destroy();
        FutureTask<Object> second = Background.start(() -> proxy.executeInActivity(activity -> proxy.onResult("two")));
        // A second WorkerActivity must be started from the caller for the second call to complete.
        Background.startedActivity(caller, WorkerActivity.class);
        Background.idleUntil(second::isDone, 5000);
        assertEquals("two", second.get(5, TimeUnit.SECONDS));
    }
}
