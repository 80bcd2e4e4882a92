package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        FutureTask<Object> answer = new FutureTask<>(() ->
                proxy.executeInActivity(activity -> proxy.onResult(activity.getClass().getSimpleName())));
        new Thread(answer).start();

        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(caller).getNextStartedActivity();
            if (started == null)
                Thread.sleep(10);
        }
        assertNotNull("WorkerActivity not started", started);
        WorkerActivity worker = Robolectric.buildActivity(WorkerActivity.class, started).setup().get();
        for (int i = 0; i < 500 && !answer.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("WorkerActivity", answer.get(5, TimeUnit.SECONDS));
        assertEquals(proxy, worker.getActivityProxy());

        proxy.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(worker.isFinishing());
    }
}
