package com.dorrotro.android.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class used for serializing processing of events coming from different threads
 */
public class EventQueue {
    private final List<EventTask> tasks = new ArrayList<>();

    /**
     * A task used for serialization of processing of events
     */
    private class EventTask extends BaseTask<Void> {
        private final String tag = EventTask.class.getSimpleName();
        private final ActivityProxy proxy;
        private final Runnable runnable;

        /**
         * Constructs a task
         * @param proxy activity proxy
         * @param runnable a runnable to be executed
         */
        public EventTask(ActivityProxy proxy, Runnable runnable) {
            this.proxy = proxy;
            this.runnable = runnable;
        }

        @Override
        protected void doInBackground(Void... voids) {
            try {
                runnable.run();
            } finally {
                if (proxy != null)
                    proxy.finish();
                onTaskFinished();
            }
        }

        @Override
        protected void handleException(RuntimeException ex, Void... voids) {
            Logger.e(tag, "Failed to process event", ex);
        }
    }

    /**
     * Called by {@link EventTask#doInBackground} to continue processing events from the tasks remained in the queue
     */
    synchronized void onTaskFinished() {
        tasks.remove(0);
        if (!tasks.isEmpty())
            tasks.get(0).execute();
    }

    /**
     * Adds a task to the queue
     * @param proxy activity proxy
     * @param runnable a runnable to be executed
     */
    public synchronized void triggerEvent(ActivityProxy proxy, Runnable runnable) {
        EventTask task = new EventTask(proxy, runnable);
        boolean start = tasks.isEmpty();
        tasks.add(task);
        if (start)
            task.execute();
    }
}
