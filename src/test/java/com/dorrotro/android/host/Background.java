package com.dorrotro.android.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

/**
 * A call the app makes off the main thread (as the SDK's blocking calls are made) while the test does Android's part
 * on the main thread: runs the main looper and builds the activity the call starts, which Robolectric only records.
 */
public final class Background {
    private Background() {
    }

    /** Runs {@code call} on a new thread; the task gives its answer. */
    public static <T> FutureTask<T> start(Callable<T> call) {
        // Any exception thrown by call comes back from the task's get() wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    /** Runs the main looper until {@code condition} holds or {@code timeoutMs} passes; true when it holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before each check, so the condition is checked at least once, even
            // with timeoutMs 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper until {@code done} holds, failing after {@code timeoutMs}; builds each activity the app
     * starts with its intent (created, started, resumed) and hands it to {@code person}, who answers it.
     */
    public static void answerScreens(String what, BooleanSupplier done, long timeoutMs, Consumer<Activity> person) {
        assertTrue("timed out waiting for " + what, idleUntil(() -> {
            // One started activity is taken each round. An intent without a component is taken
            // from the queue and dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                try {
                    person.accept(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return done.getAsBoolean();
        }, timeoutMs));
    }

    /**
     * Runs the main looper (up to 5 s) until {@code starter} (an activity, or the application) starts an activity,
     * and builds that activity of {@code cls} with the started intent (created, started, resumed).
     */
    public static <A extends Activity> ActivityController<A> startedActivity(ContextWrapper starter, Class<A> cls) {
        Intent[] started = new Intent[1];
        // The array lets the lambda store the intent. A timeout shows up as the assertNotNull
        // failing, not as the return value.
        idleUntil(() -> (started[0] = shadowOf(starter).getNextStartedActivity()) != null, 5000);
        assertNotNull(cls.getSimpleName() + " not started", started[0]);
        return Robolectric.buildActivity(cls, started[0]).setup();
    }
}
