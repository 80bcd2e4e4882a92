package com.dorrotro.android.client.utils;

import java.util.concurrent.Executors;

/**
 * A class for running tasks in the background.
 *
 * @param <Params>
 *            Type of parameters for Task
 *
 */
public abstract class BaseTask<Params> {
    private boolean countsProgress = true;
    private boolean running = false;

    public BaseTask() {
    }

    public BaseTask(boolean countsProgress) {
        this.countsProgress = countsProgress;
    }

    /**
     * Runs this task in the background
     *
     * @param args
     *            the parameters for the task to run on
     */
    public BaseTask<Params> execute(final Params ... args) {
        running = true;
        Executors.newSingleThreadExecutor().submit(() -> {
            try
            {
                executeOnThisThread(args);
            } catch (RuntimeException ex) {
                Logger.e(BaseTask.class.getSimpleName(), "BaseTask failed", ex);
                handleException(ex, args);
            }
        });
        return this;
    }

    public BaseTask<Params> executeOnThisThread(Params ... args) {
        if (countsProgress)
            ProgressIndicator.getInstance().incCounter();
        try {
            running = true;
            doInBackground(args);
        } finally {
            if (countsProgress)
                ProgressIndicator.getInstance().decCounter();
            running = false;
        }
        return this;
    }

    protected abstract void doInBackground(final Params ... args);

    protected abstract void handleException(RuntimeException ex, final Params ... args);

    public boolean isInProgress() { return running; }
}
