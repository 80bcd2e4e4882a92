/*
 * Keeps a process-wide count of running operations and publishes whether progress should be
 * visible through LiveData. Only the 0→1 and 1→0 transitions post a value, so nested work does not
 * repost. suspend hides the indicator without losing the count, and resume shows it again if work
 * is still pending. postValue lets any thread call these methods.
 */
package com.dorrotro.android.client.utils;

import androidx.lifecycle.MutableLiveData;

public class ProgressIndicator {
    private static ProgressIndicator instance;

    public static synchronized ProgressIndicator getInstance() {
        if (instance == null)
            instance = new ProgressIndicator();
        return instance;
    }

    private final MutableLiveData<Boolean> liveData = new MutableLiveData<>();

    public MutableLiveData<Boolean> getLiveData() {
        return liveData;
    }

    private int counter = 0;
    private boolean suspended = false;

    public void decCounter() {
        synchronized (this) {
            // Every decCounter must match an earlier incCounter, and going below zero throws.
            if (counter == 0)
                throw new IllegalStateException("Counter cannot be decremented");

            counter--;
            if (counter == 0 && !suspended)
                liveData.postValue(false);
        }
    }

    public void incCounter() {
        synchronized (this) {
            counter++;
            if (counter == 1 && !suspended)
                liveData.postValue(true);
        }
    }

    public void resume() {
        synchronized (this) {
            if (!suspended)
                return;

            suspended = false;
            // Work started while suspended posts nothing, so it is shown here instead.
            if (counter > 0)
                liveData.postValue(true);
        }
    }

    public void suspend() {
        synchronized (this) {
            if (suspended)
                return;

            suspended = true;
            if (counter > 0)
                liveData.postValue(false);
        }
    }

}
